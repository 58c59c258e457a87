/*
 * Wraps the group, waiting-room and group-discovery server endpoints as blocking static calls that
 * either return a parsed result or throw an ApiException carrying a status number. Most methods
 * follow one pattern: check connectivity and login, build a ResponseCallback, derive the n and c
 * query values from one LoginEntry server-time reading plus serverKey and pid, send through the
 * shared DownloadManager, then throw if the callback recorded a failure. Each callback reads the
 * body with StreamUtils and parses it with ApiResponse. On a 200 it stores the parsed value in an
 * ObjectHolder; otherwise it writes a status into the ApiException that the outer method throws.
 * Most methods turn non-200 server codes into statuses through mapErrorCode, while a few copy the
 * raw code into statusNo. The nested classes are plain result holders filled inside the callbacks,
 * and the one-line methods near the end forward to the main calls under other names.
 */
package ai.evroza.videochat;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.dalveno.library.entry.ArrayListEntry;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.GroupDiscoveryTabEntry;
import com.dalveno.library.entry.GroupPopUpIconConfigsEntry;
import com.dalveno.library.entry.GroupVerificationEntry;
import com.dalveno.library.entry.LoginEntry;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, including the nested result classes, so the class holds no per-instance
 * state; the only shared field is requester.
 */
public class GroupApi {
    /**
     * Filled by getMemberLimit from the limit and voiceCallLimit keys of the response; optInt uses
     * the same -1 default as these initializers, so a missing key and an untouched object look
     * alike.
     */
    public static class MemberLimit {
        public int limit = -1;
        public int voiceCallLimit = -1;
    }

    /**
     * Filled by getGroupLimitList. limits starts as an empty array and is replaced only when every
     * entry of the server's limitList is positive; defaultLimit keeps -1 when the key is absent.
     */
    public static class LimitList {
        public int[] limits = new int[0];
        public int defaultLimit = -1;
    }

    /**
     * Result type shared by operateManager, getManagerList, getBlockList and operateBlockList.
     * success is set to true only inside their 200 branches, and members collects the strings of
     * the result array in server order.
     */
    public static class ManagerResult {
        public boolean success = false;
        public List<String> members = new ArrayList<>();
    }

    public static class VerificationInfo {
        public String verification;
        public String result = "";
        public String gid = "";

        /**
         * Reads the nested info object of a response body and returns null when v is null or has
         * no info object, so callers must handle null. Missing keys fall back to
         * "all_request_allowed" for verification and to empty strings for result and gid. Example:
         * {"info":{"gid":"g1"}} yields verification "all_request_allowed", result "" and gid "g1".
         */
        public static VerificationInfo fromJson(JSONObject v) {
            if (v != null) {
                JSONObject info = v.optJSONObject("info");
                if (info != null) {
                    VerificationInfo vInfo = new VerificationInfo();
                    vInfo.verification = info.optString("verification", "all_request_allowed");
                    vInfo.result = info.optString("result", "");
                    vInfo.gid = info.optString("gid", "");
                    return vInfo;
                }
            }
            return null;
        }
    }

    /**
     * Built by joinInstantGroupWaitingRoom and joinWaitingRoom from the roomid, gid, ownerHid and
     * cc keys; the fields are read in that order and a missing key stops the remaining reads,
     * leaving the later fields null.
     */
    public static class InstantRoomInfo {
        public String roomId;
        public String gid;
        public String ownerHid;
        public String countryCode;
    }

    /**
     * Built by getRoomMembers. size is copied from the server's size key and is not counted from
     * list, so the two are independent values.
     */
    public static class RoomMembers {
        public String ownerHid;
        public String myHid;
        public int size = 0;
        public List<String> list = new ArrayList<>();
    }

    /**
     * Obtained once at class load. Every direct request in this class goes through it except
     * replyVerification, which calls DownloadManager.getInstance() itself.
     */
    static DownloadManager requester = DownloadManager.getInstance();

    /**
     * Creates a group owned by d.hid, optionally with initial members, a name, a creation type and
     * a member limit, and returns the new gid after PhoneNumberHelper.formatHid. Being offline
     * fails with -1 before anything is sent, and listing the caller's own hid among hids fails
     * with -11; all other failures come from the callback.
     */
    public static String createGroup(final LoginEntry d, String groupName, int limit, String createType, String... hids) throws ApiException {
        final ApiException error = new ApiException();

        if (!NetworkMonitor.isConnected()) {
            error.statusNo = -1;
            throw error;
        }

        // A null hids array skips this check and later sends no users field at all.
        if (hids != null) {
            // CHECK HIDs
            for (String hid : hids) {
                if (hid.equals(d.hid)) {
                    error.statusNo = -11;
                    throw error;
                }
            }
        }

        // Receives the formatted gid from the callback; createGroup returns whatever it holds once
        // the request has returned.
        final ObjectHolder gid = new ObjectHolder();

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int p1, DownloadRequest result) {
                // Only p1 == 0 is handled; other success codes leave both error and gid untouched.
                if (p1 == 0) {
                    String json = StreamUtils.readLines(result.inputStream);
                    if (DebugFlags.enabled) {
                        FileLogger.debug("create group: " + json);
                    }
                    ApiResponse response = ApiResponse.parse(json);
                    if (response != null) {
                        error.responseCode = response.header.responseCode;
                        switch (response.header.responseCode) {
                            case 200: {
                                // On 200 the payload in response slot 1 must be a JSONObject with
                                // a non-empty gid; a null payload, a missing key or an empty value
                                // all end at the -2 assignment below.
                                JSONObject respData = (JSONObject) response.getResponse(1);
                                if (respData != null) {
                                    try {
                                        String groupID = respData.getString("gid");
                                        if (!TextUtils.isEmpty(groupID)) {
                                            groupID = PhoneNumberHelper.formatHid(groupID);
                                            // Returning here skips the -2 assignment below, so
                                            // storing the gid is the only way a 200 counts as
                                            // success.
                                            gid.getAndSet(groupID);
                                            return;
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                error.statusNo = -2;
                                break;
                            }
                            default: {
                                // Non-200 server codes go through mapErrorCode, so for example 404
                                // becomes -12 and a code it does not list becomes -2.
                                error.statusNo = mapErrorCode(response.header.responseCode);
                                break;
                            }
                        }
                    } else {
                        // An unparsable body is routed through onFail with -2, which then picks
                        // -3, -2 or -1 from the session and connectivity state.
                        onFail(-2, result);
                    }
                }
            }

            @Override
            public void onFail(int p1, DownloadRequest result) {
                // Mapping shared by most callbacks in this class: a null or logged-out session
                // gives -3, p1 == -10 gives -5, and otherwise the connectivity at failure time
                // chooses -2 when connected or -1 when offline.
                if (d == null || !d.isLoggedIn()) {
                    error.statusNo = -3;
                } else {
                    if (p1 == -10) {
                        error.statusNo = -5;
                    } else if (NetworkMonitor.isConnected()) {
                        error.statusNo = -2;
                    } else {
                        error.statusNo = -1;
                    }
                }
            }
        };

        // n and c come from the same getServerTime() reading, so both describe one instant; c also
        // takes d.pid.
        long servertime = d.getServerTime();
        String NValue = UrlUtils.UrlCodec.encodeXor(servertime, d.serverKey);
        String CValue = UrlUtils.UrlCodec.encodeXorPair(servertime, d.pid, d.serverKey);
        String loc = LocaleHelper.getPreferredLanguage();

        // d.hid is URL-encoded into the path and the preferred language into loc, while the n and
        // c values are inserted as produced.
        String url = String.format(Locale.ENGLISH, "/uc/group/%s/create?loc=%s&n=%s&c=%s", URLEncoder.encode(d.hid), URLEncoder.encode(loc), NValue, CValue);
        url = UrlUtils.joinUrl(HostConfig.getApiUrl(), url);
        FileLogger.info("Url: " + url);

        // The body is form-encoded and every text value is URL-encoded. Example: hids {"a","b"},
        // name "Team", no createType and limit 5 produce users=a%2Cb&name=Team&limit=5.
        String usersParam = hids == null ? "" : ("users=" + URLEncoder.encode(TextUtils.join(",", hids)));
        String groupNameParam = TextUtils.isEmpty(groupName) ? "" : ("&name=" + URLEncoder.encode(groupName));
        String createTypeParam = TextUtils.isEmpty(createType) ? "" : ("&createtype=" + URLEncoder.encode(createType));
        String postData = usersParam + groupNameParam + createTypeParam;

        // A limit of zero or below is left out of the body rather than sent.
        if (limit > 0) {
            postData += ("&limit=" + limit);
        }
        FileLogger.info("POST: " + postData);

        // error and gid are read right after this call returns, so the callback has to have run by
        // then for its results to count.
        requester.request(url, postData,
                          callback, 36, 3, 1);

        // A status recorded by either callback method is thrown here; otherwise the stored gid is
        // returned.
        if (error.hasFailed()) {
            throw error;
        }
        return (String) gid.get();
    }

    /**
     * Dismisses group gid on behalf of d.hid and returns true, or throws the status the callback
     * recorded.
     */
    public static boolean dismissGroup(final LoginEntry d, String gid) throws ApiException {
        final ApiException error = new ApiException();
        if (!NetworkMonitor.isConnected()) {
            error.statusNo = -1;
            throw error;
        }

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int p1, DownloadRequest result) {
                // Unlike createGroup, any p1 other than 0 and any unparsable body drop to
                // onFail(-2) at the end of this method.
                if (p1 == 0) {
                    String json = StreamUtils.readLines(result.inputStream);
                    if (DebugFlags.enabled) {
                        FileLogger.debug("dismiss group: " + json);
                    }
                    ApiResponse response = ApiResponse.parse(json);
                    if (response != null) {
                        error.responseCode = response.header.responseCode;
                        switch (response.header.responseCode) {
                            // A 200 records only responseCode and leaves statusNo untouched, which
                            // is what lets the outer method return true.
                            case 200: {
                                break;
                            }
                            default: {
                                error.statusNo = mapErrorCode(response.header.responseCode);
                                break;
                            }
                        }
                        // The early return keeps a parsed response from also reaching the onFail
                        // call below.
                        return;
                    }
                }
                onFail(-2, result);
            }

            @Override
            public void onFail(int p1, DownloadRequest result) {
                if (d == null || !d.isLoggedIn()) {
                    error.statusNo = -3;
                } else {
                    if (p1 == -10) {
                        error.statusNo = -5;
                    } else if (NetworkMonitor.isConnected()) {
                        error.statusNo = -2;
                    } else {
                        error.statusNo = -1;
                    }
                }
            }
        };

        long servertime = d.getServerTime();
        String NValue = UrlUtils.UrlCodec.encodeXor(servertime, d.serverKey);
        String CValue = UrlUtils.UrlCodec.encodeXorPair(servertime, d.pid, d.serverKey);

        String url = String.format(Locale.ENGLISH, "/uc/group/%s/dismiss?gid=%s&n=%s&c=%s", URLEncoder.encode(d.hid), URLEncoder.encode(gid), NValue, CValue);
        url = UrlUtils.joinUrl(HostConfig.getApiUrl(), url);
        FileLogger.info("Url: " + url);

        // The body carries only d.rid; the group id travels in the query string as gid.
        String postData = "rid=" + d.rid;
        FileLogger.info("POST: " + postData);

