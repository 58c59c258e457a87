/*
 * Wraps a server's invite endpoints: creating group and group-call invite links, looking up and
 * checking an invite, joining or asking to enter a group, and downloading a face image. Each
 * request method first checks login, connectivity and arguments, throwing an ApiException with a
 * status number. It then builds a URL on the CDN host, signing it with the n and c values where a
 * login is needed, and hands it to DownloadManager with an anonymous ResponseCallback. The
 * callback writes statusNo and responseCode into that same ApiException and puts the parsed object
 * into an ObjectHolder; once request returns, the method throws if hasFailed says so and otherwise
 * returns the held value. The nested InviteLink, UserInfo and InviteInfo classes turn the JSON
 * payloads into Serializable field holders.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import com.dalveno.library.entry.LoginEntry;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;


import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and nested types, with no instance state of its own.
 */
public class GroupInviteApi {

    /**
     * A created invite link. Most fields default to empty strings or 0, so a missing key still
     * leaves a usable value, while type and extra start null; parse fills every field except
     * extra.
     */
    public static class InviteLink implements Serializable {

        private static final long serialVersionUID = -7617448198839743693L;

        public String id = "";
        public String url = "";
        public String imgUrl = "";
        public String title = "";
        public String subTitle = "";
        public long expire = 0;
        public String type;
        public String extra;

        /**
         * Returns null only for a null object. title and subTitle come from the copywritings entry
         * keyed by the given type: with type "URL" and {"copywritings":{"URL":{"title":"Join"}}}
         * the title is "Join", and with no entry for that type both stay empty.
         */
        public static InviteLink parse(JSONObject obj, String type) {
            if (obj != null) {
                InviteLink inviteLink = new InviteLink();
                inviteLink.type = type;
                inviteLink.id = obj.optString("id", "");
                inviteLink.url = obj.optString("url", "");
                inviteLink.imgUrl = obj.optString("imgUrl", "");
                // A missing or non-numeric expire leaves 0.
                inviteLink.expire = obj.optLong("expire", 0);
                JSONObject copyObj = obj.optJSONObject("copywritings");
                if (copyObj != null) {
                    JSONObject tmp = copyObj.optJSONObject(type);
                    if (tmp != null) {
                        inviteLink.title = tmp.optString("title", "");
                        inviteLink.subTitle = tmp.optString("subTitle", "");
                    }
                }
                return inviteLink;
            }
            return null;
        }

        /**
         * A "URL" invite needs a url and any other type needs a title. For example, type "URL"
         * with url "" gives true whatever the title is, while type null with title "Join" gives
         * false, because null is not "URL" and the title is set.
         */
        public boolean isIncomplete() {
            return ((!"URL".equals(type) && TextUtils.isEmpty(title)) || ("URL".equals(type) && TextUtils.isEmpty(url)));
        }
    }

    /**
     * A person shown on an invite, either the invitor or one of the members.
     */
    public static class UserInfo implements Serializable {
        private static final long serialVersionUID = -2051245106937109098L;
        public String name;
        public String portrait;

        /**
         * Returns null for a null object, and missing keys give empty strings from optString. The
         * portrait is URL-decoded when present, so "a%2Fb.png" becomes "a/b.png" and a "+" becomes
         * a space.
         */
        public static final UserInfo parse(JSONObject obj) {
            if (obj != null) {
                UserInfo userInfo = new UserInfo();
                userInfo.name = obj.optString("name");
                userInfo.portrait = obj.optString("portrait");
                if (!TextUtils.isEmpty(userInfo.portrait)) {
                    userInfo.portrait = URLDecoder.decode(userInfo.portrait);
                }
                return userInfo;
            }
            return null;
        }
    }

    /**
     * The state of an invite as returned by the query and check calls: the invite itself (id,
     * type, valid), the payload under data, and the caller's join and call state under checkstate.
     * The is methods below compare type, joinState and callState against fixed strings.
     */
    public static class InviteInfo implements Serializable {

        private static final long serialVersionUID = 5415961362342594275L;

        public String id = "";
        public String type = "";
        public boolean valid = false;
        public UserInfo invitor;
        public int count = 0;
        public List<UserInfo> members;
        public String hid = "";
        public String name = "";
        public String portrait = "";
        public String joinState = "";
        public String callState = "";
        public String groupId = "";
        public String joinMethod = "";

