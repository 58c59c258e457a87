/*
 * Blocking client calls to the account service: login, online states, public, private and friend
 * profiles, portraits, album photos, abilities and settings. Each call derives the n and c query
 * values through UrlUtils.codec from a time, the session's serverKey and, for c, its pid. It joins
 * them with HostConfig.getApiUrl() and the escaped hid into a URL, then hands that URL and an
 * optional body to the shared DownloadManager. An anonymous ResponseCallback parses the reply with
 * ApiResponse.parse and writes into final holders (an ObjectHolder, a map, an AlbumPhoto, an
 * ApiException or the LoginEntry itself). The method reads those holders as soon as request
 * returns, so the code depends on the callback having run by then. Apart from login, every call
 * needs a LoginEntry whose isLoggedIn() is true before it sends anything, and login is the only
 * method here that records a status on the entry.
 */
package ai.evroza.videochat;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.OnlineStateEntry;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class includes APIs related to user account. The APIs work like getters and setters
 * with which you can get some account information, such as profiles, avatars and online state, or
 * update user's profile, avatar and etc.
 * <p/>
 * All APIs in this class block until the request is done, so calling them on UI thread might cause
 * ANR; make these calls in a background thread, and notify UI later when the result is got.
 */
@SuppressWarnings("unused")
public class UserApi {
    /**
     * Read once when UserApi is initialized. It gates the verbose response logging in several
     * callbacks and, in login, the clock accuracy check.
     */
    static final boolean debug = DebugFlags.enabled;
    /**
     * Shared DownloadManager taken at class initialization. Most methods also name their local
     * callback requester, which shadows this field, so they write UserApi.requester explicitly.
     * uploadPortrait names its callback faceUploader and can use the bare name. login,
     * updateProfile, updatePrivateProfile and checkUserForRegistration call
     * DownloadManager.getInstance() directly instead.
     */
    static DownloadManager requester = DownloadManager.getInstance();

    /**
     * Album photo
     */
    public static class AlbumPhoto {
        /**
         * Filled with optString, so a 200 reply whose object lacks the key leaves an empty string
         * here rather than null.
         */
        public String url;
        public String md5;
        /**
         * Filled with optInt, which yields 0 when the key is missing or not numeric, so a value of
         * 0 alone does not show that the server named slot 0.
         */
        public int index;
        /**
         * Set true on a 200 reply and false from onFailure. It stays false when the callback never
         * runs.
         */
        public boolean success;
    }

    /**
     * Login
     *
     * @param entry the returned LoginEntry from logon process
     * @return true iff success, otherwise false
     */
    static boolean login(final LoginEntry entry) {

        // A null entry is refused before any network work. Unlike the other calls, login does not
        // require isLoggedIn(), because this is the method that records the entry's status through
        // setStatus.
        if (entry == null) {
            FileLogger.info("bad arguments: le=" + entry);
            return false;
        }

        String baseUrl = HostConfig.getApiUrl();
        // Login derives n and c from the device clock, while every other call in this class
        // derives them from loginEntry.getServerTime().
        long timeMs = System.currentTimeMillis();
        // n depends on the time and serverKey, and c also mixes in pid. Both are placed in the
        // query exactly as UrlUtils.codec returns them, with no further escaping.
        String n = UrlUtils.codec.encodeXor(timeMs, entry.serverKey);
        String c = UrlUtils.codec.encodeXorPair(timeMs, entry.pid, entry.serverKey);

        // The hid is URL-escaped before it becomes a path segment. rid and the client version
        // travel in the POST body built further down, not in the URL.
        String url = UrlUtils.joinUrl(baseUrl,
            String.format(Locale.ENGLISH, "/uc/a3/%s/simple?n=%s&c=%s", URLEncoder.encode(entry.hid), n, c));

        // This local shadows the static requester field. The callback reports its outcome only by
        // writing into entry, which is how the result reaches the isLoggedIn() check at the end.
        ResponseCallback requester = new ResponseCallback() {
            @Override
            public void onResponse(int from, DownloadRequest result) {
                // Only these two from values lead to parsing. For any other value the callback
                // does nothing, entry keeps its previous state, and login returns whatever
                // isLoggedIn() already reported.
                if (from == 0 || from == 1) {
                    String res = StreamUtils.readLines(result.stream);
                    FileLogger.info(res);

                    // A body that ApiResponse.parse cannot turn into a response yields null here
                    // and falls through to onFailure(-2) at the bottom.
                    ApiResponse apiResponse = ApiResponse.parse(res);
                    if (apiResponse != null) {

                        // A non-200 server status is recorded with -1L as the time, and the raw
                        // reply is kept in reserved2 for the caller to inspect. This path returns
                        // early, so onFailure does not log it.
                        if (apiResponse.header.statusCode != HttpURLConnection.HTTP_OK) {
                            entry.setStatus(apiResponse.header.statusCode, -1L);
                            entry.reserved2 = res;
                            return;

                        } else {

                            // The timestamp is cast to Long. A 200 reply without it skips
                            // setStatus and falls through to onFailure(-2), leaving the entry
                            // unchanged.
                            Long serverTimeStampMs = (Long) apiResponse.getResponse(3);

                            if (serverTimeStampMs != null) {
                                // The logged diff is local minus server time in milliseconds, so a
                                // positive number means the device clock is ahead of the server.
                                FileLogger.info("login: [" + TimeUtils.formatTimestamp(serverTimeStampMs) +
                                    "], diff: " + (System.currentTimeMillis() - serverTimeStampMs));

                                // This is the only place in this class where a successful status
                                // and server time are stored on the entry. getServerTime() is read
                                // right after, and later calls read it when they build n and c.
                                entry.setStatus(apiResponse.header.statusCode, serverTimeStampMs);

                                if (debug) {
                                    // give a check on time accuracy
                                    long currentTime = System.currentTimeMillis();
                                    long serverTime = entry.getServerTime();

                                    // Worked example: a local time of 100000 ms against a server
                                    // time of 60000 ms gives 40000, which is above the 30000 ms
                                    // (30 s) limit, so the mismatch is logged as an error. Nothing
                                    // else changes, and the login still counts as successful.
                                    if (Math.abs(currentTime - serverTime) > 30000) {
                                        FileLogger.error("Your local time is not accurate: local=" +
                                            TimeUtils.formatTimestamp(currentTime) +
                                            ", server=" + TimeUtils.formatTimestamp(serverTime));
                                    }
                                }

                                return ;
                            }
                        }
                    }

                    // Reached when parsing failed or a 200 reply had no timestamp. The callbacks
                    // in this class pass -2 whenever they could not use a response they received.
                    onFailure(-2, result);
                }
            }

            @Override
            public void onFailure(int error, DownloadRequest result) {
                // The throwable is logged only when the request recorded one. Either way onFailure
                // only writes to the log, and entry keeps its prior state.
                if (result.error != null) {
                    FileLogger.infoWithThrowable("failed to login: " + result.responseCode +
                        ", reason: " + error, result.error);
                } else {
                    FileLogger.info("failed to login: " + result.responseCode +
                        ", reason: " + error);
                }
            }
        };

        // rid is appended as is, the version name is URL-escaped, and clienttype is fixed to
        // android.
        String postdata = "rid=" + entry.rid
            + "&clientver=" + URLEncoder.encode(PackageHelper.getVersionName())
            + "&clienttype=android";

        // uptimeMillis does not follow wall-clock changes, so the logged duration stays meaningful
        // even if the device time is adjusted during the request.
        long start = SystemClock.uptimeMillis();
        DownloadManager.getInstance().request(url, postdata, requester,
            36,
            3, 1);

        FileLogger.info("login finished in: " + (SystemClock.uptimeMillis() - start) + " ms");
        // The answer comes from the entry, not from a local flag, so success depends entirely on
        // what setStatus recorded inside the callback.
        return entry.isLoggedIn();
    }


    /**
     * Get online states for the logged-in user.
     *
     * @param loginEntry the return LoginEntry from logon process
     * @return null or list of online states.
     * @see OnlineStateEntry#fromJson(org.json.JSONObject)
     * @throws ApiException thrown when failed
     */
    public static List<OnlineStateEntry> getOnlineStates(LoginEntry loginEntry) throws ApiException {

        // Created before the login check so the same object can carry statusNo both for the early
        // -3 throw and for the codes the callback assigns later.
        ApiException ex = new ApiException();

        // Worked example: a null entry, or one whose isLoggedIn() is false, throws at once with
        // statusNo -3. A 417 or 403 reply produces the same code later on.
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            FileLogger.error("ERROR: it seems you haven't login");
            ex.statusNo = -3;
            throw ex;
        }

