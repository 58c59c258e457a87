/*
 * Wraps two chat hall calls to the API host: joining a room and fetching the default chat hall for
 * a country code. Each public method first checks connectivity and login, then builds an anonymous
 * ResponseCallback. That callback either parses the JSON reply into a ResultHolder or records a
 * status number on a shared ApiException. The request URL carries n and c values computed from the
 * login entry's server time and serverKey, plus app identity fields. Once httpClient.request
 * returns, the method throws the exception if the callback marked it failed, otherwise it returns
 * the parsed entry or null. Server statuses other than 200 are translated by mapErrorCode before
 * being stored.
 */
package ai.evroza.videochat;

import com.dalveno.library.entry.LoginEntry;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatHallApi {
    /**
     * Single client instance shared by both request methods in this class.
     */
    static HttpClient httpClient = HttpClient.getInstance();
    /**
     * Result of joinRoom, filled from the payload object. A string field the reply lacks comes
     * back as optString's empty string rather than null. limit is null when the reply has no
     * usable limit object.
     */
    public static class MeetingJoinInfo{
        public String id;
        public String language;
        public JoinLimit limit;
        public String chatHallId;//chathall id
        public String chatHallName;//chathall name
        public String chatHallDesc;//chathall desc
        @Override
        public String toString() {
            return "MeetingJoinInfo{" +
                    "id='" + id + '\'' +
                    ", language='" + language + '\'' +
                    ", limit=" + limit +
                    ", chatHallId='" + chatHallId + '\'' +
                    ", chatHallName='" + chatHallName + '\'' +
                    ", chatHallDesc='" + chatHallDesc + '\'' +
                    '}';
        }
    }
    /**
     * Join quota read from the nested limit object. optInt and optLong give 0 for a missing key,
     * so a reply without left reads as 0 left.
     */
    public static class JoinLimit{
        public int left;
        public int limit;
        public long refresh;
        @Override
        public String toString() {
            return "JoinLimit{" +
                    "left=" + left +
                    ", limit=" + limit +
                    ", refresh=" + refresh +
                    '}';
        }
    }
    /**
     * Posts chatHallId, cc and roomId as a form body to the joinRoom endpoint under the logged-in
     * user's hid, and returns the parsed MeetingJoinInfo. It fails fast with statusNo -1 when
     * offline and -3 when loginEntry is null or logged out. Both checks run before loginEntry is
     * dereferenced for the URL.
     */
    public static MeetingJoinInfo joinRoom(final LoginEntry loginEntry, String chatHallId, String cc, String roomId, String para) throws ApiException{
        // One exception object is shared with the callback. The callback writes statusNo,
        // responseCode and the message into it, and this method throws that same object
        // afterwards.
        final ApiException error = new ApiException();
        if (!NetworkChecker.isConnected()) {
            error.statusNo = -1;
            throw error;
        }

        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            Logger.error("[kt] joinRoom ERROR: it seems you haven't login");
            error.statusNo = -3;
            throw error;
        }

        // Carries the parsed result out of the anonymous callback, because locals the callback
        // captures must be effectively final and cannot be reassigned inside it.
        final ResultHolder holder = new ResultHolder();
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int reason, HttpResponse result) {

                if (DebugFlags.enabled) {
                    Logger.info("[kt] joinRoom onSuccess: " + result.responseCode + "," + result.responseMessage);
                }

                // Only reason 0 leads to parsing. Any other reason, an unparsable body or a null
                // payload falls through to onFail(-2) at the end of this method.
                if (reason == 0) {
                    String responseContent = ResponseDecoder.readLines(result.stream);
                    JsonResponse response = JsonResponse.parse(responseContent);
                    if (response != null) {
                        // responseCode keeps the raw server status, while statusNo below gets the
                        // mapped value. For example, a reply with status 404 leaves responseCode
                        // 404 and statusNo -12.
                        error.responseCode = response.header.status;

                        if (response.header.status != 200) {
                            error.statusNo = mapErrorCode(response.header.status);
                            error.setErrorMessage(response.header.message);
                            return;
                        }

                        // A null payload is not an error on its own here; it drops out of these
                        // ifs and ends in onFail(-2) below.
                        JSONObject reponseObj = (JSONObject) response.getResponse(1);
                        if (reponseObj != null) {
                            MeetingJoinInfo meetingJoinInfo = new MeetingJoinInfo();
                            meetingJoinInfo.id = reponseObj.optString("id");
                            meetingJoinInfo.language = reponseObj.optString("language");
                            meetingJoinInfo.chatHallId = reponseObj.optString("chatHallId");
                            meetingJoinInfo.chatHallName = reponseObj.optString("chatHallName");
                            meetingJoinInfo.chatHallDesc = reponseObj.optString("chatHallDesc");
                            // getJSONObject throws JSONException when limit is missing or not an
                            // object. The catch then leaves limit null instead of failing the
                            // whole join, so the other fields are still returned.
                            try{
                                JSONObject limitObj = reponseObj.getJSONObject("limit");
                                JoinLimit limit = new JoinLimit();
                                limit.left = limitObj.optInt("left");
                                limit.limit = limitObj.optInt("limit");
                                limit.refresh = limitObj.optLong("refresh");
                                meetingJoinInfo.limit = limit;
                            }catch (JSONException ex){
                                meetingJoinInfo.limit = null;
                            }
                            holder.getAndSet(meetingJoinInfo);
                            return;
                        }
                    }
                }

                // Routes every unusable reply through onFail with reason -2. That yields statusNo
                // -2 while the network is up and -1 if it has dropped.
                onFail(-2, result);
            }

            @Override
            public void onFail(int reason, HttpResponse result) {
                // The debug block only logs the server header and has no effect on statusNo.
                if (DebugFlags.enabled) {
                    String responseContent = ResponseDecoder.readLines(result.stream);
                    JsonResponse response = JsonResponse.parse(responseContent);
                    if (response != null) {
                        Logger.info("[kt] joinRoom onFail: status=" + response.header.status + ", msg=" + response.header.message);
                    }
                }

                // Status selection works in order: reason -10 gives -5; otherwise the network is
                // checked again, giving -2 if connected and -1 if not. A connection lost during
                // the call is therefore reported the same way as the upfront offline check.
                if (reason == -10) {
                    error.statusNo = -5;
                }
                else if (NetworkChecker.isConnected()){
                    error.statusNo = -2;
                }else{
                    error.statusNo = -1;
                }
            }
        };

        // n and c below are both computed from this one server time reading.
        long nn = loginEntry.getServerTime();

        String n = UrlBuilder.UrlCodec.encodeXor(nn, loginEntry.serverKey);
        String c = UrlBuilder.UrlCodec.encodeXorPair(nn, loginEntry.pid, loginEntry.serverKey);

        // hid is URL-encoded into the path, while n and c are inserted as UrlCodec returns them.
        // yeecallApp is always 1, and the app package, version name and version code come from
        // AppInfo.
        String path = String.format(Locale.ENGLISH, "/uc/chathall/%s/joinRoom" +
                        "?n=%s&c=%s&appName=%s&versionName=%s&versionCode=%s&yeecallApp=%s",
                URLEncoder.encode(loginEntry.hid),
                n,
                c,
                AppInfo.getPackageName2(),
                AppInfo.getVersionName(),
                AppInfo.getVersionCode(),
                1);
        // The base URL comes from HostConfig.getApiUrl, which is apiHost when that is set and the
        // built-in default otherwise.
        String urlString = UrlBuilder.joinUrl(HostConfig.getApiUrl(), path);
        // Each form value passes through single-argument URLEncoder.encode, which uses the
        // platform default charset. A null chatHallId, cc or roomId fails there, before the
        // request is sent.
        String body = "chathall=" + URLEncoder.encode(chatHallId)
                + "&cc=" + URLEncoder.encode(cc)
                + "&roomid=" + URLEncoder.encode(roomId);
        // the n and c query values are credentials and are masked in the log
        Logger.info("[kt] joinRoom url: " + urlString.replaceAll("([?&][nc]=)[^&]*", "$1***") + ",body: " + body + ",roomid: " + roomId);
        // error and holder are read straight after request returns, so the callback must already
        // have run by then for this method to see its outcome.
        httpClient.request(urlString, body, callback, 36, 3, 1);

        // A recorded failure wins over any stored result.
        if (error.hasFailed()) {
            throw error;
        }

        // If neither callback method stored a MeetingJoinInfo nor marked a failure, the method
        // returns null instead of throwing.
        Object result = holder.get();
        if (result != null && result instanceof MeetingJoinInfo) {
            return (MeetingJoinInfo) holder.get();
        }

        return null;
    }

    /**
     * Default chat hall returned by getDefaultChatHall. Numeric fields read 0 and string fields
     * empty when the reply omits them.
     */
    public static class ChatHallInfo {
        public int cc;
        public String description;
        public String id;
        public int memberCount;
        public String name;

        @Override
        public String toString() {
            return "ChatHallInfo{" +
                    "cc=" + cc +
                    ", description='" + description + '\'' +
                    ", id='" + id + '\'' +
                    ", memberCount=" + memberCount +
                    ", name='" + name + '\'' +
                    '}';
        }
    }

    /**
     * Requests the defaultChatHall endpoint with the preferred language and the caller's deviceCc
     * in the query, and returns the parsed ChatHallInfo, or null if nothing was stored. It uses
     * the same precondition checks, status mapping and failure handling as joinRoom.
     */
    public static ChatHallInfo getDefaultChatHall(final LoginEntry loginEntry, String deviceCc) throws ApiException {
        Logger.info("[kt] defaultChatHall loginEntry:" + loginEntry);
        final ApiException error = new ApiException();
        if (!NetworkChecker.isConnected()) {
            error.statusNo = -1;
            throw error;
        }

        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            Logger.error("[kt] defaultChatHall ERROR: it seems you haven't login");
            error.statusNo = -3;
            throw error;
        }

        final ResultHolder holder = new ResultHolder();
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int reason, HttpResponse result) {

                if (DebugFlags.enabled) {
                    Logger.info("[kt] defaultChatHall onSuccess: " + result.responseCode + "," + result.responseMessage);
                }

                // Only reason 0 is parsed; any other path ends in onFail(-2).
                if (reason == 0) {
                    String responseContent = ResponseDecoder.readLines(result.stream);
                    JsonResponse response = JsonResponse.parse(responseContent);
                    if (response != null) {
                        error.responseCode = response.header.status;

                        // For a non-200 reply, statusNo comes from mapErrorCode and the server
                        // message is kept. For example, 801 becomes -13 and 720 stays 720.
                        if (response.header.status != 200) {
                            error.statusNo = mapErrorCode(response.header.status);
                            error.setErrorMessage(response.header.message);
                            return;
                        }

                        JSONObject reponseObj = (JSONObject) response.getResponse(1);
                        if (reponseObj != null) {
                            ChatHallInfo chatHallInfo = new ChatHallInfo();
                            chatHallInfo.cc = reponseObj.optInt("cc");
                            chatHallInfo.description = reponseObj.optString("description");
                            chatHallInfo.id = reponseObj.optString("id");
                            chatHallInfo.memberCount = reponseObj.optInt("memberCount");
                            chatHallInfo.name = reponseObj.optString("name");
                            holder.getAndSet(chatHallInfo);
                            return;
                        }
                    }
                }

                onFail(-2, result);
            }

            @Override
            public void onFail(int reason, HttpResponse result) {
                if (DebugFlags.enabled) {
                    String responseContent = ResponseDecoder.readLines(result.stream);
                    JsonResponse response = JsonResponse.parse(responseContent);
                    if (response != null) {
                        Logger.info("[kt] defaultChatHall onFail: status=" + response.header.status + ", msg=" + response.header.message);
                    }
                }

                if (reason == -10) {
                    error.statusNo = -5;
                }
                else if (NetworkChecker.isConnected()){
                    error.statusNo = -2;
                }else{
                    error.statusNo = -1;
                }
            }
        };

        long nn = loginEntry.getServerTime();

        String n = UrlBuilder.UrlCodec.encodeXor(nn, loginEntry.serverKey);
        String c = UrlBuilder.UrlCodec.encodeXorPair(nn, loginEntry.pid, loginEntry.serverKey);
        // The preferred language goes into loc and is URL-encoded, while deviceCc is inserted into
        // the query exactly as given.
        String lang = LocaleUtils.getPreferredLanguage();

        String path = String.format(Locale.ENGLISH, "/uc/chathall/%s/defaultChatHall" +
                        "?n=%s&c=%s&loc=%s&cc=%s&appName=%s&versionName=%s&versionCode=%s&yeecallApp=%s",
                URLEncoder.encode(loginEntry.hid),
                n,
                c,
                URLEncoder.encode(lang),
                deviceCc,
                AppInfo.getPackageName2(),
                AppInfo.getVersionName(),
                AppInfo.getVersionCode(),
                1);
        String urlString = UrlBuilder.joinUrl(HostConfig.getApiUrl(), path);
        // the n and c query values are credentials and are masked in the log
        Logger.info("[kt] Url: " + urlString.replaceAll("([?&][nc]=)[^&]*", "$1***"));

        // Uses the request overload that takes no body, unlike joinRoom's form post.
        httpClient.request(urlString, callback, 0L, -1L, 36, 3, 1);

        if (error.hasFailed()) {
            throw error;
        }

        Object result = holder.get();
        // Same fallback as joinRoom: a null or wrongly typed holder value gives null.
        if (result != null && result instanceof ChatHallInfo) {
            return (ChatHallInfo) holder.get();
        }

        return null;
    }

    // maps server status codes to client status codes
    private static int mapErrorCode(int origin){
        // The switch falls into three groups. 400, 404, 633, 801, 802 and 803 become negative
        // client codes: -11, -12, -36, -13, -14 and -15. 720, 733, 804, 806, 807, 809, 811, 818,
        // 819, 830, 832, 833 and 834 pass through unchanged.
        switch (origin){
            case 400:
                return -11;
            case 404:
                return -12;
            case 720:
                return 720;
            case 633:
                return -36;
            case 733:
                return 733;
            case 801:
                return -13;
            case 802:
                return -14;
            case 803:
                return -15;
            case 809:
                return 809;
            case 806:
                return 806;
            case 804:
                return 804;
            case 807:
                return 807;
            case 811:
                return 811;
            case 818:
                return 818;
            case 819:
                return 819;
            case 830:
                return 830;
            case 832:
                return 832;
            case 833:
                return 833;
            case 834:
                return 834;
        }
        // Any status not listed, such as 500, becomes -2, the same value the callbacks use for a
        // generic failure.
        return -2;
    }
}