        /**
         * Returns null when the body is null or lacks a non-empty id or type, and the query
         * methods store that null as their result.
         */
        public static InviteInfo parse(JSONObject responseBody) {
            if (responseBody != null) {
                String id = responseBody.optString("id");
                String type = responseBody.optString("type");
                if (TextUtils.isEmpty(id) || TextUtils.isEmpty(type)) {
                    return null;
                }
                InviteInfo inviteInfo = new InviteInfo();
                inviteInfo.id = id;
                inviteInfo.type = type;
                // Only an explicit 1 counts as valid. A missing key yields -1 and so false, as
                // does 0 or 2.
                inviteInfo.valid = (responseBody.optInt("valid", -1) == 1);
                JSONObject data = responseBody.optJSONObject("data");
                // When data is absent, invitor and members stay null and count, name and portrait
                // keep their defaults, so callers must handle a null members list.
                if (data != null) {
                    JSONObject invitorObj = data.optJSONObject("invitor");
                    if (invitorObj != null) {
                        inviteInfo.invitor = UserInfo.parse(invitorObj);
                    }
                    inviteInfo.count = data.optInt("cnt");
                    inviteInfo.name = data.optString("name");
                    inviteInfo.portrait = data.optString("portrait");
                    // invite members
                    inviteInfo.members = inviteInfo.parseMembers(data);
                    // hid is read only for FRIEND invites; for other types it stays empty even if
                    // the payload has one.
                    if ("FRIEND".equals(type)) {
                        inviteInfo.hid = data.optString("hid");
                        if (!TextUtils.isEmpty(inviteInfo.hid)) {
                            inviteInfo.hid = PhoneNumberHelper.formatHid(inviteInfo.hid);
                        }
                    }
                }
                // checkstate is read independently of data, so a response may carry join state
                // without invite details.
                JSONObject checkState = responseBody.optJSONObject("checkstate");
                if (checkState != null) {
                    inviteInfo.joinState = checkState.optString("joingroup");
                    inviteInfo.callState = checkState.optString("joincall");
                    inviteInfo.groupId = checkState.optString("group");
                    inviteInfo.joinMethod = checkState.optString("method");
                    // groupId is formatted like hid, and only when non-empty, so an absent group
                    // stays "" instead of going through formatHid.
                    if (!TextUtils.isEmpty(inviteInfo.groupId)) {
                        inviteInfo.groupId = PhoneNumberHelper.formatHid(inviteInfo.groupId);
                    }
                }
                return inviteInfo;
            }
            return null;
        }

        /**
         * Builds a fresh list on every call and never returns null, so members is a list, possibly
         * empty, whenever data is present. A non-object entry makes optJSONObject return null,
         * UserInfo.parse then returns null and the entry is skipped: for [{"name":"a"}, 5] the
         * list has one element.
         */
        private List<UserInfo> parseMembers(JSONObject object) {
            List<UserInfo> list = new ArrayList<>();
            if (object != null) {
                JSONArray jsonArray = object.optJSONArray("members");
                if (jsonArray != null && jsonArray.length() > 0) {
                    int size = jsonArray.length();
                    for (int i = 0; i < size; ++i) {
                        UserInfo userInfo = UserInfo.parse(jsonArray.optJSONObject(i));
                        if (userInfo != null) {
                            list.add(userInfo);
                        }
                    }
                }
            }
            return list;
        }

        /**
         * The five join-state checks are exclusive because each compares joinState to a different
         * literal. An empty joinState, as when checkstate was absent, makes all of them false.
         */
        public boolean isFull() {
            return "full".equals(joinState);
        }

        public boolean isDismissed() {
            return "dismissed".equals(joinState);
        }

        public boolean isQuit() {
            return "quit".equals(joinState);
        }

        public boolean isJoined() {
            return "joined".equals(joinState);
        }

        public boolean isOk() {
            return "ok".equals(joinState);
        }

        /**
         * The type checks are case-sensitive, so "group" matches none of them.
         */
        public boolean isGroup() {
            return "GROUP".equals(type);
        }

        public boolean isGroupCall() {
            return "GROUPCALL".equals(type);
        }

        public boolean isFriend() {
            return "FRIEND".equals(type);
        }