        // The time comes from the server time stored at login, not from the device clock. The path
        // below uses the caller's escaped hid with the onf suffix.
        long timeMs = loginEntry.getServerTime();
        String n = UrlUtils.codec.encodeXor(timeMs, loginEntry.serverKey);
        String c = UrlUtils.codec.encodeXorPair(timeMs, loginEntry.pid, loginEntry.serverKey);
        String baseUrl = HostConfig.getApiUrl();
        String url = UrlUtils.joinUrl(baseUrl,
            String.format(Locale.ENGLISH, "/uc/state/%s/onf?n=%s&c=%s", URLEncoder.encode(loginEntry.hid), n, c));

        // The URL is built here and the fetch is done in fetchOnlineStates, which needs only the
        // finished URL and the ApiException it fills.
        return fetchOnlineStates(loginEntry, url, ex);
    }

    /**
     * Private method used to fetch online states, it's an internal method for getting user
     * online states information.
     *
     * @param loginEntry the return LoginEntry from logon process
     * @param url        the target URL used to fetch online state
     * @param ex         the reference used to hold ApiException
     * @return the list of online states or null if failed
     */
    private static List<OnlineStateEntry> fetchOnlineStates(final LoginEntry loginEntry,
        String url, final ApiException ex) throws ApiException {

        // A final box is used because the anonymous callback can only capture final or effectively
        // final locals. It stays empty unless a 200 reply holds a non-empty array.
        final ObjectHolder result = new ObjectHolder();

        ResponseCallback requester = new ResponseCallback() {
            @Override
            public void onResponse(int from, DownloadRequest result1) {

                // Only from values 0 and 1 are parsed. Any other value leaves both result and ex
                // untouched.
                if (from == 0 || from == 1) {
                    String s = StreamUtils.readLines(result1.stream);

                    if (debug) {
                        FileLogger.info("UserOnlineStatus. from : " + from + " ,response : " + s);
                    }

                    ApiResponse apiResponse = ApiResponse.parse(s);
                    if (apiResponse != null) {
                        // responseCode keeps the server status of every parsed reply, success or
                        // not, so a thrown ApiException still carries it.
                        ex.responseCode = apiResponse.header.statusCode;

                        if (apiResponse.header.statusCode == HttpURLConnection.HTTP_OK) {
                            // Worked example: a 200 reply with an empty or missing array leaves
                            // result empty and returns without calling onFailure. The method then
                            // has no list to hand back and yields null, unless ex reports a
                            // failure.
                            JSONArray jsonArray = (JSONArray) apiResponse.getResponse(5);
                            if (jsonArray != null && jsonArray.length() > 0) {

                                List<OnlineStateEntry> contacts = new ArrayList<OnlineStateEntry>();

                                // Items that fromJson turns into null are dropped, so the list can
                                // be shorter than the array. The order of the array is kept.
                                for (int i = 0, N = jsonArray.length(); i < N; i++) {
                                    OnlineStateEntry contactEntry =
                                        OnlineStateEntry.fromJson(jsonArray.optJSONObject(i));

                                    if (contactEntry != null) {
                                        contacts.add(contactEntry);
                                    }
                                }

                                // The box is only written on success; its earlier content, null
                                // here, is discarded.
                                result.getAndSet(contacts);
                            }

                            return;

                        } else if (apiResponse.header.statusCode == 417
                            || apiResponse.header.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                            // Both 417 and 403 set -3 here, and then the shared onFailure path
                            // below runs. That path reassigns statusNo whenever the entry still
                            // reports isLoggedIn().
                            ex.statusNo = -3;
                        }
                    }

                    onFailure(-2, result1);
                }
            }

            @Override
            public void onFailure(int error, DownloadRequest result1) {
                // The reason code and the request are logged before statusNo is chosen.
                FileLogger.info("failed, reason " + error + ", result " + result1);

                // Mapping, checked in order: a missing or logged-out entry gives -3, error -10
                // gives -5, otherwise -2 when NetworkMonitor reports a connection and -1 when it
                // does not. Example: a -2 from an unusable body while online ends as -2.
                if (loginEntry != null && loginEntry.isLoggedIn()) {
                    if (error == -10) {
                        ex.statusNo = -5;
                    } else if (NetworkMonitor.isConnected()) {
                        ex.statusNo = -2;
                    } else {
                        ex.statusNo = -1;
                    }

                } else {
                    ex.statusNo = -3;
                }
            }
        };

        // The holders are read right after request returns, so the code relies on the callback
        // having filled result and ex by then.
        UserApi.requester
            .request(url, requester, 0L, -1L, 32);

        // The status set by the callbacks is surfaced as the ApiException.
        if (ex.hasFailed()) {
            throw ex;
        }

        //noinspection unchecked
        return result.get() != null ? (List<OnlineStateEntry>) result.get() : null;
    }


    /**
     * Get a user's profile information.
     *
     * @param loginEntry the return LoginEntry from logon process
     * @param accId      the hid of the user to look up
     * @return The instance of ContactEntry or null if failed
     * @see ContactEntry#fromFullJson(String, org.json.JSONObject)
     * @throws DeprecatedChatException thrown when failed
     */
    public static ContactEntry getUserProfile(LoginEntry loginEntry, final String accId) throws DeprecatedChatException {

        // Unlike the ApiException calls, this method signals both a missing login and a 417 or 403
        // reply with the same exception type, with no status code.
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            FileLogger.error("ERROR: it seems you haven't login");
            throw new DeprecatedChatException();
        }

        long currTimeMs = loginEntry.getServerTime();
        String n = UrlUtils.codec.encodeXor(currTimeMs, loginEntry.serverKey);
        String c = UrlUtils.codec.encodeXorPair(currTimeMs, loginEntry.pid, loginEntry.serverKey);
        String baseUrl = HostConfig.getApiUrl();

        // The target account is escaped into the user query value, while the caller's own hid
        // stays in the path.
        String url = UrlUtils.joinUrl(baseUrl,
            String.format(Locale.ENGLISH, "/uc/profile/%s/view?user=%s&n=%s&c=%s",
                URLEncoder.encode(loginEntry.hid),
                URLEncoder.encode(accId), n, c));

        // result receives the ContactEntry. expired becomes TRUE only on a 417 or 403 reply and is
        // checked after the request to decide whether to throw.
        final ObjectHolder result = new ObjectHolder();
        final ObjectHolder expired = new ObjectHolder();

        ResponseCallback requester = new ResponseCallback() {
            @Override
            public void onResponse(int from, DownloadRequest result1) {
                // Only from values 0 and 1 are parsed. Any other value leaves both holders empty,
                // so the method returns null.
                if (from == 0 || from == 1) {

                    String s = StreamUtils.readLines(result1.stream);
                    if (debug) {
                        FileLogger.info(s);
                    }

                    ApiResponse apiResponse = ApiResponse.parse(s);
                    if (apiResponse != null) {
                        // A 304 status is handled exactly like 200, so the profile is read from
                        // the body in both cases.
                        if (apiResponse.header.statusCode == HttpURLConnection.HTTP_OK
                            || apiResponse.header.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {

                            JSONObject jsonObject = (JSONObject) apiResponse.getResponse(1);
                            ContactEntry contactEntry = null;

                            if (jsonObject != null) {
                                if (debug) {
                                    FileLogger.info("getUserDetail: [" + jsonObject.toString() + "]");
                                }

                                // Any exception from fromFullJson is caught and printed.
                                // contactEntry then stays null, so the default below is built
                                // instead of the call failing.
                                try {
                                    contactEntry = ContactEntry.fromFullJson(accId, jsonObject);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // no profile returned, build a default one
                            if (contactEntry == null) {
                                FileLogger.info("account: " + accId + " / " + PhoneNumberHelper.hidToInternationalNumber(accId)
                                    + " does not have associated profile. " +
                                    "build a default one");
                                // The placeholder carries only the requested accId. As a result, a
                                // 200 or 304 reply always gives the caller a non-null entry, even
                                // when the body held no usable profile.
                                contactEntry = new ContactEntry();
                                contactEntry.setAccountId(accId);
                            }

                            result.getAndSet(contactEntry);

                            return;

                        } else if (apiResponse.header.statusCode == 417
                            || apiResponse.header.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                            expired.getAndSet(Boolean.TRUE);
                        }
                    }

                    // A parse failure, any status other than 200 or 304, and the 417 and 403 cases
                    // all end here. onFailure only logs, so result stays empty and null is
                    // returned unless expired causes a throw.
                    onFailure(-2, result1);
                }
            }

            @Override
            public void onFailure(int error, DownloadRequest result1) {
                FileLogger.info("failed getUserDetail: " + PhoneNumberHelper.hidToInternationalNumber(accId));
            }
        };

        // No body is passed here, unlike getUserProfiles, which sends the ids in the POST data.
        UserApi.requester.request(url, requester, 0L, -1L, 36, 3,
            1);

        // expired is checked before result is read, so a 417 or 403 reply throws. An empty expired
        // box counts as not expired.
        if (expired.get() != null && (Boolean) expired.get()) {
            throw new DeprecatedChatException();
        }

        return (ContactEntry) result.get();
    }


    /**
     * Get the profiles of the given accounts.
     *
     * @param loginEntry the returned LoginEntry from logon process
     * @param accIds     the hids used to fetch profiles
     * @return map from hid to the instance of ContactEntry instance or null if failed
     * @throws DeprecatedChatException thrown when failed
     */
    public static Map<String, ContactEntry> getUserProfiles(LoginEntry loginEntry,
        final String... accIds) throws DeprecatedChatException {

        // A null or empty id array returns null before the login check, so a logged-out entry gets
        // no exception in that case.
        if (accIds == null || accIds.length == 0) {
            return null;
        }

        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            FileLogger.error("ERROR: it seems you haven't login");
            throw new DeprecatedChatException();
        }

        long currTimeMs = loginEntry.getServerTime();
        String n = UrlUtils.codec.encodeXor(currTimeMs, loginEntry.serverKey);
        String c = UrlUtils.codec.encodeXorPair(currTimeMs, loginEntry.pid, loginEntry.serverKey);
        String baseUrl = HostConfig.getApiUrl();

        // No user is named in this URL. The ids travel in the users POST field instead, unlike in
        // the single-profile call.
        String url = UrlUtils.joinUrl(baseUrl,
            String.format(Locale.ENGLISH, "/uc/profile/%s/view?n=%s&c=%s",
                URLEncoder.encode(loginEntry.hid), n, c));

        // LinkedHashMap keeps insertion order. Entries from the server come first, in the order
        // its keys were iterated, and then the defaults in the order of accIds.
        final Map<String, ContactEntry> result = new LinkedHashMap<String, ContactEntry>();
        final ObjectHolder expired = new ObjectHolder();

        // Final so the failure log in the callback can print the same joined id list that was
        // sent.
        final StringBuilder builder = new StringBuilder();

        // Only non-empty ids are joined, with a comma between each pair of them. Worked example:
        // ["a", "", "b"] gives "a,b", and ["a", "b", ""] also gives "a,b".
        for (int i = 0, N = accIds == null ? 0 : accIds.length; i < N; i++) {
            final String accId = accIds[i];
            if (!TextUtils.isEmpty(accId)) {
                if (builder.length() > 0) {
                    builder.append(",").append(accId);
                } else {
                    builder.append(accId);
                }
            }
        }

        // When every id was empty, the joined string is empty and null is returned without a
        // request.
        if (TextUtils.isEmpty(builder.toString())) {
            return null;
        }

        ResponseCallback requester = new ResponseCallback() {
            @Override
            public void onResponse(int from, DownloadRequest result1) {
                // Only from 0 is parsed here, while most calls also accept 1. Any other value
                // leaves the map empty.
                if (from == 0) {
                    String s = StreamUtils.readLines(result1.stream);
                    if (debug) {
                        FileLogger.info(s);
                    }

                    ApiResponse apiResponse = ApiResponse.parse(s);
                    if (apiResponse != null) {
                        if (apiResponse.header.statusCode == HttpURLConnection.HTTP_OK) {

                            JSONObject jsonObject = (JSONObject) apiResponse.getResponse(1);
                            ContactEntry contactEntry;

                            if (jsonObject != null) {
                                if (debug) {
                                    FileLogger.info("getUserDetails: [" + jsonObject.toString() + "]");
                                }

                                // Each key is normalized with PhoneNumberHelper.formatHid before
                                // it goes to fromFullJson. The map key is then the resulting
                                // entry's account, not the raw JSON key.
                                Iterator<String> keys = jsonObject.keys();

                                while (keys.hasNext()) {
                                    // A JSONException for one key, for example a value that is not
                                    // an object, is printed and skipped. The remaining keys still
                                    // load.
                                    try {
                                        String key = keys.next();
                                        contactEntry = ContactEntry.fromFullJson(PhoneNumberHelper.formatHid(key),
                                            jsonObject.getJSONObject(key));

                                        if (contactEntry != null) {
                                            result.put(contactEntry.account, contactEntry);
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // accounts without a returned profile get a default one
                            for (String accId : accIds) {
                                // containsKey is tested with the id as the caller passed it.
                                // Duplicate ids get at most one default, because the first put
                                // makes later checks find the key. Example: ["a", "a"] with no
                                // server data gives a single default entry for a.
                                if (!TextUtils.isEmpty(accId) && !result.containsKey(accId)) {
                                    FileLogger.info("account: " + accId + " / " + PhoneNumberHelper.hidToInternationalNumber(accId)
                                        + " does not have associated profile. " +
                                        "build a default one");

                                    contactEntry = new ContactEntry();
                                    contactEntry.setAccountId(accId);
                                    result.put(accId, contactEntry);
                                }
                            }

                            // Returning here keeps onFailure from running. The map now holds a key
                            // for every non-empty requested id.
                            return;

                        } else if (apiResponse.header.statusCode == 417
                            || apiResponse.header.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                            // Marks the session as ended; the method throws after the request
                            // instead of returning the map.
                            expired.getAndSet(Boolean.TRUE);
                        }
                    }

                    // On this path result can remain an empty map. The method returns it as is,
                    // not null, unless expired causes a throw.
                    onFailure(-2, result1);
                }
            }

            @Override
            public void onFailure(int error, DownloadRequest result1) {
                FileLogger.info("failed getUserDetail: " + builder.toString());
            }
        };

        // The joined ids are escaped as one string, so the commas between them are escaped along
        // with the ids.
        String postdata = "users=" + URLEncoder.encode(builder.toString());
        UserApi.requester.request(url, postdata, requester,
            36, 3,
            1);

        if (expired.get() != null && (Boolean) expired.get()) {
            throw new DeprecatedChatException();
        }

        // Past the early returns this is never null. An empty map means no profile could be
        // loaded.
        return result;
    }


    /**
     * Get friend profiles from the server.
     *
     * @param loginEntry  the returned LoginEntry from logon process
     * @param lastReqTime the time sent to the server as lastReqTime
     * @return map from hid to the instance of ContactEntry instance or null if failed
     * @throws ApiException thrown when failed
     */
    public static Map<String, ContactEntry> getFriendProfiles(LoginEntry loginEntry, final long lastReqTime) throws ApiException {

        // An ApiException lets callers tell -3 (logged out, 417 or 403) apart from the
        // network-related codes that onFailure assigns.
        ApiException ex = new ApiException();

        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            FileLogger.error("ERROR: it seems you haven't login");
            ex.statusNo = -3;
            throw ex;
        }

        long currTimeMs = loginEntry.getServerTime();
        String n = UrlUtils.codec.encodeXor(currTimeMs, loginEntry.serverKey);
        String c = UrlUtils.codec.encodeXorPair(currTimeMs, loginEntry.pid, loginEntry.serverKey);
        String baseUrl = HostConfig.getApiUrl();

        // lastReqTime goes through %s, so the long is written as its decimal digits; for example,
        // 1500 becomes lastReqTime=1500.
        String url = UrlUtils.joinUrl(baseUrl,
            String.format(Locale.ENGLISH, "/uc/profile/%s/viewfri?n=%s&c=%s&lastReqTime=%s",
                URLEncoder.encode(loginEntry.hid), n, c, lastReqTime));

        final ObjectHolder result = new ObjectHolder();
        // The callback's onFailure reads the login state through this copy.
        final LoginEntry loginEntry1 = loginEntry;

        ResponseCallback requester = new ResponseCallback() {
            @Override
            public void onResponse(int from, DownloadRequest result1) {
                if (from == 0 || from == 1) {
                    String s = StreamUtils.readLines(result1.stream);
                    if (debug) {
                        FileLogger.info("viewfri. from : " + from + " ,response : " + s);
                    }

                    ApiResponse apiResponse = ApiResponse.parse(s);
                    if (apiResponse != null) {
                        // The parsed server status is recorded on every reply, including failures
                        // that go on to onFailure.
                        ex.responseCode = apiResponse.header.statusCode;

                        if (apiResponse.header.statusCode == HttpURLConnection.HTTP_OK) {
                            JSONObject jsonObject = (JSONObject) apiResponse.getResponse(1);
                            ContactEntry contactEntry;

                            // A fresh map is built for each reply and is always stored on 200. A
                            // 200 reply without a JSON object therefore yields an empty map rather
                            // than null.
                            Map<String, ContactEntry> newFriendLi = new HashMap<String, ContactEntry>();

                            if (jsonObject != null) {
                                Iterator<String> it = jsonObject.keys();

                                while (it.hasNext()) {
                                    try {
                                        String item = it.next();
                                        // Keys are normalized with formatHid, and entries are
                                        // stored under contactEntry.account. A key whose value is
                                        // not an object is printed and skipped.
                                        contactEntry = ContactEntry.fromFullJson(PhoneNumberHelper.formatHid(item),
                                            jsonObject.getJSONObject(item));

                                        if (contactEntry != null) {
                                            newFriendLi.put(contactEntry.account, contactEntry);
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            result.getAndSet(newFriendLi);
                            return;

                        } else if (apiResponse.header.statusCode == 417
                            || apiResponse.header.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                            // Sets -3, and then onFailure runs and reassigns statusNo whenever the
                            // entry still reports isLoggedIn().
                            ex.statusNo = -3;
                        }
                    }

                    onFailure(-2, result1);
                }
            }

            @Override
            public void onFailure(int error, DownloadRequest result1) {
                FileLogger.info("failed, reason " + error + ", result " + result1);
                // Same mapping as in fetchOnlineStates: -3 for a missing or logged-out entry, -5
                // for error -10, and -2 or -1 depending on NetworkMonitor.isConnected().
                if (loginEntry1 != null && loginEntry1.isLoggedIn()) {
                    if (error == -10) {
                        ex.statusNo = -5;
                    } else if (NetworkMonitor.isConnected()) {
                        ex.statusNo = -2;
                    } else {
                        ex.statusNo = -1;
                    }
                } else {
                    ex.statusNo = -3;
                }
            }
        };

        // No body is sent. The holders are read immediately after this call returns.
        UserApi.requester.request(url, requester, 0L, -1L, 32);

        if (ex.hasFailed()) {
            // Status set by the callbacks is thrown as the ApiException.
            throw ex;
        }

        //noinspection unchecked
        return result.get() instanceof Map ? (Map<String, ContactEntry>) result.get() : null;
    }


    /**
     * Update user profile to the server
     *
     * @param loginEntry the returned LoginEntry from logon process
     * @param jsonData   the user profile as json format
     * @return true if successfully updated or false otherwise
     */
    public static boolean updateProfile(LoginEntry loginEntry, String jsonData)
        throws DeprecatedChatException {

        // A missing or logged-out entry throws before the URL is built, so nothing is sent.
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            FileLogger.error("ERROR: it seems you haven't login");
            throw new DeprecatedChatException();
        }

        long currTimeMs = loginEntry.getServerTime();
        String n = UrlUtils.codec.encodeXor(currTimeMs, loginEntry.serverKey);
        String c = UrlUtils.codec.encodeXorPair(currTimeMs, loginEntry.pid, loginEntry.serverKey);
        String baseUrl = HostConfig.getApiUrl();
        // The caller's jsonData is sent as the POST body exactly as given, with no escaping or
        // validation here.
        String url = UrlUtils.joinUrl(baseUrl,
            String.format(Locale.ENGLISH, "/uc/profile/%s/edit?n=%s&c=%s", URLEncoder.encode(loginEntry.hid), n, c));

        // isSuccess starts as FALSE, so the unboxing return below never meets null, even if the
        // callback never runs.
        final ObjectHolder expired = new ObjectHolder();
        final ObjectHolder isSuccess = new ObjectHolder();
        isSuccess.getAndSet(Boolean.valueOf(false));

        ResponseCallback requester = new ResponseCallback() {
            @Override
            public void onResponse(int from, DownloadRequest result) {
                if (from == 0 || from == 1) {
                    String res = StreamUtils.readLines(result.stream);
                    FileLogger.info(res);

                    ApiResponse apiResponse = ApiResponse.parse(res);
                    if (apiResponse != null) {
                        // Only 200 counts as success here; 304 and every other status lead to
                        // onFailure.
                        if (apiResponse.header.statusCode == HttpURLConnection.HTTP_OK) {
                            FileLogger.info("update my profile success");
                            isSuccess.getAndSet(Boolean.valueOf(true));
                            return;

                        } else if (apiResponse.header.statusCode == 417
                            || apiResponse.header.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                            // A 417 or 403 reply marks the session as expired, which makes the
                            // method throw instead of returning false.
                            expired.getAndSet(Boolean.TRUE);
                        }
                    }

                    // onFailure sets FALSE again and logs. The failure reason itself is not passed
                    // back to the caller.
                    onFailure(-2, result);
                }
            }

            @Override
            public void onFailure(int error, DownloadRequest result) {
                FileLogger.info("failed update my profile");
                isSuccess.getAndSet(Boolean.valueOf(false));
            }
        };

        // The whole profile JSON is written to the log before sending.
        FileLogger.info(jsonData);
        DownloadManager.getInstance().request(url, jsonData, requester,
            36, 3,
            1);

        // expired is checked before the boolean is returned, so a 417 or 403 reply throws rather
        // than returning false.
        if (expired.get() != null && (Boolean) expired.get()) {
            throw new DeprecatedChatException();
        }

        return (Boolean) isSuccess.get();
    }

    /**
     * Update user private profile to the server
     *
     * @param loginEntry the returned LoginEntry from logon process
     * @param jsonData   the user profile as json format
     * @return true if successfully updated or false otherwise
     */
    public static boolean updatePrivateProfile(LoginEntry loginEntry, String jsonData)
        throws DeprecatedChatException {

        // The flow is the same as in updateProfile, but the body goes to the /uc/priprofile edit
        // endpoint.
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            FileLogger.error("ERROR: it seems you haven't login");
            throw new DeprecatedChatException();
        }

        long currTimeMs = loginEntry.getServerTime();
        String n = UrlUtils.codec.encodeXor(currTimeMs, loginEntry.serverKey);
        String c = UrlUtils.codec.encodeXorPair(currTimeMs, loginEntry.pid, loginEntry.serverKey);
        String baseUrl = HostConfig.getApiUrl();
        String url = UrlUtils.joinUrl(baseUrl,
            String.format(Locale.ENGLISH, "/uc/priprofile/%s/edit?n=%s&c=%s", URLEncoder.encode(loginEntry.hid), n, c));

        final ObjectHolder expired = new ObjectHolder();
        final ObjectHolder isSuccess = new ObjectHolder();
        // Starting from FALSE keeps the unboxing return safe from null when no callback runs.
        isSuccess.getAndSet(Boolean.valueOf(false));

        ResponseCallback requester = new ResponseCallback() {
            @Override
            public void onResponse(int from, DownloadRequest result) {
                if (from == 0 || from == 1) {
                    String res = StreamUtils.readLines(result.stream);
                    FileLogger.info(res);

                    ApiResponse apiResponse = ApiResponse.parse(res);
                    if (apiResponse != null) {
                        // Only a 200 status counts as success, and the reply body is not inspected
                        // beyond its status.
                        if (apiResponse.header.statusCode == HttpURLConnection.HTTP_OK) {
                            FileLogger.info("update my private profile success");
                            isSuccess.getAndSet(Boolean.valueOf(true));
                            return;

                        } else if (apiResponse.header.statusCode == 417
                            || apiResponse.header.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                            // Only 417 and 403 lead to a throw; any other failure just returns
                            // false.
                            expired.getAndSet(Boolean.TRUE);
                        }
                    }

                    onFailure(-2, result);
                }
            }

            @Override
            public void onFailure(int error, DownloadRequest result) {
                FileLogger.info("failed update my private profile");
                isSuccess.getAndSet(Boolean.valueOf(false));
            }
        };

        FileLogger.info(jsonData);
        DownloadManager.getInstance().request(url, jsonData, requester,
            36, 3,
            1);

        // The expired check comes before the return, so a 417 or 403 reply always throws.
        if (expired.get() != null && (Boolean) expired.get()) {
            throw new DeprecatedChatException();
        }

        return (Boolean) isSuccess.get();
    }

    /**
     * Upload user portrait to the server
     *
     * @param loginEntry  the returned LoginEntry from logon process
     * @param faceBitmap  the user portrait as bitmap
     * @return true if success otherwise false
     */
    public static boolean uploadPortrait(LoginEntry loginEntry, Bitmap faceBitmap)
        throws DeprecatedChatException {

        // The login check comes before the bitmap is compressed, so no work is done for a
        // logged-out entry.
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            FileLogger.error("ERROR: it seems you haven't login");
            throw new DeprecatedChatException();
        }

        // JPEG at quality 70. These bytes are both hashed and sent, so md5 always describes the
        // exact upload.
        byte[] jpegBytes =
            ImageUtils.toByteArray(faceBitmap, Bitmap.CompressFormat.JPEG, 70);
        // ext holds the MIME type that MimeTypeMap gives for the jpg extension, not the extension
        // itself. It goes to request together with the bytes.
        String ext = MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpg");
        String md5 = DigestUtil.md5Bytes(jpegBytes);


        FileLogger.info("send face: " + jpegBytes.length + " bytes"
            + ", w=" + faceBitmap.getWidth() + ", h=" + faceBitmap.getHeight());

        long currTimeMs = loginEntry.getServerTime();
        String n = UrlUtils.codec.encodeXor(currTimeMs, loginEntry.serverKey);
        String c = UrlUtils.codec.encodeXorPair(currTimeMs, loginEntry.pid, loginEntry.serverKey);
        String baseUrl = HostConfig.getApiUrl();

        // md5 rides in the query next to n and c and is placed there without escaping.
        String uploadUrl = UrlUtils.joinUrl(baseUrl,
            String.format(Locale.ENGLISH, "/uc/profile/%s/portrait?n=%s&c=%s&md5=%s",
                URLEncoder.encode(loginEntry.hid), n, c, md5));

        final ObjectHolder result = new ObjectHolder();
        // Starting from FALSE makes the final unboxing safe whether or not a callback runs.
        result.getAndSet(Boolean.valueOf(false));

        final ObjectHolder expired = new ObjectHolder();

        // Naming this callback faceUploader leaves the static requester field unshadowed for the
        // upload call below.
        ResponseCallback faceUploader = new ResponseCallback() {
            @Override
            public void onResponse(int from, DownloadRequest dr) {
                if (from == 0 || from == 1) {

                    String res = StreamUtils.readLines(dr.stream);
                    FileLogger.info(res);

                    ApiResponse apiResponse = ApiResponse.parse(res);
                    if (apiResponse != null) {
                        // Only 200 counts as success. The reply body is logged but otherwise
                        // unused.
                        if (apiResponse.header.statusCode == HttpURLConnection.HTTP_OK) {
                            FileLogger.info("update my profile success");
                            result.getAndSet(Boolean.valueOf(true));
                            return;

                        } else if (apiResponse.header.statusCode == 417
                            || apiResponse.header.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                            expired.getAndSet(Boolean.TRUE);
                        }
                    }

                    onFailure(-2, dr);
                }
            }

            @Override
            public void onFailure(int error, DownloadRequest result2) {
                FileLogger.info("failed update my profile,reason:" + error + ",result:" + result2);
                result.getAndSet(Boolean.valueOf(false));
            }
        };

        // This overload takes the raw bytes and their MIME type as the request body.
        requester.request(uploadUrl, jpegBytes, ext, faceUploader,
            36, 3, 1);

        if (expired.get() != null && (Boolean) expired.get()) {
            throw new DeprecatedChatException();
        }

        // true only when the callback saw a 200 reply; every other outcome leaves FALSE.
        return (Boolean) result.get();
    }


    /**
     * Get user portrait from server
     *
     * @param loginEntry the returned LoginEntry from logon process
     * @param account    the user hid
     * @return the avatar of this user or NULL if failed
     */
    public static byte[] getUserPortrait(LoginEntry loginEntry, final String account)
        throws DeprecatedChatException {

        // The login check is the only validation here; account is escaped into the URL as given.
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            FileLogger.error("ERROR: it seems you haven't login");
            throw new DeprecatedChatException();
        }

        final ObjectHolder result = new ObjectHolder();
        final ObjectHolder expired = new ObjectHolder();

        long currTimeMs = loginEntry.getServerTime();
        String n = UrlUtils.codec.encodeXor(currTimeMs, loginEntry.serverKey);
        String c = UrlUtils.codec.encodeXorPair(currTimeMs, loginEntry.pid, loginEntry.serverKey);
        String baseUrl = HostConfig.getApiUrl();
        // clientver is placed in the query unescaped, unlike account, which is escaped.
        String url = UrlUtils.joinUrl(baseUrl,
            String.format(Locale.ENGLISH, "/uc/profile/%s/portrait?user=%s&n=%s&c=%s&clientver=%s",
                URLEncoder.encode(loginEntry.hid), URLEncoder.encode(account), n, c, PackageHelper.getVersionName()));

        ResponseCallback requester = new ResponseCallback() {
            @Override
            public void onResponse(int from, DownloadRequest result1) {
                if (from == 0 || from == 1) {

                    // The transport responseCode of the DownloadRequest is tested rather than a
                    // parsed ApiResponse, since the body here is image bytes.
                    if (result1.responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                        // for no user avatar
                        if (DebugFlags.enabled) {
                            FileLogger.info("No user face found for: hid=" + account +
                                ", phone=" + PhoneNumberHelper.parseHid(account));
                        }
                        // An empty array, not null, tells the caller the user has no avatar. Null
                        // is kept for failures, so callers can tell the two cases apart.
                        result.getAndSet(new byte[0]);
                        return;

                    } else if (result1.responseCode == HttpURLConnection.HTTP_OK ||
                        result1.responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {

                        // readAll takes the whole stream. A 200 or 304 reply with no bytes drops
                        // through to onFailure, and the method returns null.
                        byte[] data = StreamUtils.readAll(result1.stream);
                        if (data != null && data.length > 0) {
                            if (DebugFlags.enabled) {
                                FileLogger.info("Got user face bytes: " +
                                    PhoneNumberHelper.hidToInternationalNumber(account) + " - " +
                                    data.length + " bytes");
                            }
                            result.getAndSet(data);
                            return;
                        }

                    } else if (result1.responseCode == 417
                        || result1.responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                        // A 417 or 403 status marks the session as expired, so the method throws
                        // after the request.
                        expired.getAndSet(Boolean.TRUE);
                    }

                    // Any other status, or an empty image body, ends here. onFailure only logs, so
                    // result stays null.
                    onFailure(-2, result1);
                }
            }

            @Override
            public void onFailure(int error, DownloadRequest result1) {
                FileLogger.info("failed getUserDetail,reason:" + error + ",result:" + result1);
            }
        };

        UserApi.requester.request(url, requester, 0L, -1L, 32, 3,
            1);

        if (expired.get() != null && (Boolean) expired.get()) {
            throw new DeprecatedChatException();
        }

        // Null means failure, an empty array means no avatar, and any other array holds the image
        // bytes.
        return (byte[]) result.get();
    }

    /**
     * Update user ability to the server
     *
     * @param loginEntry the returned LoginEntry from logon process
     * @param ability    the user ability
     * @return true if successfully updated or false otherwise
     */
    public static boolean updateAbility(LoginEntry loginEntry, final int ability)
        throws DeprecatedChatException {

        // A missing or logged-out entry throws before any URL is built.
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            FileLogger.error("ERROR: it seems you haven't login");
            throw new DeprecatedChatException();
        }

        long currTimeMs = loginEntry.getServerTime();
        String n = UrlUtils.codec.encodeXor(currTimeMs, loginEntry.serverKey);
        String c = UrlUtils.codec.encodeXorPair(currTimeMs, loginEntry.pid, loginEntry.serverKey);
        String baseUrl = HostConfig.getApiUrl();
        String url = UrlUtils.joinUrl(baseUrl,
            String.format(Locale.ENGLISH, "/uc/profile/%s/editabi?n=%s&c=%s", URLEncoder.encode(loginEntry.hid), n, c));

        final ObjectHolder result = new ObjectHolder();
        // Starting from FALSE keeps the unboxing return safe when no callback runs.
        result.getAndSet(Boolean.valueOf(false));

        final ObjectHolder expired = new ObjectHolder();

        ResponseCallback requester = new ResponseCallback() {
            @Override
            public void onResponse(int from, DownloadRequest dr) {
                if (from == 0 || from == 1) {
                    String res = StreamUtils.readLines(dr.stream);
                    FileLogger.info(res);

                    ApiResponse apiResponse = ApiResponse.parse(res);
                    if (apiResponse != null) {
                        // Only 200 counts as success. The log text here reads like the profile
                        // message, but it belongs to this ability update.
                        if (apiResponse.header.statusCode == HttpURLConnection.HTTP_OK) {
                            FileLogger.info("update my profile success");
                            result.getAndSet(Boolean.valueOf(true));
                            return;

                        } else if (apiResponse.header.statusCode == 417
                            || apiResponse.header.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                            expired.getAndSet(Boolean.TRUE);
                        }
                    }

                    onFailure(-2, dr);
                }
            }

            @Override
            public void onFailure(int error, DownloadRequest result2) {
                FileLogger.info("failed update my profile");
                result.getAndSet(Boolean.valueOf(false));
            }
        };

        // The ability is sent as its decimal text; for example, 5 becomes ability=5.
        String postData = "ability=" + ability;
        UserApi.requester.request(url, postData, requester,
            36, 3, 1);

        // A 417 or 403 reply throws instead of returning false.
        if (expired.get() != null && (Boolean) expired.get()) {
            throw new DeprecatedChatException();
        }

        return (Boolean) result.get();
    }

    /**
     * add user photo
     */
    public static AlbumPhoto addPhoto(LoginEntry loginEntry, Bitmap faceBitmap)
        throws DeprecatedChatException {

        // A missing or logged-out entry throws before the bitmap is compressed.
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            FileLogger.error("ERROR: it seems you haven't login");
            throw new DeprecatedChatException();
        }

        // JPEG at quality 70, hashed and sent as the same byte array, so md5 always matches the
        // upload.
        byte[] jpegBytes = ImageUtils.toByteArray(faceBitmap, Bitmap.CompressFormat.JPEG, 70);
        String ext = MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpg");
        String md5 = DigestUtil.md5Bytes(jpegBytes);

        FileLogger.info("send user photo: " + jpegBytes.length + " bytes, w=" + faceBitmap.getWidth()
            + ", h=" + faceBitmap.getHeight());

        long curTimeMs = loginEntry.getServerTime();
        String n = UrlUtils.codec.encodeXor(curTimeMs, loginEntry.serverKey);
        String c = UrlUtils.codec.encodeXorPair(curTimeMs, loginEntry.pid, loginEntry.serverKey);
        String baseUrl = HostConfig.getApiUrl();

        // type carries the MIME type unescaped, and md5 is the hash of the compressed bytes.
        String uploadUrl = UrlUtils.joinUrl(baseUrl,
            String.format(Locale.ENGLISH, "/uc/album/%s/add?type=%s&n=%s&c=%s&md5=%s",
                URLEncoder.encode(loginEntry.hid), ext, n, c, md5));
        FileLogger.info("url:" + uploadUrl);

        // Created before the request and filled by the callback. It is returned even on failure,
        // so callers must check success.
        final AlbumPhoto albumPhoto = new AlbumPhoto();

        final ObjectHolder expired = new ObjectHolder();

        ResponseCallback requester = new ResponseCallback() {
            @Override
            public void onResponse(int from, DownloadRequest dr) {
                if (from == 0 || from == 1) {

                    String res = StreamUtils.readLines(dr.stream);
                    FileLogger.info(res);

                    ApiResponse apiResponse = ApiResponse.parse(res);
                    if (apiResponse != null) {
                        if (apiResponse.header.statusCode == HttpURLConnection.HTTP_OK) {
                            FileLogger.info("add my photo success");
                            // success is set before the reply object is read, so it stays true
                            // even when the object is absent and the other fields keep their
                            // defaults.
                            albumPhoto.success = true;

                            JSONObject object = (JSONObject) apiResponse.getResponse(1);
                            FileLogger.info("jsonObject:" + object);

                            if (object != null) {
                                // The opt getters never throw: a missing index gives 0, and a
                                // missing md5 or url gives an empty string.
                                albumPhoto.index = object.optInt("index");
                                albumPhoto.md5 = object.optString("md5");
                                albumPhoto.url = object.optString("url");
                            }

                            return;

                        } else if (apiResponse.header.statusCode == 417
                            || apiResponse.header.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                            expired.getAndSet(Boolean.TRUE);
                        }
                    }

                    // Parse failure and every non-200 status end in onFailure, which clears
                    // success.
                    onFailure(-2, dr);
                }
            }

            @Override
            public void onFailure(int error, DownloadRequest result) {
                FileLogger.info("failed update my profile");
                // Clears the flag; url, md5 and index are not reset, but they were only filled on
                // a 200 reply.
                albumPhoto.success = false;
            }
        };

        UserApi.requester.request(uploadUrl, jpegBytes, ext, requester,
            36, 3, 1);

        // The expired check comes before the return, so a 417 or 403 reply throws instead of
        // returning an unsuccessful AlbumPhoto.
        if (expired.get() != null && (Boolean) expired.get()) {
            throw new DeprecatedChatException();
        }

        return albumPhoto;
    }


    /**
     * replace user photo
     */
    public static AlbumPhoto replacePhoto(LoginEntry loginEntry, Bitmap faceBitmap, int index)
        throws DeprecatedChatException {

        // A missing or logged-out entry throws before the bitmap is compressed.
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            FileLogger.error("ERROR: it seems you haven't login");
            throw new DeprecatedChatException();
        }

        byte[] jpegBytes = ImageUtils.toByteArray(faceBitmap, Bitmap.CompressFormat.JPEG, 70);
        String ext = MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpg");
        String md5 = DigestUtil.md5Bytes(jpegBytes);

        FileLogger.info("send user photo: " + jpegBytes.length + " bytes, w=" + faceBitmap.getWidth()
            + ", h=" + faceBitmap.getHeight());

        long curTimeMs = loginEntry.getServerTime();
        String n = UrlUtils.codec.encodeXor(curTimeMs, loginEntry.serverKey);
        String c = UrlUtils.codec.encodeXorPair(curTimeMs, loginEntry.pid, loginEntry.serverKey);
        String baseUrl = HostConfig.getApiUrl();

        // index names the slot to replace. albumPhoto.index is later filled from the server reply,
        // not copied from this argument.
        String uploadUrl = UrlUtils.joinUrl(baseUrl,
            String.format(Locale.ENGLISH, "/uc/album/%s/update?type=%s&index=%s&n=%s&c=%s&md5=%s",
                URLEncoder.encode(loginEntry.hid), ext, index, n, c, md5));
        FileLogger.info("url:" + uploadUrl);

        final AlbumPhoto albumPhoto = new AlbumPhoto();

        final ObjectHolder expired = new ObjectHolder();

        ResponseCallback requester = new ResponseCallback() {
            @Override
            public void onResponse(int from, DownloadRequest dr) {
                if (from == 0 || from == 1) {

                    String res = StreamUtils.readLines(dr.stream);
                    FileLogger.info(res);

                    ApiResponse apiResponse = ApiResponse.parse(res);
                    if (apiResponse != null) {
                        if (apiResponse.header.statusCode == HttpURLConnection.HTTP_OK) {
                            FileLogger.info("replace my photo success");
                            // success is set first, so it stays true even when the reply lacks an
                            // object and the fields keep their defaults.
                            albumPhoto.success = true;

                            JSONObject object = (JSONObject) apiResponse.getResponse(1);
                            FileLogger.info("jsonObject:" + object);

                            if (object != null) {
                                // On a 200 reply, index, md5 and url are overwritten with what the
                                // server returns, with 0 or empty strings when a key is missing.
                                albumPhoto.index = object.optInt("index");
                                albumPhoto.md5 = object.optString("md5");
                                albumPhoto.url = object.optString("url");
                            }

                            return;

                        } else if (apiResponse.header.statusCode == 417
                            || apiResponse.header.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                            expired.getAndSet(Boolean.TRUE);
                        }
                    }

                    onFailure(-2, dr);
                }
            }

            @Override
            public void onFailure(int error, DownloadRequest result) {
                FileLogger.info("failed update my profile");
                // Only clears success; the instance is still returned to the caller.
                albumPhoto.success = false;
            }
        };

        UserApi.requester.request(uploadUrl, jpegBytes, ext, requester,
            36, 3, 1);

        // A 417 or 403 reply throws rather than returning an unsuccessful AlbumPhoto.
        if (expired.get() != null && (Boolean) expired.get()) {
            throw new DeprecatedChatException();
        }

        return albumPhoto;
    }

    /**
     * Delete a user photo on the server
     *
     * @param loginEntry the returned LoginEntry from logon process
     * @return true if successfully deleted or false otherwise
     */
    public static boolean deletePhoto(LoginEntry loginEntry, int index, String md5)
        throws DeprecatedChatException {

        // A missing or logged-out entry throws before the URL is built.
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            FileLogger.error("ERROR: it seems you haven't login");
            throw new DeprecatedChatException();
        }

        long curTimeMs = loginEntry.getServerTime();
        String n = UrlUtils.codec.encodeXor(curTimeMs, loginEntry.serverKey);
        String c = UrlUtils.codec.encodeXorPair(curTimeMs, loginEntry.pid, loginEntry.serverKey);
        String baseUrl = HostConfig.getApiUrl();

        // Which photo to delete is not in the URL; index and md5 travel in the POST body built
        // below.
        String url = UrlUtils.joinUrl(baseUrl,
            String.format(Locale.ENGLISH, "/uc/album/%s/delete?n=%s&c=%s", URLEncoder.encode(loginEntry.hid), n, c));
        FileLogger.info("url:" + url);

        final ObjectHolder result = new ObjectHolder();
        // Starting from FALSE keeps the unboxing return safe when no callback runs.
        result.getAndSet(Boolean.valueOf(false));

        final ObjectHolder expired = new ObjectHolder();

        ResponseCallback requester = new ResponseCallback() {
            @Override
            public void onResponse(int from, DownloadRequest dr) {
                if (from == 0 || from == 1) {
                    String res = StreamUtils.readLines(dr.stream);
                    FileLogger.info(res);

                    ApiResponse apiResponse = ApiResponse.parse(res);
                    if (apiResponse != null) {
                        if (apiResponse.header.statusCode == HttpURLConnection.HTTP_OK) {
                            FileLogger.info("delete my photo success");
                            result.getAndSet(Boolean.valueOf(true));
                            return;

                        } else if (apiResponse.header.statusCode == 417
                            || apiResponse.header.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                            expired.getAndSet(Boolean.TRUE);
                        }
                    }

                    onFailure(-2, dr);
                }
            }

            @Override
            public void onFailure(int error, DownloadRequest result2) {
                FileLogger.info("failed delete user photo, reason: " + error + ", result:" + result2);
                result.getAndSet(Boolean.valueOf(false));
            }
        };

        // Worked example: index 2 and md5 abc give index=2&md5=abc. md5 is appended without
        // escaping.
        String postData = "index=" + index + "&md5=" + md5;
        FileLogger.info("postData:" + postData);
        UserApi.requester.request(url, postData, requester,
            36,
            3, 1);

        if (expired.get() != null && (Boolean) expired.get()) {
            throw new DeprecatedChatException();
        }

        // true only after a 200 reply; every other outcome returns false or throws on 417 or 403.
        return (Boolean) result.get();
    }


    /**
     * load photo list from server
     *
     * @param loginEntry the returned LoginEntry from logon process
     * @param hid        the user hid
     * @return null or map contains photo list
     */
    public static Map<Integer, Map<String, String>> getPhotoList(LoginEntry loginEntry, String hid)
        throws DeprecatedChatException {

        // A missing or logged-out entry throws before the URL is built.
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            FileLogger.error("ERROR: it seems you haven't login");
            throw new DeprecatedChatException();
        }

        long curTimeMs = loginEntry.getServerTime();
        String n = UrlUtils.codec.encodeXor(curTimeMs, loginEntry.serverKey);
        String c = UrlUtils.codec.encodeXorPair(curTimeMs, loginEntry.pid, loginEntry.serverKey);
        String baseUrl = HostConfig.getApiUrl();

        // The path uses the hid argument, not loginEntry.hid, so the album of the named user is
        // listed, while n and c still come from the logged-in session.
        String url = UrlUtils.joinUrl(baseUrl,
            String.format(Locale.ENGLISH, "/uc/album/%s/list?n=%s&c=%s", URLEncoder.encode(hid), n, c));
        FileLogger.info("url:" + url);

        // Stays null unless a 200 reply holds a JSON object, so null covers both failure and a 200
        // with nothing to list.
        final ObjectHolder result = new ObjectHolder();

        final ObjectHolder expired = new ObjectHolder();

        ResponseCallback requester = new ResponseCallback() {
            @Override
            public void onResponse(int from, DownloadRequest dr) {
                if (from == 0 || from == 1) {

                    String res = StreamUtils.readLines(dr.stream);
                    FileLogger.info(res);

                    ApiResponse apiResponse = ApiResponse.parse(res);
                    if (apiResponse != null) {
                        if (apiResponse.header.statusCode == HttpURLConnection.HTTP_OK) {

                            JSONObject object = (JSONObject) apiResponse.getResponse(1);

                            if (object != null) {
                                Iterator<String> iterator = object.keys();

                                if (iterator != null) {

                                    // Each JSON key is read as a decimal slot number with
                                    // Integer.parseInt. Each value becomes a small map with url
                                    // and md5 strings, which are empty when missing because
                                    // optString is used.
                                    Map<Integer, Map<String, String>> albumPhotos =
                                        new HashMap<Integer, Map<String, String>>();

                                    while (iterator.hasNext()) {
                                        String indexStr = iterator.next();
                                        Integer index = Integer.parseInt(indexStr);
                                        JSONObject photoObj = object.optJSONObject(indexStr);

                                        String url = photoObj.optString("url");
                                        String md5 = photoObj.optString("md5");

                                        Map<String, String> photo = new HashMap<String, String>();
                                        photo.put("url", url);
                                        photo.put("md5", md5);

                                        albumPhotos.put(index, photo);
                                    }


                                    // Worked example: {"0":{"url":"u","md5":"m"}} yields a map of
                                    // 0 to {url=u, md5=m}. An object with no keys yields an empty
                                    // map, not null.
                                    result.getAndSet(albumPhotos);
                                }
                            }

                            // A 200 reply without an object also returns here without calling
                            // onFailure, leaving result null.
                            return;

                        } else if (apiResponse.header.statusCode == 417
                            || apiResponse.header.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                            expired.getAndSet(Boolean.TRUE);
                        }
                    }

                    onFailure(-2, dr);
                }
            }

            @Override
            public void onFailure(int error, DownloadRequest result2) {
                FileLogger.info("failed load list, reason:" + error + ",result:" + result2);
            }
        };

        // This request is made with five arguments, fewer than the other reads in this class.
        UserApi.requester.request(url, requester, 0L, -1L, 36);

        // expired is checked before the map is returned, so a 417 or 403 reply throws.
        if (expired.get() != null && (Boolean) expired.get()) {
            throw new DeprecatedChatException();
        }

        //noinspection unchecked
        return (Map<Integer, Map<String, String>>) result.get();
    }

    /**
     * Get current user's profile information, from the private table, only be called when logged in
     *
     * @param loginEntry the return LoginEntry from logon process
     * @return The instance of ContactEntry or null if failed
     * @see com.dalveno.library.entry.ContactEntry#fromPublicPrivateJson(String, org.json.JSONObject)
     * @throws DeprecatedChatException thrown when failed
     */
    public static ContactEntry getSelfProfile(LoginEntry loginEntry)
        throws DeprecatedChatException {

        // A missing or logged-out entry throws before the URL is built.
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            FileLogger.error("ERROR: it seems you haven't login");
            throw new DeprecatedChatException();
        }

        long curTimeMs = loginEntry.getServerTime();
        String n = UrlUtils.codec.encodeXor(curTimeMs, loginEntry.serverKey);
        String c = UrlUtils.codec.encodeXorPair(curTimeMs, loginEntry.pid, loginEntry.serverKey);
        String baseUrl = HostConfig.getApiUrl();

        // The private myself endpoint takes only the session's own hid, so no other account can be
        // requested through this call.
        String url = UrlUtils.joinUrl(baseUrl,
            String.format(Locale.ENGLISH, "/uc/priprofile/%s/myself?n=%s&c=%s",
                URLEncoder.encode(loginEntry.hid), n, c));
        FileLogger.info("url:" + url);

        final ObjectHolder result = new ObjectHolder();

        final ObjectHolder expired = new ObjectHolder();

        final LoginEntry loginEntry1 = loginEntry;
        ResponseCallback requester = new ResponseCallback() {
            @Override
            public void onResponse(int from, DownloadRequest dr) {
                if (from == 0 || from == 1) {

                    String res = StreamUtils.readLines(dr.stream);
                    if (debug) {
                        FileLogger.info(res);
                    }

                    ApiResponse apiResponse = ApiResponse.parse(res);
                    if (apiResponse != null) {
                        if (apiResponse.header.statusCode == HttpURLConnection.HTTP_OK
                            || apiResponse.header.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {

                            JSONObject jsonObject = (JSONObject) apiResponse.getResponse(1);
                            ContactEntry contactEntry = null;

                            if (jsonObject != null) {
                                // Unlike in getUserProfile, the profile JSON is logged whether or
                                // not debug is set.
                                FileLogger.info("getUserDetail: [" + jsonObject.toString() + "]");
                                try {
                                    // Parsed with fromPublicPrivateJson under the session's own
                                    // hid. Unlike getUserProfile, a failed parse leaves null here
                                    // and no default entry is built.
                                    contactEntry = ContactEntry.fromPublicPrivateJson(loginEntry1.hid, jsonObject);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // May store null after a 200 or 304 reply, so a null return does not
                            // by itself mean the request failed.
                            result.getAndSet(contactEntry);
                            return;

                        } else if (apiResponse.header.statusCode == 417
                            || apiResponse.header.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                            expired.getAndSet(Boolean.TRUE);
                        }
                    }

                    onFailure(-2, dr);
                }
            }

            @Override
            public void onFailure(int error, DownloadRequest result2) {
                // onFailure only logs; result keeps whatever it held, null when nothing succeeded.
                FileLogger.info("failed getSelfProfile: " + PhoneNumberHelper.hidToInternationalNumber(loginEntry1.hid));
            }
        };

        UserApi.requester.request(url, requester, 0L, -1L, 36, 3,
            1);

        // A 417 or 403 reply throws before the profile holder is read.
        if (expired.get() != null && (Boolean) expired.get()) {
            throw new DeprecatedChatException();
        }

        return (ContactEntry) result.get();
    }


    /**
     * Get settings from server
     *
     * @param loginEntry the returned LoginEntry from logon process
     * @return the settings string from the server, or an empty string if failed
     * @throws ApiException thrown when not logged in
     */
    @SneakyThrows
    public static String getSettings(LoginEntry loginEntry) {

        // @SneakyThrows lets this checked ApiException leave the method without a throws clause.
        // The throw below for a logged-out entry is the only explicit one in this method.
        ApiException ex = new ApiException();

        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            FileLogger.error("ERROR: it seems you haven't login");
            ex.statusNo = -3;
            throw ex;
        }

        long currTimeMs = loginEntry.getServerTime();
        String n = UrlUtils.codec.encodeXor(currTimeMs, loginEntry.serverKey);
        String c = UrlUtils.codec.encodeXorPair(currTimeMs, loginEntry.pid, loginEntry.serverKey);
        String baseUrl = HostConfig.getApiUrl();

        // The path is written without a leading slash, unlike the other endpoints. It is the same
        // URL that checkUserForRegistration posts to.
        String url = UrlUtils.joinUrl(baseUrl,
            String.format(Locale.ENGLISH, "uc/conf/%s/settings?n=%s&c=%s",
                URLEncoder.encode(loginEntry.hid), n, c));

        final ObjectHolder result = new ObjectHolder();
        final LoginEntry loginEntry1 = loginEntry;

        ResponseCallback requester = new ResponseCallback() {
            @Override
            public void onResponse(int from, DownloadRequest result1) {
                // Only from 0 is handled here; other values leave the box empty.
                if (from == 0) {
                    String s = StreamUtils.readLines(result1.stream);

                    ApiResponse apiResponse = ApiResponse.parse(s);
                    if (apiResponse != null && apiResponse.header.statusCode == HttpURLConnection.HTTP_OK) {
                        // getResponse(2) is cast to String. A 200 reply that holds no such value
                        // stores null, which the return below turns into an empty string.
                        String settings = (String) apiResponse.getResponse(2);
                        result.getAndSet(settings);
                        return;
                    }

                    onFailure(-2, result1);
                }
            }

            @Override
            public void onFailure(int error, DownloadRequest result1) {
                FileLogger.info("failed, reason " + error + ", result " + result1);
                // statusNo uses the same mapping as the other ApiException calls, but ex is not
                // thrown after the request, so a failure reaches the caller only as the empty
                // string.
                if (loginEntry1 != null && loginEntry1.isLoggedIn()) {
                    if (error == -10) {
                        ex.statusNo = -5;
                    } else if (NetworkMonitor.isConnected()) {
                        ex.statusNo = -2;
                    } else {
                        ex.statusNo = -1;
                    }
                } else {
                    ex.statusNo = -3;
                }
            }
        };

        UserApi.requester.request(url, requester, 0L, -1L, 36, 3,
            1);

        // Worked example: a failed request leaves the box empty, data is null, and "" is returned.
        Object data = result.get();
        return data != null && data instanceof String ? (String) data : "";
    }

    /**
     * Post a JSON object to the settings endpoint
     *
     * @param loginEntry  the returned LoginEntry from logon process
     * @param jsonDataObj the JSON object to post
     * @return true if the server accepted it
     */
    public static boolean checkUserForRegistration(LoginEntry loginEntry, JSONObject jsonDataObj)
        throws DeprecatedChatException {

        // The login check runs before the null check on the JSON, so a logged-out caller gets the
        // exception even when jsonDataObj is null.
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            FileLogger.error("ERROR: it seems you haven't login");
            throw new DeprecatedChatException();
        }

        // A null object returns false without sending a request.
        if (jsonDataObj == null) {
            return false;
        }

        long curTimeMs = loginEntry.getServerTime();
        String n = UrlUtils.codec.encodeXor(curTimeMs, loginEntry.serverKey);
        String c = UrlUtils.codec.encodeXorPair(curTimeMs, loginEntry.pid, loginEntry.serverKey);
        String baseUrl = HostConfig.getApiUrl();

        // Same settings URL as in getSettings, but this call sends a body.
        String url = UrlUtils.joinUrl(baseUrl,
            String.format(Locale.ENGLISH, "uc/conf/%s/settings?n=%s&c=%s",
                URLEncoder.encode(loginEntry.hid), n, c));

        final ObjectHolder result = new ObjectHolder();

        ResponseCallback requester = new ResponseCallback() {
            @Override
            public void onResponse(int from, DownloadRequest result1) {
                // Only from 0 is handled; other values leave the box empty and the method returns
                // false.
                if (from == 0) {
                    String s = StreamUtils.readLines(result1.stream);

                    ApiResponse apiResponse = ApiResponse.parse(s);
                    // Any 200 reply counts as accepted, and the body beyond its status is ignored.
                    // 417 and 403 get no special handling here.
                    if (apiResponse != null && apiResponse.header.statusCode == HttpURLConnection.HTTP_OK) {
                        result.getAndSet(Boolean.valueOf(true));
                        return;
                    }
                    onFailure(-2, result1);
                }
            }

            @Override
            public void onFailure(int error, DownloadRequest result1) {
                // onFailure only logs, so the box stays empty and the method returns false.
                FileLogger.info("failed to checkUserForRegistration");
            }
        };

        // The JSON text is sent as the raw body, without escaping.
        String postData = jsonDataObj.toString();

        DownloadManager.getInstance().request(url, postData, requester,
            36,
            3, 1);

        Object data = result.get();
        // Anything other than a stored Boolean, including an empty box, gives false.
        return data != null && data instanceof Boolean ? (Boolean) data : false;
    }

    /**
     * Request signing of the wallet pass for the current user
     */
    public static void signWalletPass(LoginEntry loginEntry)
        throws ApiException {

        // Thrown without setting statusNo, unlike the other ApiException calls, which set -3 for a
        // missing login.
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            FileLogger.error("ERROR: it seems you haven't login");
            throw new ApiException();
        }

        long currTimeMs = loginEntry.getServerTime();
        String n = UrlUtils.codec.encodeXor(currTimeMs, loginEntry.serverKey);
        String c = UrlUtils.codec.encodeXorPair(currTimeMs, loginEntry.pid, loginEntry.serverKey);
        String baseUrl = HostConfig.getApiUrl();

        // The request uses the session's own hid in the priprofile path; no body is sent.
        String url = UrlUtils.joinUrl(baseUrl,
            String.format(Locale.ENGLISH, "/uc/priprofile/%s/signwalletpass?n=%s&c=%s",
                URLEncoder.encode(loginEntry.hid), n, c));
        FileLogger.info("url:" + url);

        final LoginEntry loginEntry1 = loginEntry;
        // The callback only logs the reply, and only when debug is true. Nothing is stored, so
        // this method reports nothing back.
        ResponseCallback requester = new ResponseCallback() {
            @Override
            public void onResponse(int from, DownloadRequest dr) {
                if (from == 0 || from == 1) {

                    String res = StreamUtils.readLines(dr.stream);
                    if (debug) {
                        FileLogger.info(res);
                    }
                }
            }

            @Override
            public void onFailure(int error, DownloadRequest result2) {
                FileLogger.info("failed signWalletPass: " + PhoneNumberHelper.hidToInternationalNumber(loginEntry1.hid));
            }
        };

        // Returns right after the request. The caller learns of no failure except the logged-out
        // exception thrown above.
        UserApi.requester.request(url, requester, 0L, -1L, 36, 3,
            1);
    }

    /**
     * Alias for getUserProfile with the same arguments, results and exceptions.
     */
    public static ContactEntry getUserDetail(LoginEntry loginEntry, String hid) throws DeprecatedChatException {
        return getUserProfile(loginEntry, hid);
    }

    /**
     * Alias for getUserPortrait: null on failure, an empty array when the user has no avatar.
     */
    public static byte[] getPortrait(LoginEntry loginEntry, String hid) throws DeprecatedChatException {
        return getUserPortrait(loginEntry, hid);
    }
}
