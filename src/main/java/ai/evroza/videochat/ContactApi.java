/*
 * Wraps the contact server endpoints as static calls that return a parsed result or throw
 * ApiException carrying a negative statusNo and the server's responseCode. Each method that sends
 * a request rejects the call when offline (-1) or not logged in (-3) and checks its own arguments.
 * It then builds an anonymous ResponseCallback that writes either a value into a local
 * ObjectHolder or a status into the local ApiException, signs the URL with n and c values derived
 * from the entry's server time, and hands the request to the shared DownloadManager. The holder
 * and exception are read right after request returns, so every method relies on the callback
 * having run by then. The last five methods only forward to UserApi.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// statusNo: -1 no network, -2 bad response, -3 not logged in, -8 invalid argument
public class ContactApi {
    /**
     * Holds the two lists getBlacklist returns. A field is null when the reply lacks that key or
     * its array fails to parse, and every entry has been passed through
     * PhoneNumberHelper.formatHid.
     */
    public static class BlacklistResult {
        public String[] blackList;
        public String[] blackByList;
    }

    /**
     * Shared DownloadManager singleton that all request methods here send through; each call
     * passes its own callback, so no reply state lives in this field.
     */
    static DownloadManager requester = DownloadManager.getInstance();

    /**
     * Joins with commas and no trailing separator, e.g. {"a","b","c"} gives "a,b,c" and {"a"}
     * gives "a". Null or empty input gives "", which queryExistingContacts still posts as an empty
     * exists value.
     */
    private static String joinWithComma(String[] list) {
        if (list == null || list.length == 0) return "";

        StringBuilder sb = new StringBuilder();
        for (int i=0; i<list.length; i++) {
            // The last element gets no comma after it, so the builder never needs trimming
            // afterwards.
            if (i == list.length - 1) sb.append(list[i]);
            else {
                sb.append(list[i]);
                sb.append(",");
            }
        }
        return sb.toString();
    }

    // keeps the signed query parameters out of the logs
    private static String stripQuery(String url) {
        // Null passes straight through so the logging calls can concatenate the result without a
        // check.
        if (url == null) return null;
        // Cuts at the first '?', e.g. "/uc/contact/x/delete?n=1&c=2" becomes
        // "/uc/contact/x/delete"; a URL without '?' is returned unchanged.
        int q = url.indexOf('?');
        return q < 0 ? url : url.substring(0, q);
    }

    /**
     * Posts the uids as the exists list with reset=1 in the query and returns the Integer found at
     * response index 4. A non-Integer there throws with -2, and an unparseable or non-200 reply
     * goes through onFailure.
     */
    public static int queryExistingContacts(final LoginEntry entry, String[] uids) throws ApiException {
        // One exception object per call, captured by the callback, which fills statusNo and
        // responseCode; it is thrown either by a precondition check or after request returns.
        final ApiException apiEx = new ApiException();
        if (!NetworkMonitor.isConnected()) {
            apiEx.statusNo = -1;
            throw apiEx;
        }
        // Checked after connectivity, so an offline call reports -1 even when the entry is also
        // logged out.
        if(entry == null || !entry.isLoggedIn()) {
            apiEx.statusNo = -3;
            throw apiEx;
        }

        // Receives the callback's value; it stays empty unless the reply parsed to status 200 with
        // the expected type.
        final ObjectHolder result = new ObjectHolder();

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int reason, DownloadRequest request) {
                // Only reason 0 is handled; any other reason leaves both the holder and apiEx
                // untouched.
                if (reason == 0) {
                    String strData = StreamUtils.readLines(request.stream);

                    // ApiResponse.parse returning null for an unreadable body falls through to the
                    // onFailure(-2) call below.
                    ApiResponse resp = ApiResponse.parse(strData);
                    if(resp != null) {
                        // responseCode is recorded for every parsed reply, non-200 ones included,
                        // so a thrown exception still carries the server's code.
                        apiEx.responseCode = resp.header.statusCode;

                        if(resp.header.statusCode == 200) {
                            // Index 4 is expected to hold an Integer. The return below skips
                            // onFailure, so a wrong type keeps the -2 set here instead of having
                            // it remapped by login or connectivity.
                            Object o = resp.getResponse(4);
                            if(o instanceof Integer) {
                                result.getAndSet(o);
                            }
                            else
                                apiEx.statusNo = -2;
                            return;
                        }
                    }
                    // Reached for an unparseable body or any status other than 200. Routing
                    // through onFailure makes the final code depend on current state: logged in
                    // and online gives -2, logged in and offline gives -1, logged out gives -3.
                    onFailure(-2, request);
                }
            }

            @Override
            public void onFailure(int reason, DownloadRequest result) {
                FileLogger.info("failed, reason " + reason + ", result " + result);
                // Login is read again here because it can change while the request runs; a
                // logged-out entry yields -3 whatever the reason. Reason -10 maps to -5, and any
                // other reason is split into -2 or -1 by current connectivity.
                if (entry != null && entry.isLoggedIn()) {
                    if(reason == -10)
                        apiEx.statusNo = -5;
                    else if(NetworkMonitor.isConnected())
                        apiEx.statusNo = -2;
                    else
                        apiEx.statusNo = -1;
                } else {
                    apiEx.statusNo = -3;
                }
            }
        };

        // n and c share this single server time reading so both describe the same moment; the hid
        // is URL-encoded because it becomes a path segment.
        long nowMs = entry.getServerTime();
        String nStr = UrlUtils.codec.encodeXor(nowMs, entry.serverKey);
        String cStr = UrlUtils.codec.encodeXorPair(nowMs, entry.pid, entry.serverKey);
        String url = UrlUtils.joinUrl(HostConfig.getApiUrl(),
                String.format(Locale.ENGLISH, "/uc/contact/%s/update?reset=1&n=%s&c=%s", URLEncoder.encode(entry.hid), nStr, cStr));

        // rid is appended as is while the joined uid list is URL-encoded, so its commas go out as
        // %2C, e.g. uids {"u1","u2"} post as "rid=R&exists=u1%2Cu2".
        String post = "rid=" + entry.rid + "&exists=" + URLEncoder.encode(joinWithComma(uids));
        // The lines after this call read apiEx and result directly, so they depend on request
        // having finished and run the callback before returning.
        requester.request(url, post, callback, 36, 3, 1);

        // Throws the same object the callback filled, so callers see both statusNo and any
        // recorded responseCode.
        if(apiEx.hasFailed())
            throw apiEx;
        else
            return (int)result.get();
    }

    /**
     * Posts the caller's json string unchanged as the body to eupdate with reset=1. Any 200 reply
     * counts as success; the response payload itself is never inspected.
     */
    public static boolean resetContactEmails(final LoginEntry entry, String json) throws ApiException {
        final ApiException apiEx = new ApiException();
        if (!NetworkMonitor.isConnected()) {
            apiEx.statusNo = -1;
            throw apiEx;
        }
        if(entry == null || !entry.isLoggedIn()) {
            apiEx.statusNo = -3;
            throw apiEx;
        }

        final ObjectHolder result = new ObjectHolder();

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int reason, DownloadRequest request) {
                if (reason == 0) {
                    String strData = StreamUtils.readLines(request.stream);
                    // Logs the full reply before parsing, so the raw body is visible even when
                    // parsing fails.
                    FileLogger.info("Reset contact emails response : " + strData);
                    ApiResponse resp = ApiResponse.parse(strData);
                    if (resp != null) {
                        apiEx.responseCode = resp.header.statusCode;

                        if (resp.header.statusCode == 200) {
                            // Only a 200 status stores true; every other parsed status goes to
                            // onFailure below.
                            result.getAndSet(true);
                            return;
                        }
                    }
                    onFailure(-2, request);
                }
            }

            @Override
            public void onFailure(int reason, DownloadRequest result) {
                FileLogger.info("failed, reason " + reason + ", result " + result);
                if (entry != null && entry.isLoggedIn()) {
                    if(reason == -10)
                        apiEx.statusNo = -5;
                    else if(NetworkMonitor.isConnected())
                        apiEx.statusNo = -2;
                    else
                        apiEx.statusNo = -1;
                } else {
                    apiEx.statusNo = -3;
                }
            }
        };

        long nowMs = entry.getServerTime();
        String nStr = UrlUtils.codec.encodeXor(nowMs, entry.serverKey);
        String cStr = UrlUtils.codec.encodeXorPair(nowMs, entry.pid, entry.serverKey);

        String url = UrlUtils.joinUrl(HostConfig.getApiUrl(),
                String.format(Locale.ENGLISH, "/uc/contact/%s/eupdate?reset=1&n=%s&c=%s", URLEncoder.encode(entry.hid), nStr, cStr));

        // Unlike the form-encoded posts elsewhere in this class, the body here is the json
        // argument as given.
        requester.request(url, json, callback, 36, 3, 1);

        if(apiEx.hasFailed())
            throw apiEx;
        else
            return result.get() != null ? (boolean)result.get() : false;
    }

    /**
     * Sends incremental add and remove lists against the caller's version ver and returns the
     * Integer at response index 4. At least one of the two lists must be non-empty.
     */
    static public int updateContacts(final LoginEntry entry, int ver, String[] add, String[] removes) throws ApiException {
        boolean addEmpty = add == null || add.length == 0;
        boolean removeEmpty = removes == null || removes.length == 0;

        final ApiException apiEx = new ApiException();
        // Checked before connectivity and login, so an empty call reports -8 even when offline.
        if (addEmpty && removeEmpty) {
            FileLogger.info("add list is empty " + addEmpty + ", remove list is empty " + removeEmpty);
            apiEx.statusNo = -8;
            throw apiEx;
        }

        if (!NetworkMonitor.isConnected()) {
            apiEx.statusNo = -1;
            throw apiEx;
        }
        if (entry == null || !entry.isLoggedIn()) {
            apiEx.statusNo = -3;
            throw apiEx;
        }

        // Holds the Integer from index 4; the final cast unboxes it into the returned int.
        final ObjectHolder result = new ObjectHolder();

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int reason, DownloadRequest request) {
                if (reason == 0) {
                    String strData = StreamUtils.readLines(request.stream);

                    ApiResponse resp = ApiResponse.parse(strData);
                    if (resp != null) {
                        apiEx.responseCode = resp.header.statusCode;

                        if (resp.header.statusCode == 200) {
                            Object o = resp.getResponse(4);
                            if (o instanceof Integer) {
                                result.getAndSet(o);
                            } else {
                                apiEx.statusNo = -2;
                            }
                            return;
                        }
                    }
                    onFailure(-2, request);
                }
            }

            @Override
            public void onFailure(int reason, DownloadRequest result) {
                FileLogger.info("failed, reason " + reason + ", result " + result);
                if (entry != null && entry.isLoggedIn()) {
                    if(reason == -10)
                        apiEx.statusNo = -5;
                    else if(NetworkMonitor.isConnected())
                        apiEx.statusNo = -2;
                    else
                        apiEx.statusNo = -1;
                } else {
                    apiEx.statusNo = -3;
                }
            }
        };

        long nowMs = entry.getServerTime();
        String nStr = UrlUtils.codec.encodeXor(nowMs, entry.serverKey);
        String cStr = UrlUtils.codec.encodeXorPair(nowMs, entry.pid, entry.serverKey);

        // ver goes in the query as decimal text, e.g. ver 12 gives ver=12; unlike
        // queryExistingContacts this URL carries no reset flag.
        String url = UrlUtils.joinUrl(HostConfig.getApiUrl(),
                String.format(Locale.ENGLISH, "/uc/contact/%s/update?ver=%s&n=%s&c=%s", URLEncoder.encode(entry.hid), String.valueOf(ver), nStr, cStr));

        // Each list is included only when non-empty, e.g. add {"a","b"} with no removes posts
        // "rid=R&add=a%2Cb"; with both present the body is "rid=R&add=...&remove=...".
        String post = "rid=" + entry.rid + (addEmpty ? "" : ("&add=" + URLEncoder.encode(joinWithComma(add))))
                + (removeEmpty ? "" : ("&remove=" + URLEncoder.encode(joinWithComma(removes))));
        requester.request(url, post, callback, 36, 3, 1);

        if (apiEx.hasFailed())
            throw apiEx;
        else
            return (int) result.get();
    }

    /**
     * 请求添加好友
     */
    static public int sendFriendRequest(final LoginEntry entry, String user, String name, String message) throws ApiException {
        // Sends a contact request to user with the sender's display name as by and an optional
        // message. Returns the status ContactRequests.AddStatus.parseStatus derives from the
        // string at response index 2.
        final ApiException apiEx = new ApiException();

        if (!NetworkMonitor.isConnected()) {
            apiEx.statusNo = -1;
            throw apiEx;
        }
        if (entry == null || !entry.isLoggedIn()) {
            apiEx.statusNo = -3;
            throw apiEx;
        }

        // name is required because it is posted as by; an empty message is instead sent as an
        // empty message field.
        if (TextUtils.isEmpty(name)) {
            apiEx.statusNo = -8;
            throw apiEx;
        }

        final ObjectHolder result = new ObjectHolder();

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int reason, DownloadRequest request) {
                if (reason == 0) {
                    String strData = StreamUtils.readLines(request.stream);
                    // The raw reply is logged before parsing, so failed parses can be read back
                    // from the log.
                    FileLogger.info("response: " + strData);

                    ApiResponse resp = ApiResponse.parse(strData);
                    if (resp != null) {
                        apiEx.responseCode = resp.header.statusCode;

                        if (resp.header.statusCode == 200) {
                            // The cast assumes index 2 holds a String; parseStatus returning -1 is
                            // treated as an unreadable reply and reported as -2.
                            String sta = (String) resp.getResponse(2);
                            int fs = ContactRequests.AddStatus.parseStatus(sta);
                            if(fs == -1)
                                apiEx.statusNo = -2;
                            else {
                                result.getAndSet(fs);
                            }
                            return;
                        } else if (resp.header.statusCode == 722) {
                            apiEx.statusNo = -33;
                            return;
                        }
                    }
                    onFailure(-2, request);
                }
            }

            @Override
            public void onFailure(int reason, DownloadRequest result) {
                // This log reads responseCode and responseMessage from the request object, unlike
                // the reason-only logs in the earlier methods.
                FileLogger.info("failed,result " + result.responseCode + "," + result.responseMessage);
                if (entry != null && entry.isLoggedIn()) {
                    if (reason == -10)
                        apiEx.statusNo = -5;
                    else if (NetworkMonitor.isConnected())
                        apiEx.statusNo = -2;
                    else
                        apiEx.statusNo = -1;
                } else {
                    apiEx.statusNo = -3;
                }
            }
        };

        long nowMs = entry.getServerTime();
        String nStr = UrlUtils.codec.encodeXor(nowMs, entry.serverKey);
        String cStr = UrlUtils.codec.encodeXorPair(nowMs, entry.pid, entry.serverKey);

        String url = UrlUtils.joinUrl(HostConfig.getApiUrl(),
                String.format(Locale.ENGLISH, "/uc/contact/%s/request?user=%s&n=%s&c=%s", URLEncoder.encode(entry.hid), URLEncoder.encode(user), nStr, cStr));

        // The query carries the signed n and c values, so only the part before '?' is logged.
        FileLogger.info("Url: " + stripQuery(url));

        // message and name are URL-encoded; rid is appended as is, and an empty message still
        // sends "message=".
        String post = "rid=" + entry.rid + "&message=" + (TextUtils.isEmpty(message) ? "" : URLEncoder.encode(message)) + "&by=" + URLEncoder.encode(name);

        FileLogger.info("Post: " + post);

        requester.request(url, post, callback, 36, 3, 1);

        if(apiEx.hasFailed())
            throw apiEx;
        else
            return (int)result.get();

    }

    /**
     * 添加确认
     */
    static public int acceptFriendRequest(final LoginEntry entry, String user, String name) throws ApiException {
        // Accepts a pending request from user, posting name as by, and returns the state
        // ContactRequests.AcceptState.parseState reads from the string at response index 2.
        final ApiException apiEx = new ApiException();
        if (!NetworkMonitor.isConnected()) {
            apiEx.statusNo = -1;
            throw apiEx;
        }
        if (entry == null || !entry.isLoggedIn()) {
            apiEx.statusNo = -3;
            throw apiEx;
        }
        // Empty user or name is reported as -2 here, not the -8 used by the other argument checks
        // in this class.
        if(TextUtils.isEmpty(user) || TextUtils.isEmpty(name)) {
            apiEx.statusNo = -2;
            throw apiEx;
        }

        final ObjectHolder result = new ObjectHolder();

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int reason, DownloadRequest request) {
                if (reason == 0) {
                    String strData = StreamUtils.readLines(request.stream);
                    FileLogger.info("[hx] response: " + strData);

                    ApiResponse resp = ApiResponse.parse(strData);
                    if (resp != null) {
                        apiEx.responseCode = resp.header.statusCode;

                        if (resp.header.statusCode == 200) {
                            String stat = (String)resp.getResponse(2);
                            // parseState returning -1 means the state string was not recognised
                            // and becomes -2.
                            int fs = ContactRequests.AcceptState.parseState(stat);
                            if(fs == -1)
                                apiEx.statusNo = -2;
                            else {
                                result.getAndSet(fs);
                            }
                            return;
                        } else if (resp.header.statusCode == 722) {
                            apiEx.statusNo = -33;
                            return;
                        }
                    }
                    onFailure(-2, request);
                }
            }

            @Override
            public void onFailure(int reason, DownloadRequest result) {
                FileLogger.info("failed,result " + result.responseCode + "," + result.responseMessage);
                if (entry != null && entry.isLoggedIn()) {
                    if(reason == -10)
                        apiEx.statusNo = -5;
                    else if(NetworkMonitor.isConnected())
                        apiEx.statusNo = -2;
                    else
                        apiEx.statusNo = -1;
                } else {
                    apiEx.statusNo = -3;
                }
            }
        };

        long nowMs = entry.getServerTime();
        String nStr = UrlUtils.codec.encodeXor(nowMs, entry.serverKey);
        String cStr = UrlUtils.codec.encodeXorPair(nowMs, entry.pid, entry.serverKey);

        String url = UrlUtils.joinUrl(HostConfig.getApiUrl(),
                String.format("/uc/contact/%s/accept?user=%s&n=%s&c=%s", URLEncoder.encode(entry.hid), URLEncoder.encode(user), nStr,cStr));

        FileLogger.info("Url: " + stripQuery(url));
        // user travels in the query while name goes in the body as by.
        String post = "rid=" + entry.rid + "&by=" + URLEncoder.encode(name);
        FileLogger.info("Post: " + post);

        requester.request(url, post, callback, 36, 3, 1);
        if(apiEx.hasFailed())
            throw apiEx;
        else
            return (int)result.get();

    }

    /**
     * 删除好友
     */
    static public boolean deleteContact(final LoginEntry entry, String user) throws ApiException {
        // Removes user from the contact list and returns true only when the Integer at response
        // index 4 equals 1; any other integer gives false.
        final ApiException apiEx = new ApiException();
        if (!NetworkMonitor.isConnected()) {
            apiEx.statusNo = -1;
            throw apiEx;
        }
        if (entry == null || !entry.isLoggedIn()) {
            apiEx.statusNo = -3;
            throw apiEx;
        }

        final ObjectHolder result = new ObjectHolder();

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int reason, DownloadRequest request) {
                if (reason == 0) {
                    String strData = StreamUtils.readLines(request.stream);
                    // This method logs at error level throughout, successful replies included.
                    FileLogger.error("response: " + strData);

                    ApiResponse resp = ApiResponse.parse(strData);
                    if (resp != null) {
                        apiEx.responseCode = resp.header.statusCode;
                        if (resp.header.statusCode == 200) {
                            Object o = resp.getResponse(4);
                            if(o instanceof Integer ) {
                                result.getAndSet(o);
                            } else
                                apiEx.statusNo = -2;
                            return;
                        }
                        else if(resp.header.statusCode == 722) {
                            apiEx.statusNo = -33;
                            return;
                        }

                    }
                    onFailure(-2, request);
                }
            }

            @Override
            public void onFailure(int reason, DownloadRequest result) {
                FileLogger.error("result " + result.responseCode + "," + result.responseMessage);
                if (entry != null && entry.isLoggedIn()) {
                    if(reason == -10)
                        apiEx.statusNo = -5;
                    else if(NetworkMonitor.isConnected())
                        apiEx.statusNo = -2;
                    else
                        apiEx.statusNo = -1;
                } else {
                    apiEx.statusNo = -3;
                }
            }
        };

        long nowMs = entry.getServerTime();
        String nStr = UrlUtils.codec.encodeXor(nowMs, entry.serverKey);
        String cStr = UrlUtils.codec.encodeXorPair(nowMs, entry.pid, entry.serverKey);

        String url = UrlUtils.joinUrl(HostConfig.getApiUrl(),
                String.format(Locale.ENGLISH, "/uc/contact/%s/delete?n=%s&c=%s", URLEncoder.encode(entry.hid), nStr,cStr));

        FileLogger.error("Url: " + stripQuery(url));

        // user travels in the body rather than the query, so only rid and user are posted.
        String post = "rid=" + entry.rid + "&user=" + URLEncoder.encode(user);
        FileLogger.error("Post: " + post);

        requester.request(url, post, callback, 36, 3, 1);
        if(apiEx.hasFailed())
            throw apiEx;
        else {
            // Unboxes the stored Integer, so the comparison is numeric, e.g. 1 gives true while 0
            // or 2 gives false.
            return (int) result.get() == 1 ? true : false;
        }

    }

    /**
     * Fetches the full contact list, appends each formatted hid to the caller's list and returns
     * the list version from the reply. The list is only appended to, never cleared, so anything
     * already in it stays.
     */
    static public int getContactList(final LoginEntry entry, final List<String> list) throws ApiException {
        final ApiException apiEx = new ApiException();

        if (!NetworkMonitor.isConnected()) {
            apiEx.statusNo = -1;
            throw apiEx;
        }

        if (entry == null || !entry.isLoggedIn()) {
            apiEx.statusNo = -3;
            throw apiEx;
        }

        final ObjectHolder result = new ObjectHolder();
        // Preset so that a callback storing nothing still leaves -1 for the final cast, the same
        // value parseFriendList uses for a bad reply.
        result.getAndSet(-1);// 这里默认为-1

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int reason, DownloadRequest request) {
                // Reason 1 is accepted as well as 0, as in getActiveList and recommendFriend.
                if (reason == 0 || reason == 1) {
                    String strData = StreamUtils.readLines(request.stream);
                    ApiResponse resp = ApiResponse.parse(strData);
                    if (resp != null) {
                        apiEx.responseCode = resp.header.statusCode;

                        if (resp.header.statusCode == 200) {
                            Object respResult = resp.getResponse(1);
                            if (respResult == null) {
                                apiEx.statusNo = -2;
                            } else {
                                // The cast assumes index 1 holds a JSONObject; a version of -1
                                // from the parser is reported as -2.
                                int ver = parseFriendList((JSONObject) respResult, list);
                                if(ver == -1)
                                    apiEx.statusNo = -2;
                                else
                                    result.getAndSet(ver);
                            }
                            return;
                        }
                    }
                    onFailure(-2, request);
                }
            }

            @Override
            public void onFailure(int reason, DownloadRequest result) {
                FileLogger.info("failed, reason " + reason + ", result " + result);
                if (entry != null && entry.isLoggedIn()) {
                    if(reason == -10)
                        apiEx.statusNo = -5;
                    else if(NetworkMonitor.isConnected())
                        apiEx.statusNo = -2;
                    else
                        apiEx.statusNo = -1;
                } else {
                    apiEx.statusNo = -3;
                }
            }

            // Reads the required int ver and the optional friends array; a missing ver or an entry
            // getString cannot read throws and yields -1. Entries are added as they are read, so a
            // failure midway leaves the earlier ones in the caller's list.
            private int parseFriendList(JSONObject root, List<String> list) {
                if (root == null) return -1;
                try {
                    int ver = root.getInt("ver");
                    JSONArray contactArray = root.optJSONArray("friends");
                    // A missing or empty friends array is not an error: the version is still
                    // returned with nothing added.
                    if (contactArray != null && contactArray.length() > 0) {
                        int len = contactArray.length();
                        for (int i = 0; i < len; i++) {
                            list.add(PhoneNumberHelper.formatHid(contactArray.getString(i)));
                        }
                    }
                    return ver;
                } catch (JSONException e) {
                }
                return -1;
            }
        };

        long nowMs = entry.getServerTime();
        String nStr = UrlUtils.codec.encodeXor(nowMs, entry.serverKey);
        String cStr = UrlUtils.codec.encodeXorPair(nowMs, entry.pid, entry.serverKey);

        // This request puts rid in the query, fixes ver at 1 and sends no body.
        String url = UrlUtils.joinUrl(HostConfig.getApiUrl(),
                String.format(Locale.ENGLISH, "/uc/contact/%s/getlist?rid=%s&ver=1&n=%s&c=%s", URLEncoder.encode(entry.hid), String.valueOf(entry.rid),nStr, cStr));

        // Uses the request overload without a body; its numeric arguments differ from those of the
        // post calls and are passed through unchanged.
        requester.request(url, callback, 0L, -1L, 32, 3, 3);

        if(apiEx.hasFailed())
            throw apiEx;
        else
            return (int)result.get();
    }

    /**
     * Applies the action named by ContactRequests.ActionType.actionName(action) to every uid in
     * one post, with isUpdatePairs sent as isfriend=1 or 0. Returns true only when the Integer at
     * response index 4 is 1.
     */
    static public boolean updateBlacklist(final LoginEntry entry, int action, boolean isUpdatePairs, String... uids) throws ApiException {
        final ApiException apiEx = new ApiException();

        if (!NetworkMonitor.isConnected()){
            apiEx.statusNo = -1;
            throw apiEx;
        }

        if (entry == null || !entry.isLoggedIn()) {
            apiEx.statusNo = -3;
            throw apiEx;
        }

        // An action code with no name is rejected as -8 before any URL or callback is built.
        String act = ContactRequests.ActionType.actionName(action);
        if(TextUtils.isEmpty(act)) {
            apiEx.statusNo = -8;
            throw apiEx;
        }

        final ObjectHolder result = new ObjectHolder();

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int reason, DownloadRequest request) {
                // No reason check here: the body is read on every onSuccess call, unlike the
                // reason-gated callbacks above.
                String strData = StreamUtils.readLines(request.stream);
                FileLogger.info("[hx] response: " + strData);

                ApiResponse resp = ApiResponse.parse(strData);
                if (resp != null) {
                    apiEx.responseCode = resp.header.statusCode;

                    if (resp.header.statusCode == 200) {

                        // Index 4 must be an Integer; any other type sets -2 and returns without
                        // calling onFailure.
                        Object obj = resp.getResponse(4);
                        if(obj instanceof Integer) {
                            result.getAndSet(obj);
                        }
                        else
                            apiEx.statusNo = -2;

                        return;
                    }
                }
                onFailure(-2, request);
            }

            @Override
            public void onFailure(int reason, DownloadRequest result) {
                FileLogger.info("[hx] failed, reason " + reason + ", result " + result);
                if (entry != null && entry.isLoggedIn()){
                    if (reason == -10)
                        apiEx.statusNo = -5;
                    else if (NetworkMonitor.isConnected())
                        apiEx.statusNo = -2;
                    else
                        apiEx.statusNo = -1;
                }else{
                    apiEx.statusNo = -3;
                }
            }
        };


        long nowMs = entry.getServerTime();
        String nStr = UrlUtils.codec.encodeXor(nowMs, entry.serverKey);
        String cStr = UrlUtils.codec.encodeXorPair(nowMs, entry.pid, entry.serverKey);

        String url = UrlUtils.joinUrl(HostConfig.getApiUrl(),
                String.format(Locale.ENGLISH, "/uc/contact/%s/blacklist?n=%s&c=%s", URLEncoder.encode(entry.hid), nStr,cStr));

        FileLogger.info("[hx] Url: " + stripQuery(url));

        // Appends a comma after every uid and then drops the last one, e.g. {"x","y"} builds
        // "x,y," and becomes "x,y"; with no uids the builder stays empty and nothing is deleted.
        StringBuilder sb = new StringBuilder();
        for(String uid : uids) {
            sb.append(uid);
            sb.append(",");
        }

        if(sb.length() > 0)
            sb.deleteCharAt(sb.length() - 1);

        // The uid list is URL-encoded, while act is appended exactly as actionName returned it.
        String post = "rid=" + entry.rid + "&users=" + URLEncoder.encode(sb.toString()) + "&action=" + act + "&isfriend=" + (isUpdatePairs?1:0);
        FileLogger.info("Post: " + post);

        requester.request(url, post, callback, 36, 3, 1);
        if(apiEx.hasFailed())
            throw apiEx;
        else {
            return (int)result.get() == 1 ? true : false;
        }
    }

    /**
     * Fetches both directions of blocking in one request without a body and returns them as a
     * BlacklistResult. A 200 reply without a JSONObject at index 1 returns null rather than
     * throwing.
     */
    static public BlacklistResult getBlacklist(final LoginEntry entry) throws ApiException {

        final ApiException apiEx = new ApiException();

        if (!NetworkMonitor.isConnected()) {
            apiEx.statusNo = -1;
            throw apiEx;
        }

        if (entry == null || !entry.isLoggedIn()) {
            apiEx.statusNo = -3;
            throw apiEx;
        }

        final ObjectHolder result = new ObjectHolder();

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int reason, DownloadRequest request) {
                String strData = StreamUtils.readLines(request.stream);
                FileLogger.info("[hx] response: " + strData);

                ApiResponse resp = ApiResponse.parse(strData);
                if (resp != null) {
                    apiEx.responseCode = resp.header.statusCode;

                    if (resp.header.statusCode == 200) {
                        // The cast assumes index 1 holds a JSONObject; a null root simply stores
                        // nothing.
                        JSONObject root = (JSONObject)resp.getResponse(1);

                        if (root != null){

                            BlacklistResult blk = new BlacklistResult();

                            // optJSONArray gives null for a missing key, which parseStringArray
                            // passes through as a null field.
                            JSONArray blArray = root.optJSONArray("blackList");
                            JSONArray blByArray = root.optJSONArray("blackByList");

                            blk.blackList = parseStringArray(blArray);
                            blk.blackByList = parseStringArray(blByArray);

                            result.getAndSet(blk);
                        }

                        // A 200 reply returns here even when root was null, so no failure status
                        // is set and the method ends up returning null.
                        return;
                    }
                }
                onFailure(-2, request);
            }

            @Override
            public void onFailure(int reason, DownloadRequest result) {
                FileLogger.info("[hx] failed, reason " + reason + ", result " + result);
                if (entry != null && entry.isLoggedIn()){
                    if (reason == -10)
                        apiEx.statusNo = -5;
                    else if (NetworkMonitor.isConnected())
                        apiEx.statusNo = -2;
                    else
                        apiEx.statusNo = -1;
                }else{
                    apiEx.statusNo = -3;
                }
            }
        };

        long nowMs = entry.getServerTime();
        String nStr = UrlUtils.codec.encodeXor(nowMs, entry.serverKey);
        String cStr = UrlUtils.codec.encodeXorPair(nowMs, entry.pid, entry.serverKey);

        String url = UrlUtils.joinUrl(HostConfig.getApiUrl(),
                String.format(Locale.ENGLISH, "/uc/contact/%s/blacklist?rid=%s&n=%s&c=%s", URLEncoder.encode(entry.hid), String.valueOf(entry.rid),nStr,cStr));

        FileLogger.info("[hx] Url: " + stripQuery(url));

        // This request passes fewer trailing arguments than the body-less request in
        // getContactList.
        requester.request(url, callback, 0L, -1L, 32);

        if(apiEx.hasFailed())
            throw apiEx;
        else {
            Object obj = result.get();
            // An empty holder or a value of another type both return null instead of being cast.
            if (obj == null || !(obj instanceof BlacklistResult))
                return null;

            return (BlacklistResult) result.get();
        }
    }

    /**
     * Formats each entry with PhoneNumberHelper.formatHid. Null input returns null, an empty array
     * returns a zero-length array, and any JSONException discards the whole array and returns
     * null.
     */
    private static String[] parseStringArray(JSONArray arr){
        if (arr == null)
            return null;
        try {
            int len = arr.length();
            String[] array = new String[len];

            for (int i = 0; i < len; ++i)
                array[i] = PhoneNumberHelper.formatHid(arr.getString(i));

            return array;
        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * Sets note names for several contacts in one post: the map's keys and values become a JSON
     * object body, and the reply is a per-contact success map built by parseBooleanMap.
     */
    static public Map<String, Boolean> setNoteNames(final LoginEntry entry, Map<String, String> map) throws ApiException {
        final ApiException apiEx = new ApiException();
        if (!NetworkMonitor.isConnected()){
            apiEx.statusNo = -1;
            throw apiEx;
        }

        if (entry == null || !entry.isLoggedIn()) {
            apiEx.statusNo = -3;
            throw apiEx;
        }

        // Checked after network and login, so an empty map reports -8 only when online and logged
        // in.
        if(map == null || map.isEmpty()) {
            FileLogger.info("comment name is empty");
            apiEx.statusNo = -8;
            throw apiEx;
        }

        final ObjectHolder result = new ObjectHolder();

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int reason, DownloadRequest request) {
                String strData = StreamUtils.readLines(request.stream);

                ApiResponse resp = ApiResponse.parse(strData);
                if(resp != null) {
                    apiEx.responseCode = resp.header.statusCode;

                    if(resp.header.statusCode == 200) {
                        Object o = resp.getResponse(1);
                        if(o instanceof JSONObject) {
                            // parseBooleanMap can return null for a malformed value; that null is
                            // stored without setting a status, so the method then returns null
                            // instead of throwing.
                            Map<String,Boolean> map = parseBooleanMap((JSONObject)o);
                            result.getAndSet(map);
                        }
                        else
                            apiEx.statusNo = -2;
                        return;
                    }
                }
                onFailure(-2, request);
            }

            @Override
            public void onFailure(int reason, DownloadRequest result) {
                FileLogger.info("failed, reason " + reason + ", result " + result);
                if (entry != null && entry.isLoggedIn()){
                    if(reason == -10)
                        apiEx.statusNo = -5;
                    else if (NetworkMonitor.isConnected())
                        apiEx.statusNo = -2;
                    else
                        apiEx.statusNo = -1;
                }else{
                    apiEx.statusNo = -3;
                }
            }
        };

        long nowMs = entry.getServerTime();
        String nStr = UrlUtils.codec.encodeXor(nowMs, entry.serverKey);
        String cStr = UrlUtils.codec.encodeXorPair(nowMs, entry.pid, entry.serverKey);

        // Same detail endpoint as getContactFlag, with multiupdatefield=notename added and no user
        // parameter.
        String url = UrlUtils.joinUrl(HostConfig.getApiUrl(),
                String.format(Locale.ENGLISH, "/uc/contact/%s/detail?rid=%s&multiupdatefield=notename&n=%s&c=%s", URLEncoder.encode(entry.hid), String.valueOf(entry.rid),nStr,cStr));

        FileLogger.info("Url: " + stripQuery(url));

        // Serialized after the callback is built but before sending, so a map that fails to
        // serialize throws -8 without any request going out.
        String paras = mapToJson(map);
        if(TextUtils.isEmpty(paras)) {
            apiEx.statusNo = -8;
            throw apiEx;
        }
        FileLogger.info("Post: " + paras);

        requester.request(url, paras, callback, 36, 3, 1);

        if(apiEx.hasFailed())
            throw apiEx;
        // Unchecked cast; the holder holds either the parsed map or nothing, in which case null is
        // returned.
        return (Map<String, Boolean>) result.get();
    }

    /**
     * Turns {"u1":1,"u2":0} into formatted u1 mapped to true and u2 mapped to false. Any int other
     * than 1 becomes false, and a value getInt cannot read as an int makes the whole result null;
     * null input returns null.
     */
    private static Map<String,Boolean> parseBooleanMap(JSONObject root) {
        if(root == null)
            return null;
        try {
            Iterator<String> it = root.keys();
            Map<String, Boolean> map = new HashMap<>();
            while(it.hasNext()) {
                String key = it.next();
                int v = root.getInt(key);
                map.put(PhoneNumberHelper.formatHid(key), v == 1);
            }
            return map;
        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * Copies each entry as a string field, e.g. {u1 to "note"} gives {"u1":"note"}; a
     * JSONException returns null, which setNoteNames rejects as -8.
     */
    private static String mapToJson(Map<String, String> map) {
        JSONObject json = new JSONObject();
        try {
            for(Map.Entry<String,String> entry : map.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
            return json.toString();
        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * Posts a note-name update for one uid built from with and by, and returns that uid's value in
     * the reply's boolean map, or false when the uid is absent.
     */
    static public boolean getContactFlag(final LoginEntry entry, String uid, String with, String by) throws ApiException {
        final ApiException apiEx = new ApiException();
        if (!NetworkMonitor.isConnected()){
            apiEx.statusNo = -1;
            throw apiEx;
        }

        if (entry == null || !entry.isLoggedIn()) {
            apiEx.statusNo = -3;
            throw apiEx;
        }

        final ObjectHolder result = new ObjectHolder();

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int reason, DownloadRequest request) {
                if (reason == 0) {
                    String strData = StreamUtils.readLines(request.stream);

                    ApiResponse resp = ApiResponse.parse(strData);
                    if (resp != null) {
                        apiEx.responseCode = resp.header.statusCode;

                        if (resp.header.statusCode == 200) {
                            // The cast assumes index 1 holds a JSONObject. Unlike setNoteNames, a
                            // null map from the parser is reported here as -2.
                            JSONObject root = (JSONObject) resp.getResponse(1);
                            Map<String, Boolean> map = parseBooleanMap(root);
                            if(map == null)
                                apiEx.statusNo = -2;
                            else
                                result.getAndSet(map);
                            return;
                        }
                    }
                    onFailure(-2, request);
                }

            }

            @Override
            public void onFailure(int reason, DownloadRequest result) {
                FileLogger.info("failed, reason " + reason + ", result " + result);
                if (entry != null && entry.isLoggedIn()){
                    if (reason == -10)
                        apiEx.statusNo = -5;
                    else if (NetworkMonitor.isConnected())
                        apiEx.statusNo = -2;
                    else
                        apiEx.statusNo = -1;
                }else{
                    apiEx.statusNo = -3;
                }
            }
        };

        long nowMs = entry.getServerTime();
        String nStr = UrlUtils.codec.encodeXor(nowMs, entry.serverKey);
        String cStr = UrlUtils.codec.encodeXorPair(nowMs, entry.pid, entry.serverKey);

        String url = UrlUtils.joinUrl(HostConfig.getApiUrl(),
                String.format(Locale.ENGLISH, "/uc/contact/%s/detail?rid=%s&user=%s&n=%s&c=%s", URLEncoder.encode(entry.hid), String.valueOf(entry.rid), URLEncoder.encode(uid),nStr, cStr));

        FileLogger.info("Url: " + stripQuery(url));

        // by must be valid JSON object text; otherwise buildNoteJson returns null and the call
        // throws -8 without sending.
        String paras = buildNoteJson(with, by);
        if(TextUtils.isEmpty(paras)) {
            apiEx.statusNo = -8;
            throw apiEx;
        }
        FileLogger.info("Post: " + paras);

        requester.request(url, paras, callback, 36, 3, 1);
        if(apiEx.hasFailed())
            throw apiEx;
        Map<String, Boolean> map = (Map<String, Boolean>) result.get();
        // The map's keys went through formatHid, so uid must already be in that form to be found;
        // otherwise the method returns false.
        if (map != null && map.containsKey(uid))
            return map.get(uid);
        return false;
    }

    /**
     * Builds {"by":<by parsed as an object>,"notename":with}; a by string that does not parse as a
     * JSON object makes this return null.
     */
    private static String buildNoteJson(String with, String by) {
        JSONObject json = new JSONObject();
        try {
            json.put("by" , new JSONObject(by));
            json.put("notename", with);
            return json.toString();
        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * Single-uid form of getContactDetails. The lookup uses uid as passed while the map's keys are
     * formatHid results, so a uid in another format returns null.
     */
    static public ContactRequests.InviteInfo getContactDetail(final LoginEntry entry, String uid) throws ApiException {
        Map<String,ContactRequests.InviteInfo> map = getContactDetails(entry, uid);
        return map != null ? map.get(uid) : null;
    }

    /**
     * Posts the uids as one comma-joined, URL-encoded users field and returns an insertion-ordered
     * map from formatted uid to parsed InviteInfo. Entries that fail to parse are skipped, so the
     * map can be smaller than uids or empty.
     */
    static public Map<String,ContactRequests.InviteInfo> getContactDetails(final LoginEntry entry, final String... uids) throws ApiException {
        final ApiException apiEx = new ApiException();
        if (!NetworkMonitor.isConnected()) {
            apiEx.statusNo = -1;
            throw apiEx;
        }

        if (entry == null || !entry.isLoggedIn()) {
            apiEx.statusNo = -3;
            throw apiEx;
        }

        // Null and zero-length varargs both count as empty and give -8, checked only after network
        // and login.
        if(uids == null || uids.length == 0) {
            FileLogger.info("hids is empty");
            apiEx.statusNo = -8;
            throw apiEx;
        }


        long nowMs = entry.getServerTime();
        String nStr = UrlUtils.codec.encodeXor(nowMs, entry.serverKey);
        String cStr = UrlUtils.codec.encodeXorPair(nowMs, entry.pid, entry.serverKey);

        String url = UrlUtils.joinUrl(HostConfig.getApiUrl(),
                String.format(Locale.ENGLISH, "/uc/contact/%s/getdetail?rid=%s&n=%s&c=%s", URLEncoder.encode(entry.hid), String.valueOf(entry.rid),nStr,cStr));
        FileLogger.info("Url: " + stripQuery(url));

        // Filled directly by the callback instead of through an ObjectHolder; LinkedHashMap keeps
        // the order in which the reply's keys were iterated.
        final Map<String,ContactRequests.InviteInfo> infoMap = new LinkedHashMap<>();

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int reason, DownloadRequest result) {
                if (reason == 0) {
                    String strData = StreamUtils.readLines(result.stream);

                    ApiResponse resp = ApiResponse.parse(strData);
                    if (resp != null) {
                        apiEx.responseCode = resp.header.statusCode;

                        if (resp.header.statusCode == 200) {
                            JSONObject root = (JSONObject) resp.getResponse(1);

                            // A 200 reply without an object at index 1 returns an empty map and
                            // sets no error status.
                            if(root != null) {
                                Iterator<String> it = root.keys();
                                while(it.hasNext()) {
                                    String key = it.next();
                                    JSONObject item = null;
                                    try {
                                        item = root.getJSONObject(key);
                                        String uid = PhoneNumberHelper.formatHid(key);
                                        // InviteInfo.parse returning null drops that entry
                                        // silently; a JSONException for one key is printed and the
                                        // loop moves on to the next key.
                                        ContactRequests.InviteInfo info = ContactRequests.InviteInfo.parse(uid, item);
                                        if(info != null)
                                            infoMap.put(uid, info);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            return;
                        }
                    }
                    onFailure(-2, result);
                }
            }

            @Override
            public void onFailure(int reason, DownloadRequest result) {
                FileLogger.info("failed, reason " + reason + ", result " + result);
                if (entry != null && entry.isLoggedIn()){
                    if(reason == -10)
                        apiEx.statusNo = -5;
                    else if(NetworkMonitor.isConnected())
                        apiEx.statusNo = -2;
                    else
                        apiEx.statusNo = -1;
                }else{
                    apiEx.statusNo = -3;
                }
            }
        };

        // Same joining as joinWithComma, e.g. {"a","b"} becomes "a,b" and is posted as
        // users=a%2Cb.
        StringBuilder sb = new StringBuilder();
        for(int i=0; i<uids.length; i++) {
            if(i == uids.length - 1) sb.append(uids[i]);
            else {
                sb.append(uids[i]);
                sb.append(",");
            }
        }
        String post = "users=" + URLEncoder.encode(sb.toString());
        FileLogger.info("Post: " + post);
        requester.request(url, post, callback, 36, 3, 1);

        if(apiEx.hasFailed())
            throw apiEx;
        else
            return infoMap;
    }

    /**
     * Fetches the active-contact list from index 5 of the reply as an array of formatted hids,
     * dropping empty entries.
     */
    public static String[] getActiveList(final LoginEntry entry) throws ApiException {
        final ApiException apiEx = new ApiException();
        if (!NetworkMonitor.isConnected()) {
            apiEx.statusNo = -1;
            throw apiEx;
        }

        if(entry == null || !entry.isLoggedIn()) {
            apiEx.statusNo = -3;
            throw apiEx;
        }

        final ObjectHolder result = new ObjectHolder();

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int reason, DownloadRequest request) {
                if (reason == 0 || reason == 1) {
                    String strData = StreamUtils.readLines(request.stream);
                    FileLogger.info("response: " + strData);

                    ApiResponse resp = ApiResponse.parse(strData);
                    if (resp != null) {
                        apiEx.responseCode = resp.header.statusCode;

                        if (resp.header.statusCode == 200) {
                            // The cast assumes index 5 holds a JSONArray; a missing array is
                            // reported as -2.
                            JSONArray array = (JSONArray) resp.getResponse(5);
                            if (array == null)
                                apiEx.statusNo = -2;
                            else {
                                List<String> list = new LinkedList<String>();
                                int len = array.length();
                                try {
                                    for (int i = 0; i < len; i++) {
                                        String uid = array.getString(i);
                                        if (!TextUtils.isEmpty(uid))
                                            list.add(PhoneNumberHelper.formatHid(uid));
                                    }
                                } catch (JSONException e) {
                                    // A JSONException discards every entry collected so far,
                                    // reports -2 and stores nothing.
                                    apiEx.statusNo = -2;
                                    return;
                                }

                                // e.g. ["u1","","u2"] yields a two-element array holding the
                                // formatted u1 and u2.
                                result.getAndSet(list.toArray(new String[list.size()]));
                            }

                            return;
                        }
                    }
                    onFailure(-2, request);
                }
            }

            @Override
            public void onFailure(int reason, DownloadRequest result) {
                FileLogger.info("failed, reason " + reason + ", result " + result);
                if (entry != null && entry.isLoggedIn()){
                    if(reason == -10)
                        apiEx.statusNo = -5;
                    else if (NetworkMonitor.isConnected())
                        apiEx.statusNo = -2;
                    else
                        apiEx.statusNo = -1;
                }else{
                    apiEx.statusNo = -3;
                }
            }
        };

        long nowMs = entry.getServerTime();
        String nStr = UrlUtils.codec.encodeXor(nowMs, entry.serverKey);
        String cStr = UrlUtils.codec.encodeXorPair(nowMs, entry.pid, entry.serverKey);

        String url = UrlUtils.joinUrl(HostConfig.getApiUrl(),
                String.format(Locale.ENGLISH, "/uc/contact/%s/activedlist?rid=%s&n=%s&c=%s", URLEncoder.encode(entry.hid), String.valueOf(entry.rid),nStr,cStr));

        requester.request(url, callback, 0L, -1L, 32, 3, 3);

        if(apiEx.hasFailed())
            throw apiEx;
        // Returns null when the callback stored nothing.
        return (String[]) result.get();
    }

    /**
     * Clears the whole contact list through the inner deleteall endpoint. Success is any 200
     * reply, and the method returns true whenever no failure status was recorded.
     */
    public static boolean deleteAllContacts(final LoginEntry entry) throws ApiException {
        final ApiException apiEx = new ApiException();
        if (!NetworkMonitor.isConnected()) {
            apiEx.statusNo = -1;
            throw apiEx;
        }

        if(entry == null || !entry.isLoggedIn()) {
            apiEx.statusNo = -3;
            throw apiEx;
        }

        final ObjectHolder result = new ObjectHolder();

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int reason, DownloadRequest request) {
                String strData = StreamUtils.readLines(request.stream);
                FileLogger.info("response: " + strData);

                ApiResponse resp = ApiResponse.parse(strData);
                if (resp != null) {
                    apiEx.responseCode = resp.header.statusCode;

                    if (resp.header.statusCode == 200) {
                        result.getAndSet(true);
                        return;
                    }
                }
                onFailure(-2, request);
            }

            @Override
            public void onFailure(int reason, DownloadRequest result) {
                // This onFailure ignores both reason and login state, so it can only produce -2 or
                // -1.
                if (NetworkMonitor.isConnected())
                    apiEx.statusNo = -2;
                else
                    apiEx.statusNo = -1;
            }
        };

        long nowMs = entry.getServerTime();
        String nStr = UrlUtils.codec.encodeXor(nowMs, entry.serverKey);
        String cStr = UrlUtils.codec.encodeXorPair(nowMs, entry.pid, entry.serverKey);

        // Uses HostConfig.getDefaultUrl and the _inner path, whereas the other request methods
        // here use getApiUrl.
        String url = UrlUtils.joinUrl(HostConfig.getDefaultUrl(),
                String.format(Locale.ENGLISH, "/uc/_inner/contact/%s/deleteall?n=%s&c=%s", URLEncoder.encode(entry.hid), nStr,cStr));

        FileLogger.info("Url: " + stripQuery(url));

        String post = "rid=" + entry.rid;
        FileLogger.info("Post: " + post);

        requester.request(url, post, callback, 36, 3, 1);
        if(apiEx.hasFailed())
            throw apiEx;
        else
            return true;
    }

    /**
     * Posts the users list to touser as a recommendation; returns true when the reply's index 2
     * string is non-empty and false when the callback stored nothing.
     */
    public static boolean recommendFriend(final LoginEntry entry, String touser, List<String> users) throws ApiException {
        final ApiException apiEx = new ApiException();
        if (!NetworkMonitor.isConnected()) {
            apiEx.statusNo = -1;
            throw apiEx;
        }

        if (entry == null || !entry.isLoggedIn()) {
            apiEx.statusNo = -3;
            throw apiEx;
        }

        final ObjectHolder result = new ObjectHolder();

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int reason, DownloadRequest request) {
                if (reason == 0 || reason == 1) {
                    String strData = StreamUtils.readLines(request.stream);
                    FileLogger.info("RecommendFriend response: " + strData);

                    ApiResponse resp = ApiResponse.parse(strData);
                    if (resp != null) {
                        apiEx.responseCode = resp.header.statusCode;

                        if (resp.header.statusCode == 200) {
                            Object obj = resp.getResponse(2);
                            // Casts index 2 to String before the empty check, so null and "" both
                            // mean -2.
                            if (TextUtils.isEmpty((String)obj))
                                apiEx.statusNo = -2;
                            else {
                                result.getAndSet(true);
                            }
                            return;
                        }
                    }
                    onFailure(-2, request);
                }
            }

            @Override
            public void onFailure(int reason, DownloadRequest result) {
                if (entry != null && entry.isLoggedIn()){
                    if(reason == -10)
                        apiEx.statusNo = -5;
                    else if (NetworkMonitor.isConnected())
                        apiEx.statusNo = -2;
                    else
                        apiEx.statusNo = -1;
                }else{
                    apiEx.statusNo = -3;
                }
            }
        };

        long nowMs = entry.getServerTime();
        String nStr = UrlUtils.codec.encodeXor(nowMs, entry.serverKey);
        String cStr = UrlUtils.codec.encodeXorPair(nowMs, entry.pid, entry.serverKey);

        // touser is URL-encoded into the query; there is no rid in either the query or the body.
        String url = UrlUtils.joinUrl(HostConfig.getApiUrl(),
                String.format(Locale.ENGLISH, "/uc/contact/%s/recommend?touser=%s&n=%s&c=%s",
                        URLEncoder.encode(entry.hid), URLEncoder.encode(touser), nStr,cStr));

        // Joined with commas and not URL-encoded, unlike the other list posts; an empty list posts
        // just "users=".
        String post = "users=";
        for(int i = 0; i < users.size(); i++){
            post += users.get(i);

            if(i < users.size() - 1)
                post += ",";
        }

        requester.request(url, post, callback, 36, 3, 1);

        if(apiEx.hasFailed())
            throw apiEx;
        else
            return result.get() != null ? (boolean)result.get() : false;
    }

    /**
     * Sends an invite to user with content posted as inviteKey and name as by. Returns true only
     * when index 2 reads exactly "AddSent", false for any other string.
     */
    static public boolean inviteFriend(final LoginEntry entry, String user, String name, String content) throws ApiException {
        final ApiException apiEx = new ApiException();
        if (!NetworkMonitor.isConnected()) {
            apiEx.statusNo = -1;
            throw apiEx;
        }
        if (entry == null || !entry.isLoggedIn()) {
            apiEx.statusNo = -3;
            throw apiEx;
        }

        if (TextUtils.isEmpty(name)) {
            apiEx.statusNo = -8;
            throw apiEx;
        }

        final ObjectHolder result = new ObjectHolder();

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int reason, DownloadRequest request) {
                if (reason == 0) {
                    String strData = StreamUtils.readLines(request.stream);
                    FileLogger.info("[LENA] response: " + strData);

                    ApiResponse resp = ApiResponse.parse(strData);
                    if (resp != null) {
                        apiEx.responseCode = resp.header.statusCode;

                        if (resp.header.statusCode == 200) {
                            // Logged before the comparison, so the raw status is visible whatever
                            // it is.
                            String obj = (String)resp.getResponse(2);
                            FileLogger.info("[LENA] requestResult:" + obj);
                            if ("AddSent".equals(obj))
                                result.getAndSet(true);
                            else
                                result.getAndSet(false);
                            return;
                        } else if (resp.header.statusCode == 722) {
                            // A 722 reply reports -33 and skips onFailure.
                            apiEx.statusNo = -33;
                            return;
                        }
                    }
                    onFailure(-2, request);
                }
            }

            @Override
            public void onFailure(int reason, DownloadRequest result) {
                FileLogger.info("[LENA] failed,result " + result.responseCode + "," + result.responseMessage);
                if (entry != null && entry.isLoggedIn()) {
                    if (reason == -10)
                        apiEx.statusNo = -5;
                    else if (NetworkMonitor.isConnected())
                        apiEx.statusNo = -2;
                    else
                        apiEx.statusNo = -1;
                } else {
                    apiEx.statusNo = -3;
                }
            }
        };

        long nowMs = entry.getServerTime();
        String nStr = UrlUtils.codec.encodeXor(nowMs, entry.serverKey);
        String cStr = UrlUtils.codec.encodeXorPair(nowMs, entry.pid, entry.serverKey);

        String url = UrlUtils.joinUrl(HostConfig.getApiUrl(),
                String.format(Locale.ENGLISH, "/uc/contact/%s/invite?user=%s&n=%s&c=%s",
                        URLEncoder.encode(entry.hid), URLEncoder.encode(user), nStr, cStr));

        FileLogger.info("[LENA] Url: " + stripQuery(url));

        // An empty content still posts the inviteKey field, with an empty value.
        String post = "rid=" + entry.rid + "&inviteKey=" + (TextUtils.isEmpty(content) ? "" : URLEncoder.encode(content)) + "&by=" + URLEncoder.encode(name);

        FileLogger.info("[LENA] Post: " + post);

        requester.request(url, post, callback, 36, 3, 1);

        if(apiEx.hasFailed())
            throw apiEx;
        else
            return (boolean)result.get();
    }

    /**
     * Answers an invite from user with the same body shape as inviteFriend; returns true only when
     * index 2 reads exactly "Answered".
     */
    static public boolean answerInvite(final LoginEntry entry, String user, String name, String content) throws ApiException {
        final ApiException apiEx = new ApiException();

        if (!NetworkMonitor.isConnected()) {
            apiEx.statusNo = -1;
            throw apiEx;
        }
        if (entry == null || !entry.isLoggedIn()) {
            apiEx.statusNo = -3;
            throw apiEx;
        }

        if (TextUtils.isEmpty(name)) {
            apiEx.statusNo = -8;
            throw apiEx;
        }

        final ObjectHolder result = new ObjectHolder();
        // Preset to false because the callback only ever stores true, so any 200 reply other than
        // "Answered" leaves false in place.
        result.getAndSet(false);

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int reason, DownloadRequest request) {
                if (reason == 0) {
                    String strData = StreamUtils.readLines(request.stream);
                    FileLogger.info("[LENA] response: " + strData);

                    ApiResponse resp = ApiResponse.parse(strData);
                    if (resp != null) {
                        apiEx.responseCode = resp.header.statusCode;

                        if (resp.header.statusCode == 200) {
                            String obj = (String)resp.getResponse(2);
                            FileLogger.info("[LENA] requestResult:" + obj);
                            // Any other string leaves the preset false and still returns without
                            // an error status.
                            if ("Answered".equals(obj))
                                result.getAndSet(true);
                            return;
                        } else if (resp.header.statusCode == 722) {
                            apiEx.statusNo = -33;
                            return;
                        }
                    }
                    onFailure(-2, request);
                }
            }

            @Override
            public void onFailure(int reason, DownloadRequest result) {
                FileLogger.info("[LENA] failed,result " + result.responseCode + "," + result.responseMessage);
                if (entry != null && entry.isLoggedIn()){
                    if (reason == -10)
                        apiEx.statusNo = -5;
                    else if (NetworkMonitor.isConnected())
                        apiEx.statusNo = -2;
                    else
                        apiEx.statusNo = -1;
                }else{
                    apiEx.statusNo = -3;
                }
            }
        };

        long nowMs = entry.getServerTime();
        String nStr = UrlUtils.codec.encodeXor(nowMs, entry.serverKey);
        String cStr = UrlUtils.codec.encodeXorPair(nowMs, entry.pid, entry.serverKey);

        String url = UrlUtils.joinUrl(HostConfig.getApiUrl(),
                String.format(Locale.ENGLISH, "/uc/contact/%s/answer?user=%s&n=%s&c=%s",
                        URLEncoder.encode(entry.hid), URLEncoder.encode(user), nStr, cStr));

        FileLogger.info("[LENA] Url: " + stripQuery(url));

        String post = "rid=" + entry.rid + "&inviteKey=" + (TextUtils.isEmpty(content) ? "" : URLEncoder.encode(content)) + "&by=" + URLEncoder.encode(name);

        FileLogger.info("[LENA] Post: " + post);

        requester.request(url, post, callback, 36, 3, 1);

        if(apiEx.hasFailed())
            throw apiEx;
        else
            return (boolean)result.get();
    }


    // Profile and avatar lookups under the names the OTC and invite screens use; UserApi does the work.
    public static ContactEntry fetchContact(LoginEntry entry, String hid) throws DeprecatedChatException {
        return UserApi.getUserProfile(entry, hid);
    }

    /**
     * Same call as fetchContact; both names return the same profile.
     */
    public static ContactEntry getContactInfo(LoginEntry entry, String hid) throws DeprecatedChatException {
        return UserApi.getUserProfile(entry, hid);
    }

    /**
     * A group id goes through the same getUserProfile call used for hids.
     */
    public static ContactEntry fetchGroupContact(LoginEntry entry, String gid) throws DeprecatedChatException {
        return UserApi.getUserProfile(entry, gid);
    }

    /**
     * Same call as getUserPortrait below; both names return the same bytes.
     */
    public static byte[] fetchAvatar(LoginEntry entry, String hid) throws DeprecatedChatException {
        return UserApi.getUserPortrait(entry, hid);
    }

    public static byte[] getUserPortrait(LoginEntry entry, String hid) throws DeprecatedChatException {
        return UserApi.getUserPortrait(entry, hid);
    }
}