        /**
         * callState comes from checkstate's joincall key, and both call checks are false when it
         * is empty.
         */
        public boolean isCallEnded() {
            return "end".equals(callState);
        }

        public boolean isCallOk() {
            return "ok".equals(callState);
        }

    }

    /**
     * Creates an invite for a group by delegating to sendInvite with the group path. The name
     * argument fills the groupId query parameter, and the member ids go into the request body.
     */
    public static InviteLink createGroupInvite(LoginEntry login, String loc, String type,
                                               String name, String cn, String... mList) throws ApiException {
        return sendInvite(login, "Invite/%s/group?groupId=%s&type=%s&loc=%s&n=%s&c=%s", loc, type, name, cn, mList);
    }

    /**
     * Works the same as createGroupInvite but uses the groupcall path.
     */
    public static InviteLink createGroupCallInvite(LoginEntry login, String loc, String type,
                                                   String name, String cn, String... mList) throws ApiException {
        return sendInvite(login, "Invite/%s/groupcall?groupId=%s&type=%s&loc=%s&n=%s&c=%s", loc, type, name, cn, mList);
    }

    /**
     * Checks run in the order login, connectivity, arguments, so a logged-out caller gets -3 even
     * when offline. name must be non-empty and at least one member id must be given, otherwise the
     * status is -11. path must hold six %s slots, filled in the order hid, name, type, loc, n, c.
     */
    private static InviteLink sendInvite(LoginEntry login, String path, String loc, String type,
                                         String name, String cn, String... mList) throws ApiException {
        ApiException exception = new ApiException();
        if (login == null || !login.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }
        if (TextUtils.isEmpty(name) || mList == null || mList.length == 0) {
            exception.statusNo = -11;
            throw exception;
        }

        // request signature derived from the server time and the session key
        long timestamp = login.getServerTime();
        final String n = UlUtils.Auth.encodeXor(timestamp, login.serverKey);
        final String c = UlUtils.Auth.encodeXorPair(timestamp, login.pid, login.serverKey);

        // An empty or null loc falls back to the preferred language, so the loc slot is never
        // blank.
        loc = TextUtils.isEmpty(loc) ? LocaleHelper.getPreferredLanguage() : loc;
        // hid, name and loc are URL-encoded, but type, n and c are inserted as they are, so they
        // must already be URL-safe for the query to split correctly.
        String url = String.format(Locale.ENGLISH, path,
                URLEncoder.encode(login.hid), URLEncoder.encode(name), type,
                URLEncoder.encode(loc), n, c);
        url = UlUtils.joinUrl(HostConfig.getCdnUrl(), url);
        // first suppresses the comma before the first id, so ids "a" and "b" become "a,b".
        boolean first = true;
        StringBuilder members = new StringBuilder();
        // at most 20 member ids are sent, the full count goes in "cnt"
        int remainder = mList.length > 20 ? 20 : mList.length;
        // With 25 ids the loop joins ids 0 to 19 and stops while cnt below still sends 25; with 3
        // ids all three are sent.
        for (int i = 0; i < remainder; i++) {
            if (first) {
                first = false;
            } else {
                members.append(",");
            }
            members.append(mList[i]);
        }
        // The comma-joined list is encoded as one value, so its commas reach the server as %2C. cn
        // is sent as the name field.
        final String data = "name=" + URLEncoder.encode(cn) + "&cnt=" + mList.length
                + "&users=" + URLEncoder.encode(members.toString());
        // The holder carries the parsed link out of the anonymous callback, which cannot assign a
        // local variable of this method.
        final ObjectHolder result = new ObjectHolder();
        // onResponse here reads only errorCode 0. Any other code, an unparsable body, a non-200
        // header or a null link goes to onFailure with -2.
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onResponse(int errorCode, DownloadRequest request) {
                if (errorCode == 0) {
                    String body = StreamUtils.readLines(request.stream);
                    if (DebugFlags.enabled) {
                        FileLogger.info(body);
                    }
                    ApiResponse response = ApiResponse.parse(body);
                    if (response != null) {
                        // responseCode is stored before the 200 check, so a thrown exception still
                        // carries the server's code.
                        exception.responseCode = response.header.code;
                        if (response.header.code == 200) {
                            exception.statusNo = 0;
                            JSONObject data = (JSONObject) response.getResponse(1);
                            // type is passed through so that the link's copywritings are read for
                            // the same type the invite was created with.
                            InviteLink invite = InviteLink.parse(data, type);
                            if (invite != null) {
                                result.getAndSet(invite);
                                return;
                            }
                        }
                    }
                }
                onFailure(-2, request);
            }

            // Maps the download error to a status: -10 becomes -5, and anything else becomes -2
            // while still connected or -1 once offline. Calls from onResponse pass -2, so they end
            // as -2 or -1.
            @Override
            public void onFailure(int errorCode, DownloadRequest request) {
                if (DebugFlags.enabled) {
                    FileLogger.info("Request invite info failed");
                }
                if (errorCode == -10) {
                    exception.statusNo = -5;
                } else if (NetworkMonitor.isConnected()) {
                    exception.statusNo = -2;
                } else {
                    exception.statusNo = -1;
                }
            }
        };
        // This overload takes the form-encoded data string built above, while the query methods
        // use one without a body. The outcome is read from exception and result right after it
        // returns.
        DownloadManager.getInstance().request(url, data,
                callback, 36, 3, 1);
        if (exception.hasFailed()) {
            throw exception;
        }
        // Reached when hasFailed is false, returning whatever onResponse stored.
        return (InviteLink) result.get();
    }

    /**
     * Looks up an invite by its link without a login or signature, so only connectivity and a
     * non-empty url are checked. The whole link is URL-encoded into the url parameter.
     */
    public static InviteInfo queryInvite(String url) throws ApiException {
        ApiException exception = new ApiException();
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }
        if (TextUtils.isEmpty(url)) {
            exception.statusNo = -11;
            throw exception;
        }
        final ObjectHolder result = new ObjectHolder();
        String desUrl = String.format(Locale.ENGLISH, "Invite/query?url=%s", URLEncoder.encode(url));
        desUrl = UlUtils.joinUrl(HostConfig.getCdnUrl(), desUrl);
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onResponse(int errorCode, DownloadRequest request) {
                // Unlike sendInvite, both error codes 0 and 1 are read as a response.
                if (errorCode == 0 || errorCode == 1) {
                    String body = StreamUtils.readLines(request.stream);
                    if (DebugFlags.enabled) {
                        FileLogger.info("query " + body);
                    }
                    ApiResponse response = ApiResponse.parse(body);
                    if (response != null) {
                        exception.responseCode = response.header.code;
                        if (response.header.code == 200) {
                            exception.statusNo = 0;
                            JSONObject data = (JSONObject) response.getResponse(1);
                            // A 200 whose payload lacks id or type still counts as success:
                            // statusNo is 0 and the method returns null.
                            InviteInfo inviteInfo = InviteInfo.parse(data);
                            result.getAndSet(inviteInfo);
                            return;
                        }
                    }
                }
                onFailure(-2, request);
            }

            @Override
            public void onFailure(int errorCode, DownloadRequest request) {
                if (DebugFlags.enabled) {
                    FileLogger.info("Query invite info failed");
                }
                if (errorCode == -10) {
                    exception.statusNo = -5;
                } else if (NetworkMonitor.isConnected()) {
                    exception.statusNo = -2;
                } else {
                    exception.statusNo = -1;
                }
            }
        };
        DownloadManager.getInstance().request(desUrl, callback, 0L, -1L,
                36, 3, 1);
        if (exception.hasFailed()) {
            throw exception;
        }
        return (InviteInfo) result.get();
    }

    /**
     * Checks an invite by id and type for the logged-in user, and the result carries the
     * checkstate fields read by the is methods. id and type go into the query without URL
     * encoding.
     */
    public static InviteInfo checkInvite(LoginEntry login, String id, String type) throws ApiException {
        ApiException exception = new ApiException();
        if (login == null || !login.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(type)) {
            exception.statusNo = -11;
            throw exception;
        }
        long timestamp = login.getServerTime();
        final String n = UlUtils.Auth.encodeXor(timestamp, login.serverKey);
        final String c = UlUtils.Auth.encodeXorPair(timestamp, login.pid, login.serverKey);

        String url = String.format(Locale.ENGLISH, "Invite/%s/check?id=%s&type=%s&n=%s&c=%s",
                URLEncoder.encode(login.hid), id, type, n, c);
        url = UlUtils.joinUrl(HostConfig.getCdnUrl(), url);
        final ObjectHolder result = new ObjectHolder();
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onResponse(int errorCode, DownloadRequest request) {
                if (errorCode == 0 || errorCode == 1) {
                    String body = StreamUtils.readLines(request.stream);
                    if (DebugFlags.enabled) {
                        FileLogger.info("check " + body);
                    }
                    ApiResponse response = ApiResponse.parse(body);
                    if (response != null) {
                        exception.responseCode = response.header.code;
                        if (response.header.code == 200) {
                            exception.statusNo = 0;
                            JSONObject data = (JSONObject) response.getResponse(1);
                            InviteInfo inviteInfo = InviteInfo.parse(data);
                            result.getAndSet(inviteInfo);
                            return;
                        }
                    }
                }
                onFailure(-2, request);
            }

            @Override
            public void onFailure(int errorCode, DownloadRequest request) {
                if (DebugFlags.enabled) {
                    FileLogger.info("Check invite info failed");
                }
                if (errorCode == -10) {
                    exception.statusNo = -5;
                } else if (NetworkMonitor.isConnected()) {
                    exception.statusNo = -2;
                } else {
                    exception.statusNo = -1;
                }
            }
        };
        DownloadManager.getInstance().request(url, callback, 0L, -1L,
                36, 3, 1);
        if (exception.hasFailed()) {
            throw exception;
        }
        return (InviteInfo) result.get();
    }

    /**
     * Combines the two lookups above in one signed request: the link is URL-encoded as in
     * queryInvite, and the login signature is added as in checkInvite. Its path starts with a
     * slash, unlike the others, before joinUrl combines it with the host.
     */
    public static InviteInfo queryAndCheckInvite(LoginEntry login, String url) throws ApiException {
        ApiException exception = new ApiException();
        if (login == null || !login.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }
        if (TextUtils.isEmpty(url)) {
            exception.statusNo = -11;
            throw exception;
        }
        long timestamp = login.getServerTime();
        final String n = UlUtils.Auth.encodeXor(timestamp, login.serverKey);
        final String c = UlUtils.Auth.encodeXorPair(timestamp, login.pid, login.serverKey);

        String desUrl = String.format(Locale.ENGLISH, "/Invite/%s/queryandcheck?url=%s&n=%s&c=%s", URLEncoder.encode(login.hid), URLEncoder.encode(url), n, c);
        desUrl = UlUtils.joinUrl(HostConfig.getCdnUrl(), desUrl);
        final ObjectHolder result = new ObjectHolder();
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onResponse(int errorCode, DownloadRequest request) {
                if (errorCode == 0 || errorCode == 1) {
                    String body = StreamUtils.readLines(request.stream);
                    if (DebugFlags.enabled) {
                        FileLogger.info("queryandcheck " + body);
                    }
                    ApiResponse response = ApiResponse.parse(body);
                    if (response != null) {
                        exception.responseCode = response.header.code;
                        if (response.header.code == 200) {
                            exception.statusNo = 0;
                            JSONObject data = (JSONObject) response.getResponse(1);
                            InviteInfo inviteInfo = InviteInfo.parse(data);
                            result.getAndSet(inviteInfo);
                            return;
                        }
                    }
                }
                onFailure(-2, request);
            }

            @Override
            public void onFailure(int errorCode, DownloadRequest request) {
                if (DebugFlags.enabled) {
                    FileLogger.info("Query and check invite info failed");
                }
                if (errorCode == -10) {
                    exception.statusNo = -5;
                } else if (NetworkMonitor.isConnected()) {
                    exception.statusNo = -2;
                } else {
                    exception.statusNo = -1;
                }
            }
        };
        DownloadManager.getInstance().request(desUrl, callback, 0L, -1L,
                36, 3, 1);
        if (exception.hasFailed()) {
            throw exception;
        }
        return (InviteInfo) result.get();
    }

    /**
     * Joins the group behind an invite and returns the group's hid after formatHid. The request
     * carries the preferred language as loc.
     */
    public static String joinGroup(LoginEntry login, String id, String type) throws ApiException {
        ApiException exception = new ApiException();
        if (login == null || !login.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(type)) {
            exception.statusNo = -11;
            throw exception;
        }
        long timestamp = login.getServerTime();
        final String n = UlUtils.Auth.encodeXor(timestamp, login.serverKey);
        final String c = UlUtils.Auth.encodeXorPair(timestamp, login.pid, login.serverKey);

        String loc = LocaleHelper.getPreferredLanguage();
        String url = String.format(Locale.ENGLISH, "Invite/%s/joingroup?id=%s&type=%s&loc=%s&n=%s&c=%s",
                URLEncoder.encode(login.hid), id, type, URLEncoder.encode(loc), n, c);
        url = UlUtils.joinUrl(HostConfig.getCdnUrl(), url);

        final ObjectHolder result = new ObjectHolder();
        // The holder starts at Boolean.FALSE and is replaced with the hid string only on a 200
        // response.
        result.getAndSet(Boolean.FALSE);
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onResponse(int errorCode, DownloadRequest request) {
                if (errorCode == 0 || errorCode == 1) {
                    String body = StreamUtils.readLines(request.stream);
                    if (DebugFlags.enabled) {
                        FileLogger.info("joingroup " + body);
                    }
                    ApiResponse response = ApiResponse.parse(body);
                    if (response != null) {
                        exception.responseCode = response.header.code;
                        // Each listed server code sets its own status and returns without calling
                        // onFailure, so a 404 ends as -12 whatever the connectivity. 803, 417 and
                        // 804 become -15, -16 and -17, and 806 is passed through as 806. Any other
                        // code falls out of the switch to onFailure.
                        switch (response.header.code) {
                            case 200: {
                                exception.statusNo = 0;
                                // Slot 2 of the response is read as a String here, while the other
                                // calls read slot 1 as a JSONObject.
                                String hid = (String) response.getResponse(2);
                                result.getAndSet(PhoneNumberHelper.formatHid(hid));
                                return;
                            }
                            case 803: {
                                exception.statusNo = -15;
                                return;
                            }
                            case 417: {
                                exception.statusNo = -16;
                                return;
                            }
                            case 404: {
                                exception.statusNo = -12;
                                return;
                            }
                            case 804: {
                                exception.statusNo = -17;
                                return;
                            }
                            case 806: {
                                exception.statusNo = 806;
                                return;
                            }
                        }
                    }
                }
                onFailure(-2, request);
            }

            @Override
            public void onFailure(int errorCode, DownloadRequest request) {
                if (DebugFlags.enabled) {
                    FileLogger.info("Join group failed");
                }
                if (errorCode == -10) {
                    exception.statusNo = -5;
                } else if (NetworkMonitor.isConnected()) {
                    exception.statusNo = -2;
                } else {
                    exception.statusNo = -1;
                }
            }
        };
        DownloadManager.getInstance().request(url, callback, 0L, -1L,
                36, 3, 1);
        if (exception.hasFailed()) {
            throw exception;
        }
        return (String) result.get();
    }

    /**
     * Downloads raw bytes from the given url as it stands, with no login, signature or host
     * joining.
     */
    public static byte[] fetchFaceImage(final String url) throws ApiException {
        ApiException exception = new ApiException();
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }
        if (TextUtils.isEmpty(url)) {
            exception.statusNo = -11;
            throw exception;
        }
        final ObjectHolder result = new ObjectHolder();
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onResponse(int errorCode, DownloadRequest request) {
                if (errorCode == 0 || errorCode == 1) {
                    // Both 200 and 304 count. An empty or unreadable body still fails, through
                    // onFailure with -2.
                    if (request.responseCode == HttpURLConnection.HTTP_OK
                            || request.responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                        exception.responseCode = request.responseCode;
                        byte[] buf = StreamUtils.readAll(request.stream);
                        if (buf != null && buf.length > 0) {
                            exception.statusNo = 0;
                            result.getAndSet(buf);
                            return;
                        }
                    }
                    onFailure(-2, request);
                }
            }

            @Override
            public void onFailure(int errorCode, DownloadRequest request) {
                if (DebugFlags.enabled) {
                    FileLogger.info("Get face image!");
                }
                if (errorCode == -10) {
                    exception.statusNo = -5;
                } else if (NetworkMonitor.isConnected()) {
                    exception.statusNo = -2;
                } else {
                    exception.statusNo = -1;
                }

            }
        };
        DownloadManager.getInstance().request(url, callback, 0L, -1L,
                32, 3, 1);
        // This throws whenever the status is non-zero. A
        // request whose onResponse left both untouched returns null here.
        if (exception.statusNo != 0) {
            throw exception;
        }
        return (byte[]) result.get();
    }

    /**
     * Asks to enter the group with the given id, sending msg as a form field. msg may be empty but
     * not null, and unlike in joinGroup the id is URL-encoded.
     */
    public static GroupApi.VerificationInfo intoGroup(LoginEntry login, String id, String msg) throws ApiException {
        ApiException exception = new ApiException();
        if (login == null || !login.isLoggedIn()) {
            exception.statusNo = -3;
            throw exception;
        }
        if (!NetworkMonitor.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }
        if (TextUtils.isEmpty(id) || msg == null) {
            exception.statusNo = -11;
            throw exception;
        }
        long timestamp = login.getServerTime();
        final String n = UlUtils.Auth.encodeXor(timestamp, login.serverKey);
        final String c = UlUtils.Auth.encodeXorPair(timestamp, login.pid, login.serverKey);

        String loc = LocaleHelper.getPreferredLanguage();
        String url = String.format(Locale.ENGLISH, "Invite/%s/intogroup?id=%s&loc=%s&n=%s&c=%s",
                URLEncoder.encode(login.hid), URLEncoder.encode(id), URLEncoder.encode(loc), n, c);
        url = UlUtils.joinUrl(HostConfig.getCdnUrl(), url);
        if (DebugFlags.enabled) {
            FileLogger.info("intoGroup url: " + url);
        }
        // msg is reassigned to the full form body, so the log and the request below see the
        // prefixed form: "hello world" becomes "msg=hello+world".
        msg = "msg=" + URLEncoder.encode(msg);
        if (DebugFlags.enabled) {
            FileLogger.info("intoGroup POST: " + msg);
        }

        final ObjectHolder result = new ObjectHolder();
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onResponse(int errorCode, DownloadRequest request) {
                if (errorCode == 0 || errorCode == 1) {
                    String body = StreamUtils.readLines(request.stream);
                    if (DebugFlags.enabled) {
                        FileLogger.info("intoGroup response: " + body);
                    }
                    ApiResponse response = ApiResponse.parse(body);
                    if (response != null) {
                        exception.responseCode = response.header.code;
                        // Known codes map as in joinGroup, with 809 also passed through. The
                        // default case sets -2 and returns, so a parsed response with an unknown
                        // code never reaches onFailure and stays -2 even when offline.
                        switch (response.header.code) {
                            case 200: {
                                exception.statusNo = 0;
                                GroupApi.VerificationInfo info = GroupApi.VerificationInfo.fromJson((JSONObject) response.getResponse(1));
                                // A 200 whose payload fromJson cannot turn into info still returns
                                // with status 0, so the method then returns null.
                                if (info != null) {
                                    result.getAndSet(info);
                                }
                                return;
                            }
                            case 803: {
                                exception.statusNo = -15;
                                return;
                            }
                            case 404: {
                                exception.statusNo = -12;
                                return;
                            }
                            case 417: {
                                exception.statusNo = -16;
                                return;
                            }
                            case 804: {
                                exception.statusNo = -17;
                                return;
                            }
                            case 806: {
                                exception.statusNo = 806;
                                return;
                            }
                            case 809: {
                                exception.statusNo = 809;
                                return;
                            }
                            default: {
                                exception.statusNo = -2;
                            }
                        }
                        return;
                    }
                }
                // Reached only when errorCode is neither 0 nor 1 or the body does not parse.
                onFailure(-2, request);
            }

            @Override
            public void onFailure(int errorCode, DownloadRequest request) {
                if (DebugFlags.enabled) {
                    FileLogger.info("IntoGroup failed reason " + errorCode + " result " + request.responseCode);
                }
                if (errorCode == -10) {
                    exception.statusNo = -5;
                } else if (NetworkMonitor.isConnected()) {
                    exception.statusNo = -2;
                } else {
                    exception.statusNo = -1;
                }
            }
        };
        DownloadManager.getInstance().request(url, msg, callback, 36,
                3, 1);
        if (exception.hasFailed()) {
            throw exception;
        }
        return (GroupApi.VerificationInfo) result.get();
    }
}
