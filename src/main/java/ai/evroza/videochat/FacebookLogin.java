/*
 * Signs in with a Facebook OAuth token and, for an account that is already logged in, asks whether
 * Facebook is bound, binds it, lists Facebook friends and unbinds it. Each call builds a URL on
 * the API host and hands a ResponseCallback to HttpClient.request. Once request returns, the
 * method reads the ApiException and ResultHolder that the callback filled in, so it depends on the
 * callback having run by then. The calls that need a login derive the n and c query values from
 * the entry's server time, serverKey and pid, which loginFacebook sets up. Failures surface as an
 * ApiException carrying a negative statusNo.
 */
package ai.evroza.videochat;

import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.dalveno.library.entry.LoginEntry;


import java.io.InputStream;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLogin {


    /**
     * Returns false on every call; nothing in its body can throw, despite the throws clause.
     */
    public static boolean isEnabled() throws ApiException {
        return false;
    }


    /**
     * 用 Facebook login callback 的 Access Token 登录
     *
     * @throws ApiException : statusNo
     *                      -1: 网络无法连接
     *                      -2: 服务器返回错误
     *                      -3: 登录流程中出错
     *                      -7: 服务器返回错误
     *                      -11: oauthToken 非法
     */
    public static LoginEntry loginFacebook(String oauthToken) throws ApiException {
        // The anonymous callback writes into this single exception object. The method throws it
        // after the request only if hasFailed reports a failure.
        final ApiException apiException = new ApiException();

        // Connectivity and token checks run before any network call and fail fast with -1 and -11.
        if (!NetworkChecker.isConnected()) {
            apiException.statusNo = -1;
            throw apiException;
        }
        if (TextUtils.isEmpty(oauthToken)) {
            apiException.statusNo = -11;
            throw apiException;
        }

        // The device name is URL-encoded into the query string and also stored as deviceDesc.
        final String deviceModel = Build.DEVICE;

        final String loginUrl = UrlBuilder.joinUrl(HostConfig.getApiUrl(),
                String.format(Locale.ENGLISH, "/uc/oauth/login?model=%s&type=fb", URLEncoder.encode(deviceModel)));

        final LoginEntry loginInfo = new LoginEntry();
        loginInfo.registered = false;

        // Each login gets a fresh 32-byte random authKey. rid is the current time in milliseconds
        // and is also sent as the rid form value.
        final SecureRandom random = new SecureRandom();
        loginInfo.authKey = new byte[32];
        random.nextBytes(loginInfo.authKey);
        loginInfo.rid = System.currentTimeMillis();
        loginInfo.imei = BuildChecker.getImei();
        loginInfo.imsi = BuildChecker.getImsi();
        loginInfo.deviceDesc = deviceModel;

        final boolean simulate = SimulationMode.simulateEnabled;

        // Empty device identifiers are replaced with fixed placeholder strings, so imei and imsi
        // are non-empty after these checks.
        if (TextUtils.isEmpty(loginInfo.imei)) {
            loginInfo.imei = "dev-register-imei";
        }
        if (TextUtils.isEmpty(loginInfo.imsi)) {
            loginInfo.imsi = "dev-register-imsi";
        }
        if (TextUtils.isEmpty(loginInfo.imei)) {
            loginInfo.imei = "ac197597-ba38-4332-bd6d-32c9e4d02e4a";
        }
        if (TextUtils.isEmpty(loginInfo.imsi)) {
            loginInfo.imsi = "f84533d6-8a7c-49d0-827a-338e55a75582";
        }

        // This form body is the POST payload. It carries the raw token, so the debug log below
        // prints only the version and client type.
        final String oauthLoginParam = "rid=" + loginInfo.rid + "&oauthtoken=" + oauthToken
                + "&clientver=" + AppInfo.getVersionName()
                + "&clienttype=android";


        if (DebugFlags.enabled)
            Logger.info("oauth login " + "&clientver=" + AppInfo.getVersionName() + "&clienttype=android");

        // On code 200 the callback checks the account fields in a fixed order. Each missing or bad
        // field sets a statusNo and returns at once, leaving loginInfo only partly filled.
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int redirectCount, HttpResponse response) {
                InputStream stream = response.stream;
                String text = ResponseDecoder.readLines(stream);

                if (DebugFlags.enabled) Logger.info("Facebook login : " + text);

                JsonResponse jsonResp = JsonResponse.parse(text);
                if (jsonResp != null) {
                    // Both responseCode and errorCode take the header code, so callers can read
                    // either one.
                    apiException.responseCode = jsonResp.header.code;
                    apiException.errorCode = jsonResp.header.code;

                    switch (jsonResp.header.code) {
                        case 200:
                            JSONObject account = (JSONObject) jsonResp.getResponse(1);
                            if (account == null) {
                                apiException.statusNo = -2;
                                return;
                            }
                            String state = account.optString("state");
                            if (TextUtils.isEmpty(state)) {
                                apiException.statusNo = -2;
                                return;
                            }

                            // Only the state "login" lets parsing continue; "create" and any other
                            // state both give -3.
                            if ("create".equals(state)) {
                                apiException.statusNo = -3;
                                return;
                            } else if (!"login".equals(state)) {
                                apiException.statusNo = -3;
                                return;
                            }

                            // The "vuid" value is stored as authTs. Its absence shows up as the
                            // fallback -1 and maps to -2.
                            loginInfo.authTs = account.optLong("vuid", -1);
                            if (loginInfo.authTs == -1) {
                                apiException.statusNo = -2;
                                return;
                            }
                            String hid = account.optString("hid");
                            if (TextUtils.isEmpty(hid)) {
                                apiException.statusNo = -3;
                                return;
                            }

                            // The hid is normalised first, because the phone number, pid and
                            // country code are all derived from the formatted value.
                            loginInfo.hid = IdUtils.formatHid(hid);
                            loginInfo.phoneNumber = IdUtils.hidToInternationalNumber(loginInfo.hid);
                            loginInfo.pid = IdUtils.parseHid(loginInfo.hid);
                            loginInfo.countryCode = IdUtils.getCountryCodeForHid(loginInfo.hid);

                            final PhoneNumberParser phoneNumUtil = IdUtils.getPhoneNumberUtil();
                            // A phone number that cannot be parsed only leaves nationalNumber
                            // unset and does not fail the login.
                            try {
                                final PhoneNumberData.PhoneNumber2 phoneNumber = phoneNumUtil.parse(loginInfo.phoneNumber, loginInfo.countryCode + "");
                                loginInfo.nationalNumber = phoneNumber.getNationalNumber();
                            } catch (NumberParseException pne) {
                            }

                            // serverKey
                            String serverKey = account.optString("ikey");
                            if (TextUtils.isEmpty(serverKey)) {
                                apiException.statusNo = -2;
                                return;
                            }
                            // A hex decoding error is swallowed. A null or empty result ends
                            // processing here without setting a statusNo.
                            byte[] serverKeyBytes = null;
                            try {
                                serverKeyBytes = HexCodec.hexToBytes(serverKey);
                            } catch (Exception e) {
                            }
                            if (null == serverKeyBytes || serverKeyBytes.length == 0)
                                return;

                            // the server key arrives XORed with the SHA-1 of token and pid
                            final byte[] sha1Password = Md5Util.sha1StringBytes(oauthToken + loginInfo.pid);
                            // The key is unmasked only when the hash supplies at least as many
                            // bytes as the key has. For a 16-byte key, byte i for i from 0 to 15
                            // is XORed with hash byte i; a longer key leaves serverKey unset.
                            if (sha1Password.length >= serverKeyBytes.length) {
                                byte[] srvKeyBytes = new byte[serverKeyBytes.length];
                                for (int i = 0; i < serverKeyBytes.length; i++) {
                                    srvKeyBytes[i] = (byte) (serverKeyBytes[i] ^ sha1Password[i]);
                                }
                                loginInfo.serverKey = srvKeyBytes;
                            }

                            // The server timestamp is required because setStatus records it
                            // together with the code. If the entry is still not ready after that,
                            // the result is -7.
                            long serverTime = account.optLong("timestamp", -1);
                            if (serverTime == -1) {
                                apiException.statusNo = -2;
                                return;
                            }

                            loginInfo.setStatus(jsonResp.header.code, serverTime);
                            if (!loginInfo.isReady()) {
                                apiException.statusNo = -7;
                                return;
                            }

                            return;
                        // Maps other server codes to statusNo values: 702 and 620 give -7, 633
                        // gives -36, 628 gives -21, and 733 and 720 give -38 and -23 and also keep
                        // the raw text. Any unlisted code gives -9.
                        case 702:
                            apiException.statusNo = -7;
                            return;
                        case 633:
                            apiException.statusNo = -36;
                            return;
                        case 733:
                            apiException.statusNo = -38;
                            apiException.setDetailMessage(text);
                            return;
                        case 628:
                            apiException.statusNo = -21;
                            return;
                        case 720:
                            apiException.statusNo = -23;
                            apiException.setDetailMessage(text);
                            return;
                        case 620:
                            apiException.statusNo = -7;
                            return;
                        default:
                            apiException.statusNo = -9;
                            return;
                    }
                } else {
                    // A body that JsonResponse cannot parse counts as a server error, -2.
                    apiException.statusNo = -2;
                    return;
                }
            }

            @Override
            public void onFailure(int errCode, HttpResponse response) {
                // A transport failure with errCode -10 maps to -5; every other failure maps to -1.
                apiException.responseCode = response.responseCode;
                if (errCode == -10) {
                    apiException.statusNo = -5;
                } else {
                    apiException.statusNo = -1;
                }
            }
        };

        HttpClient.getInstance().request(loginUrl, oauthLoginParam, callback, 36, 3, 1);
        // Both conditions are checked because some callback paths return without setting a
        // statusNo. The isReady check still rejects those incomplete entries.
        if (apiException.hasFailed() || !loginInfo.isReady()) {
            throw apiException;
        }

        return loginInfo;
    }

    /**
     * 查询 一个注册账号 和 一个oauth账号 是否绑定
     *
     * @return true if facebook bound
     */
    public static boolean isFacebookBound(LoginEntry loginEntry) throws ApiException {
        final ApiException apiException = new ApiException();
        // The entry must be non-null and logged in, otherwise -3 is thrown before any network use.
        if (null == loginEntry || !loginEntry.isLoggedIn()) {
            apiException.statusNo = -3;
            throw apiException;
        }
        if (!NetworkChecker.isConnected()) {
            apiException.statusNo = -1;
            throw apiException;
        }

        // n and c are computed fresh from the server time each call; bind, friendlist and unbind
        // build them the same way.
        final long serverTime = loginEntry.getServerTime();
        final String hashedKey = UrlBuilder.UrlCodec.encodeXor(serverTime, loginEntry.serverKey);
        final String pidStr = UrlBuilder.UrlCodec.encodeXorPair(serverTime, loginEntry.pid, loginEntry.serverKey);

        final String bindQueryUrl = UrlBuilder.joinUrl(HostConfig.getApiUrl(),
                String.format(Locale.ENGLISH, "/uc/oauth/%s/bindquery?type=fb&n=%s&c=%s", URLEncoder.encode(loginEntry.hid), hashedKey, pidStr));

        final ResultHolder resultHolder = new ResultHolder();

        ResponseCallback callback = new ResponseCallback() {

            @Override
            public void onSuccess(int redirectCount, HttpResponse response) {
                // Only 0 or 1 redirects are accepted. More are routed to onFailure, which yields
                // -2 when online and -1 when offline.
                if (redirectCount != 0 && redirectCount != 1) {
                    onFailure(-2, response);
                    return;
                }
                InputStream stream = response.stream;

                String text = ResponseDecoder.readLines(stream);

                if (DebugFlags.enabled) Logger.info("Facebook bind query : " + text);

                JsonResponse jsonResp = JsonResponse.parse(text);
                if (jsonResp != null) {
                    apiException.responseCode = jsonResp.header.code;

                    switch (jsonResp.header.code) {
                        case 200:
                            // statusNo is reset to 0 on 200 so that hasFailed sees success unless
                            // a later step sets -2.
                            apiException.statusNo = 0;
                            JSONObject account = (JSONObject) jsonResp.getResponse(1);
                            if (account == null) {
                                apiException.statusNo = -2;
                                return;
                            }

                            // The account counts as bound only when "bound" equals 1. A missing
                            // key falls back to -1 and reads as false.
                            boolean bound = account.optInt("bound", -1) == 1;

                            resultHolder.getAndSet(bound);
                            return;
                        case 628:
                            apiException.statusNo = -21;
                            return;
                        default:
                            onFailure(-2, response);
                            return;
                    }
                } else {
                    onFailure(-2, response);
                }
            }

            @Override
            public void onFailure(int errCode, HttpResponse response) {
                // Failures are split three ways: -10 gives -5, otherwise the current connectivity
                // decides between -2 (online) and -1 (offline).
                if (errCode == -10) {
                    apiException.statusNo = -5;
                } else if (NetworkChecker.isConnected()) {
                    apiException.statusNo = -2;
                } else {
                    apiException.statusNo = -1;
                }
            }
        };

        HttpClient.getInstance().request(bindQueryUrl, callback, 0L, -1L, 32, 3, 1);
        if (apiException.hasFailed()) {
            throw apiException;
        }

        // If the holder holds no Boolean, for example after a path that never set it, the result
        // is false.
        return resultHolder.get() instanceof Boolean ? (boolean) resultHolder.get() : false;
    }

    /**
     * 查询 一个注册账号 添加 一个oauth账号
     *
     * @return true : 绑定成功
     * false：绑定失败
     */
    public static boolean bindFacebook(LoginEntry loginEntry, String oauthToken, boolean force) throws ApiException {
        final ApiException apiException = new ApiException();
        // Binding also needs a non-empty hid, because the hid is part of the URL path.
        if (null == loginEntry || !loginEntry.isLoggedIn() || TextUtils.isEmpty(loginEntry.hid)) {
            apiException.statusNo = -3;
            throw apiException;
        }
        if (TextUtils.isEmpty(oauthToken)) {
            apiException.statusNo = -11;
            throw apiException;
        }

        if (!NetworkChecker.isConnected()) {
            apiException.statusNo = -1;
            throw apiException;
        }

        final long serverTime = loginEntry.getServerTime();
        final String hashedKey = UrlBuilder.UrlCodec.encodeXor(serverTime, loginEntry.serverKey);
        final String pidStr = UrlBuilder.UrlCodec.encodeXorPair(serverTime, loginEntry.pid, loginEntry.serverKey);

        // force is sent as "1" or "0". Unlike the query calls, this POST does not check
        // redirectCount.
        final String bindUrl = UrlBuilder.joinUrl(HostConfig.getApiUrl(),
                String.format(Locale.ENGLISH, "/uc/oauth/%s/bind?type=fb&force=%s&n=%s&c=%s", URLEncoder.encode(loginEntry.hid), force ? "1" : "0", hashedKey, pidStr));

        final String postBody = "oauthtoken=" + oauthToken;
        final ResultHolder resultHolder = new ResultHolder();

        // The holder is preset to false so that any response other than 200 returns false unless
        // an exception is thrown.
        resultHolder.getAndSet(false);
        ResponseCallback callback = new ResponseCallback() {

            @Override
            public void onSuccess(int redirectCount, HttpResponse response) {
                InputStream stream = response.stream;
                String text = ResponseDecoder.readLines(stream);

                if (DebugFlags.enabled) Logger.info("Facebook bind : " + text);

                JsonResponse jsonResp = JsonResponse.parse(text);
                if (jsonResp != null) {
                    apiException.responseCode = jsonResp.header.code;
                    apiException.errorCode = jsonResp.header.code;

                    switch (jsonResp.header.code) {
                        case 200:
                            resultHolder.getAndSet(true);
                            return;
                        case 628:
                            apiException.statusNo = -21;
                            return;
                        case 629:
                            // Code 629 keeps the header's detail text on the exception along with
                            // -20. Codes other than 200, 628 and 629 give -7.
                            apiException.setDetailMessage(jsonResp.header.detail);
                            apiException.statusNo = -20;
                            return;
                        default:
                            apiException.statusNo = -7;
                            return;
                    }
                } else {
                    apiException.statusNo = -2;
                    return;
                }
            }

            @Override
            public void onFailure(int errCode, HttpResponse response) {
                // The transport response code is recorded before mapping -10 to -5 and every other
                // failure to -1.
                apiException.responseCode = response.responseCode;
                if (errCode == -10) {
                    apiException.statusNo = -5;
                } else {
                    apiException.statusNo = -1;
                }
            }
        };

        HttpClient.getInstance().request(bindUrl, postBody, callback, 36, 3, 1);
        if (apiException.hasFailed()) {
            throw apiException;
        }

        return resultHolder.get() instanceof Boolean ? (boolean) resultHolder.get() : false;
    }


    /**
     * Requires a logged-in entry and connectivity, like isFacebookBound, and uses the same
     * redirect and failure rules.
     */
    public static List<FacebookFriend> getFacebookFriends(LoginEntry loginEntry) throws ApiException {
        final ApiException apiException = new ApiException();
        if (null == loginEntry || !loginEntry.isLoggedIn()) {
            apiException.statusNo = -3;
            throw apiException;
        }
        if (!NetworkChecker.isConnected()) {
            apiException.statusNo = -1;
            throw apiException;
        }

        final long serverTime = loginEntry.getServerTime();
        final String hashedKey = UrlBuilder.UrlCodec.encodeXor(serverTime, loginEntry.serverKey);
        final String pidStr = UrlBuilder.UrlCodec.encodeXorPair(serverTime, loginEntry.pid, loginEntry.serverKey);

        final String listFriendUrl = UrlBuilder.joinUrl(HostConfig.getApiUrl(),
                String.format(Locale.ENGLISH, "/uc/oauth/%s/friendlist?type=fb&n=%s&c=%s", URLEncoder.encode(loginEntry.hid), hashedKey, pidStr));

        final ResultHolder resultHolder = new ResultHolder();

        ResponseCallback callback = new ResponseCallback() {

            @Override
            public void onSuccess(int redirectCount, HttpResponse response) {
                if (redirectCount != 0 && redirectCount != 1) {
                    onFailure(-2, response);
                    return;
                }
                InputStream stream = response.stream;

                String text = ResponseDecoder.readLines(stream);

                if (DebugFlags.enabled) Logger.info("Facebook fetch friends : " + text);

                JsonResponse jsonResp = JsonResponse.parse(text);
                if (jsonResp != null) {
                    apiException.responseCode = jsonResp.header.code;

                    switch (jsonResp.header.code) {
                        case 200:
                            apiException.statusNo = 0;
                            JSONObject params = (JSONObject) jsonResp.getResponse(1);
                            if (params == null) {
                                apiException.statusNo = -2;
                                return;
                            }

                            // The 200 response object is treated as a map from account id to
                            // friend details; see parseFriends.
                            List<FacebookFriend> friendList = FacebookFriend.parseFriends(params);

                            resultHolder.getAndSet(friendList);
                            return;
                        case 628:
                            apiException.statusNo = -21;
                            return;
                        default:
                            onFailure(-2, response);
                            return;
                    }
                } else {
                    onFailure(-2, response);
                }
            }

            @Override
            public void onFailure(int errCode, HttpResponse response) {
                if (errCode == -10) {
                    apiException.statusNo = -5;
                } else if (NetworkChecker.isConnected()) {
                    apiException.statusNo = -2;
                } else {
                    apiException.statusNo = -1;
                }
            }
        };

        HttpClient.getInstance().request(listFriendUrl, callback, 0L, -1L, 32, 3, 1);
        if (apiException.hasFailed()) {
            throw apiException;
        }

        // Returns an empty list rather than null when the holder holds no List.
        return resultHolder.get() instanceof List ? (List<FacebookFriend>) resultHolder.get() : new ArrayList<FacebookFriend>();
    }

    /**
     * Performs no login or connectivity checks and never throws ApiException. Every failure path
     * ends with false, and the response text or error code is shown in a toast.
     */
    public static boolean unbindFacebook(LoginEntry loginEntry) {
        final long serverTime = loginEntry.getServerTime();
        final String hashedKey = UrlBuilder.UrlCodec.encodeXor(serverTime, loginEntry.serverKey);
        final String pidStr = UrlBuilder.UrlCodec.encodeXorPair(serverTime, loginEntry. pid, loginEntry.serverKey);

        final String unbindUrl = UrlBuilder.joinUrl(HostConfig.getApiUrl(),
                String.format(Locale.ENGLISH, "/uc/oauth/%s/_unbind?type=fb&n=%s&c=%s", URLEncoder.encode(loginEntry.hid), hashedKey, pidStr));
        final ResultHolder resultHolder = new ResultHolder();

        // Presetting false keeps the holder non-null, so the unboxing cast at the end does not see
        // an empty holder.
        resultHolder.getAndSet(false);
        ResponseCallback callback = new ResponseCallback() {

            @Override
            public void onSuccess(int redirectCount, HttpResponse response) {
                // More than one redirect is ignored silently, leaving the result false.
                if (redirectCount != 0 && redirectCount != 1) return;

                InputStream stream = response.stream;
                String text = ResponseDecoder.readLines(stream);
                ToastUtils.showToast("unbind ： " + text, Toast.LENGTH_SHORT);
                JsonResponse jsonResp = JsonResponse.parse(text);
                if (jsonResp != null) {
                    switch (jsonResp.header.code) {
                        case 200:
                            resultHolder.getAndSet(true);
                            return;
                    }
                }
            }

            @Override
            public void onFailure(int errCode, HttpResponse response) {
                ToastUtils.showToast("unbind failed ： " + errCode, Toast.LENGTH_SHORT);
            }
        };

        HttpClient.getInstance().request(unbindUrl, callback, 0L, -1L, 32, 3, 1);

        // Only a 200 code sets true; any other code or an unparseable body leaves false.
        return (Boolean) resultHolder.get();
    }

    /**
     * One Facebook friend as listed by the server: the formatted hid and whether the server marks
     * the friend as deleted.
     */
    public static class FacebookFriend {
        public String friendId;
        public boolean deleted = false;

        /**
         * Each non-empty key becomes one friend whose id is the formatted key. A value that is not
         * an object is logged and leaves deleted false, and the friend is still added. For
         * example, {"123":{"deleted":1}} gives one friend with deleted true.
         */
        public static List<FacebookFriend> parseFriends(JSONObject params) {
            List<FacebookFriend> friendList = new ArrayList<>();

            if (null != params) {
                Iterator<String> competitionsKeys = params.keys();
                while (competitionsKeys.hasNext()) {
                    String accountId = competitionsKeys.next();
                    if (!TextUtils.isEmpty(accountId)) {
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = params.getJSONObject(accountId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String hid = IdUtils.formatHid(accountId);

                        FacebookFriend fbFriend = new FacebookFriend();
                        fbFriend.friendId = hid;

                        if (null != jsonObject) {
                            int deleted = jsonObject.optInt("deleted", 0);
                            fbFriend.deleted = deleted == 1;
                        }

                        friendList.add(fbFriend);
                    }
                }
            }

            return friendList;
        }
    }
}