        requester.request(url, postData, callback, 36, 3, 1);
        if (error.hasFailed()) {
            throw error;
        }
        return true;
    }

    /**
     * Adds the given hids to group gid, sending them comma-joined as users along with the
     * preferred language in loc, and returns true unless the callback records a failure.
     */
    public static boolean addGroupMembers(final LoginEntry d, String gid, String... hids) throws ApiException {
        final ApiException error = new ApiException();
        if (!NetworkMonitor.isConnected()) {
            error.statusNo = -1;
            throw error;
        }

        // Outside debug mode an empty list, or one that contains the caller's own hid, is refused
        // with -11 before any request. In debug mode both checks are skipped and the hids go out
        // as given.
        if (!DeviceConfigLoader.debugMode) {
            if (hids == null || hids.length == 0) {
                error.statusNo = -11;
                throw error;
            }

            // CHECK HIDs
            for (String hid : hids) {
                if (hid.equals(d.hid)) {
                    error.statusNo = -11;
                    throw error;
                }
            }
        }

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int p1, DownloadRequest result) {
                // Same handling as dismissGroup: only p1 == 0 with a parsable body is evaluated,
                // everything else becomes onFail(-2).
                if (p1 == 0) {
                    String json = StreamUtils.readLines(result.inputStream);
                    if (DebugFlags.enabled) {
                        FileLogger.debug("add to group: " + json);
                    }
                    ApiResponse response = ApiResponse.parse(json);
                    if (response != null) {
                        error.responseCode = response.header.responseCode;
                        switch (response.header.responseCode) {
                            case 200: {
                                break;
                            }
                            default: {
                                error.statusNo = mapErrorCode(response.header.responseCode);
                                break;
                            }
                        }
                        return;
                    }
                }
                onFail(-2, result);
            }

            @Override
            public void onFail(int p1, DownloadRequest p2) {
                // The LoginEntry d here is the outer parameter; the DownloadRequest is named p2
                // and is not used.
                if (d == null || !d.isLoggedIn()) {
                    error.statusNo = -3;
                } else {
                    if (p1 == -10) {
                        error.statusNo = -5;
                    } else if (NetworkMonitor.isConnected()) {
                        error.statusNo = -2;
                    } else {
                        error.statusNo = -1;
                    }
                }
            }
        };

        long servertime = d.getServerTime();
        String NValue = UrlUtils.UrlCodec.encodeXor(servertime, d.serverKey);
        String CValue = UrlUtils.UrlCodec.encodeXorPair(servertime, d.pid, d.serverKey);
        String loc = LocaleHelper.getPreferredLanguage();

        String url = String.format(Locale.ENGLISH, "/uc/group/%s/add?gid=%s&loc=%s&n=%s&c=%s", URLEncoder.encode(d.hid), URLEncoder.encode(gid),
                                   URLEncoder.encode(loc), NValue, CValue);
        url = UrlUtils.joinUrl(HostConfig.getApiUrl(), url);
        FileLogger.info("Url: " + url);

        // The hids are joined with commas before encoding, so {"a","b"} becomes users=a%2Cb.
        String postData = "users=" + URLEncoder.encode(TextUtils.join(",", hids));
        FileLogger.info("POST: " + postData);

        requester.request(url, postData,
                          callback, 36, 3, 1);
        if (error.hasFailed()) {
            throw error;
        }
        return true;
    }

    /**
     * Removes members from group gid. Unlike addGroupMembers, the empty-list and own-hid checks
     * here do not depend on debug mode, so passing the caller's own hid is always refused with
     * -11.
     */
    public static boolean kickGroupMembers(final LoginEntry d, String gid, String... hid) throws ApiException {
        final ApiException error = new ApiException();
        if (!NetworkMonitor.isConnected()) {
            error.statusNo = -1;
            throw error;
        }

        // Both a null array and a zero-length one are rejected before the connectivity-independent
        // checks below run.
        if (hid == null || hid.length == 0) {
            error.statusNo = -11;
            throw error;
        }

        // CHECK HIDs
        for (String hidAft : hid) {
            if (hidAft.equals(d.hid)) {
                error.statusNo = -11;
                throw error;
            }
        }

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int p1, DownloadRequest result) {
                // Parses only p1 == 0; other values and unparsable bodies drop to onFail(-2).
                if (p1 == 0) {
                    String json = StreamUtils.readLines(result.inputStream);
                    if (DebugFlags.enabled) {
                        FileLogger.info("kickOutGroupMember response : " + json);
                    }
                    ApiResponse response = ApiResponse.parse(json);
                    if (response != null) {
                        error.responseCode = response.header.responseCode;
                        switch (response.header.responseCode) {
                            case 200: {
                                break;
                            }
                            default: {
                                error.statusNo = mapErrorCode(response.header.responseCode);
                                break;
                            }
                        }
                        return;
                    }
                }
                onFail(-2, result);
            }

            @Override
            public void onFail(int p1, DownloadRequest result) {
                if (d == null || !d.isLoggedIn()) {
                    error.statusNo = -3;
                } else {
                    if (p1 == -10) {
                        error.statusNo = -5;
                    } else if (NetworkMonitor.isConnected()) {
                        error.statusNo = -2;
                    } else {
                        error.statusNo = -1;
                    }
                }
            }
        };

        long servertime = d.getServerTime();
        String NValue = UrlUtils.UrlCodec.encodeXor(servertime, d.serverKey);
        String CValue = UrlUtils.UrlCodec.encodeXorPair(servertime, d.pid, d.serverKey);

        String url = String.format(Locale.ENGLISH, "/uc/group/%s/kick?gid=%s&n=%s&c=%s", URLEncoder.encode(d.hid), URLEncoder.encode(gid), NValue, CValue);
        url = UrlUtils.joinUrl(HostConfig.getApiUrl(), url);
        FileLogger.info("Url: " + url);

        // The body is built in two steps but has the same form as in addGroupMembers: users=
        // followed by the encoded comma-joined hids.
        String postData = "users=";
        postData += URLEncoder.encode(TextUtils.join(",", hid));
        // Unlike addGroupMembers and dismissGroup, the body is logged only when DebugFlags.enabled
        // is set.
        if (DebugFlags.enabled) {
            FileLogger.info("POST: " + postData);
        }

        requester.request(url, postData,
                          callback, 36, 3, 1);

        if (error.hasFailed()) {
            throw error;
        }
        return true;
    }

    /**
     * Removes the caller from group gid. The request has the same shape as dismissGroup, with the
     * leave path and rid as the only body field.
     */
    public static boolean leaveGroup(final LoginEntry d, String gid) throws ApiException {
        final ApiException error = new ApiException();
        if (!NetworkMonitor.isConnected()) {
            error.statusNo = -1;
            throw error;
        }

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int p1, DownloadRequest result) {
                // Only p1 == 0 with a parsable body reaches the switch; anything else becomes
                // onFail(-2).
                if (p1 == 0) {
                    String json = StreamUtils.readLines(result.inputStream);
                    if (DebugFlags.enabled) {
                        FileLogger.debug("leave group: " + json);
                    }
                    ApiResponse response = ApiResponse.parse(json);
                    if (response != null) {
                        error.responseCode = response.header.responseCode;
                        switch (response.header.responseCode) {
                            case 200: {
                                break;
                            }
                            default: {
                                error.statusNo = mapErrorCode(response.header.responseCode);
                                break;
                            }
                        }
                        return;
                    }
                }
                onFail(-2, result);
            }

            @Override
            public void onFail(int p1, DownloadRequest result) {
                if (d == null || !d.isLoggedIn()) {
                    error.statusNo = -3;
                } else {
                    if (p1 == -10) {
                        error.statusNo = -5;
                    } else if (NetworkMonitor.isConnected()) {
                        error.statusNo = -2;
                    } else {
                        error.statusNo = -1;
                    }
                }
            }
        };

        long servertime = d.getServerTime();
        String NValue = UrlUtils.UrlCodec.encodeXor(servertime, d.serverKey);
        String CValue = UrlUtils.UrlCodec.encodeXorPair(servertime, d.pid, d.serverKey);

        String url = String.format(Locale.ENGLISH, "/uc/group/%s/leave?gid=%s&n=%s&c=%s", URLEncoder.encode(d.hid), URLEncoder.encode(gid), NValue, CValue);
        url = UrlUtils.joinUrl(HostConfig.getApiUrl(), url);
        FileLogger.info("Url: " + url);

        // d.rid is sent as the only form field, as in dismissGroup.
        String postData = "rid=" + d.rid;
        FileLogger.info("POST: " + postData);

        requester.request(url, postData, callback, 36, 3, 1);
        if (error.hasFailed()) {
            throw error;
        }
        return true;
    }

    /**
     * Appends the member hids of gid to rawResult and returns the member-list version from the ver
     * key. rawResult is appended to, not cleared, so entries already in it count toward the
     * emptiness check below. A 200 that leaves rawResult empty still fails, with -12.
     */
    public static int fetchGroupMemberVersion(final LoginEntry d, final String gid, final List<String> rawResult) throws ApiException {
        final ApiException error = new ApiException();

        if (!NetworkMonitor.isConnected()) {
            error.statusNo = -1;
            throw error;
        }

        // Login is checked before the request here, so a missing session fails at once with -3
        // instead of inside onFail.
        if (d == null || !d.isLoggedIn()) {
            error.statusNo = -3;
            throw error;
        }

        // Receives the version from the 200 branch; the method unboxes it as an Integer on return.
        final ObjectHolder versionHolder = new ObjectHolder();
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int p1, DownloadRequest result) {
                // A callback with p1 of 2 stores no version and is reported as a failure.
                if (p1 == 2) {
                    onFail(-2, result);
                    return;
                }

                // Both p1 values 0 and 1 are parsed here; any other value except 2 falls to
                // onFail(-2) at the end.
                if (p1 == 0 || p1 == 1) {
                    String json = StreamUtils.readLines(result.inputStream);
                    ApiResponse response = ApiResponse.parse(json);
                    if (response != null) {
                        error.responseCode = response.header.responseCode;
                        switch (response.header.responseCode) {
                            case 200: {
                                JSONObject respData = (JSONObject) response.getResponse(1);
                                // When json is null the version is -1 without parsing; otherwise
                                // parseMembers fills rawResult and returns ver, or -1 if respData
                                // is null or lacks ver.
                                int memberVersion = json == null ? -1 : parseMembers(respData, rawResult);
                                // The version is stored even when the list then turns out empty,
                                // but the -12 status makes the outer method throw before returning
                                // it.
                                versionHolder.getAndSet(memberVersion);

                                if (rawResult.isEmpty()) {
                                    // an empty member list counts as a failure
                                    error.statusNo = -12;
                                }

                                break;
                            }
                            default: {
                                // Non-200 codes are mapped, so a 404 here also yields -12, the
                                // same status as an empty list.
                                error.statusNo = mapErrorCode(response.header.responseCode);
                                break;
                            }
                        }
                        return;
                    }
                }
                onFail(-2, result);
            }

            @Override
            public void onFail(int p1, DownloadRequest result) {
                if (d == null || !d.isLoggedIn()) {
                    error.statusNo = -3;
                } else {
                    if (p1 == -10) {
                        error.statusNo = -5;
                    } else if (NetworkMonitor.isConnected()) {
                        error.statusNo = -2;
                    } else {
                        error.statusNo = -1;
                    }
                }
            }
        };

        long servertime = d.getServerTime();
        String NValue = UrlUtils.UrlCodec.encodeXor(servertime, d.serverKey);
        String CValue = UrlUtils.UrlCodec.encodeXorPair(servertime, d.pid, d.serverKey);

        String url = String.format(Locale.ENGLISH, "/uc/group/%s/getlist?gid=%s&n=%s&c=%s", URLEncoder.encode(d.hid), URLEncoder.encode(gid), NValue, CValue);
        url = UrlUtils.joinUrl(HostConfig.getApiUrl(), url);

        // Sent without a body through the request overload that the other read-only calls in this
        // class also use.
        requester.request(url, callback, 0L, -1L, 36, 3, 3);

        if (error.hasFailed()) {
            throw error;
        }
        // Reached only when no failure was recorded, which means the 200 branch ran and stored a
        // version.
        return (Integer) versionHolder.get();
    }

    /**
     * Reads ver and then the friends array from respData, appending each non-empty entry after
     * PhoneNumberHelper.formatHid and skipping entries that format to an empty string. Returns -1
     * for null input or on a JSONException; hids appended before the exception stay in the list.
     * Example: {"ver":7,"friends":["x","","y"]} appends formatted x and y and returns 7.
     */
    private static int parseMembers(JSONObject respData, List<String> hids) {
        if (respData == null) {
            return -1;
        }

        try {
            // ver is required: getInt throws when it is missing, and the catch below turns that
            // into -1 before any hid is added.
            int ver = respData.getInt("ver");

            JSONArray friends = respData.optJSONArray("friends");
            // A missing or empty friends array adds nothing but still returns ver, which then
            // fails the empty-list check in fetchGroupMemberVersion.
            if (friends != null && friends.length() > 0) {
                int length = friends.length();
                for (int i = 0; i < length; i++) {
                    String entry = friends.getString(i);
                    if (!TextUtils.isEmpty(entry)) {
                        String hid = PhoneNumberHelper.formatHid(entry);
                        if (!TextUtils.isEmpty(hid)) {
                            hids.add(hid);
                        }
                    }
                }
            }

            return ver;
        } catch (JSONException e) {
            return -1;
        }
    }

    /**
     * Renames group gid to newName. An empty or null name is refused with -11 before the request,
     * and a successful call returns true.
     */
    public static boolean modifyGroupName(final LoginEntry d, String gid, final String newName) throws ApiException {
        final ApiException error = new ApiException();
        if (!NetworkMonitor.isConnected()) {
            error.statusNo = -1;
            throw error;
        }

        if (TextUtils.isEmpty(newName)) {
            error.statusNo = -11;
            throw error;
        }

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int p1, DownloadRequest result) {
                // Only p1 == 0 with a parsable body is evaluated; everything else becomes
                // onFail(-2).
                if (p1 == 0) {
                    String json = StreamUtils.readLines(result.inputStream);
                    ApiResponse response = ApiResponse.parse(json);
                    if (response != null) {
                        error.responseCode = response.header.responseCode;
                        switch (response.header.responseCode) {
                            case 200: {
                                break;
                            }
                            default: {
                                error.statusNo = mapErrorCode(response.header.responseCode);
                                break;
                            }
                        }
                        return;
                    }
                }
                onFail(-2, result);
            }

            @Override
            public void onFail(int p1, DownloadRequest result) {
                if (d == null || !d.isLoggedIn()) {
                    error.statusNo = -3;
                } else {
                    if (p1 == -10) {
                        error.statusNo = -5;
                    } else if (NetworkMonitor.isConnected()) {
                        error.statusNo = -2;
                    } else {
                        error.statusNo = -1;
                    }
                }
            }
        };

        long servertime = d.getServerTime();
        String NValue = UrlUtils.UrlCodec.encodeXor(servertime, d.serverKey);
        String CValue = UrlUtils.UrlCodec.encodeXorPair(servertime, d.pid, d.serverKey);

        String url = String.format(Locale.ENGLISH, "/uc/group/%s/editprofile?gid=%s&n=%s&c=%s", URLEncoder.encode(d.hid), URLEncoder.encode(gid), NValue, CValue);
        url = UrlUtils.joinUrl(HostConfig.getApiUrl(), url);
        FileLogger.info("Url: " + url);

        // Unlike the form bodies elsewhere, this body is a JSON object, for example
        // {"name":"Team"}. put with a fixed key and a string value does not throw, so the empty
        // catch only satisfies the checked exception.
        JSONObject params = new JSONObject();
        try {
            params.put("name", newName);
        } catch (JSONException ignore) {
        }
        String postData = params.toString();
        FileLogger.info("POST: " + postData);

        requester.request(url, postData,
                          callback, 36, 3, 1);
        if (error.hasFailed()) {
            throw error;
        }
        return true;
    }

    /**
     * The face is always uploaded as JPEG.
     */
    public static boolean modifyGroupFace(final LoginEntry d, String gid, Bitmap face) throws ApiException {
        // Uploads a new group picture for gid and returns true, or throws the recorded status;
        // offline fails at once with -1.
        final ApiException error = new ApiException();
        if (!NetworkMonitor.isConnected()) {
            error.statusNo = -1;
            throw error;
        }

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int p1, DownloadRequest result) {
                // Parses only p1 == 0; other values and unparsable bodies drop to onFail(-2).
                if (p1 == 0) {
                    String json = StreamUtils.readLines(result.inputStream);
                    ApiResponse response = ApiResponse.parse(json);
                    if (response != null) {
                        if (DebugFlags.enabled) {
                            FileLogger.debug("modifyGroupFace result " + response + " code " + response.header.responseCode);
                        }
                        error.responseCode = response.header.responseCode;
                        switch (response.header.responseCode) {
                            case 200: {
                                break;
                            }
                            default: {
                                error.statusNo = mapErrorCode(response.header.responseCode);
                                break;
                            }
                        }
                        return;
                    }
                }
                onFail(-2, result);
            }

            @Override
            public void onFail(int p1, DownloadRequest result) {
                if (d == null || !d.isLoggedIn()) {
                    error.statusNo = -3;
                } else {
                    if (p1 == -10) {
                        error.statusNo = -5;
                    } else if (NetworkMonitor.isConnected()) {
                        error.statusNo = -2;
                    } else {
                        error.statusNo = -1;
                    }
                }
            }
        };

        // Quality-80 JPEG compression runs on the calling thread; the same imageBytes array is
        // both the request body and the input of the MD5 sent as md5, so the digest always matches
        // the uploaded bytes.
        byte[] imageBytes = ImageUtils.toByteArray(face, Bitmap.CompressFormat.JPEG, 80);
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        // The content type is looked up for the jpg extension to match the JPEG compression;
        // MimeTypeMap returns null when it has no mapping for an extension.
        String mimiType = mimeTypeMap.getMimeTypeFromExtension("jpg");
        String imageMd5 = DigestUtil.md5Bytes(imageBytes);

        FileLogger.info("send face: " + imageBytes.length + " bytes");
        long servertime = d.getServerTime();
        String NValue = UrlUtils.UrlCodec.encodeXor(servertime, d.serverKey);
        String CValue = UrlUtils.UrlCodec.encodeXorPair(servertime, d.pid, d.serverKey);
        String url = String.format(Locale.ENGLISH, "/uc/group/%s/portrait?gid=%s&md5=%s&n=%s&c=%s",
                                   URLEncoder.encode(d.hid), URLEncoder.encode(gid), imageMd5, NValue, CValue);
        url = UrlUtils.joinUrl(HostConfig.getApiUrl(), url);

        // This overload sends raw bytes with a content type instead of form fields.
        requester.request(url, imageBytes, mimiType, callback, 36,
                          3, 1);
        if (error.hasFailed()) {
            throw error;
        }
        return true;
    }

    /**
     * Delegates to UserProfileApi.getUserProfile. A DeprecatedChatException becomes status -3. A
     * null result throws -1 only if the device has gone offline in the meantime; otherwise null is
     * returned to the caller.
     */
    public static ContactEntry getContactInfo(LoginEntry d, String hid) throws ApiException {
        final ApiException error = new ApiException();
        if (!NetworkMonitor.isConnected()) {
            error.statusNo = -1;
            throw error;
        }

        ContactEntry result = null;
        try {
            result = UserProfileApi.getUserProfile(d, hid);
        } catch (DeprecatedChatException e) {
            error.statusNo = -3;
            throw error;
        }
        // Connectivity is checked a second time after the lookup, so a null result while online is
        // returned as null rather than thrown.
        if (result == null && !NetworkMonitor.isConnected()) {
            error.statusNo = -1;
            throw error;
        }

        return result;
    }

    /**
     * Fetches the caller's member limit and voice-call limit. If a 200 arrives without a
     * JSONObject payload, nothing is stored and no status is set, so the method returns the
     * holder's unset contents instead of throwing.
     */
    public static MemberLimit getMemberLimit(final LoginEntry d) throws ApiException {
        final ApiException error = new ApiException();

        if (!NetworkMonitor.isConnected()) {
            error.statusNo = -1;
            throw error;
        }
        if (d == null || !d.isLoggedIn()) {
            error.statusNo = -3;
            throw error;
        }

        final ObjectHolder result = new ObjectHolder();

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int p1, DownloadRequest d) {
                if (p1 == 0) {
                    String json = StreamUtils.readLines(d.inputStream);
                    // The raw body is logged at info level on every call, not only in debug mode.
                    FileLogger.info("Group limit : " + json);
                    ApiResponse response = ApiResponse.parse(json);
                    if (response != null) {
                        error.responseCode = response.header.responseCode;
                        switch (response.header.responseCode) {
                            case 200: {
                                JSONObject limitJson = (JSONObject) response.getResponse(1);
                                if (limitJson != null) {
                                    MemberLimit limit = new MemberLimit();
                                    // Each key falls back to -1 independently, so a body with only
                                    // limit still yields voiceCallLimit -1.
                                    limit.limit = limitJson.optInt("limit", -1);
                                    limit.voiceCallLimit = limitJson.optInt("voiceCallLimit", -1);
                                    result.getAndSet(limit);
                                }
                                break;
                            }
                            default: {
                                error.statusNo = mapErrorCode(response.header.responseCode);
                                break;
                            }
                        }
                        return;
                    }
                }
                onFail(-2, d);
            }

            @Override
            public void onFail(int p1, DownloadRequest p2) {
                if (d == null || !d.isLoggedIn()) {
                    error.statusNo = -3;
                } else {
                    if (p1 == -10) {
                        error.statusNo = -5;
                    } else if (NetworkMonitor.isConnected()) {
                        error.statusNo = -2;
                    } else {
                        error.statusNo = -1;
                    }
                }
            }
        };

        long servertime = d.getServerTime();
        String NValue = UrlUtils.UrlCodec.encodeXor(servertime, d.serverKey);
        String CValue = UrlUtils.UrlCodec.encodeXorPair(servertime, d.pid, d.serverKey);
        String url = String.format(Locale.ENGLISH, "/uc/group/%s/memberlimit?n=%s&c=%s",
                                   URLEncoder.encode(d.hid), NValue, CValue);
        url = UrlUtils.joinUrl(HostConfig.getApiUrl(), url);

        // Read-only request without a body, using the same overload as fetchGroupMemberVersion.
        requester.request(url, callback, 0L, -1L,
                          36, 3, 1);

        if (error.hasFailed()) {
            throw error;
        }
        return (MemberLimit) (result.get());
    }

    /**
     * Fetches the member-limit choices offered for groups and the default choice. As in
     * getMemberLimit, a 200 without a JSONObject payload stores nothing and sets no status.
     */
    public static LimitList getGroupLimitList(final LoginEntry d) throws ApiException {
        final ApiException error = new ApiException();

        if (!NetworkMonitor.isConnected()) {
            error.statusNo = -1;
            throw error;
        }

        if (d == null || !d.isLoggedIn()) {
            error.statusNo = -3;
            throw error;
        }

        final ObjectHolder result = new ObjectHolder();

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int p1, DownloadRequest d) {
                if (p1 == 0) {
                    String json = StreamUtils.readLines(d.inputStream);
                    FileLogger.info("Group limit list : " + json);
                    ApiResponse response = ApiResponse.parse(json);
                    if (response != null) {
                        error.responseCode = response.header.responseCode;
                        switch (response.header.responseCode) {
                            case 200: {
                                JSONObject limitListJson = (JSONObject) response.getResponse(1);
                                if (limitListJson != null) {
                                    boolean hasException = false;
                                    LimitList limitList = new LimitList();
                                    // One non-positive or non-numeric entry discards the whole
                                    // array, because optInt turns non-numbers into -1 and the loop
                                    // stops at the first such value. Example: [50,100,200] is
                                    // kept, while [50,0,200] leaves limits as the empty array;
                                    // defaultLimit is read either way.
                                    JSONArray jsonArray = limitListJson.optJSONArray("limitList");
                                    if (jsonArray != null) {
                                        int[] temp = new int[jsonArray.length()];
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            int value = jsonArray.optInt(i, -1);
                                            if (value > 0) {
                                                temp[i] = value;
                                            } else {
                                                hasException = true;
                                                break;
                                            }
                                        }
                                        if (!hasException) {
                                            limitList.limits = temp;
                                        }
                                    }
                                    // defaultLimit is read separately, so it is filled even when
                                    // the limit array was discarded or missing.
                                    limitList.defaultLimit = limitListJson.optInt("defaultLimit", -1);
                                    result.getAndSet(limitList);
                                }
                                break;
                            }
                            default: {
                                error.statusNo = mapErrorCode(response.header.responseCode);
                                break;
                            }
                        }
                        return;
                    }
                }
                onFail(-2, d);
            }

            @Override
            public void onFail(int p1, DownloadRequest p2) {
                if (d == null || !d.isLoggedIn()) {
                    error.statusNo = -3;
                } else {
                    if (p1 == -10) {
                        error.statusNo = -5;
                    } else if (NetworkMonitor.isConnected()) {
                        error.statusNo = -2;
                    } else {
                        error.statusNo = -1;
                    }
                }
            }
        };

        long servertime = d.getServerTime();
        String NValue = UrlUtils.UrlCodec.encodeXor(servertime, d.serverKey);
        String CValue = UrlUtils.UrlCodec.encodeXorPair(servertime, d.pid, d.serverKey);
        String url = String.format(Locale.ENGLISH, "/uc/group/%s/getlimitlist?n=%s&c=%s", URLEncoder.encode(d.hid), NValue, CValue);
        url = UrlUtils.joinUrl(HostConfig.getApiUrl(), url);

        requester.request(url, callback, 0L, -1L,
                          36, 3, 1);
        if (error.hasFailed()) {
            throw error;
        }
        return (LimitList) (result.get());
    }

    /**
     * Sets the member limit of gid. An empty gid or a non-positive limit returns false without a
     * request, while a server or network failure throws; true means the request finished without a
     * recorded failure.
     */
    public static boolean updateGroupLimit(final LoginEntry c, String gid, int limit) throws ApiException {
        final ApiException error = new ApiException();

        if (!NetworkMonitor.isConnected()) {
            error.statusNo = -1;
            throw error;
        }

        if (c == null || !c.isLoggedIn()) {
            error.statusNo = -3;
            throw error;
        }

        // Validation comes after the connectivity and login checks, so an offline caller with a
        // bad limit gets -1 rather than false.
        if (TextUtils.isEmpty(gid) || limit <= 0) {
            return false;
        }

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int p1, DownloadRequest result) {
                if (p1 == 0) {
                    String json = StreamUtils.readLines(result.inputStream);
                    // The raw response body is logged on every call.
                    FileLogger.info("Group update limit: " + json);
                    ApiResponse response = ApiResponse.parse(json);
                    if (response != null) {
                        error.responseCode = response.header.responseCode;
                        switch (response.header.responseCode) {
                            case 200: {
                                break;
                            }
                            default: {
                                error.statusNo = mapErrorCode(response.header.responseCode);
                                break;
                            }
                        }
                        return;
                    }
                }
                onFail(-2, result);
            }

            @Override
            public void onFail(int p1, DownloadRequest result) {
                if (c == null || !c.isLoggedIn()) {
                    error.statusNo = -3;
                } else {
                    if (p1 == -10) {
                        error.statusNo = -5;
                    } else if (NetworkMonitor.isConnected()) {
                        error.statusNo = -2;
                    } else {
                        error.statusNo = -1;
                    }
                }
            }
        };

        long servertime = c.getServerTime();
        String NValue = UrlUtils.UrlCodec.encodeXor(servertime, c.serverKey);
        String CValue = UrlUtils.UrlCodec.encodeXorPair(servertime, c.pid, c.serverKey);
        String loc = LocaleHelper.getPreferredLanguage();

        String url = String.format(Locale.ENGLISH, "/uc/group/%s/updatelimit?gid=%s&loc=%s&n=%s&c=%s",
                                   URLEncoder.encode(c.hid), URLEncoder.encode(gid), URLEncoder.encode(loc), NValue, CValue);
        url = UrlUtils.joinUrl(HostConfig.getApiUrl(), url);

        // The limit goes into the body as a plain number, e.g. limit=100; gid and loc are in the
        // query.
        String postData = "limit=" + limit;
        FileLogger.info("POST: " + postData);

        requester.request(url, postData, callback, 36,
                          3, 1);

        if (error.hasFailed()) {
            throw error;
        }
        // Any recorded failure has already thrown above, so this expression evaluates to true.
        return !error.hasFailed();
    }

    /**
     * Turns do-not-disturb on or off for gid, sending noDisturb as 1 or 0 in a JSON body, and
     * returns true only when the server answered 200.
     */
    public static boolean setNoDisturb(final LoginEntry d, String gid, boolean noDisturb) throws ApiException {
        final ApiException error = new ApiException();

        if (!NetworkMonitor.isConnected()) {
            error.statusNo = -1;
            throw error;
        }

        if (d == null || !d.isLoggedIn()) {
            error.statusNo = -3;
            throw error;
        }

        final ObjectHolder result = new ObjectHolder();

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int p1, DownloadRequest request) {
                // p1 is not checked here, so every success callback is parsed, unlike most
                // callbacks in this class.
                String json = StreamUtils.readLines(request.inputStream);
                ApiResponse response = ApiResponse.parse(json);
                if (response != null) {
                    error.responseCode = response.header.responseCode;
                    switch (response.header.responseCode) {
                        case 200: {
                            // Stores 1 to mark the 200; the method returns false when the holder
                            // has anything other than an Integer 1.
                            result.getAndSet(1);
                            break;
                        }
                        default: {
                            error.statusNo = mapErrorCode(response.header.responseCode);
                            break;
                        }
                    }
                } else {
                    onFail(-2, request);
                }
            }

            @Override
            public void onFail(int p1, DownloadRequest request) {
                if (d == null || !d.isLoggedIn()) {
                    error.statusNo = -3;
                } else {
                    if (p1 == -10) {
                        error.statusNo = -5;
                    } else if (NetworkMonitor.isConnected()) {
                        error.statusNo = -2;
                    } else {
                        error.statusNo = -1;
                    }
                }
            }
        };

        long servertime = d.getServerTime();
        String NValue = UrlUtils.UrlCodec.encodeXor(servertime, d.serverKey);
        String CValue = UrlUtils.UrlCodec.encodeXorPair(servertime, d.pid, d.serverKey);

        // rid travels in the query string for this endpoint, after gid, instead of in the body.
        String url = String.format(Locale.ENGLISH, "/uc/group/%s/config?n=%s&c=%s&gid=%s&rid=%s",
                                   URLEncoder.encode(d.hid), NValue, CValue, URLEncoder.encode(gid), String.valueOf(d.rid));
        url = UrlUtils.joinUrl(HostConfig.getApiUrl(), url);

        JSONObject params = new JSONObject();
        try {
            // true becomes 1 and false becomes 0, e.g. {"noDisturb":1}.
            params.put("noDisturb", noDisturb ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String postData = params.toString();
        requester.request(url, postData, callback, 36,
                          3, 1);
        if (error.hasFailed()) {
            throw error;
        }
        // Only reached without a recorded failure; the instanceof check covers the case where the
        // callback never stored anything.
        Object obj = result.get();
        if (obj instanceof Integer) {
            return (int) obj == 1;
        }
        return false;
    }

    /**
     * Uploads a picture to the portrait endpoint for gid and returns true only on a 200. A missing
     * session throws DeprecatedChatException before the upload and a 403 or 417 response throws it
     * afterwards; an empty gid or a null or recycled bitmap returns false without a request, and
     * other failures also return false. There is no connectivity check and no ApiException here.
     */
    public static boolean updateMyProfileFace(final LoginEntry d, String gid, Bitmap face) throws
            DeprecatedChatException {
        if (d == null || !d.isLoggedIn()) {
            FileLogger.error("ERROR: it seems you haven't login");
            throw new DeprecatedChatException();
        }

        if (TextUtils.isEmpty(gid) || face == null || face.isRecycled()) {
            return false;
        }

        // Compressed exactly as in modifyGroupFace, quality-80 JPEG, with the MD5 of these bytes
        // sent in the query.
        byte[] imageBytes = ImageUtils.toByteArray(face, Bitmap.CompressFormat.JPEG, 80);
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String mimiType = mimeTypeMap.getMimeTypeFromExtension("jpg");
        String imageMd5 = DigestUtil.md5Bytes(imageBytes);

        FileLogger.info("send face: " + imageBytes.length + " bytes");

        long servertime = d.getServerTime();
        String NValue = UrlUtils.UrlCodec.encodeXor(servertime, d.serverKey);
        String CValue = UrlUtils.UrlCodec.encodeXorPair(servertime, d.pid, d.serverKey);

        String url = String.format(Locale.ENGLISH, "/uc/group/%s/portrait?n=%s&c=%s&md5=%s&gid=%s",
                                   URLEncoder.encode(d.hid), NValue, CValue, imageMd5, gid);
        url = UrlUtils.joinUrl(HostConfig.getApiUrl(), url);

        // Starts as false so that any path that never reaches the 200 branch, including callbacks
        // with other p1 values, still yields false.
        final ObjectHolder result = new ObjectHolder();
        result.getAndSet(false);

        // Stays unset unless a 403 or 417 arrives; it is read after the request to decide whether
        // to throw.
        final ObjectHolder rejected = new ObjectHolder();
        final ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int p1, DownloadRequest request) {
                // p1 values 0 and 1 are parsed; other values leave result at its initial false.
                if (p1 == 0 || p1 == 1) {
                    String json = StreamUtils.readLines(request.inputStream);
                    FileLogger.info(json);
                    ApiResponse response = ApiResponse.parse(json);
                    if (response != null) {
                        switch (response.header.responseCode) {
                            case 200: {
                                FileLogger.info("update my profile success");
                                result.getAndSet(true);
                                break;
                            }
                            // No break after marking the rejection, so control continues into
                            // default, onFail also runs and result stays false.
                            case 417:
                            case 403: {
                                rejected.getAndSet(true);
                            }
                            default: {
                                onFail(-2, request);
                                break;
                            }
                        }
                    } else {
                        onFail(-2, request);
                    }
                }
            }

            @Override
            public void onFail(int p1, DownloadRequest request) {
                FileLogger.info("failed update my profile");
                result.getAndSet(false);
            }
        };

        requester.request(url, imageBytes, mimiType, callback, 36,
                          3, 1);

        if (rejected != null) {
            Boolean data = (Boolean) rejected.get();
            // A rejection takes priority over the boolean result and turns into the same exception
            // type used for a missing session.
            if (data != null && data) {
                throw new DeprecatedChatException();
            }
        }

        return (Boolean) result.get();
    }

    /**
     * Sets the caller's nickname inside gid and returns true on a 200. Other server codes throw
     * through mapErrorCode; transport failures throw -5 for p1 == -10 and -1 for anything else,
     * without the connectivity test most other callbacks use.
     */
    public static boolean updateNickName(final LoginEntry d, String gid,
                                         final String nickName) throws ApiException {
        final ApiException error = new ApiException();

        if (!NetworkMonitor.isConnected()) {
            error.statusNo = -1;
            throw error;
        }

        if (d == null || !d.isLoggedIn()) {
            FileLogger.error("ERROR: it seems you havent login");
            error.statusNo = -3;
            throw error;
        }

        long servertime = d.getServerTime();
        String NValue = UrlUtils.UrlCodec.encodeXor(servertime, d.serverKey);
        String CValue = UrlUtils.UrlCodec.encodeXorPair(servertime, d.pid, d.serverKey);
        String url = String.format(Locale.ENGLISH, "/uc/group/%s/editnickname?gid=%s&n=%s&c=%s",
                                   URLEncoder.encode(d.hid), URLEncoder.encode(gid), NValue, CValue);
        url = UrlUtils.joinUrl(HostConfig.getApiUrl(), url);

        final ObjectHolder result = new ObjectHolder();

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int p1, DownloadRequest request) {
                // p1 is not checked, and an unparsable body records nothing, leaving result unset
                // so the method returns false without throwing.
                String json = StreamUtils.readLines(request.inputStream);
                if (DebugFlags.enabled) {
                    FileLogger.info("Group[updateNickName] : " + json);
                }
                ApiResponse response = ApiResponse.parse(json);
                if (response != null) {
                    error.responseCode = response.header.responseCode;
                    switch (response.header.responseCode) {
                        case 200: {
                            result.getAndSet(true);
                            break;
                        }
                        default: {
                            error.statusNo = mapErrorCode(response.header.responseCode);
                            break;
                        }
                    }
                }
            }

            @Override
            public void onFail(int p1, DownloadRequest request) {
                // The login state is not rechecked here because it was validated before the
                // request was built.
                if (p1 == -10) {
                    error.statusNo = -5;
                } else {
                    error.statusNo = -1;
                }
                result.getAndSet(false);
            }
        };

        // The nickname is URL-encoded as a form value, so "Ann B" is sent as nickname=Ann+B.
        String postData = "nickname=" + URLEncoder.encode(nickName);
        // This overload takes only the callback and one trailing number, unlike the three-number
        // calls elsewhere.
        requester.request(url, postData, callback, 36);

        if (error.hasFailed()) {
            throw error;
        }
        // Returns false whenever the callback stored nothing or stored false.
        Object obj = result.get();
        if (obj != null && obj instanceof Boolean)  {
            return (boolean) obj;
        }
        return false;
    }

    /**
     * Returns the hid-to-nickname map of gid built by ContactEntry.hidMapFromJson, or null when
     * the holder has no HashMap after the request.
     */
    public static HashMap<String, String> fetchNickNames(final LoginEntry d,
                                                         String gid) throws ApiException {
        final ApiException error = new ApiException();

        if (!NetworkMonitor.isConnected()) {
            error.statusNo = -1;
            throw error;
        }

        if (d == null || !d.isLoggedIn()) {
            FileLogger.error("ERROR: it seems you havent login");
            error.statusNo = -3;
            throw error;
        }

        long servertime = d.getServerTime();
        String NValue = UrlUtils.UrlCodec.encodeXor(servertime, d.serverKey);
        String CValue = UrlUtils.UrlCodec.encodeXorPair(servertime, d.pid, d.serverKey);
        String url = String.format(Locale.ENGLISH, "/uc/group/%s/nicknames?gid=%s&n=%s&c=%s",
                                   URLEncoder.encode(d.hid), URLEncoder.encode(gid), NValue, CValue);
        url = UrlUtils.joinUrl(HostConfig.getApiUrl(), url);

        final ObjectHolder result = new ObjectHolder();

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int p1, DownloadRequest request) {
                // p1 is not checked and an unparsable body records nothing, so that case returns
                // null without throwing.
                String json = StreamUtils.readLines(request.inputStream);
                if (DebugFlags.enabled) {
                    FileLogger.info("Group[fetchNickNames] : " + json);
                }
                ApiResponse response = ApiResponse.parse(json);
                if (response != null) {
                    error.responseCode = response.header.responseCode;
                    switch (response.header.responseCode) {
                        case 200: {
                            JSONObject data = (JSONObject) response.getResponse(1);
                            HashMap<String, String> nickNames = ContactEntry.hidMapFromJson(data);
                            result.getAndSet(nickNames);
                            break;
                        }
                        default: {
                            // The raw server code becomes statusNo here, without mapErrorCode, so
                            // a caller sees 404 rather than -12.
                            error.statusNo = response.header.responseCode;
                            break;
                        }
                    }
                }
            }

            @Override
            public void onFail(int p1, DownloadRequest request) {
                // -10 gives -5 and every other failure gives -1, whatever the current
                // connectivity.
                if (p1 == -10) {
                    error.statusNo = -5;
                } else {
                    error.statusNo = -1;
                }
            }
        };

        // Read-only request, with the same trailing numbers as fetchGroupMemberVersion.
        requester.request(url, callback, 0L, -1L, 36,
                          3, 3);

        if (error.hasFailed()) {
            throw error;
        }
        Object obj = result.get();
        if (obj != null && obj instanceof HashMap)  {
            return (HashMap) obj;
        }
        return null;
    }

    /**
     * Adds or removes group managers depending on add and returns the server's result array as a
     * ManagerResult, or null when nothing was stored.
     */
    public static ManagerResult operateManager(final LoginEntry d, String gid,
                                               boolean add,
                                               String... hids) throws ApiException {
        final ApiException error = new ApiException();

        if (!NetworkMonitor.isConnected()) {
            error.statusNo = -1;
            throw error;
        }

        if (d == null || !d.isLoggedIn()) {
            FileLogger.error("ERROR: it seems you havent login");
            error.statusNo = -3;
            throw error;
        }

        long servertime = d.getServerTime();
        String NValue = UrlUtils.UrlCodec.encodeXor(servertime, d.serverKey);
        String CValue = UrlUtils.UrlCodec.encodeXorPair(servertime, d.pid, d.serverKey);
        String url = String.format(Locale.ENGLISH, "/uc/group/%s/operatemanager?n=%s&c=%s&gid=%s",
                                   URLEncoder.encode(d.hid), NValue, CValue, URLEncoder.encode(gid));
        url = UrlUtils.joinUrl(HostConfig.getApiUrl(), url);

        final ObjectHolder result = new ObjectHolder();

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int p1, DownloadRequest request) {
                String json = StreamUtils.readLines(request.inputStream);
                if (DebugFlags.enabled) {
                    FileLogger.info("Group[operateGroupManager] : " + json);
                }
                ApiResponse response = ApiResponse.parse(json);
                // An unparsable body records neither a status nor a result, so the method returns
                // null without throwing.
                if (response != null) {
                    ManagerResult managerResult = new ManagerResult();
                    error.responseCode = response.header.responseCode;
                    switch (response.header.responseCode) {
                        case 200: {
                            managerResult.success = true;
                            JSONObject data = (JSONObject) response.getResponse(1);
                            JSONArray resultArray = data.optJSONArray("result");
                            managerResult.success = true;
                            // An element that fails getString is skipped after its stack trace is
                            // printed, and the remaining elements are still collected.
                            for (int i = 0; i < resultArray.length(); i++) {
                                try {
                                    String member = resultArray.getString(i);
                                    managerResult.members.add(member);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            result.getAndSet(managerResult);
                            break;
                        }
                        default: {
                            // Copies the raw server code, as in fetchNickNames, instead of mapping
                            // it.
                            error.statusNo = response.header.responseCode;
                            break;
                        }
                    }
                }
            }

            @Override
            public void onFail(int p1, DownloadRequest request) {
                if (p1 == -10) {
                    error.statusNo = -5;
                } else {
                    error.statusNo = -1;
                }
                // Clears the holder as well as recording the status, so no earlier value can be
                // returned after a failure.
                result.getAndSet(null);
            }
        };


        // Builds a comma-joined list and removes the trailing comma; an empty hids array gives an
        // empty managers value. Example: {"a","b"} with add set gives managers=a%2Cb&rid= followed
        // by d.rid, then &operateWayStr=add.
        StringBuilder builder = new StringBuilder();
        for (String hid : hids) {
            builder.append(hid).append(",");
        }
        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }
        String postData = "managers=" + URLEncoder.encode(builder.toString());
        postData += "&rid=" + d.rid;
        // The operation is chosen by text: add sends "add", otherwise "remove".
        postData += "&operateWayStr=" + (add ? "add" : "remove");

        // Same one-number request overload as updateNickName.
        requester.request(url, postData, callback, 36);
        if (error.hasFailed()) {
            throw error;
        }
        Object obj = result.get();
        if (obj != null && obj instanceof ManagerResult)  {
            return (ManagerResult) obj;
        }
        return null;

    }

    /**
     * Reads the manager list of gid into a ManagerResult, with the same array parsing as
     * operateManager but as a request without a body.
     */
    public static ManagerResult getManagerList(final LoginEntry d, String gid) throws ApiException {
        final ApiException error = new ApiException();

        if (!NetworkMonitor.isConnected()) {
            error.statusNo = -1;
            throw error;
        }

        if (d == null || !d.isLoggedIn()) {
            FileLogger.error("ERROR: it seems you havent login");
            error.statusNo = -3;
            throw error;
        }

        long servertime = d.getServerTime();
        String NValue = UrlUtils.UrlCodec.encodeXor(servertime, d.serverKey);
        String CValue = UrlUtils.UrlCodec.encodeXorPair(servertime, d.pid, d.serverKey);
        String url = String.format(Locale.ENGLISH, "/uc/group/%s/getmanagerlist?n=%s&c=%s&gid=%s",
                                   URLEncoder.encode(d.hid), NValue, CValue, URLEncoder.encode(gid));
        url = UrlUtils.joinUrl(HostConfig.getApiUrl(), url);

        final ObjectHolder result = new ObjectHolder();

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int p1, DownloadRequest request) {
                String json = StreamUtils.readLines(request.inputStream);
                if (DebugFlags.enabled) {
                    FileLogger.info("Group[operateGroupManager] : " + json);
                }
                ApiResponse response = ApiResponse.parse(json);
                // An unparsable body stores nothing and records no status, so the method returns
                // null without throwing.
                if (response != null) {
                    ManagerResult managerResult = new ManagerResult();
                    error.responseCode = response.header.responseCode;
                    switch (response.header.responseCode) {
                        case 200: {
                            JSONObject data = (JSONObject) response.getResponse(1);
                            JSONArray resultArray = data.optJSONArray("result");
                            managerResult.success = true;
                            for (int i = 0; i < resultArray.length(); i++) {
                                try {
                                    String member = resultArray.getString(i);
                                    managerResult.members.add(member);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            result.getAndSet(managerResult);
                            break;
                        }
                        default: {
                            // The raw server code is kept as statusNo, not mapped.
                            error.statusNo = response.header.responseCode;
                            break;
                        }
                    }
                }
            }

            @Override
            public void onFail(int p1, DownloadRequest request) {
                if (DebugFlags.enabled) {
                    // request.responseMessage is logged only in debug mode.
                    FileLogger.info("onFail, result:" + request.responseMessage);
                }

                if (p1 == -10) {
                    error.statusNo = -5;
                } else {
                    error.statusNo = -1;
                }
                result.getAndSet(null);
            }
        };

        // Read-only request using the same overload and trailing numbers as getMemberLimit.
        requester.request(url, callback, 0L, -1L, 36, 3,
                          1);
        if (error.hasFailed()) {
            throw error;
        }
        Object obj = result.get();
        if (obj != null && obj instanceof ManagerResult)  {
            return (ManagerResult) obj;
        }
        return null;
    }

    /**
     * Reads the block list of gid into a ManagerResult; the request, parsing and failure handling
     * match getManagerList apart from the path.
     */
    public static ManagerResult getBlockList(final LoginEntry d, String gid) throws ApiException {
        final ApiException error = new ApiException();

        if (!NetworkMonitor.isConnected()) {
            error.statusNo = -1;
            throw error;
        }

        if (d == null || !d.isLoggedIn()) {
            FileLogger.error("ERROR: it seems you havent login");
            error.statusNo = -3;
            throw error;
        }

        long servertime = d.getServerTime();
        String NValue = UrlUtils.UrlCodec.encodeXor(servertime, d.serverKey);
        String CValue = UrlUtils.UrlCodec.encodeXorPair(servertime, d.pid, d.serverKey);
        String url = String.format(Locale.ENGLISH, "/uc/group/%s/getblocklist?n=%s&c=%s&gid=%s",
                                   URLEncoder.encode(d.hid), NValue, CValue, URLEncoder.encode(gid));
        url = UrlUtils.joinUrl(HostConfig.getApiUrl(), url);

        final ObjectHolder result = new ObjectHolder();

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int p1, DownloadRequest request) {
                String json = StreamUtils.readLines(request.inputStream);
                if (DebugFlags.enabled) {
                    FileLogger.info("Group[requestGroupBlackList] : " + json);
                }
                ApiResponse response = ApiResponse.parse(json);
                if (response != null) {
                    ManagerResult managerResult = new ManagerResult();
                    error.responseCode = response.header.responseCode;
                    switch (response.header.responseCode) {
                        case 200: {
                            JSONObject data = (JSONObject) response.getResponse(1);
                            // Entries are taken as strings in server order; failing elements are
                            // skipped without stopping the loop.
                            JSONArray resultArray = data.optJSONArray("result");
                            managerResult.success = true;
                            for (int i = 0; i < resultArray.length(); i++) {
                                try {
                                    String member = resultArray.getString(i);
                                    managerResult.members.add(member);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            result.getAndSet(managerResult);
                            break;
                        }
                        default: {
                            // The raw server code becomes statusNo here as well.
                            error.statusNo = response.header.responseCode;
                            break;
                        }
                    }
                }
            }

            @Override
            public void onFail(int p1, DownloadRequest request) {
                if (DebugFlags.enabled) {
                    FileLogger.info("onFail, result:" + request.responseMessage);
                }

                if (p1 == -10) {
                    error.statusNo = -5;
                } else {
                    error.statusNo = -1;
                }
                result.getAndSet(null);
            }
        };

        requester.request(url, callback, 0L, -1L, 36, 3,
                          1);
        if (error.hasFailed()) {
            throw error;
        }
        Object obj = result.get();
        if (obj != null && obj instanceof ManagerResult)  {
            return (ManagerResult) obj;
        }
        return null;
    }

    /**
     * Adds or removes hids on the block list of gid depending on add and returns the server's
     * result array, or null when nothing was stored.
     */
    public static ManagerResult operateBlockList(final LoginEntry d, String gid,
                                                 boolean add,
                                                 String... hids) throws ApiException {
        final ApiException error = new ApiException();

        if (!NetworkMonitor.isConnected()) {
            error.statusNo = -1;
            throw error;
        }

        if (d == null || !d.isLoggedIn()) {
            FileLogger.error("ERROR: it seems you havent login");
            error.statusNo = -3;
            throw error;
        }

        long servertime = d.getServerTime();
        String NValue = UrlUtils.UrlCodec.encodeXor(servertime, d.serverKey);
        String CValue = UrlUtils.UrlCodec.encodeXorPair(servertime, d.pid, d.serverKey);
        String url = String.format(Locale.ENGLISH, "/uc/group/%s/operateblocklist?n=%s&c=%s&gid=%s",
                                   URLEncoder.encode(d.hid), NValue, CValue, URLEncoder.encode(gid));
        url = UrlUtils.joinUrl(HostConfig.getApiUrl(), url);

        final ObjectHolder result = new ObjectHolder();

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int p1, DownloadRequest request) {
                String json = StreamUtils.readLines(request.inputStream);
                if (DebugFlags.enabled) {
                    FileLogger.info("Group[addOrRemoveGroupBlackList] : " + json);
                }
                ApiResponse response = ApiResponse.parse(json);
                if (response != null) {
                    ManagerResult managerResult = new ManagerResult();
                    error.responseCode = response.header.responseCode;
                    switch (response.header.responseCode) {
                        case 200: {
                            managerResult.success = true;
                            JSONObject data = (JSONObject) response.getResponse(1);
                            JSONArray resultArray = data.optJSONArray("result");
                            managerResult.success = true;
                            // Each readable element is appended; a JSONException on one element
                            // prints a stack trace and moves on.
                            for (int i = 0; i < resultArray.length(); i++) {
                                try {
                                    String member = resultArray.getString(i);
                                    managerResult.members.add(member);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            result.getAndSet(managerResult);
                            break;
                        }
                        default: {
                            // Raw server code, not mapped, as in the other manager and block-list
                            // calls.
                            error.statusNo = response.header.responseCode;
                            break;
                        }
                    }
                }
            }

            @Override
            public void onFail(int p1, DownloadRequest request) {
                if (p1 == -10) {
                    error.statusNo = -5;
                } else {
                    error.statusNo = -1;
                }
                result.getAndSet(null);
            }
        };


        // Same join as operateManager, sent under blocklist. Example: {"x"} with add false gives
        // blocklist=x&rid= followed by d.rid, then &operateWayStr=remove.
        StringBuilder builder = new StringBuilder();
        for (String hid : hids) {
            builder.append(hid).append(",");
        }
        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }
        String postData = "blocklist=" + URLEncoder.encode(builder.toString());
        postData += "&rid=" + d.rid;
        postData += "&operateWayStr=" + (add ? "add" : "remove");

        requester.request(url, postData, callback, 36);
        if (error.hasFailed()) {
            throw error;
        }
        Object obj = result.get();
        if (obj != null && obj instanceof ManagerResult)  {
            return (ManagerResult) obj;
        }
        return null;
    }

    /**
     * Asks the server to remove messages from gid for targetHid and returns the eliminateCount it
     * reports. An empty or null id list returns 0 without any request. The network check, URL
     * signing and failure statuses come from GroupNoticeManager, whose NoticeCallback owns the
     * ApiException thrown here.
     */
    public static int eliminateMsg(final LoginEntry d, String gid,
                                   List<String> msgUUid, String targetHid,
                                   boolean hasFile) throws ApiException {
        if (msgUUid == null || msgUUid.size() < 1) {
            return 0;
        }

        GroupNoticeManager.ensureNetworkAvailable();

        final ObjectHolder result = new ObjectHolder();
        GroupNoticeManager.NoticeCallback callback = new GroupNoticeManager.NoticeCallback(d) {

            @Override
            public void onJsonResult(JSONObject json) {
                if (DebugFlags.enabled) {
                    FileLogger.info("eliminateMsg : " + json);
                }
                try {
                    // A missing or non-integer eliminateCount stores 0 instead of failing the
                    // call.
                    int eliminateCount = json.getInt("eliminateCount");
                    result.getAndSet(eliminateCount);
                } catch (JSONException e) {
                    FileLogger.info(Log.getStackTraceString(e));
                    result.getAndSet(0);
                }
            }
        };

        // GroupNoticeManager.buildUrl fills the path with the LoginEntry and appends the encoded
        // gid, in place of the inline signing the other methods do.
        String url = GroupNoticeManager.buildUrl("/uc/group/%s/eliminatemsg", d,
                                                 "gid=" + URLEncoder.encode(gid));
        StringBuilder builder = new StringBuilder();
        for (String msgId : msgUUid) {
            builder.append(msgId).append(",");
        }
        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }
        // hasFile selects the field name: msguuid when true and msguuids when false. The ids and
        // targetHid are not URL-encoded here, unlike the other bodies. Example: ids [m1, m2]
        // without a file give msguuids=m1,m2&targethid= followed by targetHid.
        String postData = hasFile ? "msguuid=" + builder.toString() : "msguuids=" + builder.toString();
        postData += "&targethid=" + targetHid;
        requester.request(url, postData,
                          callback, 36, 3, 1);
        // The failure state lives on the callback, not on a local ApiException as in the other
        // methods.
        if (callback.error.hasFailed()) {
            throw callback.error;
        }

        return (int) result.get();
    }

    /**
     * Fetches the configuration of the group pop-up icon and returns it parsed by
     * GroupPopUpIconConfigsEntry.fromJson, or null when nothing was stored.
     */
    public static GroupPopUpIconConfigsEntry getFloatingIconConfig(final LoginEntry d) throws ApiException {
        final ApiException error = new ApiException();

        if (!NetworkMonitor.isConnected()) {
            error.statusNo = -1;
            throw error;
        }

        if (d == null || !d.isLoggedIn()) {
            error.statusNo = -3;
            throw error;
        }

        long servertime = d.getServerTime();
        String NValue = UrlUtils.UrlCodec.encodeXor(servertime, d.serverKey);
        String CValue = UrlUtils.UrlCodec.encodeXorPair(servertime, d.pid, d.serverKey);
        // The path has no leading slash, unlike the others; UrlUtils.joinUrl combines it with the
        // API host.
        String url = String.format(Locale.ENGLISH, "uc/conf/%s/group/floating?n=%s&c=%s",
                                   URLEncoder.encode(d.hid), NValue, CValue);
        url = UrlUtils.joinUrl(HostConfig.getApiUrl(), url);
        if (DebugFlags.enabled) {
            FileLogger.info("[MIRO] " + url);
        }

        final ObjectHolder result = new ObjectHolder();

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int p1, DownloadRequest request) {

                // p1 is not checked; an unparsable body stores nothing and the method returns null
                // without throwing.
                String json = StreamUtils.readLines(request.inputStream);
                if (DebugFlags.enabled) {
                    FileLogger.info("[MIRO] Group[downloadGroupPopupIconConfig] : " + json);
                }

                ApiResponse response = ApiResponse.parse(json);
                if (response != null) {
                    error.responseCode = response.header.responseCode;
                    switch (response.header.responseCode) {
                        case 200: {
                            JSONObject data = (JSONObject) response.getResponse(1);
                            GroupPopUpIconConfigsEntry configsEntry = GroupPopUpIconConfigsEntry.fromJson(data);
                            result.getAndSet(configsEntry);
                            break;
                        }
                        default: {
                            // The raw server code becomes statusNo, not a mapped value.
                            error.statusNo = response.header.responseCode;
                            break;
                        }
                    }
                }
            }

            @Override
            public void onFail(int p1, DownloadRequest request) {
                if (DebugFlags.enabled) {
                    FileLogger.info("[MIRO] Group[downloadGroupPopupIconConfig] onFail, result:" + request.responseMessage);
                }

                if (p1 == -10) {
                    error.statusNo = -5;
                } else {
                    error.statusNo = -1;
                }
                result.getAndSet(null);
            }
        };

        requester.request(url, callback, 0L, -1L, 36, 3,
                          1);
        if (error.hasFailed()) {
            throw error;
        }
        Object obj = result.get();
        if (obj != null && obj instanceof GroupPopUpIconConfigsEntry) {
            return (GroupPopUpIconConfigsEntry) obj;
        }
        return null;
    }

    /**
     * Sends a join request for gid with the hids to add and a message, and returns the
     * VerificationInfo from the response, which is null when the response lacks an info object.
     * Login is checked before connectivity here, so a logged-out caller who is also offline gets
     * -3, not -1.
     */
    public static VerificationInfo joinGroup(final LoginEntry d, String gid, String msg, String ... hids) throws ApiException {
        final ApiException error = new ApiException();
        if (d == null || !d.isLoggedIn()) {
            error.statusNo = -3;
            throw error;
        }

        if (!NetworkMonitor.isConnected()) {
            error.statusNo = -1;
            throw error;
        }

        if (TextUtils.isEmpty(gid)) {
            error.statusNo = -11;
            throw error;
        }

        long servertime = d.getServerTime();
        String NValue = UrlUtils.UrlCodec.encodeXor(servertime, d.serverKey);
        String CValue = UrlUtils.UrlCodec.encodeXorPair(servertime, d.pid, d.serverKey);
        String loc = LocaleHelper.getPreferredLanguage();

        String url = String.format(Locale.ENGLISH, "/uc/group/%s/join?gid=%s&loc=%s&n=%s&c=%s", URLEncoder.encode(d.hid), URLEncoder.encode(gid),
                                   URLEncoder.encode(loc), NValue, CValue);
        url = UrlUtils.joinUrl(HostConfig.getApiUrl(), url);
        if (DebugFlags.enabled) {
            FileLogger.info("joinGroup Url: " + url);
        }

        // Both fields are URL-encoded. Example: hids {"a"} and msg "hi there" give
        // users=a&msg=hi+there.
        String postData = "users=" + URLEncoder.encode(TextUtils.join(",", hids))
                                + "&msg=" + URLEncoder.encode(msg);
        if (DebugFlags.enabled) {
            FileLogger.info("joinGroup POST: " + postData);
        }

        final ObjectHolder result = new ObjectHolder();
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int p1, DownloadRequest request) {
                // p1 values 0 and 1 are parsed; any other value, or a body that does not parse,
                // goes to onFail(-2).
                if (p1 == 0 || p1 == 1) {
                    String json = StreamUtils.readLines(request.inputStream);
                    if (DebugFlags.enabled) {
                        FileLogger.info("joinGroup response: " + json);
                    }
                    ApiResponse response = ApiResponse.parse(json);
                    if (response != null) {
                        error.responseCode = response.header.responseCode;
                        switch (response.header.responseCode) {
                            case 200: {
                                // Explicitly writes 0 into statusNo on success before reading the
                                // payload.
                                error.statusNo = 0;
                                JSONObject respData = (JSONObject) response.getResponse(1);
                                VerificationInfo vInfo = VerificationInfo.fromJson(respData);
                                // A response without an info object leaves the holder unset, so
                                // the method returns its unset contents.
                                if (vInfo != null) {
                                    result.getAndSet(vInfo);
                                }
                                break;
                            }
                            default: {
                                error.statusNo = mapErrorCode(response.header.responseCode);
                                // Keeps the server's header message alongside the mapped status so
                                // callers can show it.
                                error.setDetailMessage(response.header.message);
                                break;
                            }
                        }
                        return;
                    }
                }
                onFail(-2, request);
            }

            @Override
            public void onFail(int p1, DownloadRequest request) {
                if (DebugFlags.enabled) {
                    FileLogger.info("joinGroup failed reason: " + p1 +  " result: " + request
                                            + " response code: " + request.responseCode);
                }
                if (p1 == -10) {
                    error.statusNo = -5;
                } else if (NetworkMonitor.isConnected()) {
                    error.statusNo = -2;
                } else {
                    error.statusNo = -1;
                }
            }
        };

        requester.request(url, postData, callback, 36,
                          3, 1);

        if (error.hasFailed()) {
            throw error;
        }
        return (VerificationInfo) result.get();
    }

    /**
     * Answers a pending join verification for gid: isAgree is sent as reply 1 or 0 together with
     * the verification id and a reply message. A null returnMsg is refused with -11 while an empty
     * one is allowed. Returns Boolean.TRUE after a request with no recorded failure.
     */
    public static Boolean replyVerification(final LoginEntry d, String gid, boolean isAgree, String verificationId, String returnMsg) throws ApiException {
        final ApiException error = new ApiException();
        if (d == null || !d.isLoggedIn()) {
            error.statusNo = -3;
            throw error;
        }

        if (!NetworkMonitor.isConnected()) {
            error.statusNo = -1;
            throw error;
        }

        // gid and verificationId must be non-empty; returnMsg only has to be non-null.
        if (TextUtils.isEmpty(gid) || TextUtils.isEmpty(verificationId) || (returnMsg == null)) {
            error.statusNo = -11;
            throw error;
        }

        long servertime = d.getServerTime();
        String NValue = UrlUtils.UrlCodec.encodeXor(servertime, d.serverKey);
        String CValue = UrlUtils.UrlCodec.encodeXorPair(servertime, d.pid, d.serverKey);
        String loc = LocaleHelper.getPreferredLanguage();

        // The postData variable first holds the path and is reused for the body further down.
        String postData = String.format(Locale.ENGLISH, "/uc/group/%s/reply?gid=%s&loc=%s&n=%s&c=%s",
                                        URLEncoder.encode(d.hid), gid, URLEncoder.encode(loc), NValue, CValue);
        String url = UrlUtils.joinUrl(HostConfig.getApiUrl(), postData);
        if (DebugFlags.enabled) {
            FileLogger.info("verificationReply url: " + url);
        }

        // Only msg is URL-encoded. Example: agree, id v1 and message "ok" give
        // reply=1&id=v1&msg=ok.
        postData = "reply=" + (isAgree ? 1 : 0) + "&id=" + verificationId + "&msg=" + URLEncoder.encode(returnMsg);
        if (DebugFlags.enabled) {
            FileLogger.info("verificationReply POST: " + postData);
        }

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int p1, DownloadRequest result) {
                // p1 values 0 and 1 are parsed; anything else and unparsable bodies go through
                // onFail(-2).
                if (p1 == 0 || p1 == 1) {
                    String json = StreamUtils.readLines(result.inputStream);
                    if (DebugFlags.enabled) {
                        FileLogger.info("verificationReply response: " + json);
                    }
                    ApiResponse response = ApiResponse.parse(json);
                    if (response != null) {
                        error.responseCode = response.header.responseCode;
                        switch (response.header.responseCode) {
                            case 200: {
                                error.statusNo = 0;
                                break;
                            }
                            default: {
                                error.statusNo = mapErrorCode(response.header.responseCode);
                                // The server's header message is kept with the mapped status.
                                error.setDetailMessage(response.header.message);
                                break;
                            }
                        }
                        return;
                    }
                }
                onFail(-2, result);
            }

            @Override
            public void onFail(int p1, DownloadRequest result) {
                if (DebugFlags.enabled) {
                    FileLogger.info("verificationReply failed reason: " + p1 +  " result: " + result
                                            + " response code: " + result.responseCode);
                }
                if (p1 == -10) {
                    error.statusNo = -5;
                } else if (NetworkMonitor.isConnected()) {
                    error.statusNo = -2;
                } else {
                    error.statusNo = -1;
                }
            }
        };

        // Fetches the DownloadManager singleton itself instead of using the shared requester
        // field.
        DownloadManager.getInstance().request(url, postData, callback, 36,
                                              3, 1);

        if (error.hasFailed()) {
            throw error;
        }
        return true;
    }

    /**
     * Fetches one verification record of gid by verificationId and returns
     * GroupVerificationEntry.fromJson of its info object. When info is missing nothing is stored,
     * and the method returns the holder's unset contents.
     */
    public static GroupVerificationEntry getVerification(final LoginEntry d, String gid, String verificationId) throws ApiException {
        final ApiException error = new ApiException();
        if (d == null || !d.isLoggedIn()) {
            error.statusNo = -3;
            throw error;
        }

        if (!NetworkMonitor.isConnected()) {
            error.statusNo = -1;
            throw error;
        }

        // Both ids are required; an empty one fails with -11 before any request.
        if (TextUtils.isEmpty(gid) || TextUtils.isEmpty(verificationId)) {
            error.statusNo = -11;
            throw error;
        }

        long servertime = d.getServerTime();
        String NValue = UrlUtils.UrlCodec.encodeXor(servertime, d.serverKey);
        String CValue = UrlUtils.UrlCodec.encodeXorPair(servertime, d.pid, d.serverKey);
        LocaleHelper.getPreferredLanguage();

        // gid and verificationId are placed into the query as given, while d.hid is URL-encoded.
        String postData = String.format(Locale.ENGLISH, "/uc/group/%s/getverify?gid=%s&id=%s&n=%s&c=%s",
                                        URLEncoder.encode(d.hid), gid, verificationId,
                                        NValue, CValue);
        String url = UrlUtils.joinUrl(HostConfig.getApiUrl(), postData);
        if (DebugFlags.enabled) {
            FileLogger.info("getVerification url: " + url);
        }

        final ObjectHolder result = new ObjectHolder();

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int p1, DownloadRequest response) {
                // p1 values 0 and 1 are parsed; other values fall to onFail(-2).
                if (p1 == 0 || p1 == 1) {
                    String json = StreamUtils.readLines(response.inputStream);
                    if (DebugFlags.enabled) {
                        FileLogger.info("getVerification response: " + json);
                    }
                    ApiResponse apiResponse = ApiResponse.parse(json);
                    if (apiResponse != null) {
                        error.responseCode = apiResponse.header.responseCode;
                        switch (apiResponse.header.responseCode) {
                            case 200: {
                                error.statusNo = 0;
                                JSONObject data = (JSONObject) apiResponse.getResponse(1);
                                // The record sits under info inside the slot-1 payload.
                                JSONObject info = data.optJSONObject("info");
                                if (info != null) {
                                    GroupVerificationEntry entry = GroupVerificationEntry.fromJson(info);
                                    result.getAndSet(entry);
                                }
                                break;
                            }
                            default: {
                                error.statusNo = mapErrorCode(apiResponse.header.responseCode);
                                break;
                            }
                        }
                        return;
                    }
                }
                onFail(-2, response);
            }

            @Override
            public void onFail(int p1, DownloadRequest request) {
                if (DebugFlags.enabled) {
                    FileLogger.info("getVerification failed reason: " + p1 +  " result: " + request
                                            + " response code: " + request.responseCode);
                }
                if (p1 == -10) {
                    error.statusNo = -5;
                } else if (NetworkMonitor.isConnected()) {
                    error.statusNo = -2;
                } else {
                    error.statusNo = -1;
                }
            }
        };

        // Read-only request, using the same trailing numbers as fetchGroupMemberVersion.
        requester.request(url, callback, 0L, -1L, 36,
                          3,
                          3);

        if (error.hasFailed()) {
            throw error;
        }
        return (GroupVerificationEntry) result.get();
    }

    /**
     * Sets the join verification method of gid to level, sent URL-encoded as method, and returns
     * Boolean.TRUE when no failure is recorded; an empty gid or level fails with -11 before the
     * request.
     */
    public static Boolean setVerificationLevel(final LoginEntry d, String gid, String level) throws ApiException {
        final ApiException error = new ApiException();
        if (d == null || !d.isLoggedIn()) {
            error.statusNo = -3;
            throw error;
        }

        if (!NetworkMonitor.isConnected()) {
            error.statusNo = -1;
            throw error;
        }

        if (TextUtils.isEmpty(gid) || TextUtils.isEmpty(level)) {
            error.statusNo = -11;
            throw error;
        }

        long servertime = d.getServerTime();
        String NValue = UrlUtils.UrlCodec.encodeXor(servertime, d.serverKey);
        String CValue = UrlUtils.UrlCodec.encodeXorPair(servertime, d.pid, d.serverKey);
        String loc = LocaleHelper.getPreferredLanguage();

        String postData = String.format(Locale.ENGLISH, "/uc/group/%s/setmethod?gid=%s&loc=%s&n=%s&c=%s",
                                        URLEncoder.encode(d.hid), gid, URLEncoder.encode(loc),
                                        NValue, CValue);
        String url = UrlUtils.joinUrl(HostConfig.getApiUrl(), postData);
        if (DebugFlags.enabled) {
            FileLogger.info("setVerificationLevel url: " + url);
        }

        // The variable is reused: it held the path above and now holds the body, e.g. method=
        // followed by the encoded level.
        postData = "method=" + URLEncoder.encode(level);
        if (DebugFlags.enabled) {
            FileLogger.info("setVerificationLevel POST: " + postData);
        }

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int p1, DownloadRequest result) {
                // p1 values 0 and 1 are parsed; other values and unparsable bodies go through
                // onFail(-2).
                if (p1 == 0 || p1 == 1) {
                    String json = StreamUtils.readLines(result.inputStream);
                    if (DebugFlags.enabled) {
                        FileLogger.info("setVerificationLevel response: " + json);
                    }
                    ApiResponse response = ApiResponse.parse(json);
                    if (response != null) {
                        error.responseCode = response.header.responseCode;
                        switch (response.header.responseCode) {
                            case 200: {
                                error.statusNo = 0;
                                break;
                            }
                            default: {
                                error.statusNo = mapErrorCode(response.header.responseCode);
                                break;
                            }
                        }
                        return;
                    }
                }
                onFail(-2, result);
            }

            @Override
            public void onFail(int p1, DownloadRequest result) {
                if (DebugFlags.enabled) {
                    FileLogger.info("setVerificationLevel failed reason: " + p1 +  " result: " + result.toString()
                                            + " response code: " + result.responseCode);
                }
                if (p1 == -10) {
                    error.statusNo = -5;
                } else if (NetworkMonitor.isConnected()) {
                    error.statusNo = -2;
                } else {
                    error.statusNo = -1;
                }
            }
        };

        requester.request(url, postData, callback, 36,
                          3, 1);

        if (error.hasFailed()) {
            throw error;
        }
        return true;
    }

    /**
     * Reads the verification method of gid as a string. Unlike the other calls, the value comes
     * from response slot 2 instead of the slot-1 JSONObject; a null there becomes an empty string.
     */
    public static String getVerificationLevel(final LoginEntry d, String gid) throws ApiException {
        final ApiException error = new ApiException();
        if (d == null || !d.isLoggedIn()) {
            error.statusNo = -3;
            throw error;
        }

        if (!NetworkMonitor.isConnected()) {
            error.statusNo = -1;
            throw error;
        }

        if (TextUtils.isEmpty(gid)) {
            error.statusNo = -11;
            throw error;
        }

        long servertime = d.getServerTime();
        String NValue = UrlUtils.UrlCodec.encodeXor(servertime, d.serverKey);
        String CValue = UrlUtils.UrlCodec.encodeXorPair(servertime, d.pid, d.serverKey);
        String loc = LocaleHelper.getPreferredLanguage();

        String postData = String.format(Locale.ENGLISH, "/uc/group/%s/method?gid=%s&loc=%s&n=%s&c=%s",
                                        URLEncoder.encode(d.hid), gid, URLEncoder.encode(loc),
                                        NValue, CValue);
        String url = UrlUtils.joinUrl(HostConfig.getApiUrl(), postData);
        if (DebugFlags.enabled) {
            FileLogger.info("getVerificationLevel url: " + url);
        }

        final ObjectHolder result = new ObjectHolder();

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int p1, DownloadRequest request) {
                // p1 values 0 and 1 are parsed; other values fall to onFail(-2).
                if (p1 == 0 || p1 == 1) {
                    String json = StreamUtils.readLines(request.inputStream);
                    if (DebugFlags.enabled) {
                        FileLogger.info("getVerificationLevel response: " + json);
                    }
                    ApiResponse response = ApiResponse.parse(json);
                    if (response != null) {
                        error.responseCode = response.header.responseCode;
                        switch (response.header.responseCode) {
                            case 200: {
                                error.statusNo = 0;
                                // The cast expects slot 2 to hold a string.
                                String info = (String) response.getResponse(2);
                                if (info == null) {
                                    info = "";
                                }
                                if (DebugFlags.enabled) {
                                    FileLogger.debug("getVerificationLevel: " + info.toString());
                                }
                                // An empty string stored here is returned as a normal result, not
                                // as a failure.
                                result.getAndSet(info);
                                break;
                            }
                            default: {
                                error.statusNo = mapErrorCode(response.header.responseCode);
                                break;
                            }
                        }
                        return;
                    }
                }
                onFail(-2, request);
            }

            @Override
            public void onFail(int p1, DownloadRequest request) {
                if (DebugFlags.enabled) {
                    FileLogger.info("getVerificationLevel failed reason: " + p1 +  " result: " + request
                                            + " response code: " + request.responseCode);
                }
                if (p1 == -10) {
                    error.statusNo = -5;
                } else if (NetworkMonitor.isConnected()) {
                    error.statusNo = -2;
                } else {
                    error.statusNo = -1;
                }
            }
        };

        // Read-only request, with the same trailing numbers as getVerification.
        requester.request(url, callback, 0L, -1L, 36,
                          3,
                          3);

        if (error.hasFailed()) {
            throw error;
        }
        return (String) result.get();
    }

    /**
     * Lists the group-discovery tabs, sending app version, system language, country code and
     * preferred language, and returns the list that GroupDiscoveryTabEntry.fromJsonArray builds
     * from the tabs array. A 200 without tabs stores nothing, and the holder's unset contents are
     * returned.
     */
    public static ArrayListEntry<GroupDiscoveryTabEntry> getGroupDiscoveryTabs(final LoginEntry d) throws ApiException {

        final ApiException error = new ApiException();
        if (d == null || !d.isLoggedIn()) {
            error.statusNo = -3;
            throw error;
        }

        if (!NetworkMonitor.isConnected()) {
            error.statusNo = -1;
            throw error;
        }

        long servertime = d.getServerTime();
        String NValue = UrlUtils.UrlCodec.encodeXor(servertime, d.serverKey);
        String CValue = UrlUtils.UrlCodec.encodeXorPair(servertime, d.pid, d.serverKey);

        String loc = LocaleHelper.getPreferredLanguage();
        String versionName = PackageHelper.getVersionName();
        String language = LocaleHelper.getSystemLanguage();
        // d.countryCode is converted to text with String.valueOf before going into the query.
        String countryCode = String.valueOf(d.countryCode);

        // Only d.hid and loc are URL-encoded; versionName, language and countryCode go in as
        // produced.
        String postData = String.format(Locale.ENGLISH, "/uc/groupsdiscovery/%s/gettabs?versionName=%s&lang=%s&countryCode=%s&loc=%s&n=%s&c=%s",
                                        URLEncoder.encode(d.hid), versionName, language, countryCode,
                                        URLEncoder.encode(loc), NValue, CValue);
        String url = UrlUtils.joinUrl(HostConfig.getApiUrl(), postData);
        if (DebugFlags.enabled) {
            FileLogger.info("getGroupDiscovery url: " + url);
        }

        final ObjectHolder result = new ObjectHolder();
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int p1, DownloadRequest response) {
                // p1 values 0 and 1 are parsed; other values go to onFail(-2).
                if (p1 == 0 || p1 == 1) {
                    String json = StreamUtils.readLines(response.inputStream);
                    if (DebugFlags.enabled) {
                        FileLogger.info("getGroupDiscovery response: " + json);
                    }
                    ApiResponse apiResponse = ApiResponse.parse(json);
                    if (apiResponse != null) {
                        error.responseCode = apiResponse.header.responseCode;
                        switch (apiResponse.header.responseCode) {
                            case 200: {
                                error.statusNo = 0;
                                JSONObject data = (JSONObject) apiResponse.getResponse(1);
                                // A missing tabs array leaves the holder unset rather than storing
                                // an empty list.
                                JSONArray groupsFound = data.optJSONArray("tabs");
                                if (groupsFound != null) {
                                    ArrayListEntry<GroupDiscoveryTabEntry> groupsList = GroupDiscoveryTabEntry.fromJsonArray(groupsFound);
                                    result.getAndSet(groupsList);
                                }
                                break;
                            }
                            default: {
                                error.statusNo = mapErrorCode(apiResponse.header.responseCode);
                                break;
                            }
                        }
                        return;
                    }
                }
                onFail(-2, response);
            }

            @Override
            public void onFail(int p1, DownloadRequest request) {
                if (DebugFlags.enabled) {
                    FileLogger.info("getGroupDiscovery failed reason: " + p1 +  " result: " + request
                                            + " response code: " + request.responseCode);
                }
                if (p1 == -10) {
                    error.statusNo = -5;
                } else if (NetworkMonitor.isConnected()) {
                    error.statusNo = -2;
                } else {
                    error.statusNo = -1;
                }
            }
        };

        requester.request(url, callback, 0L, -1L, 36,
                          3,
                          3);

        if (error.hasFailed()) {
            throw error;
        }
        return (ArrayListEntry<GroupDiscoveryTabEntry>) result.get();
    }

    /**
     * Fetches one page of a discovery tab. page and size are strings inserted as given, while tab
     * is URL-encoded; the parsed tab object is returned, or the holder's unset contents when the
     * response lacks it.
     */
    public static GroupDiscoveryTabEntry getGroupDiscoveryTab(final LoginEntry d,
                                                                String tab,
                                                                String page,
                                                                String size) throws ApiException {

        final ApiException error = new ApiException();
        if (d == null || !d.isLoggedIn()) {
            error.statusNo = -3;
            throw error;
        }

        if (!NetworkMonitor.isConnected()) {
            error.statusNo = -1;
            throw error;
        }

        long servertime = d.getServerTime();
        String NValue = UrlUtils.UrlCodec.encodeXor(servertime, d.serverKey);
        String CValue = UrlUtils.UrlCodec.encodeXorPair(servertime, d.pid, d.serverKey);

        String loc = LocaleHelper.getPreferredLanguage();
        String versionName = PackageHelper.getVersionName();
        String language = LocaleHelper.getSystemLanguage();
        String countryCode = String.valueOf(d.countryCode);

        // Besides the tab, page and size, the query carries the same version, language, country
        // and locale values as getGroupDiscoveryTabs.
        String postData = String.format(Locale.ENGLISH, "/uc/groupsdiscovery/%s/gettab?tab=%s&"
                                                    + "page=%s&size=%s&versionName=%s&lang=%s&countryCode=%s&loc=%s&n=%s&c=%s",
                                        URLEncoder.encode(d.hid),
                                        URLEncoder.encode(tab), page, size,
                                        versionName, language, countryCode,
                                        URLEncoder.encode(loc), NValue, CValue);
        String url = UrlUtils.joinUrl(HostConfig.getApiUrl(), postData);
        if (DebugFlags.enabled) {
            FileLogger.info("getGroupDiscoveryByPage url: " + url);
        }

        final ObjectHolder result = new ObjectHolder();
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int p1, DownloadRequest response) {
                if (p1 == 0 || p1 == 1) {
                    String json = StreamUtils.readLines(response.inputStream);
                    if (DebugFlags.enabled) {
                        FileLogger.info("getGroupDiscovery response: " + json);
                    }
                    ApiResponse apiResponse = ApiResponse.parse(json);
                    if (apiResponse != null) {
                        error.responseCode = apiResponse.header.responseCode;
                        switch (apiResponse.header.responseCode) {
                            case 200: {
                                error.statusNo = 0;
                                JSONObject data = (JSONObject) apiResponse.getResponse(1);
                                // The single tab sits under tab in the payload, unlike the tabs
                                // array read by getGroupDiscoveryTabs.
                                JSONObject groupsFound = data.optJSONObject("tab");
                                if (groupsFound != null) {
                                    GroupDiscoveryTabEntry groupDiscoveryRecombination = GroupDiscoveryTabEntry.fromJson(groupsFound);
                                    result.getAndSet(groupDiscoveryRecombination);
                                }
                                break;
                            }
                            default: {
                                error.statusNo = mapErrorCode(apiResponse.header.responseCode);
                                break;
                            }
                        }
                        return;
                    }
                }
                onFail(-2, response);
            }

            @Override
            public void onFail(int p1, DownloadRequest request) {
                if (DebugFlags.enabled) {
                    FileLogger.info("getGroupDiscoveryByPage failed reason: " + p1 +  " result: " + request
                                            + " response code: " + request.responseCode);
                }
                if (p1 == -10) {
                    error.statusNo = -5;
                } else if (NetworkMonitor.isConnected()) {
                    error.statusNo = -2;
                } else {
                    error.statusNo = -1;
                }
            }
        };

        requester.request(url, callback, 0L, -1L, 36,
                          3,
                          3);

        if (error.hasFailed()) {
            throw error;
        }
        return (GroupDiscoveryTabEntry) result.get();
    }


    /**
     * Binds the caller to a waiting room identified by verifyCode, location and gid, and returns
     * the room info from the response, or null when nothing was stored.
     */
    public static InstantRoomInfo joinInstantGroupWaitingRoom(final LoginEntry d, String verifyCode, String latitude, String longitude, String gid) throws ApiException {
        final ApiException error = new ApiException();

        if (!NetworkMonitor.isConnected()) {
            error.statusNo = -1;
            throw error;
        }

        if (d == null || !d.isLoggedIn()) {
            error.statusNo = -3;
            throw error;
        }

        final ObjectHolder result = new ObjectHolder();

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int p1, DownloadRequest request) {
                if (DebugFlags.enabled) {
                    FileLogger.info("Dax joinInstantGroupWaitingRoom onSuccess:" + request.responseCode + ","
                                            + request.responseMessage);
                }
                // Only p1 == 0 is parsed; other values, a null body and a 200 without data all
                // fall to onFail(-2).
                if (p1 == 0) {
                    String json = StreamUtils.readLines(request.inputStream);

                    ApiResponse response = ApiResponse.parse(json);
                    if (response != null) {
                        error.responseCode = response.header.responseCode;
                        switch (response.header.responseCode) {
                            case 200: {
                                JSONObject data = (JSONObject) response.getResponse(1);
                                if (data != null) {
                                    InstantRoomInfo info = new InstantRoomInfo();
                                    // A missing key stops the remaining reads, but the partly
                                    // filled info is still stored and returned.
                                    try {
                                        info.roomId = data.getString("roomid");
                                        info.gid = data.getString("gid");
                                        info.ownerHid = data.getString("ownerHid");
                                        info.countryCode = data.getString("cc");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    result.getAndSet(info);
                                    // Returning here keeps the success path from reaching
                                    // onFail(-2) after the switch.
                                    return;
                                }
                                break;
                            }
                            default: {
                                error.statusNo = mapErrorCode(response.header.responseCode);
                                error.setDetailMessage(response.header.message);
                                // Returns instead of breaking so that onFail does not overwrite
                                // the mapped server status with -2.
                                return;
                            }
                        }
                    }
                }
                onFail(-2, request);
            }

            @Override
            public void onFail(int p1, DownloadRequest request) {
                // In debug mode onFail also reads and logs the server status and message from the
                // body.
                if (DebugFlags.enabled) {
                    String json = StreamUtils.readLines(request.inputStream);
                    ApiResponse response = ApiResponse.parse(json);
                    if (response != null) {
                        FileLogger.info("Dax joinInstantGroupWaitingRoom onFail:status=" + response.header.responseCode + ", msg=" + response.header.message);
                    }
                }
                if (p1 == -10) {
                    error.statusNo = -5;
                } else if (NetworkMonitor.isConnected()) {
                    error.statusNo = -2;
                } else {
                    error.statusNo = -1;
                }
            }
        };

        long servertime = d.getServerTime();
        String NValue = UrlUtils.UrlCodec.encodeXor(servertime, d.serverKey);
        String CValue = UrlUtils.UrlCodec.encodeXorPair(servertime, d.pid, d.serverKey);
        String lang = LocaleHelper.getPreferredLanguage();
        String url = String.format(Locale.ENGLISH, "/uc/waitingroom/%s/bindgroup?n=%s&c=%s&loc=%s",
                                   URLEncoder.encode(d.hid), NValue, CValue, URLEncoder.encode(lang));
        url = UrlUtils.joinUrl(HostConfig.getApiUrl(), url);
        FileLogger.info("Url: " + url);

        // All four values are sent as URL-encoded form fields; latitude and longitude arrive from
        // the caller already as strings.
        String postData = "verifycode=" + URLEncoder.encode(verifyCode)
                                + "&latitude=" + URLEncoder.encode(latitude)
                                + "&longitude=" + URLEncoder.encode(longitude)
                                + "&gid=" + URLEncoder.encode(gid);
        if (DebugFlags.enabled) {
            FileLogger.info("POST: " + postData);
        }

        requester.request(url, postData, callback, 36, 3, 1);
        if (error.hasFailed()) {
            throw error;
        }
        Object obj = result.get();
        if (obj != null && obj instanceof InstantRoomInfo)  {
            return (InstantRoomInfo) obj;
        }
        return null;
    }

    /**
     * Same as joinInstantGroupWaitingRoom but against the joinroom path and without gid; it
     * returns the room info, or null when nothing was stored.
     */
    public static InstantRoomInfo joinWaitingRoom(final LoginEntry d, String verifyCode, String latitude, String longitude) throws ApiException {
        final ApiException error = new ApiException();

        if (!NetworkMonitor.isConnected()) {
            error.statusNo = -1;
            throw error;
        }

        if (d == null || !d.isLoggedIn()) {
            error.statusNo = -3;
            throw error;
        }

        final ObjectHolder result = new ObjectHolder();

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int p1, DownloadRequest request) {
                if (DebugFlags.enabled) {
                    FileLogger.info("Dax joinInstantGroupWaitingRoom onSuccess:" + request.responseCode + ","
                                            + request.responseMessage);
                }
                // Only p1 == 0 is parsed; other values and a 200 without data go to onFail(-2).
                if (p1 == 0) {
                    String json = StreamUtils.readLines(request.inputStream);

                    ApiResponse response = ApiResponse.parse(json);
                    if (response != null) {
                        error.responseCode = response.header.responseCode;
                        switch (response.header.responseCode) {
                            case 200: {
                                JSONObject data = (JSONObject) response.getResponse(1);
                                if (data != null) {
                                    InstantRoomInfo info = new InstantRoomInfo();
                                    // As in joinInstantGroupWaitingRoom, a missing key leaves
                                    // later fields null and the partial info is still returned.
                                    try {
                                        info.roomId = data.getString("roomid");
                                        info.gid = data.getString("gid");
                                        info.ownerHid = data.getString("ownerHid");
                                        info.countryCode = data.getString("cc");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    result.getAndSet(info);
                                    return;
                                }
                                break;
                            }
                            default: {
                                error.statusNo = mapErrorCode(response.header.responseCode);
                                error.setDetailMessage(response.header.message);
                                // Returning here preserves the mapped server status and detail
                                // message.
                                return;
                            }
                        }
                    }
                }
                onFail(-2, request);
            }

            @Override
            public void onFail(int p1, DownloadRequest request) {
                if (DebugFlags.enabled) {
                    String json = StreamUtils.readLines(request.inputStream);
                    ApiResponse response = ApiResponse.parse(json);
                    if (response != null) {
                        FileLogger.info("Dax joinInstantGroupWaitingRoom onFail:status=" + response.header.responseCode + ", msg=" + response.header.message);
                    }
                }
                if (p1 == -10) {
                    error.statusNo = -5;
                } else if (NetworkMonitor.isConnected()) {
                    error.statusNo = -2;
                } else {
                    error.statusNo = -1;
                }
            }
        };

        long servertime = d.getServerTime();
        String NValue = UrlUtils.UrlCodec.encodeXor(servertime, d.serverKey);
        String CValue = UrlUtils.UrlCodec.encodeXorPair(servertime, d.pid, d.serverKey);
        String lang = LocaleHelper.getPreferredLanguage();
        String url = String.format(Locale.ENGLISH, "/uc/waitingroom/%s/joinroom?n=%s&c=%s&loc=%s",
                                   URLEncoder.encode(d.hid), NValue, CValue, URLEncoder.encode(lang));
        url = UrlUtils.joinUrl(HostConfig.getApiUrl(), url);
        FileLogger.info("Url: " + url);

        // The same form fields as joinInstantGroupWaitingRoom, minus gid.
        String postData = "verifycode=" + URLEncoder.encode(verifyCode)
                                + "&latitude=" + URLEncoder.encode(latitude)
                                + "&longitude=" + URLEncoder.encode(longitude);
        if (DebugFlags.enabled) {
            FileLogger.info("POST: " + postData);
        }

        requester.request(url, postData, callback, 36, 3, 1);
        if (error.hasFailed()) {
            throw error;
        }
        Object obj = result.get();
        if (obj != null && obj instanceof InstantRoomInfo)  {
            return (InstantRoomInfo) obj;
        }
        return null;
    }

    /**
     * Leaves waiting room roomid, sending roomid and cc as form fields, and returns true unless a
     * failure is recorded.
     */
    public static boolean leaveWaitingRoom(final LoginEntry d, String roomid, String cc) throws ApiException {
        final ApiException error = new ApiException();

        if (!NetworkMonitor.isConnected()) {
            error.statusNo = -1;
            throw error;
        }

        if (d == null || !d.isLoggedIn()) {
            error.statusNo = -3;
            throw error;
        }

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int p1, DownloadRequest result) {
                if (DebugFlags.enabled) {
                    FileLogger.info("Dax leaveFromInstantGroupWaitingRoom onSuccess:" + result.responseCode + ","
                                            + result.responseMessage);
                }
                // Only p1 == 0 is parsed; other values and unparsable bodies go to onFail(-2).
                if (p1 == 0) {
                    String json = StreamUtils.readLines(result.inputStream);

                    ApiResponse response = ApiResponse.parse(json);
                    if (response != null) {
                        error.responseCode = response.header.responseCode;
                        switch (response.header.responseCode) {
                            case 200: {
                                break;
                            }
                            default: {
                                error.statusNo = mapErrorCode(response.header.responseCode);
                                // The server's header message is kept with the mapped status.
                                error.setDetailMessage(response.header.message);
                                break;
                            }
                        }
                        return;
                    }
                }
                onFail(-2, result);
            }

            @Override
            public void onFail(int p1, DownloadRequest result) {
                if (DebugFlags.enabled) {
                    String json = StreamUtils.readLines(result.inputStream);
                    ApiResponse response = ApiResponse.parse(json);
                    if (response != null) {
                        FileLogger.info("Dax leaveFromInstantGroupWaitingRoom onFail:status=" + response.header.responseCode + ", msg=" + response.header.message);
                    }
                }
                if (p1 == -10) {
                    error.statusNo = -5;
                } else if (NetworkMonitor.isConnected()) {
                    error.statusNo = -2;
                } else {
                    error.statusNo = -1;
                }
            }
        };

        long servertime = d.getServerTime();
        String NValue = UrlUtils.UrlCodec.encodeXor(servertime, d.serverKey);
        String CValue = UrlUtils.UrlCodec.encodeXorPair(servertime, d.pid, d.serverKey);
        String url = String.format(Locale.ENGLISH, "/uc/waitingroom/%s/leave?n=%s&c=%s",
                                   URLEncoder.encode(d.hid), NValue, CValue);
        url = UrlUtils.joinUrl(HostConfig.getApiUrl(), url);
        FileLogger.info("Url: " + url);

        // Both values are URL-encoded, e.g. roomid=r1&cc= followed by the encoded cc.
        String postData = "roomid=" + URLEncoder.encode(roomid) + "&cc=" + URLEncoder.encode(cc);
        FileLogger.info("POST: " + postData);

        requester.request(url, postData, callback, 36, 3, 1);
        if (error.hasFailed()) {
            throw error;
        }
        return true;
    }

    /**
     * Lists the members of waiting room roomId and returns them with owner, own hid and size, or
     * null when nothing was stored.
     */
    public static RoomMembers getRoomMembers(final LoginEntry d, String roomId, String cc) throws ApiException {
        final ApiException error = new ApiException();

        if (!NetworkMonitor.isConnected()) {
            error.statusNo = -1;
            throw error;
        }

        if (d == null || !d.isLoggedIn()) {
            error.statusNo = -3;
            throw error;
        }

        final ObjectHolder result = new ObjectHolder();

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int p1, DownloadRequest request) {
                if (DebugFlags.enabled) {
                    FileLogger.info("Dax getRoomMembers onSuccess:" + request.responseCode + ","
                                            + request.responseMessage);
                }
                // Only p1 == 0 is parsed; a 200 without data drops to onFail(-2).
                if (p1 == 0) {
                    String json = StreamUtils.readLines(request.inputStream);

                    ApiResponse response = ApiResponse.parse(json);
                    if (response != null) {
                        error.responseCode = response.header.responseCode;
                        switch (response.header.responseCode) {
                            case 200: {
                                JSONObject data = (JSONObject) response.getResponse(1);
                                if (data != null) {
                                    RoomMembers roomMembers = new RoomMembers();
                                    // A JSONException keeps the fields read and the members
                                    // appended so far, and the partly filled object is still
                                    // returned.
                                    try {
                                        roomMembers.ownerHid = data.getString("ownerHid");
                                        roomMembers.myHid = data.getString("myHid");
                                        roomMembers.size = data.getInt("size");
                                        JSONArray members = data.getJSONArray("list");
                                        for (int i = 0; i < members.length(); i++) {
                                            roomMembers.list.add(members.getString(i));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    result.getAndSet(roomMembers);
                                    return;
                                }
                                break;
                            }
                            default: {
                                error.statusNo = mapErrorCode(response.header.responseCode);
                                error.setDetailMessage(response.header.message);
                                // Returning keeps onFail from replacing the mapped status.
                                return;
                            }
                        }
                    }
                }
                onFail(-2, request);
            }

            @Override
            public void onFail(int p1, DownloadRequest request) {
                if (DebugFlags.enabled) {
                    String json = StreamUtils.readLines(request.inputStream);
                    ApiResponse response = ApiResponse.parse(json);
                    if (response != null) {
                        FileLogger.info("Dax getRoomMembers onFail:status=" + response.header.responseCode + ", msg=" + response.header.message);
                    }
                }
                if (p1 == -10) {
                    error.statusNo = -5;
                } else if (NetworkMonitor.isConnected()) {
                    error.statusNo = -2;
                } else {
                    error.statusNo = -1;
                }
            }
        };

        long servertime = d.getServerTime();
        String NValue = UrlUtils.UrlCodec.encodeXor(servertime, d.serverKey);
        String CValue = UrlUtils.UrlCodec.encodeXorPair(servertime, d.pid, d.serverKey);
        // roomid and cc go into the query here, URL-encoded, because the request has no body.
        String url = String.format(Locale.ENGLISH, "/uc/waitingroom/%s/member?roomid=%s&n=%s&c=%s&cc=%s",
                                   URLEncoder.encode(d.hid), URLEncoder.encode(roomId), NValue, CValue, URLEncoder.encode(cc));
        url = UrlUtils.joinUrl(HostConfig.getApiUrl(), url);
        FileLogger.info("Url: " + url);

        requester.request(url, callback, 0L, -1L, 36, 3,
                          1);
        if (error.hasFailed()) {
            throw error;
        }
        Object obj = result.get();
        if (obj != null && obj instanceof RoomMembers)  {
            return (RoomMembers) result.get();
        }
        return null;
    }

    /**
     * Joins the group attached to waiting room roomid and returns the VerificationInfo from the
     * response, or null when none was produced; an empty roomid fails with -11 before the request.
     */
    public static VerificationInfo joinGroupWaitingRoomGroup(final LoginEntry d, String roomid, String cc) throws ApiException {
        final ApiException error = new ApiException();
        if (d == null || !d.isLoggedIn()) {
            error.statusNo = -3;
            throw error;
        }

        if (!NetworkMonitor.isConnected()) {
            error.statusNo = -1;
            throw error;
        }

        if (TextUtils.isEmpty(roomid)) {
            error.statusNo = -11;
            throw error;
        }

        final ObjectHolder result = new ObjectHolder();

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int p1, DownloadRequest request) {
                if (DebugFlags.enabled) {
                    FileLogger.info("Dax joinGroup onSuccess:" + request.responseCode + ","
                                            + request.responseMessage);
                }
                // p1 values 0 and 1 are parsed; other values and unparsable bodies go to
                // onFail(-2).
                if (p1 == 0 || p1 == 1) {
                    String json = StreamUtils.readLines(request.inputStream);
                    ApiResponse response = ApiResponse.parse(json);
                    if (response != null) {
                        error.responseCode = response.header.responseCode;
                        switch (response.header.responseCode) {
                            case 200: {
                                error.statusNo = 0;
                                JSONObject respData = (JSONObject) response.getResponse(1);
                                VerificationInfo vInfo = VerificationInfo.fromJson(respData);
                                // A null vInfo is stored as well, which the instanceof check on
                                // return turns into null.
                                result.getAndSet(vInfo);
                                break;
                            }
                            default: {
                                error.statusNo = mapErrorCode(response.header.responseCode);
                                error.setDetailMessage(response.header.message);
                                break;
                            }
                        }
                        return;
                    }
                }
                onFail(-2, request);
            }

            @Override
            public void onFail(int p1, DownloadRequest request) {
                if (DebugFlags.enabled) {
                    String json = StreamUtils.readLines(request.inputStream);
                    ApiResponse response = ApiResponse.parse(json);
                    if (response != null) {
                        FileLogger.info("Dax joinGroup onFail:status=" + response.header.responseCode + ", msg=" + response.header.message);
                    }
                }
                if (p1 == -10) {
                    error.statusNo = -5;
                } else if (NetworkMonitor.isConnected()) {
                    error.statusNo = -2;
                } else {
                    error.statusNo = -1;
                }
            }
        };

        long servertime = d.getServerTime();
        String NValue = UrlUtils.UrlCodec.encodeXor(servertime, d.serverKey);
        String CValue = UrlUtils.UrlCodec.encodeXorPair(servertime, d.pid, d.serverKey);
        String loc = LocaleHelper.getPreferredLanguage();

        String url = String.format(Locale.ENGLISH, "/uc/waitingroom/%s/joingroup?n=%s&c=%s&loc=%s",
                                   URLEncoder.encode(d.hid), NValue, CValue, URLEncoder.encode(loc));
        url = UrlUtils.joinUrl(HostConfig.getApiUrl(), url);
        if (DebugFlags.enabled) {
            FileLogger.info("joinGroup Url: " + url);
        }

        // Same body as leaveWaitingRoom: the encoded roomid and cc.
        String postData = "roomid=" + URLEncoder.encode(roomid) + "&cc=" + URLEncoder.encode(cc);
        if (DebugFlags.enabled) {
            FileLogger.info("joinGroup POST: " + postData);
        }

        requester.request(url, postData, callback, 36, 3, 1);
        if (error.hasFailed()) {
            throw error;
        }
        Object obj = result.get();
        if (obj != null && obj instanceof VerificationInfo)  {
            return (VerificationInfo) result.get();
        }
        return null;
    }

    /**
     * Hands ownership of gid to newOwner, sent URL-encoded as owner, and returns true unless a
     * failure is recorded.
     */
    public static boolean transferGroup(final LoginEntry d, String gid, String newOwner) throws ApiException {
        final ApiException error = new ApiException();
        if (d == null || !d.isLoggedIn()) {
            error.statusNo = -3;
            throw error;
        }

        if (!NetworkMonitor.isConnected()) {
            error.statusNo = -1;
            throw error;
        }

        if (TextUtils.isEmpty(gid)) {
            error.statusNo = -11;
            throw error;
        }

        final ObjectHolder result = new ObjectHolder();

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int p1, DownloadRequest request) {
                if (DebugFlags.enabled) {
                    FileLogger.info("transferGroup onSuccess:" + request.responseCode + ","
                                            + request.responseMessage);
                }
                // p1 values 0 and 1 are parsed; other values and unparsable bodies go to
                // onFail(-2).
                if (p1 == 0 || p1 == 1) {
                    String json = StreamUtils.readLines(request.inputStream);
                    ApiResponse response = ApiResponse.parse(json);
                    if (response != null) {
                        error.responseCode = response.header.responseCode;
                        switch (response.header.responseCode) {
                            case 200: {
                                break;
                            }
                            default: {
                                // The full response body is logged only for non-200 answers, and
                                // only in debug mode.
                                if (DebugFlags.enabled) {
                                    FileLogger.info("transferGroup response:" + json);
                                }
                                error.statusNo = mapErrorCode(response.header.responseCode);
                                error.setDetailMessage(response.header.message);
                                break;
                            }
                        }
                        return;
                    }
                }
                onFail(-2, request);
            }

            @Override
            public void onFail(int p1, DownloadRequest request) {
                if (DebugFlags.enabled) {
                    String json = StreamUtils.readLines(request.inputStream);
                    ApiResponse response = ApiResponse.parse(json);
                    if (response != null) {
                        FileLogger.info("transferGroup onFail:status=" + response.header.responseCode + ", msg=" + response.header.message);
                    }
                }
                // These p1 values become the status as they are, without mapErrorCode. For other
                // values, an offline device sets -1 and a connected one sets -2.
                if ((p1 == 832) || (p1 == 400) || (p1 == 404) || (p1 == 803) ||
                        (p1 == 720) || (p1 == 733)) {
                    error.statusNo = p1;
                } else if (!NetworkMonitor.isConnected()) {
                    error.statusNo = -1;
                } else {
                    error.statusNo = -2;
                }
            }
        };

        long servertime = d.getServerTime();
        String NValue = UrlUtils.UrlCodec.encodeXor(servertime, d.serverKey);
        String CValue = UrlUtils.UrlCodec.encodeXorPair(servertime, d.pid, d.serverKey);
        String loc = LocaleHelper.getPreferredLanguage();

        // gid goes into the query as given, while hid and loc are URL-encoded.
        String url = String.format(Locale.ENGLISH, "/uc/group/%s/changeowner?gid=%s&n=%s&c=%s&loc=%s",
                                   URLEncoder.encode(d.hid), gid, NValue, CValue, URLEncoder.encode(loc));
        url = UrlUtils.joinUrl(HostConfig.getApiUrl(), url);
        if (DebugFlags.enabled) {
            FileLogger.info("transferGroup Url: " + url);
        }

        String postData = "owner=" + URLEncoder.encode(newOwner);
        if (DebugFlags.enabled) {
            FileLogger.info("transferGroup POST: " + postData);
        }

        requester.request(url, postData, callback, 36, 3, 1);
        if (error.hasFailed()) {
            throw error;
        }
        return true;
    }

    /**
     * Switches the group-wide posting ban, sending isBanned as the switch value, and returns the
     * bannedSwitch the server reports. When the key is missing or nothing was stored, it falls
     * back to isBanned.
     */
    public static int banGroup(final LoginEntry d, String gid, final int isBanned) throws ApiException {
        final ApiException error = new ApiException();
        if (d == null || !d.isLoggedIn()) {
            error.statusNo = -3;
            throw error;
        }

        if (!NetworkMonitor.isConnected()) {
            error.statusNo = -1;
            throw error;
        }

        if (TextUtils.isEmpty(gid)) {
            error.statusNo = -11;
            throw error;
        }

        final ObjectHolder result = new ObjectHolder();

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int p1, DownloadRequest request) {
                if (DebugFlags.enabled) {
                    FileLogger.info("banGroup onSuccess:" + request.responseCode + ","
                                            + request.responseMessage);
                }
                // p1 values 0 and 1 are parsed; other values and unparsable bodies go to
                // onFail(-2).
                if (p1 == 0 || p1 == 1) {
                    String json = StreamUtils.readLines(request.inputStream);
                    if (DebugFlags.enabled) {
                        FileLogger.info("banGroup response:" + json);
                    }

                    ApiResponse response = ApiResponse.parse(json);
                    if (response != null) {
                        error.responseCode = response.header.responseCode;
                        switch (response.header.responseCode) {
                            case 200: {
                                JSONObject respData = (JSONObject) response.getResponse(1);
                                // optInt falls back to the requested value, so a 200 without
                                // bannedSwitch reports the switch as sent.
                                int bannedSwitch = respData.optInt("bannedSwitch", isBanned);
                                result.getAndSet(bannedSwitch);
                                break;
                            }
                            default: {
                                error.statusNo = mapErrorCode(response.header.responseCode);
                                error.setDetailMessage(response.header.message);
                                break;
                            }
                        }
                        return;
                    }
                }
                onFail(-2, request);
            }

            @Override
            public void onFail(int p1, DownloadRequest request) {
                if (DebugFlags.enabled) {
                    String json = StreamUtils.readLines(request.inputStream);
                    ApiResponse response = ApiResponse.parse(json);
                    if (response != null) {
                        FileLogger.info("banGroup onFail:status=" + response.header.responseCode + ", msg=" + response.header.message);
                    }
                }
                if (p1 == -10) {
                    error.statusNo = -5;
                } else if (NetworkMonitor.isConnected()) {
                    error.statusNo = -2;
                } else {
                    error.statusNo = -1;
                }
            }
        };

        long servertime = d.getServerTime();
        String NValue = UrlUtils.UrlCodec.encodeXor(servertime, d.serverKey);
        String CValue = UrlUtils.UrlCodec.encodeXorPair(servertime, d.pid, d.serverKey);
        String loc = LocaleHelper.getPreferredLanguage();

        String url = String.format(Locale.ENGLISH, "/uc/group/%s/bannnedmsgpost?gid=%s&n=%s&c=%s&loc=%s",
                                   URLEncoder.encode(d.hid), gid, NValue, CValue, URLEncoder.encode(loc));
        url = UrlUtils.joinUrl(HostConfig.getApiUrl(), url);
        if (DebugFlags.enabled) {
            FileLogger.info("transferGroup Url: " + url);
        }

        // isBanned is sent unchanged, e.g. 1 gives switch=1.
        String postData = "switch=" + isBanned;
        if (DebugFlags.enabled) {
            FileLogger.info("transferGroup POST: " + postData);
        }

        requester.request(url, postData, callback, 36, 3, 1);
        if (error.hasFailed()) {
            throw error;
        }
        // Only an Integer from the 200 branch replaces the requested value in the return.
        Object obj = result.get();
        if (obj != null && obj instanceof Integer) {
            return (int) result.get();
        }
        return isBanned;
    }

    /**
     * Reads the ban state of the group whose id is contact.account and writes it into contact:
     * groupBannedSwitch, plus per-member ban end times keyed by formatted hid in
     * contact.timestamps. Returns the switch value.
     */
    public static int getGroupBannedStatus(final LoginEntry d, final ContactEntry contact) throws ApiException {
        final ApiException error = new ApiException();
        if (d == null || !d.isLoggedIn()) {
            error.statusNo = -3;
            throw error;
        }

        if (!NetworkMonitor.isConnected()) {
            error.statusNo = -1;
            throw error;
        }

        // contact.account serves as the group id, so an empty account is refused with -11 before
        // the request.
        if (contact == null || TextUtils.isEmpty(contact.account)) {
            error.statusNo = -11;
            throw error;
        }

        final ObjectHolder result = new ObjectHolder();

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int p1, DownloadRequest request) {
                if (DebugFlags.enabled) {
                    FileLogger.info("getGroupBannedStatus onSuccess:" + request.responseCode + ","
                                            + request.responseMessage);
                }
                if (p1 == 0 || p1 == 1) {
                    String json = StreamUtils.readLines(request.inputStream);

                    ApiResponse response = ApiResponse.parse(json);
                    if (response != null) {
                        error.responseCode = response.header.responseCode;
                        switch (response.header.responseCode) {
                            case 200: {
                                JSONObject respData = (JSONObject) response.getResponse(1);
                                // A missing bannedSwitch counts as 0.
                                int bannedSwitch = respData.optInt("bannedSwitch", 0);
                                contact.groupBannedSwitch = bannedSwitch;
                                result.getAndSet(bannedSwitch);
                                // The switch is stored before the member list is parsed, so a
                                // malformed bannedMembers array still leaves it set; members
                                // handled before the error stay in timestamps.
                                try {
                                    JSONArray bannedMembers = respData.getJSONArray("bannedMembers");
                                    // The map is created lazily and shared with banGroupMember,
                                    // which fills it the same way.
                                    if (contact.timestamps == null) {
                                        contact.timestamps = new HashMap<>();
                                    }
                                    String hid;
                                    Long endTime = 0L;
                                    for (int i = 0; i < bannedMembers.length(); i++) {
                                        JSONObject bannedMember = bannedMembers.getJSONObject(i);
                                        hid = bannedMember.getString("HID");
                                        endTime = bannedMember.getLong("endTime");
                                        if (!TextUtils.isEmpty(hid)) {
                                            // put overwrites the entry for an already known
                                            // formatted hid, and entries for hids missing from
                                            // this answer are not removed.
                                            contact.timestamps.put(PhoneNumberHelper.formatHid(hid), endTime);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                            default: {
                                error.statusNo = mapErrorCode(response.header.responseCode);
                                error.setDetailMessage(response.header.message);
                                break;
                            }
                        }
                        return;
                    }
                }
                onFail(-2, request);
            }

            @Override
            public void onFail(int p1, DownloadRequest request) {
                if (DebugFlags.enabled) {
                    String json = StreamUtils.readLines(request.inputStream);
                    ApiResponse response = ApiResponse.parse(json);
                    if (response != null) {
                        FileLogger.info("getGroupBannedStatus onFail:status=" + response.header.responseCode + ", msg=" + response.header.message);
                    }
                }
                if (p1 == -10) {
                    error.statusNo = -5;
                } else if (NetworkMonitor.isConnected()) {
                    error.statusNo = -2;
                } else {
                    error.statusNo = -1;
                }
            }
        };

        long servertime = d.getServerTime();
        String NValue = UrlUtils.UrlCodec.encodeXor(servertime, d.serverKey);
        String CValue = UrlUtils.UrlCodec.encodeXorPair(servertime, d.pid, d.serverKey);
        String loc = LocaleHelper.getPreferredLanguage();

        // Same bannnedmsgpost path as banGroup, sent without a body and with contact.account as
        // gid.
        String url = String.format(Locale.ENGLISH, "/uc/group/%s/bannnedmsgpost?gid=%s&n=%s&c=%s&loc=%s",
                                   URLEncoder.encode(d.hid), contact.account, NValue, CValue, URLEncoder.encode(loc));
        url = UrlUtils.joinUrl(HostConfig.getApiUrl(), url);
        if (DebugFlags.enabled) {
            FileLogger.info("getGroupBannedStatus Url: " + url);
        }

        // Read-only request, with the same trailing numbers as fetchNickNames.
        requester.request(url, callback, 0L, -1L, 36, 3, 3);
        if (error.hasFailed()) {
            throw error;
        }
        // Reached only after a 200, which stored the switch before any member parsing.
        return (int) result.get();
    }

    /**
     * Bans the comma-separated bannedMembers in the group contact.account, sending bannedTime as
     * bannedsecond, and records the end times the server returns in contact.timestamps. Returns
     * true when the bannedMembers array parses, and false on a JSONException or when nothing was
     * stored.
     */
    public static boolean banGroupMember(final LoginEntry d, final ContactEntry contact, String bannedMembers, long bannedTime) throws ApiException {
        final ApiException error = new ApiException();
        if (d == null || !d.isLoggedIn()) {
            error.statusNo = -3;
            throw error;
        }

        if (!NetworkMonitor.isConnected()) {
            error.statusNo = -1;
            throw error;
        }

        if (contact == null || TextUtils.isEmpty(contact.account)) {
            error.statusNo = -11;
            throw error;
        }

        final ObjectHolder result = new ObjectHolder();

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int p1, DownloadRequest request) {
                if (DebugFlags.enabled) {
                    FileLogger.info("banGroupMember onSuccess:" + request.responseCode + ","
                                            + request.responseMessage);
                }
                // p1 values 0 and 1 are parsed; other values and unparsable bodies go to
                // onFail(-2).
                if (p1 == 0 || p1 == 1) {
                    String json = StreamUtils.readLines(request.inputStream);
                    if (DebugFlags.enabled) {
                        FileLogger.info("banGroupMember response:" + json);
                    }

                    ApiResponse response = ApiResponse.parse(json);
                    if (response != null) {
                        error.responseCode = response.header.responseCode;
                        switch (response.header.responseCode) {
                            case 200: {
                                JSONObject respData = (JSONObject) response.getResponse(1);
                                try {
                                    // A missing bannedMembers array throws straight into the catch
                                    // below, which stores false; members already written to
                                    // timestamps before a later error are kept.
                                    JSONArray bannedMembers = respData.getJSONArray("bannedMembers");
                                    String hid;
                                    long endTime;
                                    for (int i = 0; i < bannedMembers.length(); i++) {
                                        JSONObject bannedMember = bannedMembers.getJSONObject(i);
                                        hid = bannedMember.getString("HID");
                                        endTime = bannedMember.getLong("endTime");
                                        if (contact.timestamps == null) {
                                            contact.timestamps = new HashMap<>();
                                        }
                                        // Each returned member overwrites any earlier end time for
                                        // the same formatted hid.
                                        contact.timestamps.put(PhoneNumberHelper.formatHid(hid), endTime);
                                    }
                                    result.getAndSet(true);
                                } catch (JSONException e) {
                                    result.getAndSet(false);
                                    e.printStackTrace();
                                }
                                break;
                            }
                            default: {
                                error.statusNo = mapErrorCode(response.header.responseCode);
                                error.setDetailMessage(response.header.message);
                                break;
                            }
                        }
                        return;
                    }
                }
                onFail(-2, request);
            }

            @Override
            public void onFail(int p1, DownloadRequest request) {
                if (DebugFlags.enabled) {
                    String json = StreamUtils.readLines(request.inputStream);
                    ApiResponse response = ApiResponse.parse(json);
                    if (response != null) {
                        FileLogger.info("banGroupMember onFail:status=" + response.header.responseCode + ", msg=" + response.header.message);
                    }
                }
                if (p1 == -10) {
                    error.statusNo = -5;
                } else if (NetworkMonitor.isConnected()) {
                    error.statusNo = -2;
                } else {
                    error.statusNo = -1;
                }
            }
        };

        long servertime = d.getServerTime();
        String NValue = UrlUtils.UrlCodec.encodeXor(servertime, d.serverKey);
        String CValue = UrlUtils.UrlCodec.encodeXorPair(servertime, d.pid, d.serverKey);
        String loc = LocaleHelper.getPreferredLanguage();
        String url = String.format(Locale.ENGLISH, "/uc/group/%s/bannnedusermsg?gid=%s&n=%s&c=%s&loc=%s",
                                   URLEncoder.encode(d.hid), contact.account, NValue, CValue, URLEncoder.encode(loc));
        url = UrlUtils.joinUrl(HostConfig.getApiUrl(), url);
        if (DebugFlags.enabled) {
            FileLogger.info("banGroupMember Url: " + url);
        }

        // bannedMembers is sent as given, without URL encoding, so the caller supplies the
        // comma-joined list. Example: "a,b" and 600 give users=a,b&bannedsecond=600.
        String postData = "users=" + bannedMembers + "&bannedsecond=" + bannedTime;
        if (DebugFlags.enabled) {
            FileLogger.info("banGroupMember POST: " + postData);
        }

        requester.request(url, postData, callback, 36, 3, 1);
        if (error.hasFailed()) {
            throw error;
        }

        // Only a Boolean from the 200 branch is returned; anything else becomes false.
        Object obj = result.get();
        if (obj != null && obj instanceof Boolean) {
            return (boolean) result.get();
        }
        return false;
    }

    /**
     * Turns a server response code into a statusNo value. 400, 404, 633, 801, 802 and 803 become
     * -11, -12, -36, -13, -14 and -15; the listed 7xx and 8xx codes are returned unchanged; any
     * other code becomes -2. Example: 806 stays 806, while 805 becomes -2.
     */
    private static int mapErrorCode(int code) {
        switch (code) {
            case 400:
                return -11;
            case 404:
                return -12;
            case 633:
                return -36;
            case 801:
                return -13;
            case 802:
                return -14;
            case 803:
                return -15;
            // The codes from here on are returned as themselves, so callers compare against the
            // server's own numbers.
            case 804:
                return 804;
            case 806:
                return 806;
            case 807:
                return 807;
            case 809:
                return 809;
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
            case 720:
                return 720;
            case 733:
                return 733;
            case 834:
                return 834;
            case 833:
                return 833;
            // Every unlisted code, including ones close to the listed ones, collapses into the
            // same -2 a connected transport failure gives.
            default:
                return -2;
        }
    }

    // Names the group screens call.
    public static ContactEntry getGroupProfile(LoginEntry d, String gid) throws ApiException {
        // The gid is passed where getContactInfo takes a hid, so the group profile is looked up
        // through UserProfileApi.getUserProfile.
        return getContactInfo(d, gid);
    }

    public static boolean setMemberLimit(LoginEntry d, String gid, int limit) throws ApiException {
        // Returns false without a request for an empty gid or a non-positive limit, as
        // updateGroupLimit does.
        return updateGroupLimit(d, gid, limit);
    }

    public static LimitList getMemberLimitOptions(LoginEntry d) throws ApiException {
        // Returns the same LimitList, whose limits stay empty when any server entry is
        // non-positive.
        return getGroupLimitList(d);
    }

    public static int fetchGroupMembers(LoginEntry d, String gid, List<String> members) throws ApiException {
        // members is appended to, not cleared, and the return value is the member-list version,
        // not a count.
        return fetchGroupMemberVersion(d, gid, members);
    }

    public static boolean setGroupMuted(LoginEntry d, String gid, boolean muted) throws ApiException {
        // muted set to true sends noDisturb 1 and false sends 0.
        return setNoDisturb(d, gid, muted);
    }

    public static boolean banMember(LoginEntry d, ContactEntry contact, String members, long bannedTime) throws ApiException {
        // members is forwarded unencoded as the users field, so it must already be comma-joined.
        return banGroupMember(d, contact, members, bannedTime);
    }

    /** Leaves the waiting room of an instant group the user has left: POST roomid and gid. */
    public static boolean leaveInstantGroupWaitingRoom(final LoginEntry d, String gid, String roomId) throws ApiException {
        // Differs from leaveWaitingRoom: it sends gid instead of cc, has no connectivity check,
        // and its callback parses every success callback regardless of code.
        final ApiException error = new ApiException();
        if (d == null || !d.isLoggedIn()) {
            error.statusNo = -3;
            throw error;
        }
        // n and c are derived from a single server-time reading, as in the other calls, and
        // inserted directly into the path format.
        long servertime = d.getServerTime();
        String url = UrlUtils.joinUrl(HostConfig.getApiUrl(), String.format(Locale.ENGLISH, "/uc/waitingroom/%s/leave?n=%s&c=%s",
                URLEncoder.encode(d.hid), UrlUtils.UrlCodec.encodeXor(servertime, d.serverKey),
                UrlUtils.UrlCodec.encodeXorPair(servertime, d.pid, d.serverKey)));
        // Example body for roomId r1 and gid g1: roomid=r1&gid=g1, both URL-encoded.
        requester.request(url, "roomid=" + URLEncoder.encode(roomId) + "&gid=" + URLEncoder.encode(gid), new ResponseCallback() {
            @Override
            public void onSuccess(int code, DownloadRequest result) {
                ApiResponse response = ApiResponse.parse(StreamUtils.readLines(result.inputStream));
                // An unparsable body sets -2 directly instead of going through onFail.
                if (response == null) {
                    error.statusNo = -2;
                    return;
                }
                error.responseCode = response.header.responseCode;
                // Any non-200 code is mapped, so a 404 here becomes -12.
                if (response.header.responseCode != 200) {
                    error.statusNo = mapErrorCode(response.header.responseCode);
                }
            }

            @Override
            public void onFail(int code, DownloadRequest result) {
                // -10 gives -5; anything else gives -2 when connected and -1 when offline, and the
                // login state is not checked again.
                error.statusNo = code == -10 ? -5 : (NetworkMonitor.isConnected() ? -2 : -1);
            }
        }, 36, 3, 1);
        if (error.hasFailed()) {
            throw error;
        }
        return true;
    }
}
