/*
 * Static client calls for the signed-in user's subscription list, contact profiles,
 * per-subscription menu and config, identifier lookups and the public id. Most methods follow one
 * path: check connectivity and login, sign the query with n and c values derived from the server
 * time and session key, send it through the shared httpClient with an anonymous ResponseCallback,
 * then read the outcome from a ResultHolder and an ApiException that the callback has filled in.
 * Both are read straight after request returns, so these methods count on the callback having run
 * by then. Failures surface as a thrown ApiException whose responseCode carries the server's
 * header code when a reply was parsed. The contact calls near the end go through UserApi and the
 * local ContactManager instead of building requests here.
 */
package ai.evroza.videochat;

import java.util.HashMap;

import java.util.Map;

import android.text.TextUtils;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactService {
    /**
     * One client from HttpClient.getInstance(), set when the class loads and shared by every
     * request this class builds itself.
     */
    static HttpClient httpClient = HttpClient.getInstance();

    /**
     * Replaces the contents of subIds with the hids the server lists for this user. Returns true
     * only for transport code 0; code 1 still fills the list but returns false. Throws with
     * statusNo -1 when offline or on a failed or unparsable reply, -3 without a login, and -5 when
     * the transport reports -10.
     */
    public static boolean getSubscriptions(final LoginEntry login, final CircularDeque<String> subIds) throws ApiException {
        // Created before the request so the callback can write statusNo and responseCode into it;
        // it is thrown only after the request call returns.
        final ApiException error = new ApiException();

        // Connectivity is checked before the session, so an offline device reports -1 even without
        // a login.
        if(!NetworkChecker.isConnected()){
            error.statusNo = -1;
            throw error;
        }else if(login == null || !login.isLoggedIn()){
            Logger.error("ERROR: it seems you havent login");
            error.statusNo = -3;
            throw error;
        }else{
            // clear first!
            subIds.clear();
            // pid/hid
            long serverTime = login.getServerTime();
            // n and c sign the query. Both are derived from the current server time and the
            // session's serverKey, and c also from pid; they are recomputed on each call.
            String nString = UrlBuilder.UrlCodec.encodeXor(serverTime, login.serverKey);
            String cString = UrlBuilder.UrlCodec.encodeXorPair(serverTime, login.pid, login.serverKey);

            // Only the hid goes through URLEncoder; n and c are inserted as UrlCodec returns them.
            String url = UrlBuilder.joinUrl(HostConfig.getApiUrl(),String.format(Locale.ENGLISH, "/uc/subs/%s/list?n=%s&c=%s", URLEncoder.encode(login.hid), nString, cString));

            // Receives what the callback decides: Boolean.TRUE or FALSE on a 200 reply, cleared on
            // failure.
            final ResultHolder status = new ResultHolder();
            final ResponseCallback callback =  new ResponseCallback(){
                @Override
                public void onResponse(int responseCode, HttpResponse httpResponse) {
                    // Transport codes 0 and 1 both mean a body arrived. Any other code leaves the
                    // holder and the error as they were.
                    if(responseCode == 0 || responseCode == 1){ // success
                        String responseString = ResponseDecoder.readLines(httpResponse.stream);
                        Logger.info(responseString);
                        JsonResponse response = JsonResponse.parse(responseString);
                        if(response != null){
                            // Recorded before the 200 check so a thrown exception carries the
                            // server's header code, for example 403.
                            error.responseCode = response.header.code;
                            if (response.header.code == 200) {
                                // The payload is read as a JSONArray of raw ids. A missing array
                                // still counts as success and leaves the list empty.
                                JSONArray subIdArray = (JSONArray) response.getResponse(5);
                                if(subIdArray != null) {
                                    int len = subIdArray.length();
                                    for (int i = 0; i < len; i++) {
                                        String originId = subIdArray.optString(i,"");
                                        // Empty entries are skipped. The rest are normalised with
                                        // IdUtils.formatHid and appended in the order the server
                                        // sent them.
                                        if(!TextUtils.isEmpty(originId)) {
                                            subIds.addLast(IdUtils.formatHid(originId));
                                        }
                                    }
                                }
                                // The return value only tells transport code 0 (true) from 1
                                // (false); the list is already filled in both cases.
                                if(responseCode == 0)
                                    status.getAndSet(Boolean.TRUE);
                                else
                                    status.getAndSet(Boolean.FALSE);
                                return;
                            }
                        }
                        // An unparsable body or a header code other than 200 is routed through
                        // onFailure with -2, which the switch maps to statusNo -1. Example: header
                        // 500 leaves responseCode 500 and statusNo -1.
                        onFailure(-2, httpResponse);
                    }
                }

                @Override
                public void onFailure(int errorNo, HttpResponse httpResponse) {
                    Logger.info("failed list subscription");
                    // Clearing the holder means nothing read from it after this counts as a
                    // result.
                    status.clear();
                    // Only the transport's -10 gets its own status, -5. Every other errorNo,
                    // including the -2 used for bad replies, becomes -1.
                    switch (errorNo){
                        case -10:
                            error.statusNo = -5;
                            break;

                        default:
                            error.statusNo = -1;
                            break;
                    }
                }
            };
            // network
            httpClient.request(url, callback, 0, -1, 36, 3, 1);
            // result
            if(error.hasFailed()){
                throw error;
            }else{
                Object subListOK = status.get();
                // A holder left empty yields false rather than null.
                return subListOK != null? (boolean)subListOK: false;
            }
        }
    }

    /**
     * Sends the ids in delSubIds for removal and appends the ids listed in the reply to
     * notDeletedIds without clearing it first. Returns true on any 200 reply, whatever the
     * transport code; failures throw with the same statusNo values as getSubscriptions.
     */
    public static boolean deleteSubscriptions(final LoginEntry login, final CircularDeque<String> delSubIds, final CircularDeque<String> notDeletedIds) throws ApiException {
        final ApiException error = new ApiException();

        if(!NetworkChecker.isConnected()){
            error.statusNo = -1;
            throw error;
        }else if(login == null || !login.isLoggedIn()){
            Logger.error("ERROR: it seems you havent login");
            error.statusNo = -3;
            throw error;
        }else{
            // pid/hid
            long serverTime = login.getServerTime();
            String nString = UrlBuilder.UrlCodec.encodeXor(serverTime, login.serverKey);
            String cString = UrlBuilder.UrlCodec.encodeXorPair(serverTime, login.pid, login.serverKey);

            // Same signed query as the list call, on the delList path; the ids travel in the body,
            // not the URL.
            String url = UrlBuilder.joinUrl(HostConfig.getApiUrl(),String.format(Locale.ENGLISH, "/uc/subs/%s/delList?n=%s&c=%s", URLEncoder.encode(login.hid), nString, cString));

            final ResultHolder status = new ResultHolder();
            final ResponseCallback callback =  new ResponseCallback(){
                @Override
                public void onResponse(int responseCode, HttpResponse httpResponse) {
                    if(responseCode == 0 || responseCode == 1){ // success
                        String responseString = ResponseDecoder.readLines(httpResponse.stream);
                        Logger.info(responseString);
                        JsonResponse response = JsonResponse.parse(responseString);
                        if(response != null){
                            error.responseCode = response.header.code;
                            if(response.header.code == 200) {
                                JSONArray subIdArray = (JSONArray) response.getResponse(5);
                                if(subIdArray != null) {
                                    int len = subIdArray.length();
                                    for (int i = 0; i < len; i++) {
                                        String originId = subIdArray.optString(i,"");
                                        if(!TextUtils.isEmpty(originId)) {
                                            // Reply ids are normalised with IdUtils.formatHid and
                                            // added after whatever notDeletedIds already held.
                                            notDeletedIds.addLast(IdUtils.formatHid(originId));
                                        }
                                    }
                                }
                                // Unlike the list call, transport code 1 still returns true here.
                                status.getAndSet(Boolean.TRUE);
                                return;
                            }
                        }
                        onFailure(-2, httpResponse);
                    }
                }

                @Override
                public void onFailure(int errorNo, HttpResponse httpResponse) {
                    Logger.info("failed del list subscription : "+ httpResponse);
                    status.clear();
                    switch (errorNo){
                        case -10:
                            error.statusNo = -5;
                            break;

                        default:
                            error.statusNo = -1;
                            break;
                    }
                }
            };
            // network
            StringBuilder allIds = new StringBuilder();
            // A null delSubIds is treated as empty, which gives the body subIds= with no value.
            int delArraySize = delSubIds == null ? 0 : delSubIds.size();
            for (int i=0 ; i< delArraySize; ++i) {
                // Commas go between ids only, never after the last. Example: a, b, c gives a,b,c.
                if(i != delArraySize -1)
                {
                    allIds.append( delSubIds.get(i)).append(",");
                }
                else
                    allIds.append( delSubIds.get(i));
            }

            // The joined list is URL-encoded as one value, so the commas are sent as %2C: a,b,c
            // becomes subIds=a%2Cb%2Cc.
            String content = "subIds=" + URLEncoder.encode(allIds.toString());
            // This overload takes a body string, unlike the one the list call uses.
            httpClient.request(url, content, callback, 36, 3, 1);
            // result
            if(error.hasFailed()){
                throw error;
            }else{
                Object delSubListOK = status.get();
                return delSubListOK != null? (boolean)delSubListOK: false;
            }
        }

    }

    /**
     * Fetches one contact's profile by subId and sends lastRequestTime as lastReqTime. Returns the
     * parsed ContactEntry, or null when the 200 reply carries no profile object or
     * ContactEntry.fromSimpleJson returns none. Failures throw as in getSubscriptions.
     */
    public static ContactEntry getContactProfile(final LoginEntry login, final String subId, final long lastRequestTime) throws ApiException {

        final ApiException error = new ApiException();
        if(!NetworkChecker.isConnected()){
            error.statusNo = -1;
            throw error;
        }else if(login == null || !login.isLoggedIn()){
            Logger.error("ERROR: it seems you havent login");
            error.statusNo = -3;
            throw error;
        }else {

            // pid/hid
            long serverTime = login.getServerTime();
            String nString = UrlBuilder.UrlCodec.encodeXor(serverTime, login.serverKey);
            String cString = UrlBuilder.UrlCodec.encodeXorPair(serverTime, login.pid, login.serverKey);
            // subId and the time are URL-encoded, and the time is written in decimal: 1500 becomes
            // lastReqTime=1500.
            String url = UrlBuilder.joinUrl(HostConfig.getApiUrl(), String.format(Locale.ENGLISH, "/uc/profile/%s/view?user=%s&n=%s&c=%s&lastReqTime=%s", URLEncoder.encode(login.hid), URLEncoder.encode(subId), nString, cString, URLEncoder.encode(String.valueOf(lastRequestTime))));

            final ResultHolder status = new ResultHolder();
            final ResponseCallback callback = new ResponseCallback() {
                @Override
                public void onResponse(int responseCode, HttpResponse httpResponse) {
                    if (responseCode == 0 || responseCode == 1) { // success
                        String responseString = ResponseDecoder.readLines(httpResponse.stream);
                        Logger.info(responseString);
                        JsonResponse response = JsonResponse.parse(responseString);
                        if (response != null) {
                            error.responseCode = response.header.code;
                            if (response.header.code == 200) {
                                JSONObject profileInfo = (JSONObject) response.getResponse(1);
                                // A 200 reply without a profile object returns without setting the
                                // holder or calling onFailure, so the method returns null without
                                // throwing.
                                if (profileInfo != null) {
                                    // The entry is keyed by subId as the caller passed it, not run
                                    // through IdUtils.formatHid as in the list calls.
                                    ContactEntry ret = ContactEntry.fromSimpleJson(subId, profileInfo);
                                    status.getAndSet(ret);
                                }
                                return;
                            }
                        }
                        onFailure(-2, httpResponse);
                    }
                }

                @Override
                public void onFailure(int errorNo, HttpResponse httpResponse) {
                    Logger.info("failed subscription detail");
                    status.clear();
                    switch (errorNo) {
                        case -10:
                            error.statusNo = -5;
                            break;

                        default:
                            error.statusNo = -1;
                            break;
                    }
                }
            };
            // network
            httpClient.request(url, callback, 0, -1, 32, 3, 1);
            // result
            if (error.hasFailed()) {
                throw error;
            } else {
                Object subListOK = status.get();
                // The instanceof test covers both an empty holder and a null stored from
                // fromSimpleJson.
                return subListOK instanceof  ContactEntry? (ContactEntry)subListOK: null;
            }
        }
    }

    /**
     * Replaces the contents of contacts with the profiles from one batch reply, one ContactEntry
     * per key of the returned object. Like getSubscriptions, it returns true for transport code 0
     * and false for 1 after filling the list.
     */
    public static boolean getSubscriptionProfiles(final LoginEntry login, final CircularDeque<ContactEntry> contacts, final CircularDeque<String> subIds, final long lastRequestTime) throws ApiException {

            final ApiException error = new ApiException();
            if (!NetworkChecker.isConnected()) {
                error.statusNo = -1;
                throw error;
            } else if (login == null || !login.isLoggedIn()) {
                Logger.error("ERROR: it seems you havent login");
                error.statusNo = -3;
                throw error;
            } else {
                // clear first!
                contacts.clear();
                // pid/hid
                long serverTime = login.getServerTime();
                String nString = UrlBuilder.UrlCodec.encodeXor(serverTime, login.serverKey);
                String cString = UrlBuilder.UrlCodec.encodeXorPair(serverTime, login.pid, login.serverKey);
                // No user id is sent here, unlike the single-profile call; lastRequestTime is sent
                // as lastReqTime.
                String url = UrlBuilder.joinUrl(HostConfig.getApiUrl(), String.format(Locale.ENGLISH, "/uc/profile/%s/viewsubs?n=%s&c=%s&lastReqTime=%s", URLEncoder.encode(login.hid), nString, cString, URLEncoder.encode(String.valueOf(lastRequestTime))));

                final ResultHolder status = new ResultHolder();
                final ResponseCallback callback = new ResponseCallback() {
                    @Override
                    public void onResponse(int responseCode, HttpResponse httpResponse) {
                        if (responseCode == 0 || responseCode == 1) { // success
                            String responseString = ResponseDecoder.readLines(httpResponse.stream);
                            Logger.info(responseString);
                            JsonResponse response = JsonResponse.parse(responseString);
                            if (response != null) {
                                error.responseCode = response.header.code;
                                if (response.header.code == 200) {
                                    JSONObject profiles = (JSONObject) response.getResponse(1);
                                    if (profiles != null) {
                                        // Entries are added in the JSONObject's key iteration
                                        // order.
                                        for (Iterator<String> iter = profiles.keys(); iter.hasNext(); ) {
                                            try {
                                                String key = iter.next();
                                                // Each key is a raw id normalised with
                                                // IdUtils.formatHid. getJSONObject throws when the
                                                // value under it is not an object.
                                                ContactEntry ret = ContactEntry.fromSimpleJson(IdUtils.formatHid(key), profiles.getJSONObject(key));
                                                // Entries for which fromSimpleJson returns null are
                                                // left out.
                                                if (ret != null) {
                                                    contacts.addLast(ret);
                                                }
                                            }catch (JSONException jsonException){
                                                // A bad entry is logged and skipped, and the loop
                                                // goes on with the remaining keys, so one malformed
                                                // profile does not fail the batch.
                                                jsonException.printStackTrace();
                                            }
                                        }
                                    }
                                    if (responseCode == 0)
                                        status.getAndSet(Boolean.TRUE);
                                    else
                                        status.getAndSet(Boolean.FALSE);
                                    return;
                                }
                            }
                            onFailure(-2, httpResponse);
                        }
                    }

                    @Override
                    public void onFailure(int errorNo, HttpResponse httpResponse) {
                        Logger.info("failed subscription details.");
                        status.clear();
                        switch (errorNo) {
                            case -10:
                                error.statusNo = -5;
                                break;

                            default:
                                error.statusNo = -1;
                                break;
                        }
                    }
                };
                // network
                httpClient.request(url, callback, 0, -1, 36, 3, 1);
            // result
            if (error.hasFailed()) {
                throw error;
            } else {
                Object subListOK = status.get();
                return subListOK != null ? (boolean) subListOK : false;
            }
        }

    }

    /**
     * Asks the server to add subId to this user's subscriptions. Returns true only when a 200
     * reply carries the string Accepted. Any other reply text becomes the exception's detail
     * message and is thrown with statusNo -1.
     */
    public static boolean addSubscription(final LoginEntry login, final String subId) throws ApiException {
        final ApiException error = new ApiException();
        if(!NetworkChecker.isConnected()){
            error.statusNo = -1;
            throw error;
        }else if(login == null || !login.isLoggedIn()){
            Logger.error("ERROR: it seems you havent login");
            error.statusNo = -3;
            throw error;
        }else{
            // pid/hid
            long serverTime = login.getServerTime();
            String nString = UrlBuilder.UrlCodec.encodeXor(serverTime, login.serverKey);
            String cString = UrlBuilder.UrlCodec.encodeXorPair(serverTime, login.pid, login.serverKey);

            // subId goes in the query after n and c; the request is sent with an empty body.
            String url = UrlBuilder.joinUrl(HostConfig.getApiUrl(),String.format(Locale.ENGLISH, "/uc/subs/%s/add?n=%s&c=%s&subId=%s", URLEncoder.encode(login.hid), nString, cString, URLEncoder.encode(subId)));

            final ResultHolder status = new ResultHolder();
            final ResponseCallback callback =  new ResponseCallback(){
                @Override
                public void onResponse(int responseCode, HttpResponse httpResponse) {
                    if(responseCode == 0 || responseCode == 1){ // success
                        String responseString = ResponseDecoder.readLines(httpResponse.stream);
                        Logger.info(responseString);
                        JsonResponse response = JsonResponse.parse(responseString);
                        if(response != null){
                            error.responseCode = response.header.code;
                            if(response.header.code == 200) {
                                final String add_subId_response = (String) response.getResponse(2);

                                // The comparison is exact and case-sensitive, and a null reply
                                // string fails it.
                                if("Accepted".equals(add_subId_response)) {
                                    status.getAndSet(Boolean.TRUE);
                                    return;
                                }
                                // Set before onFailure so the thrown exception carries the
                                // server's text along with responseCode 200 and statusNo -1.
                                error.setDetailMessage(add_subId_response);
                            }
                        }
                        onFailure(-2, httpResponse);
                    }
                }

                @Override
                public void onFailure(int errorNo, HttpResponse httpResponse) {
                    Logger.info("failed add subscription");
                    status.clear();
                    switch (errorNo){
                        case -10:
                            error.statusNo = -5;
                            break;

                        default:
                            error.statusNo = -1;
                            break;
                    }
                }
            };
            // network
            httpClient.request(url, "", callback, 36, 3, 1);
            // result
            if(error.hasFailed()){
                throw error;
            }else{
                Object subListOK = status.get();
                return subListOK != null? (boolean)subListOK: false;
            }
        }
    }

    /**
     * Same flow as addSubscription on the remove path: true only when a 200 reply reads ok.
     * Otherwise the reply text becomes the detail message and statusNo -1 is thrown.
     */
    public static boolean removeSubscription(final LoginEntry login, final String subId) throws ApiException {
        final ApiException error = new ApiException();
        if(!NetworkChecker.isConnected()){
            error.statusNo = -1;
            throw error;
        }else if(login == null || !login.isLoggedIn()){
            Logger.error("ERROR: it seems you havent login");
            error.statusNo = -3;
            throw error;
        }else{
            // pid/hid
            long serverTime = login.getServerTime();
            String nString = UrlBuilder.UrlCodec.encodeXor(serverTime, login.serverKey);
            String cString = UrlBuilder.UrlCodec.encodeXorPair(serverTime, login.pid, login.serverKey);

            String url = UrlBuilder.joinUrl(HostConfig.getApiUrl(),String.format(Locale.ENGLISH, "/uc/subs/%s/remove?n=%s&c=%s&subId=%s", URLEncoder.encode(login.hid), nString, cString, URLEncoder.encode(subId)));

            final ResultHolder status = new ResultHolder();
            final ResponseCallback callback =  new ResponseCallback(){
                @Override
                public void onResponse(int responseCode, HttpResponse httpResponse) {
                    if(responseCode == 0 || responseCode == 1){ // success
                        String responseString = ResponseDecoder.readLines(httpResponse.stream);
                        Logger.info(responseString);
                        JsonResponse response = JsonResponse.parse(responseString);
                        if(response != null){
                            error.responseCode = response.header.code;
                            if(response.header.code == 200) {
                                final String remove_subId_response = (String) response.getResponse(2);
                                // The success word here is lowercase ok, not Accepted as in the
                                // add call.
                                if("ok".equals(remove_subId_response)) {
                                    status.getAndSet(Boolean.TRUE);
                                    return;
                                }
                                error.setDetailMessage(remove_subId_response);
                            }
                        }
                        onFailure(-2, httpResponse);
                    }
                }

                @Override
                public void onFailure(int errorNo, HttpResponse httpResponse) {
                    Logger.info("failed remove subscription.");
                    status.clear();
                    switch (errorNo){
                        case -10:
                            error.statusNo = -5;
                            break;

                        default:
                            error.statusNo = -1;
                            break;
                    }
                }
            };
            // network
            httpClient.request(url, "", callback, 36, 3, 1);
            // result
            if(error.hasFailed()){
                throw error;
            }else{
                Object delSubListOK = status.get();
                return delSubListOK != null? (boolean)delSubListOK: false;
            }
        }
    }

    /**
     * Reads the menu object for subId. Returns the JSONObject from a 200 reply, or null when the
     * reply has none. Failures throw as in the other calls.
     */
    public static JSONObject getSubscriptionMenu(final LoginEntry login, final String subId) throws ApiException {
        final ApiException error = new ApiException();
        if(!NetworkChecker.isConnected()){
            error.statusNo = -1;
            throw error;
        }else if(login == null || !login.isLoggedIn()){
            Logger.error("ERROR: it seems you havent login");
            error.statusNo = -3;
            throw error;
        }else {

            // pid/hid
            long serverTime = login.getServerTime();
            String nString = UrlBuilder.UrlCodec.encodeXor(serverTime, login.serverKey);
            String cString = UrlBuilder.UrlCodec.encodeXorPair(serverTime, login.pid, login.serverKey);
            // subId comes before n and c in this query, unlike the add and remove paths.
            String url = UrlBuilder.joinUrl(HostConfig.getApiUrl(), String.format(Locale.ENGLISH, "/uc/subs/%s/menu?subId=%s&n=%s&c=%s", URLEncoder.encode(login.hid), URLEncoder.encode(subId), nString, cString));

            final ResultHolder status = new ResultHolder();
            final ResponseCallback callback = new ResponseCallback() {
                @Override
                public void onResponse(int responseCode, HttpResponse httpResponse) {
                    if (responseCode == 0 || responseCode == 1) { // success
                        String responseString = ResponseDecoder.readLines(httpResponse.stream);
                        Logger.info(responseString);
                        JsonResponse response = JsonResponse.parse(responseString);
                        if (response != null) {
                            error.responseCode = response.header.code;
                            if (response.header.code == 200) {
                                final JSONObject ret = (JSONObject) response.getResponse(1);
                                // A null payload goes into the holder as it is; the instanceof
                                // check below then returns null.
                                status.getAndSet(ret);
                                return;
                            }
                        }
                        onFailure(-2, httpResponse);
                    }
                }

                @Override
                public void onFailure(int errorNo, HttpResponse httpResponse) {
                    Logger.info("failed subscription menu.");
                    status.clear();
                    switch (errorNo) {
                        case -10:
                            error.statusNo = -5;
                            break;

                        default:
                            error.statusNo = -1;
                            break;
                    }
                }
            };
            // network
            httpClient.request(url, callback, 0, -1, 32, 3, 1);
            // result
            if (error.hasFailed()) {
                throw error;
            } else {
                Object subMenu = status.get();
                return subMenu instanceof  JSONObject? (JSONObject)subMenu: null;
            }
        }
    }

    /**
     * Sends menuString as the body to subId's config path. On a 200 reply it returns whether the
     * reply reads ok; unlike add and remove, any other reply string gives false instead of an
     * exception.
     */
    public static boolean setSubscriptionConfig(final LoginEntry login, final String subId, final String menuString) throws ApiException {
        final ApiException error = new ApiException();
        if(!NetworkChecker.isConnected()){
            error.statusNo = -1;
            throw error;
        }else if(login == null || !login.isLoggedIn()){
            Logger.error("ERROR: it seems you havent login");
            error.statusNo = -3;
            throw error;
        }else{
            // pid/hid
            long serverTime = login.getServerTime();
            String nString = UrlBuilder.UrlCodec.encodeXor(serverTime, login.serverKey);
            String cString = UrlBuilder.UrlCodec.encodeXorPair(serverTime, login.pid, login.serverKey);

            // Same path as getSubscriptionConfig. The two differ only in the request overload:
            // this one sends a body.
            String url = UrlBuilder.joinUrl(HostConfig.getApiUrl(),String.format(Locale.ENGLISH, "/uc/subs/%s/config?n=%s&c=%s&subId=%s", URLEncoder.encode(login.hid), nString, cString, URLEncoder.encode(subId)));

            final ResultHolder status = new ResultHolder();
            final ResponseCallback callback =  new ResponseCallback(){
                @Override
                public void onResponse(int responseCode, HttpResponse httpResponse) {
                    if(responseCode == 0 || responseCode == 1){ // success
                        String responseString = ResponseDecoder.readLines(httpResponse.stream);
                        Logger.info(responseString);
                        JsonResponse response = JsonResponse.parse(responseString);
                        if(response != null){
                            error.responseCode = response.header.code;
                            if(response.header.code == 200) {
                                final String remove_subId_response = (String) response.getResponse(2);
                                // Boolean.valueOf stores TRUE or FALSE, so a 200 reply never
                                // leaves the holder empty.
                                status.getAndSet(Boolean.valueOf("ok".equals(remove_subId_response)));
                                return;
                            }
                        }
                        onFailure(-2, httpResponse);
                    }
                }

                @Override
                public void onFailure(int errorNo, HttpResponse httpResponse) {
                    Logger.info("failed subscription config");
                    status.clear();
                    switch (errorNo){
                        case -10:
                            error.statusNo = -5;
                            break;

                        default:
                            error.statusNo = -1;
                            break;
                    }
                }
            };
            // network
            httpClient.request(url, menuString, callback, 36, 3, 1);
            // result
            if(error.hasFailed()){
                throw error;
            }else{
                Object delSubListOK = status.get();
                return delSubListOK != null? (boolean)delSubListOK: false;
            }
        }
    }

    /**
     * Reads the config for subId from the same path setSubscriptionConfig writes to, using the
     * overload without a body. Returns the reply object, or null when the 200 reply has none.
     */
    public static JSONObject getSubscriptionConfig(final LoginEntry login, final String subId) throws ApiException {
        final ApiException error = new ApiException();
        if(!NetworkChecker.isConnected()){
            error.statusNo = -1;
            throw error;
        }else if(login == null || !login.isLoggedIn()){
            Logger.error("ERROR: it seems you havent login");
            error.statusNo = -3;
            throw error;
        }else {
            // pid/hid
            long serverTime = login.getServerTime();
            String nString = UrlBuilder.UrlCodec.encodeXor(serverTime, login.serverKey);
            String cString = UrlBuilder.UrlCodec.encodeXorPair(serverTime, login.pid, login.serverKey);
            String url = UrlBuilder.joinUrl(HostConfig.getApiUrl(), String.format(Locale.ENGLISH, "/uc/subs/%s/config?n=%s&c=%s&subId=%s", URLEncoder.encode(login.hid), nString, cString, URLEncoder.encode(subId)));

            final ResultHolder status = new ResultHolder();
            final ResponseCallback callback = new ResponseCallback() {
                @Override
                public void onResponse(int responseCode, HttpResponse httpResponse) {
                    if (responseCode == 0 || responseCode == 1) { // success
                        String responseString = ResponseDecoder.readLines(httpResponse.stream);
                        Logger.info(responseString);
                        JsonResponse response = JsonResponse.parse(responseString);
                        if (response != null) {
                            error.responseCode = response.header.code;
                            if (response.header.code == 200) {
                                JSONObject ret = (JSONObject) response.getResponse(1);
                                status.getAndSet(ret);
                                return;
                            }
                        }
                        onFailure(-2, httpResponse);
                    }
                }

                @Override
                public void onFailure(int errorNo, HttpResponse httpResponse) {
                    Logger.info("failed get subscription config.");
                    status.clear();
                    switch (errorNo) {
                        case -10:
                            error.statusNo = -5;
                            break;

                        default:
                            error.statusNo = -1;
                            break;
                    }
                }
            };
            // network
            httpClient.request(url, callback, 0, -1, 32, 3, 1);
            // result
            if (error.hasFailed()) {
                throw error;
            } else {
                Object ret = status.get();
                // Both an empty holder and a stored null come back as null.
                return ret instanceof JSONObject? (JSONObject)ret: null;
            }
        }
    }

    /**
     * Looks a user up on the server by account id: the public profile, or null when the server
     * knows no such user.
     */
    public static ContactEntry queryContact(final LoginEntry login, final String accountId) throws ApiException {
        // Returns null with no network call when either argument is missing; an empty accountId
        // counts as missing.
        if (login == null || TextUtils.isEmpty(accountId)) {
            return null;
        }
        return UserApi.getUserProfile(login, accountId);
    }

    /**
     * Fetches the user's profile and stores it in the contact store, keeping the local alias.
     * False when the server returned nothing or no store is open.
     */
    public static boolean syncContact(final LoginEntry login, final String accountId) throws ApiException {
        ContactEntry remote = queryContact(login, accountId);
        ContactManager store = UserDataManager.getContactManager();
        if (remote == null || store == null) {
            return false;
        }
        // The local copy is read only to carry its alias over.
        ContactEntry local = store.getContact(accountId);
        // A non-empty customName from the server wins; the local alias is kept only when the
        // server sends none. Example: local alias A with remote empty gives A; remote B gives B.
        if (local != null && TextUtils.isEmpty(remote.customName)) {
            remote.customName = local.customName;
        }
        // True only when the store reports that the save worked.
        return store.saveContact(remote);
    }

    /**
     * The stored entry for the account, or null.
     */
    public static ContactEntry loadContact(final LoginEntry login, final String accountId) throws ApiException {
        ContactManager store = UserDataManager.getContactManager();
        // Reads the local store only, with no network call.
        return store == null ? null : store.getContact(accountId);
    }

    /**
     * A public id (ycid): a letter, then up to 19 letters, digits or underscores, so that a search
     * never takes it for a phone number.
     */
    /**
     * Debug calls on the carrier identifiers bound to hids (TestIdentifierFragment). They use the
     * api host's identifier paths and the usual signed query; any failure is thrown.
     */
    public static Map<String, String> queryHids(final LoginEntry login, final String[] hids) throws ApiException {
        // Hids are joined with commas and encoded as one value, so h1,h2 becomes hids=h1%2Ch2.
        JSONObject obj = identifierCall(login, "query", "hids=" + URLEncoder.encode(TextUtils.join(",", hids)));
        Map<String, String> result = new HashMap<String, String>();
        // Each top-level key of the reply maps to its value as text through optString; a null
        // reply gives an empty map.
        if (obj != null) {
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                result.put(key, obj.optString(key));
            }
        }
        return result;
    }

    public static String checkIdentifier(final LoginEntry login, final String identifier) throws ApiException {
        JSONObject obj = identifierCall(login, "check", "id=" + URLEncoder.encode(identifier));
        // Returns the reply object's JSON text, which is {} when the reply had no object.
        return obj == null ? null : obj.toString();
    }

    public static void deleteIdentifier(final LoginEntry login, final String identifier) throws ApiException {
        // The reply is discarded; success shows only as the absence of an exception.
        identifierCall(login, "delete", "id=" + URLEncoder.encode(identifier));
    }

    /**
     * Shared signed call for the identifier paths. action picks the path segment, and query,
     * already URL-encoded by the caller, goes before n and c. Unlike the subscription calls, it
     * does not check connectivity first.
     */
    private static JSONObject identifierCall(final LoginEntry login, String action, String query) throws ApiException {
        final ApiException error = new ApiException();
        if (login == null || !login.isLoggedIn()) {
            error.statusNo = -3;
            throw error;
        }
        long serverTime = login.getServerTime();
        // Example: action check with query id=x gives /uc/identifier/<hid>/check?id=x&n=...&c=....
        String url = UrlBuilder.joinUrl(HostConfig.getApiUrl(), String.format(Locale.ENGLISH, "/uc/identifier/%s/%s?%s&n=%s&c=%s",
                URLEncoder.encode(login.hid), action, query, UrlBuilder.UrlCodec.encodeXor(serverTime, login.serverKey),
                UrlBuilder.UrlCodec.encodeXorPair(serverTime, login.pid, login.serverKey)));
        final ResultHolder status = new ResultHolder();
        httpClient.request(url, new ResponseCallback() {
            @Override
            public void onResponse(int responseCode, HttpResponse httpResponse) {
                // Any transport code other than 0 or 1 sets statusNo -1 directly, so the method
                // throws instead of returning null.
                if (responseCode != 0 && responseCode != 1) {
                    error.statusNo = -1;
                    return;
                }
                JsonResponse response = JsonResponse.parse(ResponseDecoder.readLines(httpResponse.stream));
                if (response == null) {
                    // An unparsable body is reported as -2 here, whereas the subscription calls
                    // turn it into -1.
                    error.statusNo = -2;
                    return;
                }
                error.responseCode = response.header.code;
                // The header code is kept in responseCode before the non-200 case is thrown as -1.
                if (response.header.code != 200) {
                    error.statusNo = -1;
                    return;
                }
                Object ret = response.getResponse(1);
                // A 200 reply without an object payload is stored as an empty JSONObject, so
                // callers get {} rather than null.
                status.getAndSet(ret instanceof JSONObject ? ret : new JSONObject());
            }

            @Override
            public void onFailure(int errorNo, HttpResponse httpResponse) {
                // Same mapping as the other callbacks: -10 becomes -5, everything else -1.
                error.statusNo = errorNo == -10 ? -5 : -1;
            }
        }, 0, -1, 32, 3, 1);
        if (error.hasFailed()) {
            throw error;
        }
        return (JSONObject) status.get();
    }

    public static boolean isValidYcid(String ycid) {
        // matches tests the whole string: one leading ASCII letter, then 0 to 19 letters, digits
        // or underscores, so 1 to 20 characters in all. Example: a_1 passes, 1abc and a-b fail,
        // and null returns false.
        return ycid != null && ycid.matches("[A-Za-z][A-Za-z0-9_]{0,19}");
    }

    /**
     * Saves the user's public id in the profile and returns the id stored. Status -3 when not
     * logged in or the session expired, -1 offline, -11 for an invalid id, -2 when the server
     * refuses it.
     */
    public static String updateYcid(final LoginEntry login, final String ycid) throws ApiException {
        ApiException exception = new ApiException();
        // Login is checked before connectivity here, the reverse of the subscription calls, so a
        // logged-out device reports -3 even when offline.
        if (login == null || !login.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        // Uses NetworkMonitor, where the other calls use NetworkChecker.
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }
        // Validation comes after the session and network checks, so an invalid id on an offline
        // device reports -1, not -11.
        if (!isValidYcid(ycid)) {
            exception.statusNo = -11;
            throw exception;
        }
        try {
            JSONObject body = new JSONObject();
            // The update body holds just this one field, for example {"YCID":"a_1"}.
            body.put("YCID", ycid);
            // On success it returns the id the caller passed, not a value read back from the
            // server.
            if (UserApi.updateProfile(login, body.toString())) {
                return ycid;
            }
            exception.statusNo = -2;
        } catch (JSONException e) {
            exception.statusNo = -11;
        } catch (DeprecatedChatException e) {
            exception.statusNo = -3;
        }
        // Every path that did not return reaches this throw with the status set above.
        throw exception;
    }

    /**
     * Whether a search keyword is a user id rather than a phone number: anything but digits, an
     * optional leading '+', spaces and dashes.
     */
    public static boolean isYcIdSearch(String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            return false;
        }
        // Trimming and then removing whitespace and dashes lets formatted numbers match the digit
        // pattern. Example: +1 555-0100 becomes +15550100.
        String compact = keyword.trim().replaceAll("[\\s-]", "");
        // A '+' is allowed only at the start. A keyword made only of spaces and dashes compacts to
        // empty and returns false; 12a and alice return true.
        return !compact.isEmpty() && !compact.matches("\\+?[0-9]+");
    }
}
