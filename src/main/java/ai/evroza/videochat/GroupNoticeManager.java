/*
 * Adds, deletes, edits and pages through a group's notices through the account API, each as a
 * blocking call that returns the parsed value or throws ApiException. Every public method first
 * checks connectivity and then builds a signed URL with buildUrl. It sends the request through the
 * shared HttpClient with a NoticeCallback subclass. It then throws the error that callback filled
 * in, or returns what its onJsonResult stored in a ResultHolder.
 */
package ai.evroza.videochat;

import android.text.TextUtils;
import android.util.Log;

import com.dalveno.library.entry.GroupNoticeEntry;
import com.dalveno.library.entry.LoginEntry;

import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupNoticeManager {
    private static HttpClient httpClient = HttpClient.getInstance();
    /**
     * Sent as size with every getNoticeList request; being public and static, a change here
     * applies to all later list calls.
     */
    public static int pageSize = 10;

    public static GroupNoticeEntry addNotice(LoginEntry loginEntry, String groupId, String noticeType, String noticeTitle, String noticeContent) throws ApiException{
        ensureNetworkAvailable();
        final ResultHolder result = new ResultHolder();
        final NoticeCallback callback = new NoticeCallback(loginEntry){
            @Override
            public void onJsonResult(JSONObject json) {
                if (DebugFlags.enabled) {
                    Logger.info("Group notice add : " + json);
                }
                try {
                    // A missing or malformed "result" object only logs the stack trace and leaves
                    // result unset, so the method returns whatever the holder already held instead
                    // of throwing.
                    GroupNoticeEntry noticeEntry = GroupNoticeEntry.fromJson(json.getJSONObject("result"));
                    result.getAndSet(noticeEntry);
                } catch (JSONException e){
                    Logger.info(Log.getStackTraceString(e));
                }
            }
        };
        String target = "gid=" + URLEncoder.encode(groupId);
        String url = buildUrl("/uc/notice/%s/addnotice", loginEntry, target);
        String content = "type=" + URLEncoder.encode(noticeType) + "&title=" + URLEncoder.encode(noticeTitle) + "&content=" + URLEncoder.encode(noticeContent);
        httpClient.post(url, content, callback, 36, 3, 1);
        // A non-200 status or transport failure recorded by the callback reaches the caller as
        // this exception rather than as a return value.
        if (callback.error.hasFailed()) {
            throw callback.error;
        }
        return (GroupNoticeEntry) result.get();
    }

    /**
     * Sends the notice id in the POST body and returns the server's boolean "result".
     */
    public static boolean deleteNotice(LoginEntry loginEntry, String groupId, String noticeId) throws ApiException{
        ensureNetworkAvailable();
        final ResultHolder result = new ResultHolder();
        final NoticeCallback callback = new NoticeCallback(loginEntry){
            @Override
            public void onJsonResult(JSONObject json) {
                if (DebugFlags.enabled) {
                    Logger.info("Group notice delete : " + json);
                }
                try {
                    boolean deleteResult = json.getBoolean("result");
                    result.getAndSet(deleteResult);
                } catch (JSONException e){
                    Logger.info(Log.getStackTraceString(e));
                    // Unlike add and edit, a parse failure stores false, so the Boolean cast below
                    // still has a value to unbox.
                    result.getAndSet(false);
                }
            }
        };
        String target = "gid=" + URLEncoder.encode(groupId);
        String url = buildUrl("/uc/notice/%s/removenotice", loginEntry, target);
        String content = "nid=" + noticeId;
        httpClient.post(url, content, callback, 36, 3, 1);
        if (callback.error.hasFailed()) {
            throw callback.error;
        }
        return (Boolean)result.get();
    }

    public static GroupNoticeEntry editNotice(LoginEntry loginEntry, String groupId, String noticeId, String noticeType, String noticeTitle, String noticeContent) throws ApiException{
        ensureNetworkAvailable();
        final ResultHolder result = new ResultHolder();
        final NoticeCallback callback = new NoticeCallback(loginEntry){
            @Override
            public void onJsonResult(JSONObject json) {
                if (DebugFlags.enabled) {
                    Logger.info("Group notice edit : " + json);
                }
                try {
                    GroupNoticeEntry noticeEntry = GroupNoticeEntry.fromJson(json.getJSONObject("result"));
                    result.getAndSet(noticeEntry);
                } catch (JSONException e){
                    Logger.info(Log.getStackTraceString(e));
                }
            }
        };
        String target = "gid=" + URLEncoder.encode(groupId);
        String url = buildUrl("/uc/notice/%s/editnotice", loginEntry, target);
        String content = "nid=" + URLEncoder.encode(noticeId) + "&type=" + URLEncoder.encode(noticeType) + "&title=" + URLEncoder.encode(noticeTitle) + "&content=" + URLEncoder.encode(noticeContent);
        httpClient.post(url, content, callback, 36, 3, 1);
        if (callback.error.hasFailed()) {
            throw callback.error;
        }
        return (GroupNoticeEntry)result.get();
    }

    /**
     * Uses a GET with page and pageSize in the query; entries come from the "list" array of the
     * response object.
     */
    public static List<GroupNoticeEntry> getNoticeList(LoginEntry loginEntry, String groupId, int page) throws ApiException{
        ensureNetworkAvailable();
        final ResultHolder result = new ResultHolder();
        final NoticeCallback callback = new NoticeCallback(loginEntry){
            @Override
            public void onJsonResult(JSONObject json) {
                if (DebugFlags.enabled) {
                    Logger.info("Group notice list : " + json);
                }
                try {
                    List<GroupNoticeEntry> noticeList = GroupNoticeEntry.fromJsonArray(json.getJSONArray("list"));
                    result.getAndSet(noticeList);
                } catch (JSONException e){
                    Logger.info(Log.getStackTraceString(e));
                }
            }
        };
        // Example: groupId "g1", page 2 and pageSize 10 give "gid=g1&page=2&size=10", which
        // buildUrl appends after n and c.
        String target = "gid=" + URLEncoder.encode(groupId) + "&page=" + page + "&size=" + pageSize;
        String url = buildUrl("/uc/notice/%s/noticelist", loginEntry, target);
        httpClient.get(url, callback, 0L, -1L, 36);
        if (callback.error.hasFailed()) {
            throw callback.error;
        }
        return (List<GroupNoticeEntry>)result.get();
    }

    // *** HELPER METHODS ***

    static String buildUrl(String urlPattern, LoginEntry le, String target){
        long currentTime = le.getServerTime();
        String n = UrlBuilder.codec.encodeXor(currentTime, le.serverKey);
        String c = UrlBuilder.codec.encodeXorPair(currentTime, le.pid, le.serverKey);
        // Appended before formatting, so the pattern must hold exactly one %s; a second one would
        // take n and leave the last placeholder without an argument, making String.format throw.
        urlPattern += "?n=%s&c=%s";

        String baseUrl = HostConfig.getApiUrl();
        String urlVariables = String.format(Locale.ENGLISH, urlPattern, URLEncoder.encode(le.hid), n, c);
        if (! TextUtils.isEmpty(target)) {
            urlVariables += "&" + target;
        }
        String url = UrlBuilder.joinUrl(baseUrl, urlVariables);
        if (DebugFlags.enabled) {
            Logger.info("Url: " + url);
        }
        return url;
    }

    /**
     * Throws ApiException with statusNo -1 when offline; any throwable, including one from
     * NetworkChecker, is rethrown through sneakyThrow so no throws clause is needed.
     */
    static void ensureNetworkAvailable() {
        try {
            if (! NetworkChecker.isConnected()) {
                ApiException error = new ApiException();
                error.statusNo = -1;
                throw error;
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Turns a non-200 API status into a negative statusNo; only six statuses get their own code,
     * so 808 becomes -34 while 500 or 805 both fall to -2.
     */
    static int mapErrorCode(int status){
        int statusNo;
        switch (status) {
            case 400:
                statusNo = -11;
                break;
            case 404:
                statusNo = -12;
                break;
            case 801:
                statusNo = -13;
                break;
            case 802:
                statusNo = -14;
                break;
            case 803:
                statusNo = -15;
                break;
            case 808:
                statusNo = -34;
                break;
            default:
                statusNo = -2;
                break;
        }
        return statusNo;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so the cast is unchecked and the
        // original exception propagates unchanged; the return type only lets callers write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }

    // *** HELPER CLASSES ***
    public static abstract class NoticeCallback extends ResponseCallback {
        ApiException error;
        /**
         * Read only by onFailure, to tell a logged-out state from network or server failures.
         */
        LoginEntry loginEntry;
        NoticeCallback(LoginEntry entry){
            this.loginEntry = entry;
            error = new ApiException();
        }
        @Override
        public void onSuccess(int httpCode, HttpResponse response) {
            // Only httpCode 0 or 1 lead to parsing; any other code leaves error and result
            // untouched.
            if (httpCode == 0 || httpCode == 1) {
                String jsonString = ResponseDecoder.readLines(response.stream);
                if (DebugFlags.enabled) {
                    Logger.info("response: " + jsonString);
                }
                JsonResponse jsonResp = JsonResponse.parse(jsonString);
                // An unparseable body goes through onFailure with -2, ending as -2, -1 or -3
                // depending on login and connectivity.
                if (jsonResp == null) {
                    onFailure(-2, response);
                } else {
                    // responseCode keeps the raw API status even for 200, while statusNo is set
                    // only for other statuses, and the early return keeps onJsonResult from
                    // storing anything.
                    error.responseCode = jsonResp.apiHeader.status;
                    if (jsonResp.apiHeader.status != 200) {
                        error.statusNo = mapErrorCode(jsonResp.apiHeader.status);
                        return;
                    }
                    JSONObject jsonObject = (JSONObject) jsonResp.getResponse(1);
                    onJsonResult(jsonObject);
                }
            }
        }

        public abstract void onJsonResult(JSONObject jsonObject);

        @Override
        public void onFailure(int httpCode, HttpResponse response) {
            // A missing or logged-out entry gives -3 whatever httpCode was; otherwise -10 becomes
            // -5, and other codes give -2 when connected and -1 when offline.
            if (loginEntry != null && loginEntry.isLoggedIn()) {
                if (httpCode == -10) {
                    error.statusNo = -5;
                } else {
                    if (NetworkChecker.isConnected()) {
                        error.statusNo = -2; // other errors
                    } else {
                        error.statusNo = -1; // no network
                    }
                }
            } else {
                error.statusNo = -3;  // not login
            }
        }
    }

}
