/*
 * Client-side calls to the account service for phone registration, SMS and access-token
 * verification, password set, change and reset, email verification and account deletion. Most
 * public methods either build a fresh LoginEntry from a phone number or take an existing one. They
 * check connectivity and often the shared rate limiter, join HostConfig's base URL with a path
 * holding the entry's hid, and post a form body through the shared HttpClient. An anonymous
 * ResponseCallback maps the server's header code into statusNo on a per-call ApiException, and the
 * method examines that exception right after post returns, throwing it when hasFailed reports a
 * failure. Successful verifications unmask a server key through parseIkey and store it on the
 * LoginEntry, while PasswordUtil supplies the local password rules and the salted SHA-1 hashes the
 * requests send.
 */
package ai.evroza.videochat;

import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dalveno.library.entry.LoginEntry;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;


import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, so the rate-limit counters and the session id below are shared by
 * every caller in the process rather than kept per instance or per account.
 */
public class AccountApi {
    /**
     * Obtained once from HttpClient.getInstance in the static block; every post in this class goes
     * through this one client.
     */
    static HttpClient httpClient;
    /**
     * elapsedRealtime of the last request checkRateLimit admitted, starting at -1. Refused calls
     * leave it untouched, so the wait they report shrinks as time passes.
     */
    static long lastRequestTime;
    /**
     * Number of requests admitted since the window last reset; checkRateLimit refuses new requests
     * once it is above 60.
     */
    static int requestCount;
    /**
     * First half of the salt; computeSha1Hash appends PasswordUtil.saltSuffix and the character 2
     * to it before hashing.
     */
    static char[] saltChars;
    /**
     * Random UUID created lazily by verifyRegistrationInternal and then kept for the life of the
     * process. It is posted as v, and joined with the pid it is the secret that unmasks the ikey
     * of a SUCCESS reply to vreg.
     */
    static String sessionId;

    static {
        // Runs once at class load, so the salt, the rate-limit state and the client are in place
        // before any request method can run.
        AccountApi.saltChars = "SALT_PLACEHOLDER_1".toCharArray();
        AccountApi.lastRequestTime = -1L;
        AccountApi.requestCount = 0;
        AccountApi.httpClient = HttpClient.getInstance();
    }

    public AccountApi() {
        super();
    }

    /**
     * Registration without a user password: it passes the literal NULL, which validatePassword
     * accepts, with checkPassword false, so the body carries password=NULL without hashing.
     */
    public static LoginEntry register(final String phoneNumber, final String regionCode, final String googleVersionName) throws ApiException {
        return AccountApi.registerInternal(phoneNumber, regionCode, googleVersionName, "NULL", false);
    }

    /**
     * With checkPassword set, a password that fails validation returns null before any request.
     * Otherwise connectivity, rate-limit and phone-number problems throw ex before posting. The
     * new entry is returned only when no failure was mapped and the 200 reply supplied a
     * non-negative retry count.
     */
    private static LoginEntry registerInternal(final String phoneNumber, final String regionCode, final String googleVersionName, final String hashedPassword, final boolean checkPassword) throws ApiException {
        if (checkPassword && PasswordUtil.validatePassword(hashedPassword) != 0) {
            Logger.info("bad password supplied");
            return null;
        }
        // One exception object is shared with the callback: the callback writes codes into it and
        // this method throws it afterwards, so it must exist before the callback is built.
        final ApiException ex = new ApiException();
        if (!NetworkChecker.isConnected()) {
            ex.statusNo = -1;
            throw ex;
        }
        // A local refusal gets -6, the same status the server's 605 and 606 map to below, so
        // statusNo alone does not tell which side refused.
        final long time = checkRateLimit();
        if (time > 0L) {
            ex.statusNo = -6;
            throw ex;
        }
        final String deviceName = Build.DEVICE;
        // A null from createRegistration is treated as an unusable phone number and reported as
        // -10, which is also what the server's 608 maps to.
        final LoginEntry register = LoginEntry.createRegistration(phoneNumber, regionCode, deviceName);
        if (register == null) {
            Logger.info("bad phone number supplied");
            ex.statusNo = -10;
            throw ex;
        }
        register.reserved1 = null;
        // -1 is the not-yet-succeeded marker: only the 200 branch of the callback can raise it,
        // and the final check depends on it.
        register.retryCount = -1;
        final String apiUrl = HostConfig.getApiUrl();
        // The path carries the URL-encoded hid, preferred language and device name; for hid h,
        // language en and device d it reads /uc/acc/h/register?loc=en&model=d.
        String requestPath = String.format(Locale.ENGLISH, "/uc/acc/%s/register?loc=%s&model=%s", URLEncoder.encode(register.hid), URLEncoder.encode(LocaleUtils.getPreferredLanguage()), URLEncoder.encode(deviceName));
        // In simulation mode realsent=0 is appended before vv=1 is added, so the query ends
        // &model=d&realsent=0&vv=1.
        if (SimulationMode.simulateEnabled) {
            Logger.info("register in dev simulation mode: do not send sms from server");
            requestPath = requestPath + "&realsent=0";
        }
        Logger.info("add vv=1 to skip email check.");
        final String joinUrl = UrlBuilder.joinUrl(apiUrl, requestPath + "&vv=1");
        final ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onSuccess(final int n, final HttpResponse httpResponse) {
                // Reads the whole body as text before parsing; a body JsonResponse cannot parse
                // counts as failure -2 with the retry count left at -1.
                final String lines = ResponseDecoder.readLines(httpResponse.stream);
                Logger.info("startRegister: " + lines);
                final JsonResponse parse = JsonResponse.parse(lines);
                if (parse == null) {
                    register.retryCount = -1;
                    ex.statusNo = -2;
                    return;
                }
                // Both responseCode and errorCode keep the raw server header code, so callers can
                // still see it after the mapping to a local statusNo.
                ex.responseCode = parse.header.code;
                ex.errorCode = parse.header.code;
                // Server codes map as follows: 633 to -36, 605 and 606 to -6, 608 to -10, 623 to
                // -7, 200 to success, and anything else to -2.
                switch (parse.header.code) {
                    case 633:
                        ex.statusNo = -36;
                        return;
                    case 605:
                    case 606:
                        ex.statusNo = -6;
                        return;
                    case 608:
                        ex.statusNo = -10;
                        return;
                    case 623:
                        ex.statusNo = -7;
                        return;
                    case 200:
                        // Slot 4 of a 200 reply holds the retry count. When it is missing the
                        // count stays -1, so the method throws ex even though this branch wrote no
                        // status.
                        final Object response = parse.getResponse(4);
                        register.retryCount = (response != null) ? (int) response : -1;
                        Logger.info("Register: " + register.pid + " success - " + response);
                        if (SimulationMode.simulateEnabled) {
                            // In simulation mode the simulator is asked for the SMS that the
                            // server was told not to send; nothing else in the flow changes.
                            SimulationMode.simulator.getSimulatedSms(register);
                            return;
                        }
                        return;
                    default:
                        ex.statusNo = -2;
                        return;
                }
            }

            @Override
            public void onFail(final int n, final HttpResponse httpResponse) {
                // Transport failure: the HTTP status is kept, reason -10 maps to -5 and every
                // other reason maps to -1, and resetting the retry count makes the method throw.
                ex.responseCode = httpResponse.responseCode;
                register.retryCount = -1;
                if (n == -10) {
                    ex.statusNo = -5;
                    return;
                }
                ex.statusNo = -1;
            }
        };
        // The form body is the URL-encoded phone number, the rid, the password field, the client
        // version, client type android and the Google version, in that order.
        String string = "phoneaddr=" + URLEncoder.encode(register.phoneNumber) + "&rid=" + register.rid;
        // With checkPassword the body carries the salted SHA-1 of the password and pid; without it
        // the raw value goes out, which on the public path is the NULL literal.
        if (checkPassword) {
            string = (string + "&password=" + PasswordUtil.hashPassword(hashedPassword, register.pid));
        }
        else {
            string = string + "&password=" + hashedPassword;
        }
        string = string + "&clientver=" + URLEncoder.encode(AppInfo.getVersionName()) + "&clienttype=" + "android";
        string = string + "&googleversion=" + googleVersionName;
        if (DebugFlags.enabled) {
            Logger.info("[wq] post: " + string + ",url: " + joinUrl);
        }
        // ex and register are read as soon as post returns, so this code depends on the callback
        // having finished by then.
        AccountApi.httpClient.post(joinUrl, string, responseCallback, 36, 3, 1);
        // Both conditions are needed: ex catches the mapped errors, and the retry count catches a
        // 200 reply that carried no count.
        if (!ex.hasFailed() && register.retryCount >= 0) {
            return register;
        }
        throw ex;
    }

    /**
     * Admits a request and returns 0, or refuses it and returns the milliseconds to wait. A gap
     * above 900000 ms (15 minutes) since the last admitted request resets the count; otherwise the
     * count rises by one per call. After a reset, calls 2 to 62 raise the count to 61 and call 63
     * is refused. If the last admitted call was 300000 ms earlier, the refusal returns 600000.
     */
    public static long checkRateLimit() {
        // elapsedRealtime counts from boot and keeps counting through wall-clock changes, so
        // setting the clock does not move the window.
        final long elapsedRealtime = SystemClock.elapsedRealtime();
        if (elapsedRealtime - AccountApi.lastRequestTime > 900000L) {
            AccountApi.requestCount = 0;
        }
        else {
            if (AccountApi.requestCount > 60) {
                final long n = 900000L - (elapsedRealtime - AccountApi.lastRequestTime);
                Logger.debugWithThrowable("action too fast: wait " + n + " to retry", new Exception());
                return n;
            }
            ++AccountApi.requestCount;
        }
        // Every admitted call moves the window start forward, so requests that keep arriving less
        // than 15 minutes apart never reset the count.
        AccountApi.lastRequestTime = elapsedRealtime;
        return 0L;
    }

    /**
     * Same NULL-password convention as register, but against the vreg endpoint and returning a
     * VerifyResult instead of an entry.
     */
    public static VerifyResult verifyRegistration(final String phoneNumber, final String regionCode, final String googleVersionName) throws ApiException {
        return verifyRegistrationInternal(phoneNumber, regionCode, googleVersionName, "NULL", false);
    }

    /**
     * Unlike registerInternal, it returns the VerifyResult whenever ex reports no failure, even
     * when state was never filled in, so the caller has to inspect state. A 200 reply can carry
     * SMSSENT with an SMS sequence number, or SUCCESS, in which case the server key is unmasked at
     * once.
     */
    static VerifyResult verifyRegistrationInternal(final String phoneNumber, final String regionCode, final String googleVersionName, final String hashedPassword, final boolean checkPassword) throws ApiException {
        if (checkPassword && PasswordUtil.validatePassword(hashedPassword) != 0) {
            Logger.info("bad password supplied");
            return null;
        }
        final ApiException ex;
        ex = new ApiException();
        if (!NetworkChecker.isConnected()) {
            ex.statusNo = -1;
            throw ex;
        }
        final long time = checkRateLimit();
        if (time > 0L) {
            ex.statusNo = -6;
            throw ex;
        }
        final String deviceName = Build.DEVICE;
        final LoginEntry register = LoginEntry.createRegistration(phoneNumber, regionCode, deviceName);
        if (register == null) {
            Logger.info("bad phone number supplied");
            ex.statusNo = -10;
            throw ex;
        }
        register.reserved1 = null;
        register.retryCount = -1;
        // Same path shape as register, but with vreg and a fixed sv=1 parameter.
        String requestPath = String.format(Locale.ENGLISH, "/uc/acc/%s/vreg?loc=%s&model=%s&sv=" + "1", URLEncoder.encode(register.hid), URLEncoder.encode(LocaleUtils.getPreferredLanguage()), URLEncoder.encode(deviceName));
        if (SimulationMode.simulateEnabled) {
            Logger.info("register in dev simulation mode: do not send sms from server");
            requestPath += "&realsent=0";
        }
        Logger.info("add vv=1 to skip email check.");
        final String joinUrl = UrlBuilder.joinUrl(HostConfig.getApiUrl(), requestPath + "&vv=" + "1");
        // s is the password value used both in the body and in the verify digest: the literal NULL
        // when checkPassword is off, the salted hash otherwise.
        String s = hashedPassword;
        if (checkPassword) {
            s = PasswordUtil.hashPassword(hashedPassword, register.pid);
        }
        final VerifyResult verifyResult = new VerifyResult();
        final ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onSuccess(final int n, final HttpResponse httpResponse) {
                final String lines = ResponseDecoder.readLines(httpResponse.stream);
                Logger.info("[JING] Verify register: " + lines);
                final JsonResponse parse = JsonResponse.parse(lines);
                if (parse != null) {
                    ex.responseCode = parse.header.code;
                    ex.errorCode = parse.header.code;
                    // The labelled block separates the single success code from the rest: 200
                    // breaks out of Label_0408 to the parsing below, while every other code sets
                    // its status inside the switch and reaches the return after it.
                    Label_0408: {
                        switch (parse.header.code) {
                            default: {
                                ex.statusNo = -2;
                                break;
                            }
                            case 200:
                                break Label_0408;
                            case 633:
                                ex.statusNo = -36;
                                break;
                            case 605:
                            case 606:
                                ex.statusNo = -6;
                                break;
                            case 608:
                                ex.statusNo = -10;
                                break;
                            case 623:
                                ex.statusNo = -7;
                                break;
                        }
                        return;
                    }
                    // Slot 1 must be a JSONObject. Any other type resets the retry count but
                    // writes no status, so the method still returns the result with state unset.
                    final Object response = parse.getResponse(1);
                    if (response instanceof JSONObject) {
                        final JSONObject jsonObject = (JSONObject)response;
                        // state defaults to an empty string here, whereas parseVerifyResult
                        // defaults a missing state to SUCCESS.
                        verifyResult.state = jsonObject.optString("state", "");
                        final JSONObject optJSONObject = jsonObject.optJSONObject("info");
                        // Without an info object neither branch runs, which leaves data null
                        // although state has already been set.
                        if (optJSONObject != null) {
                            if ("SMSSENT".equals(verifyResult.state)) {
                                // SMSSENT keeps the entry for the code step: seq becomes the retry
                                // count, or -1 when absent, and the entry is handed back in data.
                                register.retryCount = optJSONObject.optInt("seq", -1);
                                verifyResult.data = register;
                                if (SimulationMode.simulateEnabled) {
                                    SimulationMode.simulator.getSimulatedSms(register);
                                }
                            }
                            else if ("SUCCESS".equals(verifyResult.state)) {
                                // The ikey is unmasked with sessionId plus pid, the same session
                                // id posted as v. sessionId is assigned before post is called, so
                                // it is already set when this runs.
                                AccountApi.parseIkey(ex, register, optJSONObject, AccountApi.sessionId + register.pid, verifyResult);
                                // parseIkey has already set reserved3 from its integer isnewuser
                                // field. Because the false branch leaves that value alone,
                                // reserved3 ends true when either field marks the user as new.
                                if (optJSONObject.optBoolean("isNewUser")) {
                                    register.reserved3 = true;
                                    verifyResult.newUser = true;
                                }
                                else {
                                    verifyResult.newUser = false;
                                }
                            }
                        }
                    }
                    else {
                        register.retryCount = -1;
                    }
                    return;
                }
                // An unparseable body resets the retry count and maps to -2.
                register.retryCount = -1;
                ex.statusNo =  -2;
            }

            @Override
            public void onFail(final int n, final HttpResponse httpResponse) {
                ex.responseCode = httpResponse.responseCode;
                register.retryCount = -1;
                if (n == -10) {
                    ex.statusNo = -5;
                    return;
                }
                ex.statusNo = -1;
            }
        };
        String str3 = "phoneaddr=" + URLEncoder.encode(register.phoneNumber) + "&rid=" + register.rid;
        // The body so far is the encoded phone number, the rid and the password value s.
        String s2 = (str3 += "&password=" + s);
        final String deviceId = DeviceId.getDeviceId();
        // verify is the SHA-1 helper applied to the phone number, device id, rid, password value
        // and a fixed suffix, joined without separators; changing the order or any field changes
        // the digest.
        final String sha1 = Md5Util.sha1(register.phoneNumber + deviceId + register.rid + s + "VERIFY_SALT_PLACEHOLDER");
        Logger.info("verify : " + sha1 + " ,phoneNumber : " + register.phoneNumber + " ,deviceToken : " + deviceId + " ,rid : " + register.rid);
        String str4 = s2 + "&verify=" + sha1;
        // Created only when missing, so repeated vreg calls in one process send the same v and
        // share the same unmask secret.
        if (TextUtils.isEmpty((CharSequence)AccountApi.sessionId)) {
            AccountApi.sessionId = UUID.randomUUID().toString();
        }
        str3 = str4 + "&v=" + AccountApi.sessionId;
        str3 = str3 + "&clientver=" + URLEncoder.encode(AppInfo.getVersionName()) + "&clienttype=" + "android";
        s = str3 + "&googleversion=" + googleVersionName;
        Logger.info("final post url : " + joinUrl);
        AccountApi.httpClient.post(joinUrl, s, responseCallback, 36, 3, 1);
        // Only mapped failures throw; an empty state is handed back to the caller instead of being
        // turned into -2.
        if (ex.hasFailed()) {
            throw ex;
        }
        return verifyResult;
    }

    /**
     * Asks the server to delete a signed-in account and returns the integer from slot 4 of a 200
     * reply, or -1 when none was stored. value is posted as rid in place of the entry's own rid,
     * and value2 as googleversion.
     */
    public static int deleteAccount(final LoginEntry target, final long value, final String value2) throws ApiException {
        final ApiException ex = new ApiException();
        if (!NetworkChecker.isConnected()) {
            ex.statusNo = -1;
            throw ex;
        }
        // The login check runs after the connectivity check but before rate limiting, so a
        // signed-out call uses no rate slot.
        if (target == null || !target.isLoggedIn()) {
            ex.statusNo = -3;
            throw ex;
        }
        final long time = checkRateLimit();
        if (time > 0L) {
            ex.statusNo = -6;
            throw ex;
        }
        target.reserved1 = null;
        target.retryCount = -1;
        final String joinUrl = UrlBuilder.joinUrl(HostConfig.getApiUrl(), String.format(Locale.ENGLISH, "/uc/acc/%s/deleteaccount?loc=%s", URLEncoder.encode(target.hid), URLEncoder.encode(LocaleUtils.getPreferredLanguage())));
        final ResultHolder result = new ResultHolder();
        final ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onSuccess(final int n, final HttpResponse httpResponse) {
                final String lines = ResponseDecoder.readLines(httpResponse.stream);
                Logger.info("deleteAccountVerifyCode: " + lines);
                final JsonResponse parse = JsonResponse.parse(lines);
                if (parse != null) {
                    ex.responseCode = parse.header.code;
                    if (parse.header.code == 200) {
                        try {
                            // The cast expects an Integer in slot 4. A missing value or another
                            // type throws, and the catch routes it through onFail with reason -2,
                            // which ends as statusNo -1.
                            final int intValue = (int)parse.getResponse(4);
                            result.getAndSet(intValue);
                            return;
                        }
                        catch (Exception e) {
                            Logger.info("deleteAccountVerifyCode failed:" + e.getMessage());
                            this.onFail(-2, httpResponse);
                            return;
                        }
                    }
                    // A non-200 code is stored in statusNo unchanged, so this method can throw
                    // positive statuses, for example 605, rather than mapped negative ones.
                    ex.statusNo = parse.header.code;
                    return;
                }
                // An unparseable body also goes through onFail(-2) and so ends as -1.
                this.onFail(-2, httpResponse);
            }

            @Override
            public void onFail(final int n, final HttpResponse httpResponse) {
                ex.responseCode = httpResponse.responseCode;
                target.retryCount = -1;
                if (n == -10) {
                    ex.statusNo = -5;
                    return;
                }
                ex.statusNo = -1;
            }
        };
        final String string = "rid=" + value + "&googleversion=" + value2;
        Logger.info("post: " + string);
        AccountApi.httpClient.post(joinUrl, string, responseCallback, 36, 3, 1);
        if (ex.hasFailed()) {
            throw ex;
        }
        final Object value3 = result.get();
        // Anything other than an Integer in the holder, including nothing at all, gives -1.
        if (value3 != null && value3 instanceof Integer) {
            return (int)value3;
        }
        return -1;
    }

    /**
     * Asks the server to resend the SMS code. A null entry returns null. A ready or logged-in
     * entry is returned unchanged without any request, unless flow is ChangePhone, which resends
     * for a signed-in user too. n is sent as resenttime.
     */
    public static LoginEntry resendSmsCode(final LoginEntry target, final String flow, final String smsType, final int n, final String googleVersionName) throws ApiException {
        if (target == null) {
            return null;
        }
        if ((target.isReady() || target.isLoggedIn()) && !flow.equals("ChangePhone")) {
            Logger.info("login credential is already completed");
            return target;
        }
        final ApiException ex = new ApiException();
        if (!NetworkChecker.isConnected()) {
            ex.statusNo = -1;
            throw ex;
        }
        final long time = checkRateLimit();
        if (time > 0L) {
            ex.statusNo = -6;
            throw ex;
        }
        target.reserved1 = null;
        target.retryCount = -1;
        // The query gets for from flow, type from smsType and resenttime from n, plus a fixed
        // sv=1.
        final String joinUrl = UrlBuilder.joinUrl(HostConfig.getApiUrl(), String.format(Locale.ENGLISH, "/uc/acc/%s/resentsms?loc=%s&for=%s&type=%s&resenttime=%d&sv=1", URLEncoder.encode(target.hid), URLEncoder.encode(LocaleUtils.getPreferredLanguage()), flow, smsType, n));
        final ResultHolder result = new ResultHolder();
        final ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onSuccess(final int n, final HttpResponse httpResponse) {
                final String lines = ResponseDecoder.readLines(httpResponse.stream);
                Logger.info("resendVerificationCode: " + lines);
                final JsonResponse parse = JsonResponse.parse(lines);
                if (parse == null) {
                    target.retryCount = -1;
                    ex.statusNo = -2;
                    return;
                }
                // The parsed reply is stored before the code switch, so a non-null holder
                // afterwards means a body was parsed, whatever its code.
                result.getAndSet(parse);
                ex.responseCode = parse.header.code;
                ex.errorCode = parse.header.code;
                switch (parse.header.code) {
                    case 200:
                        final Object response = parse.getResponse(4);
                        // As in register, slot 4 is the retry count and a missing value keeps -1.
                        target.retryCount = (response != null) ? (int)response : -1;
                        Logger.info("resend verification code: " + target.pid + " success - " + response);
                        if (SimulationMode.simulateEnabled) {
                            SimulationMode.simulator.getSimulatedSms(target);
                            return;
                        }
                        break;
                    case 608:
                        ex.statusNo = -10;
                        return;
                    case 605:
                    case 606:
                        ex.statusNo = -6;
                        return;
                    case 623:
                        ex.statusNo = -7;
                        return;
                    // Codes other than 200, 608, 605, 606 and 623 map to -2.
                    default:
                        ex.statusNo =  -2;
                        break;
                }
            }

            @Override
            public void onFail(final int n, final HttpResponse httpResponse) {
                ex.responseCode = httpResponse.responseCode;
                target.retryCount = -1;
                if (n == -10) {
                    ex.statusNo = -5;
                    return;
                }
                ex.statusNo = -1;
            }
        };
        final String string = "phoneaddr=" + URLEncoder.encode(target.phoneNumber) + "&rid=" + target.rid + "&googleversion=" + googleVersionName;
        Logger.info("post: " + string);
        AccountApi.httpClient.post(joinUrl, string, responseCallback, 36, 3, 1);
        if (ex.hasFailed()) {
            throw ex;
        }
        // Reached only when no failure was mapped: an empty holder means no body was parsed, which
        // becomes -2.
        if (result.get() == null) {
            ex.statusNo = -2;
            throw ex;
        }
        // A 200 without slot 4 leaves the count at -1 and returns null instead of throwing.
        if (target.retryCount < 0) {
            return null;
        }
        return target;
    }

    /**
     * Submits the SMS code. It is stored in reserved1, which is posted as v and later joined with
     * the pid as the secret that unmasks the server key. No rate-limit check is made here.
     */
    public static VerifyResult verifySmsCode(final LoginEntry loginEntry, final String reserved1) throws ApiException {
        final ApiException ex = new ApiException();
        if (!NetworkChecker.isConnected()) {
            ex.statusNo = -1;
            throw ex;
        }
        loginEntry.reserved1 = reserved1;
        return verifySmsCodeInternal(loginEntry, ex, UrlBuilder.joinUrl(HostConfig.getApiUrl(), String.format(Locale.ENGLISH, "/uc/acc/%s/verifysmscode?", URLEncoder.encode(loginEntry.hid))));
    }

    /**
     * Returns the result only when no failure was mapped and state is non-empty; every other
     * outcome throws ex.
     */
    private static VerifyResult verifySmsCodeInternal(final LoginEntry target, final ApiException ex, final String s) throws ApiException {
        final VerifyResult result = new VerifyResult();
        // Clears any earlier server key first, so after a failed or partial verification the entry
        // holds no key from a previous run.
        target.serverKey = null;
        final ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onSuccess(final int n, final HttpResponse httpResponse) {
                final String lines = ResponseDecoder.readLines(httpResponse.stream);
                Logger.info("verifyCaptchaCode: " + lines + ", rid=" + target.rid);
                final JsonResponse parse = JsonResponse.parse(lines);
                if (parse != null) {
                    ex.responseCode = parse.header.code;
                    ex.errorCode = parse.header.code;
                    // 733 and 720 also keep the whole body as the detail message. 601 maps to -8,
                    // 602 and 400 to -7, and 200 hands off to parseVerifyResult. Unlisted codes
                    // set nothing and therefore surface as -2 through the empty-state check.
                    switch (parse.header.code) {
                        case 733:
                            ex.statusNo = -38;
                            ex.setDetailMessage(lines);
                            return;
                        case 720:
                            ex.statusNo = -23;
                            ex.setDetailMessage(lines);
                            return;
                        case 601:
                            ex.statusNo = -8;
                            break;
                        case 602:
                        case 400:
                            ex.statusNo = -7;
                            break;
                        case 200:
                            parseVerifyResult(parse, ex, result, target);
                            break;
                    }
                }
            }

            @Override
            public void onFail(final int n, final HttpResponse httpResponse) {
                ex.responseCode = httpResponse.responseCode;
                if (n == -10) {
                    ex.statusNo = -5;
                    return;
                }
                // Besides -10 mapping to -5, transport reason -4 maps to -6, the status also used
                // for rate limiting.
                if (n == -4) {
                    ex.statusNo = -6;
                    return;
                }
                ex.statusNo = -1;
            }
        };
        // The body is the rid and the URL-encoded code; the hid travels in the path.
        final String string = "rid=" + target.rid + "&v=" + URLEncoder.encode(target.reserved1);
        Logger.info("Post: " + string);
        AccountApi.httpClient.post(s, string, responseCallback, 36, 3, 1);
        if (ex.hasFailed()) {
            throw ex;
        }
        // Catches replies that set no status, such as unlisted codes or an unparseable body, and
        // reports them as -2.
        if (TextUtils.isEmpty((CharSequence)result.state)) {
            ex.statusNo = -2;
            throw ex;
        }
        return result;
    }

    /**
     * Same endpoint and code handling as verifySmsCode, but posts the given rid instead of the
     * entry's and only reports whether the server answered 200. It neither parses the reply body
     * nor touches serverKey.
     */
    public static boolean verifySmsCodeFlag(final LoginEntry loginEntry, final long rid, final String reserved1) throws ApiException {
        final ApiException ex = new ApiException();
        if (!NetworkChecker.isConnected()) {
            ex.statusNo = -1;
            throw ex;
        }
        loginEntry.reserved1 = reserved1;
        return verifySmsCodeFlagInternal(loginEntry, rid, ex, UrlBuilder.joinUrl(HostConfig.getApiUrl(), String.format(Locale.ENGLISH, "/uc/acc/%s/verifysmscode?", URLEncoder.encode(loginEntry.hid))));
    }

    /**
     * Unlisted codes and unparseable bodies store nothing in the holder, so unless ex is reported
     * as failed the method ends at false.
     */
    private static boolean verifySmsCodeFlagInternal(final LoginEntry target, final long n, final ApiException ex, final String s) throws ApiException {
        final ResultHolder result = new ResultHolder();
        final ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onSuccess(final int n, final HttpResponse httpResponse) {
                final String lines = ResponseDecoder.readLines(httpResponse.stream);
                Logger.info("verifyCaptchaCode: " + lines + ", rid=" + target.rid);
                final JsonResponse parse = JsonResponse.parse(lines);
                if (parse != null) {
                    ex.responseCode = parse.header.code;
                    ex.errorCode = parse.header.code;
                    switch (parse.header.code) {
                        case 733:
                            ex.statusNo = -38;
                            ex.setDetailMessage(lines);
                            return;
                        case 720:
                            ex.statusNo = -23;
                            ex.setDetailMessage(lines);
                            return;
                        case 601:
                            ex.statusNo = -8;
                            break;
                        case 602:
                        case 400:
                            ex.statusNo = -7;
                            break;
                        case 200:
                            result.getAndSet(true);
                            break;
                    }
                }
            }

            @Override
            public void onFail(final int n, final HttpResponse httpResponse) {
                ex.responseCode = httpResponse.responseCode;
                if (n == -10) {
                    ex.statusNo = -5;
                    return;
                }
                if (n == -4) {
                    ex.statusNo = -6;
                    return;
                }
                ex.statusNo = -1;
            }
        };
        final String string = "rid=" + n + "&v=" + URLEncoder.encode(target.reserved1);
        Logger.info("Post: " + string);
        AccountApi.httpClient.post(s, string, responseCallback, 36, 3, 1);
        if (ex.hasFailed()) {
            throw ex;
        }
        final Object value = result.get();
        // Only the Boolean stored by the 200 branch can produce true.
        if (value instanceof Boolean) {
            return (boolean)value;
        }
        return false;
    }

    /**
     * Resend variant for a signed-in entry, the opposite precondition to resendSmsCode: a missing
     * or signed-out entry throws -3 even before the connectivity check. The given rid is posted
     * instead of the entry's, and no googleversion is sent.
     */
    public static LoginEntry resendSmsCodeByTime(final LoginEntry target, final String flow, final String smsType, final int n, final long rid) throws ApiException {
        final ApiException ex = new ApiException();
        if (target == null || !target.isLoggedIn()) {
            Logger.error("ERROR: it seems you havent login");
            ex.statusNo = -3;
            throw ex;
        }
        if (!NetworkChecker.isConnected()) {
            ex.statusNo = -1;
            throw ex;
        }
        final long time = checkRateLimit();
        if (time > 0L) {
            ex.statusNo = -6;
            throw ex;
        }
        target.reserved1 = null;
        target.retryCount = -1;
        final String joinUrl = UrlBuilder.joinUrl(HostConfig.getApiUrl(), String.format(Locale.ENGLISH, "/uc/acc/%s/resentsms?loc=%s&for=%s&type=%s&resenttime=%d&sv=1", URLEncoder.encode(target.hid), URLEncoder.encode(LocaleUtils.getPreferredLanguage()), flow, smsType, n));
        final ResultHolder result = new ResultHolder();
        final ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onSuccess(final int n, final HttpResponse httpResponse) {
                final String lines = ResponseDecoder.readLines(httpResponse.stream);
                Logger.info("resendVerificationCode: " + lines);
                final JsonResponse parse = JsonResponse.parse(lines);
                if (parse == null) {
                    target.retryCount = -1;
                    ex.statusNo = -2;
                    return;
                }
                // Stored before the switch, as in resendSmsCode, so a non-null holder means a body
                // was parsed.
                result.getAndSet(parse);
                ex.responseCode = parse.header.code;
                ex.errorCode = parse.header.code;
                switch (parse.header.code) {
                    case 200:
                        final Object response = parse.getResponse(4);
                        target.retryCount = (response != null) ? (int)response : -1;
                        Logger.info("resend verification code: " + target.pid + " success - " + response);
                        if (SimulationMode.simulateEnabled) {
                            SimulationMode.simulator.getSimulatedSms(target);
                            return;
                        }
                        break;
                    case 608:
                        ex.statusNo = -10;
                        return;
                    case 605:
                    case 606:
                        ex.statusNo = -6;
                        return;
                    // 623 maps to -7; here the case ends with break instead of return, which
                    // leaves the callback the same way.
                    case 623:
                        ex.statusNo = -7;
                        break;
                    default:
                        ex.statusNo = -2;
                        break;
                }
            }

            @Override
            public void onFail(final int n, final HttpResponse httpResponse) {
                ex.responseCode = httpResponse.responseCode;
                target.retryCount = -1;
                if (n == -10) {
                    ex.statusNo = -5;
                    return;
                }
                ex.statusNo = -1;
            }
        };
        final String string = "phoneaddr=" + URLEncoder.encode(target.phoneNumber) + "&rid=" + rid;
        Logger.info("post: " + string);
        AccountApi.httpClient.post(joinUrl, string, responseCallback, 36, 3, 1);
        if (ex.hasFailed()) {
            throw ex;
        }
        if (result.get() == null) {
            ex.statusNo = -2;
            throw ex;
        }
        // As in resendSmsCode, a 200 without a retry count returns null rather than throwing.
        if (target.retryCount < 0) {
            return null;
        }
        return target;
    }

    /**
     * Verifies a phone number with an external access token instead of an SMS code. The token is
     * stored in reserved1, so parseVerifyResult unmasks the server key with the token plus the
     * pid. No rate-limit check is made.
     */
    public static VerifyResult verifyAccountKit(final String phoneNumber, final String regionCode, final String accessToken) throws ApiException {
        final ApiException ex = new ApiException();
        if (!NetworkChecker.isConnected()) {
            ex.statusNo = -1;
            throw ex;
        }
        final LoginEntry register = LoginEntry.createRegistration(phoneNumber, regionCode, Build.DEVICE);
        if (register == null) {
            Logger.info("bad phone number supplied");
            ex.statusNo = -10;
            throw ex;
        }
        register.retryCount = -1;
        register.reserved1 = accessToken;
        final String language = URLEncoder.encode(LocaleUtils.getPreferredLanguage());
        // This path sends Build.MODEL as model, where the registration paths send Build.DEVICE.
        final String model = URLEncoder.encode(Build.MODEL);
        final String joinUrl = UrlBuilder.joinUrl(HostConfig.getApiUrl(), String.format(Locale.ENGLISH, "/uc/acc/akitfb/%s/verified?loc=%s&model=%s&vv=1", URLEncoder.encode(register.hid), URLEncoder.encode(language), model));
        final VerifyResult verifyResult = new VerifyResult();
        // newUser starts true and changes only when a 200 reply carries isNewUser.
        verifyResult.newUser = true;
        register.serverKey = null;
        final ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onFail(final int n, final HttpResponse httpResponse) {
                ex.responseCode = httpResponse.responseCode;
                if (DebugFlags.enabled) {
                    Logger.info("Account kit onFail : " + httpResponse.responseMessage + " " + ",lastException : " + httpResponse.error + " " + ",responseCode : " + httpResponse.responseCode);
                }
                if (n == -10) {
                    ex.statusNo = -5;
                    return;
                }
                ex.statusNo = -1;
            }

            @Override
            public void onSuccess(final int n, final HttpResponse httpResponse) {
                final String lines = ResponseDecoder.readLines(httpResponse.stream);
                Logger.info("Account kit verified : " + lines + ", rid=" + register.rid);
                final JsonResponse parse = JsonResponse.parse(lines);
                if (parse != null) {
                    ex.responseCode = parse.header.code;
                    ex.errorCode = parse.header.code;
                    // Uses the verifySmsCode mapping plus 633 to -36 and 711 to -21.
                    switch (parse.header.code) {
                        case 733:
                            ex.statusNo = -38;
                            ex.setDetailMessage(lines);
                            return;
                        case 720:
                            ex.statusNo = -23;
                            ex.setDetailMessage(lines);
                            return;
                        case 633:
                            ex.statusNo = -36;
                            break;
                        case 601:
                            ex.statusNo = -8;
                            break;
                        case 602:
                        case 400:
                            ex.statusNo = -7;
                            break;
                        case 711:
                            ex.statusNo = -21;
                            break;
                        case 200:
                            parseVerifyResult(parse, ex, verifyResult, register);
                            // Slot 1 is read again after parseVerifyResult to pick up isNewUser,
                            // which parseVerifyResult does not copy into the result.
                            final JSONObject jsonObject = (JSONObject)parse.getResponse(1);
                            if (jsonObject != null && jsonObject.has("isNewUser")) {
                                verifyResult.newUser = jsonObject.optBoolean("isNewUser", true);
                                break;
                            }
                            break;
                    }
                }
            }
        };
        // The body holds the rid, the URL-encoded token, the client version and client type
        // android.
        final String string = "rid=" + register.rid + "&access_token=" + URLEncoder.encode(accessToken) + "&clientver=" + URLEncoder.encode(AppInfo.getVersionName()) + "&clienttype=" + "android";
        if (DebugFlags.enabled) {
            Logger.info("Account kit Post: " + string);
            Logger.info("Account kit url : " + joinUrl);
        }
        AccountApi.httpClient.post(joinUrl, string, responseCallback, 36, 3, 1);
        if (ex.hasFailed()) {
            throw ex;
        }
        // A reply that set neither a failure nor a state is reported as -2.
        if (TextUtils.isEmpty(verifyResult.state)) {
            ex.statusNo = -2;
            throw ex;
        }
        return verifyResult;
    }

    /**
     * Shared 200 handler for the verify calls. Slot 1 must be a JSONObject, and its state,
     * defaulting to SUCCESS when absent, picks the branch. SUCCESS unmasks the ikey found in info.
     * AREYOUHIM puts the info text in data. Other states leave data null but state set, which the
     * callers that test only for an empty state accept.
     */
    private static void parseVerifyResult(final JsonResponse jsonResponse, final ApiException ex, final VerifyResult verifyResult, final LoginEntry loginEntry) {
        final JSONObject jsonObject = (JSONObject)jsonResponse.getResponse(1);
        if (jsonObject == null) {
            ex.statusNo = -2;
            return;
        }
        verifyResult.state = jsonObject.optString("state", "SUCCESS");
        if ("SUCCESS".equals(verifyResult.state)) {
            // The secret is whatever reserved1 holds when the reply arrives: the SMS code after
            // verifySmsCode, or the access token after verifyAccountKit.
            parseIkey(ex, loginEntry, jsonObject.optJSONObject("info"), loginEntry.reserved1 + loginEntry.pid, verifyResult);
        }
        else if ("AREYOUHIM".equals(verifyResult.state)) {
            final String optString = jsonObject.optString("info", "");
            verifyResult.data = optString;
        }
    }

    /**
     * Validates and unmasks the server key carried in a SUCCESS info object. A null object, a vuid
     * of -1 or an empty ikey sets -2, and a mask shorter than the key sets -7. On success it
     * writes serverKey, reserved3 and data.
     */
    static void parseIkey(final ApiException ex, final LoginEntry loginEntry, final JSONObject jsonObject, final String s, final VerifyResult verifyResult) {
        if (jsonObject == null) {
            Logger.info("unable to parse ikey from null ojbect");
            ex.statusNo = -2;
            return;
        }
        final long optLong = jsonObject.optLong("vuid", -1L);
        // authTs is written before the check, so a missing vuid leaves -1 in the entry.
        loginEntry.authTs = optLong;
        if (optLong == -1L) {
            ex.statusNo = -2;
            return;
        }
        final String optString = jsonObject.optString("ikey");
        if (TextUtils.isEmpty((CharSequence)optString)) {
            Logger.info("Missing ikey on receive SUCCESS");
            ex.statusNo = -2;
            return;
        }
        byte[] bytes = null;
        try {
            // A hex string that fails to decode, or decodes to nothing, ends the method with no
            // status and without writing serverKey, data or reserved3.
            bytes = HexCodec.hexToBytes(optString);
        }
        catch (Exception ignored) {
        }
        if (bytes == null || bytes.length == 0) {
            return;
        }
        Logger.info("raw ikey: " + bytes.length + "bytes");
        // The mask is the SHA-1 helper's output over s. It must cover every key byte, since each
        // key byte is paired with the mask byte at the same index.
        final byte[] sha1StringBytes = Md5Util.sha1StringBytes(s);
        if (sha1StringBytes.length < bytes.length) {
            ex.statusNo = -7;
            return;
        }
        // the server key arrives XOR-masked with the SHA-1 of the given secret
        final byte[] serverKey = new byte[bytes.length];
        // Example: key byte 0x3C with mask byte 0x0F gives 0x33, and XOR with the same mask gives
        // 0x3C back, so masking and unmasking are the same operation.
        for (int i = 0; i < bytes.length; ++i) {
            serverKey[i] = (byte)(bytes[i] ^ sha1StringBytes[i]);
        }
        loginEntry.serverKey = serverKey;
        // isnewuser is an integer flag here: 1 gives true, and any other value or absence gives
        // false.
        loginEntry.reserved3 = (jsonObject.optInt("isnewuser", 0) == 1);
        verifyResult.data = loginEntry;
    }

    /**
     * Posts an email address for the entry to emailaddrcheck with trytime n, resetpass=1, the
     * device model and the language, and returns the parsed verify result.
     */
    public static VerifyResult checkEmailAddress(final LoginEntry loginEntry, final String emailAddress, final int n) throws ApiException {
        final ApiException ex = new ApiException();
        if (!NetworkChecker.isConnected()) {
            ex.statusNo = -1;
            throw ex;
        }
        return checkEmailAddressInternal(ex, loginEntry, UrlBuilder.joinUrl(HostConfig.getApiUrl(), String.format(Locale.ENGLISH, "/uc/acc/%s/emailaddrcheck?trytime=%d", URLEncoder.encode(loginEntry.hid), n) + "&resetpass=1" + "&model=" + URLEncoder.encode(Build.MODEL) + "&loc=" + URLEncoder.encode(LocaleUtils.getPreferredLanguage())), "rid=" + loginEntry.rid + "&mailaddr=" + URLEncoder.encode(emailAddress));
    }

    /**
     * 611 maps to -6. 610 and 400 end with statusNo -8, since the second assignment is the one
     * that stays. 200 goes through parseVerifyResult, which can unmask a server key using the
     * entry's reserved1. Other codes and unparseable bodies fall through to the empty-state -2.
     */
    private static VerifyResult checkEmailAddressInternal(final ApiException ex, final LoginEntry target, final String url, final String str) throws ApiException {
        final VerifyResult verifyResult = new VerifyResult();
        final ResultHolder resultHolder = new ResultHolder();
        final ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onSuccess(final int n, final HttpResponse httpResponse) {
                final String lines = ResponseDecoder.readLines(httpResponse.stream);
                Logger.info("internalCheckEmailAddress: " + lines + ", rid=" + target.rid);
                final JsonResponse parse = JsonResponse.parse(lines);
                if (parse != null) {
                    ex.responseCode = parse.header.code;
                    ex.errorCode = parse.header.code;
                    switch (parse.header.code) {
                        case 611:
                            ex.statusNo = -6;
                            return;
                        case 610:
                        case 400:
                            ex.statusNo = -7;
                            ex.statusNo = -8;
                            return;
                        case 200:
                            parseVerifyResult(parse, ex, verifyResult, target);
                            break;
                    }
                }
            }

            @Override
            public void onFail(final int n, final HttpResponse httpResponse) {
                ex.responseCode = httpResponse.responseCode;
                if (n == -10) {
                    ex.statusNo = -5;
                    return;
                }
                ex.statusNo = -1;
            }
        };
        Logger.info("Post: " + str);
        AccountApi.httpClient.post(url, str, responseCallback, 36, 3, 1);
        if (ex.hasFailed()) {
            throw ex;
        }
        if (TextUtils.isEmpty((CharSequence)verifyResult.state)) {
            ex.statusNo = -2;
            throw ex;
        }
        return verifyResult;
    }

    /**
     * Starts an SMS-based password reset for a phone number: it builds a fresh entry, posts to
     * resetpassreq and returns the entry once the server sent a retry count. Unlike register, no
     * password and no vv flag are sent.
     */
    public static LoginEntry startResetPassword(final String phoneNumber, final String regionCode, final String googleVersionName) throws ApiException {
        final ApiException ex = new ApiException();
        if (!NetworkChecker.isConnected()) {
            ex.statusNo = -1;
            throw ex;
        }
        final long time = checkRateLimit();
        if (time > 0L) {
            ex.statusNo = -6;
            throw ex;
        }
        final String deviceName = Build.DEVICE;
        final LoginEntry register = LoginEntry.createRegistration(phoneNumber, regionCode, deviceName);
        if (register == null) {
            ex.statusNo = -10;
            throw ex;
        }
        register.reserved1 = null;
        register.retryCount = -1;
        final String apiUrl = HostConfig.getApiUrl();
        String requestPath = String.format(Locale.ENGLISH, "/uc/acc/%s/resetpassreq?model=%s&loc=%s", URLEncoder.encode(register.hid), URLEncoder.encode(deviceName), URLEncoder.encode(LocaleUtils.getPreferredLanguage()));
        if (SimulationMode.simulateEnabled) {
            Logger.info("startResetPasswordAndRegister in dev simulation mode: do not send sms from server");
            requestPath += "&realsent=0";
        }
        final String joinUrl = UrlBuilder.joinUrl(apiUrl, requestPath);
        final ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onSuccess(final int n, final HttpResponse httpResponse) {
                final String lines = ResponseDecoder.readLines(httpResponse.stream);
                Logger.info("startResetPasswordAndRegister: " + lines);
                final JsonResponse parse = JsonResponse.parse(lines);
                if (parse == null) {
                    register.retryCount = -1;
                    ex.statusNo = -2;
                    return;
                }
                ex.responseCode = parse.header.code;
                ex.errorCode = parse.header.code;
                // 703 maps to -9, 605 and 606 to -6, 623 to -7, and any other non-200 code to -2.
                switch (parse.header.code) {
                    case 703:
                        ex.statusNo = -9;
                        return;
                    case 605:
                    case 606:
                        ex.statusNo = -6;
                        return;
                    case 623:
                        ex.statusNo = -7;
                        return;
                    case 200:
                        final Object response = parse.getResponse(4);
                        register.retryCount = (response != null) ? (int) response : -1;
                        Logger.info("Reset password & login: " + register.pid + " success - " + response);
                        if (SimulationMode.simulateEnabled) {
                            SimulationMode.simulator.getSimulatedSms(register);
                            return;
                        }
                        break;
                    default:
                        ex.statusNo = -2;
                        break;
                }
            }

            @Override
            public void onFail(final int n, final HttpResponse httpResponse) {
                ex.responseCode = httpResponse.responseCode;
                register.retryCount = -1;
                if (n == -10) {
                    ex.statusNo = -5;
                    return;
                }
                ex.statusNo = -1;
            }
        };
        final String string = "phoneaddr=" + URLEncoder.encode(register.phoneNumber) + "&rid=" + register.rid + "&googleversion=" + googleVersionName;
        Logger.info("post: " + string);
        AccountApi.httpClient.post(joinUrl, string, responseCallback, 36, 3, 1);
        // Also throws when no failure was mapped but slot 4 was missing, because the count is
        // still -1.
        if (ex.hasFailed() || register.retryCount < 0) {
            throw ex;
        }
        return register;
    }

    /**
     * Requests a reset email for an account id without any LoginEntry, so the path has no hid.
     * Returns true only when the reply state is EMAILSENT. Because a missing state defaults to
     * SUCCESS, a 200 without a state returns false.
     */
    public static boolean resetPasswordByEmail(final long rid, final String mailAddr, final int n) throws ApiException {
        final ApiException ex = new ApiException();
        if (!NetworkChecker.isConnected()) {
            ex.statusNo = -1;
            throw ex;
        }
        final long time = checkRateLimit();
        if (time > 0L) {
            ex.statusNo = -6;
            throw ex;
        }
        final String joinUrl = UrlBuilder.joinUrl(HostConfig.getApiUrl(), String.format(Locale.ENGLISH, "/uc/acc/web/resetbyemail?trytime=%d&model=%s&loc=%s", n, URLEncoder.encode(Build.DEVICE), URLEncoder.encode(LocaleUtils.getPreferredLanguage())));
        final ResultHolder result = new ResultHolder();
        final ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onSuccess(final int n, final HttpResponse httpResponse) {
                final String lines = ResponseDecoder.readLines(httpResponse.stream);
                Logger.info("resetPasswordByEmail: " + lines);
                final JsonResponse parse = JsonResponse.parse(lines);
                if (parse == null) {
                    ex.statusNo =  -2;
                    return;
                }
                ex.responseCode = parse.header.code;
                ex.errorCode = parse.header.code;
                switch (parse.header.code) {
                    // 611 maps to -6, 610 to -9, and any other non-200 code to -2.
                    case 611:
                        ex.statusNo = -6;
                        return;
                    case 610:
                        ex.statusNo = -9;
                        return;
                    case 200:
                        final JSONObject jsonObject = (JSONObject)parse.getResponse(1);
                        if (jsonObject == null) {
                            ex.statusNo =  -2;
                            return;
                        }
                        Logger.info("recovery account by Email: " + rid + " success - " + jsonObject);
                        final String optString = jsonObject.optString("state", "SUCCESS");
                        result.getAndSet(optString);
                        break;
                    default:
                        ex.statusNo = -2;
                        break;
                }
            }

            @Override
            public void onFail(final int n, final HttpResponse httpResponse) {
                ex.responseCode = httpResponse.responseCode;
                if (n == -10) {
                    ex.statusNo = -5;
                    return;
                }
                ex.statusNo = -1;
            }
        };
        // A null address ends up in the body as the text null through string concatenation.
        final String string = "rid=" + rid + "&mailaddr=" + (mailAddr == null ? null : URLEncoder.encode(mailAddr));
        Logger.info("post: " + string);
        AccountApi.httpClient.post(joinUrl, string, responseCallback, 36, 3, 1);
        if (ex.hasFailed()) {
            throw ex;
        }
        return "EMAILSENT".equals((String)result.get());
    }

    /**
     * Completes an SMS reset: posts the code as v and the new password s, hashed with the pid. The
     * null check on the entry comes after the rate-limit check, so even a null entry counts
     * against the limit. Returns true only when the reply state is SUCCESS, whether sent or
     * defaulted.
     */
    public static boolean resetPasswordFinal(final LoginEntry loginEntry, final String verifyCode, final String s) throws ApiException {
        final VerifyResult verifyResult = new VerifyResult();
        final ApiException ex = new ApiException();
        if (!NetworkChecker.isConnected()) {
            ex.statusNo = -1;
            throw ex;
        }
        final long time = checkRateLimit();
        if (time > 0L) {
            ex.statusNo = -6;
            throw ex;
        }
        if (loginEntry == null) {
            ex.statusNo = -7;
            throw ex;
        }
        final String joinUrl = UrlBuilder.joinUrl(HostConfig.getApiUrl(), String.format(Locale.ENGLISH, "/uc/acc/%s/resetpass?", URLEncoder.encode(loginEntry.hid)));
        final ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onSuccess(final int n, final HttpResponse httpResponse) {
                final String lines = ResponseDecoder.readLines(httpResponse.stream);
                Logger.info("resetPasswordFinal: " + lines);
                final JsonResponse parse = JsonResponse.parse(lines);
                if (parse != null) {
                    ex.responseCode = parse.header.code;
                    ex.errorCode = parse.header.code;
                    switch (parse.header.code) {
                        case 733:
                            ex.statusNo = -38;
                            ex.setDetailMessage(lines);
                            return;
                        case 200:
                            // parseVerifyResult may also unmask a server key here, with the
                            // entry's reserved1 plus the pid as the secret.
                            parseVerifyResult(parse, ex, verifyResult, loginEntry);
                            return;
                        case 720:
                            ex.statusNo = -23;
                            ex.setDetailMessage(lines);
                            return;
                        // Every code other than 733, 720 and 200 maps to -7 here.
                        default:
                            ex.statusNo = -7;
                            break;
                    }
                    return;
                }
                ex.statusNo = -2;
            }

            @Override
            public void onFail(final int n, final HttpResponse httpResponse) {
                ex.responseCode = httpResponse.responseCode;
                if (n == -10) {
                    ex.statusNo = -5;
                    return;
                }
                ex.statusNo = -1;
            }
        };
        final String str = "phoneaddr=" + URLEncoder.encode(loginEntry.phoneNumber) + "&rid=" + loginEntry.rid + "&v=" + verifyCode;
        // The log line runs before the password is appended, so only the phone number, rid and
        // code are logged.
        Logger.info("post: " + str);
        final String string = str + "&password=" + PasswordUtil.hashPassword(s, loginEntry.pid);
        AccountApi.httpClient.post(joinUrl, string, responseCallback, 36, 3, 1);
        if (ex.hasFailed()) {
            throw ex;
        }
        return "SUCCESS".equals(verifyResult.state);
    }

    /**
     * Checks a password with the server. Local validation runs before rate limiting, so a
     * malformed password is rejected as -8 without using a slot. Returns true whenever ex reports
     * no failure afterwards.
     */
    public static boolean verifyPassword(final LoginEntry loginEntry, final String password) throws ApiException {
        final ApiException ex = new ApiException();
        if (!NetworkChecker.isConnected()) {
            ex.statusNo = -1;
            throw ex;
        }
        if (PasswordUtil.validatePassword(password) != 0) {
            ex.statusNo = -8;
            throw ex;
        }
        final long time = checkRateLimit();
        if (time > 0L) {
            ex.statusNo = -6;
            throw ex;
        }
        final String joinUrl = UrlBuilder.joinUrl(HostConfig.getApiUrl(), String.format(Locale.ENGLISH, "/uc/acc/%s/verifypassword?", URLEncoder.encode(loginEntry.hid)));
        final ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onSuccess(final int n, final HttpResponse httpResponse) {
                final String lines = ResponseDecoder.readLines(httpResponse.stream);
                Logger.info("verifyPassword: " + lines);
                final JsonResponse parse = JsonResponse.parse(lines);
                if (parse != null) {
                    ex.responseCode = parse.header.code;
                    ex.errorCode = parse.header.code;
                    // A 200 explicitly sets statusNo to 0. 622 maps to -6, 621 to -8, and anything
                    // else to -2.
                    switch (parse.header.code) {
                        case 200:
                            ex.statusNo = 0;
                            break;
                        case 622:
                            ex.statusNo = -6;
                            break;
                        case 621:
                            ex.statusNo = -8;
                            break;
                        default:
                            ex.statusNo = -2;
                            break;
                    }
                    return;
                }
                ex.statusNo = -2;
            }

            @Override
            public void onFail(final int n, final HttpResponse httpResponse) {
                ex.responseCode = httpResponse.responseCode;
                if (n == -10) {
                    ex.statusNo = -5;
                    return;
                }
                ex.statusNo = -1;
            }
        };
        final String string = "password=" + PasswordUtil.hashPassword(password, loginEntry.pid) + "&rid=" + loginEntry.rid;
        AccountApi.httpClient.post(joinUrl, string, responseCallback, 36, 3, 1);
        if (ex.hasFailed()) {
            throw ex;
        }
        return true;
    }

    /**
     * Fetches the entry's email address and its verification flag, writes them into extraInfo and
     * extraStatus, and returns the flag.
     */
    public static boolean getEmailStatus(final LoginEntry loginEntry) throws ApiException {
        final ApiException ex = new ApiException();
        if (!NetworkChecker.isConnected()) {
            ex.statusNo = -1;
            throw ex;
        }
        final String joinUrl = UrlBuilder.joinUrl(HostConfig.getApiUrl(), String.format(Locale.ENGLISH, "/uc/acc/%s/getemail?", URLEncoder.encode(loginEntry.hid)));
        final ResultHolder result = new ResultHolder();
        final ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onSuccess(final int n, final HttpResponse httpResponse) {
                final String lines = ResponseDecoder.readLines(httpResponse.stream);
                Logger.info("getEmailStatus: " + lines);
                final JsonResponse parse = JsonResponse.parse(lines);
                if (parse != null) {
                    ex.responseCode = parse.header.code;
                    if (parse.header.code != 200) {
                        ex.statusNo = -2;
                        return;
                    }
                    final JSONObject jsonObject = (JSONObject)parse.getResponse(1);
                    if (jsonObject == null) {
                        ex.statusNo =  -2;
                        return;
                    }
                    // A non-empty addr with verified false gives extraStatus 1, and with verified
                    // true gives 2. An empty addr makes extraInfo empty but keeps the previous
                    // extraStatus.
                    loginEntry.extraInfo = jsonObject.optString("addr", "");
                    final boolean optBoolean = jsonObject.optBoolean("verified", false);
                    if (!TextUtils.isEmpty((CharSequence)loginEntry.extraInfo)) {
                        if (optBoolean) {
                            loginEntry.extraStatus = 2;
                        } else {
                            loginEntry.extraStatus = 1;
                        }
                    }
                    result.getAndSet(optBoolean);
                    return;
                }
                ex.statusNo = -2;
            }

            @Override
            public void onFail(final int n, final HttpResponse httpResponse) {
                // This onFail marks the retry count -1 but does not record the HTTP status.
                loginEntry.retryCount = -1;
                if (n == -10) {
                    ex.statusNo = -5;
                    return;
                }
                ex.statusNo = -1;
            }
        };
        final String string = "phoneaddr=" + URLEncoder.encode(loginEntry.phoneNumber) + "&rid=" + loginEntry.rid;
        Logger.info("post: " + string);
        AccountApi.httpClient.post(joinUrl, string, responseCallback, 36, 3, 1);
        if (ex.hasFailed()) {
            throw ex;
        }
        final Object value = result.get();
        return value != null && (boolean)value;
    }

    /**
     * Submits a new email address for verification, with the address in the query, n as retrytime
     * and the hashed password in the body. Returns true only on 200.
     */
    public static boolean sendEmailVerification(final LoginEntry loginEntry, final String emailAddress, final String password, final int n) throws ApiException {
        final ApiException ex = new ApiException();
        if (!NetworkChecker.isConnected()) {
            ex.statusNo = -1;
            throw ex;
        }
        final String joinUrl = UrlBuilder.joinUrl(HostConfig.getApiUrl(), String.format(Locale.ENGLISH, "/uc/acc/%s/preverifymail?addr=%s&loc=%s&retrytime=%d", URLEncoder.encode(loginEntry.hid), URLEncoder.encode(emailAddress), URLEncoder.encode(LocaleUtils.getPreferredLanguage()), n));
        final ResultHolder result = new ResultHolder();
        final ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onSuccess(final int n, final HttpResponse httpResponse) {
                final String lines = ResponseDecoder.readLines(httpResponse.stream);
                Logger.info("sendEmailVerification: " + lines);
                final JsonResponse parse = JsonResponse.parse(lines);
                if (parse != null) {
                    ex.responseCode = parse.header.code;
                    ex.errorCode = parse.header.code;
                    // 622 maps to -6, 621 and 612 to -8, 624 to -22, 400 to -37, and anything else
                    // to -2.
                    switch (parse.header.code) {
                        case 622:
                            ex.statusNo = -6;
                            return;
                        case 621:
                            ex.statusNo = -8;
                            return;
                        default:
                            ex.statusNo = -2;
                            return;
                        case 624:
                            ex.statusNo = -22;
                            return;
                        case 612:
                            ex.statusNo = -8;
                            return;
                        case 400:
                            ex.statusNo = -37;
                            return;
                        case 200:
                            result.getAndSet(true);
                            break;
                    }
                    return;
                }
                ex.statusNo = -2;
            }

            @Override
            public void onFail(final int n, final HttpResponse httpResponse) {
                Logger.info("sendEmailVerification reason:" + n + ",result:" + httpResponse);
                ex.responseCode = httpResponse.responseCode;
                loginEntry.retryCount = -1;
                if (n == -10) {
                    ex.statusNo = -5;
                    return;
                }
                ex.statusNo = -1;
            }
        };
        final String string = "rid=" + loginEntry.rid;
        // Logged before the password is appended, so only the rid reaches the log.
        Logger.info("post: " + string);
        final String string2 = string + "&password=" + PasswordUtil.hashPassword(password, loginEntry.pid);
        AccountApi.httpClient.post(joinUrl, string2, responseCallback, 36, 3, 1);
        if (ex.hasFailed()) {
            throw ex;
        }
        final Object value = result.get();
        return value != null && (boolean)value;
    }

    /**
     * Resends the verification mail. 613 is stored as statusNo 613 itself rather than as a
     * negative code, and any other non-200 code becomes -2.
     */
    public static boolean resendEmailVerification(final LoginEntry loginEntry) throws ApiException {
        final ApiException ex = new ApiException();
        if (!NetworkChecker.isConnected()) {
            ex.statusNo = -1;
            throw ex;
        }
        final String joinUrl = UrlBuilder.joinUrl(HostConfig.getApiUrl(), String.format(Locale.ENGLISH, "/uc/acc/%s/resentverifymail?loc=%s", URLEncoder.encode(loginEntry.hid), URLEncoder.encode(LocaleUtils.getPreferredLanguage())));
        final ResultHolder result = new ResultHolder();
        final ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onSuccess(final int n, final HttpResponse httpResponse) {
                final String lines = ResponseDecoder.readLines(httpResponse.stream);
                Logger.info("resendEmailVerification: " + lines);
                final JsonResponse parse = JsonResponse.parse(lines);
                if (parse != null) {
                    ex.responseCode = parse.header.code;
                    ex.errorCode = parse.header.code;
                    switch (parse.header.code) {
                        case 613:
                            ex.statusNo = 613;
                            return;
                        default:
                            ex.statusNo = -2;
                            return;
                        case 200:
                            result.getAndSet(true);
                            break;
                    }
                    return;
                }
                ex.statusNo = -2;
            }

            @Override
            public void onFail(final int n, final HttpResponse httpResponse) {
                ex.responseCode = httpResponse.responseCode;
                if (n == -10) {
                    ex.statusNo = -5;
                    return;
                }
                ex.statusNo = -1;
            }
        };
        final String string = "rid=" + loginEntry.rid;
        Logger.info("post: " + string);
        AccountApi.httpClient.post(joinUrl, string, responseCallback, 36, 3, 1);
        if (ex.hasFailed()) {
            throw ex;
        }
        final Object value = result.get();
        return value != null && (boolean)value;
    }

    /**
     * The new password must pass validatePassword; the old one is validated only when non-empty.
     * An empty old password adds upempty=1, giving the path changepassword?&upempty=1. The old
     * password is hashed with computeSha1Hash directly, so an empty value is still hashed, while
     * the new one goes through hashPassword.
     */
    public static boolean changePassword(final LoginEntry loginEntry, final String oldPassword, final String newPassword) throws ApiException {
        final ApiException ex = new ApiException();
        if (!NetworkChecker.isConnected()) {
            ex.statusNo = -1;
            throw ex;
        }
        final int validatePassword = PasswordUtil.validatePassword(newPassword);
        if (validatePassword != 0) {
            Logger.error("password pre-check failed new: " + validatePassword);
            ex.statusNo = -8;
            throw ex;
        }
        if (!TextUtils.isEmpty((CharSequence)oldPassword) && PasswordUtil.validatePassword(oldPassword) != 0) {
            Logger.error("password pre-check failed old: " + validatePassword);
            ex.statusNo = -8;
            throw ex;
        }
        String joinUrl = HostConfig.getApiUrl();
        String requestPath = String.format(Locale.ENGLISH, "/uc/acc/%s/changepassword?", URLEncoder.encode(loginEntry.hid));
        if (TextUtils.isEmpty((CharSequence)oldPassword)) {
            requestPath += "&upempty=1";
        }
        joinUrl = UrlBuilder.joinUrl(joinUrl, requestPath);
        final ResultHolder result = new ResultHolder();
        final ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onSuccess(final int n, final HttpResponse httpResponse) {
                final String lines = ResponseDecoder.readLines(httpResponse.stream);
                Logger.info("changePassword: " + lines);
                final JsonResponse parse = JsonResponse.parse(lines);
                if (parse != null) {
                    ex.responseCode = parse.header.code;
                    // 622 maps to -6, 621 to -8, and anything else besides 200 to -2.
                    switch (parse.header.code) {
                        case 622:
                            ex.statusNo = -6;
                            return;
                        case 621:
                            ex.statusNo = -8;
                            return;
                        default:
                            ex.statusNo = -2;
                            return;
                        case 200:
                            result.getAndSet(true);
                            break;
                    }
                    return;
                }
                ex.statusNo = -2;
            }

            @Override
            public void onFail(final int n, final HttpResponse httpResponse) {
                loginEntry.retryCount = -1;
                if (n == -10) {
                    ex.statusNo = -5;
                    return;
                }
                ex.statusNo = -1;
            }
        };
        String string = "rid=" + loginEntry.rid;
        Logger.info("post: " + string);
        string = string + "&password=" + PasswordUtil.computeSha1Hash(oldPassword, loginEntry.pid);
        final String body = string + "&newpass=" + PasswordUtil.hashPassword(newPassword, loginEntry.pid);
        AccountApi.httpClient.post(joinUrl, body, responseCallback, 36, 3, 1);
        if (ex.hasFailed()) {
            throw ex;
        }
        final Object value = result.get();
        return value != null && (boolean)value;
    }

    /**
     * Deletes the signed-in account through the IM host, with n and c query values that the codec
     * builds from the server time, the pid and serverKey, and with no body. The holder starts
     * false and only a 200 sets it true, so any other parsed code returns false without throwing.
     */
    public static boolean deleteMeAccount(final LoginEntry loginEntry) throws ApiException {
        final ApiException ex = new ApiException();
        if (!NetworkChecker.isConnected()) {
            ex.statusNo = -1;
            throw ex;
        }
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            Logger.error("ERROR: it seems you havent login");
            ex.statusNo = -3;
            throw ex;
        }
        final long serverTime = loginEntry.getServerTime();
        // One serverTime value feeds both encoded parameters, so n and c describe the same moment.
        final String encodeXor = UrlBuilder.codec.encodeXor(serverTime, loginEntry.serverKey);
        final String encodeXorPair = UrlBuilder.codec.encodeXorPair(serverTime, loginEntry.pid, loginEntry.serverKey);
        final String joinUrl = UrlBuilder.joinUrl(HostConfig.getImUrl(), String.format(Locale.ENGLISH, "/uc/acc/%s/__deleteme?n=%s&c=%s", URLEncoder.encode(loginEntry.hid), encodeXor, encodeXorPair));
        final ResultHolder result = new ResultHolder();
        result.getAndSet(Boolean.FALSE);
        final ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onSuccess(final int n, final HttpResponse httpResponse) {
                final String lines = ResponseDecoder.readLines(httpResponse.stream);
                Logger.info("__deleteMe : " + lines);
                final JsonResponse parse = JsonResponse.parse(lines);
                if (parse != null) {
                    ex.responseCode = parse.header.code;
                    if (parse.header.code == 200) {
                        result.getAndSet(Boolean.TRUE);
                    }
                }
            }

            @Override
            public void onFail(final int n, final HttpResponse httpResponse) {
                if (n == -10) {
                    ex.statusNo = -5;
                }
                else {
                    ex.statusNo = -1;
                }
                result.getAndSet(Boolean.FALSE);
            }
        };
        // Uses the post overload without a form body.
        AccountApi.httpClient.post(joinUrl, responseCallback, 0L, -1L, 36);
        if (ex.hasFailed()) {
            throw ex;
        }
        final Object value = result.get();
        return value != null && value instanceof Boolean && (boolean)value;
    }

    /**
     * Asks the server about a phone number without an account session. It builds an entry only to
     * obtain its hid, posts it as user, and returns the JSONObject from slot 1 of a 200 reply, or
     * null.
     */
    public static JSONObject checkUser(final String regionCode, final String phoneNumber) throws ApiException {
        final ApiException ex = new ApiException();
        if (!NetworkChecker.isConnected()) {
            ex.statusNo = -1;
            throw ex;
        }
        final String deviceName = Build.DEVICE;
        final LoginEntry register = LoginEntry.createRegistration(phoneNumber, regionCode, deviceName);
        if (register == null) {
            Logger.info("bad phone number supplied");
            ex.statusNo = -10;
            throw ex;
        }
        register.reserved1 = null;
        register.retryCount = -1;
        final String language = LocaleUtils.getPreferredLanguage();
        final String url = UrlBuilder.joinUrl(HostConfig.getApiUrl(), String.format(Locale.ENGLISH, "/uc/_acc/checkuser/verifyuser?loc=%s&model=%s", URLEncoder.encode(language), URLEncoder.encode(deviceName)));
        final ResultHolder result = new ResultHolder();
        final ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onSuccess(final int n, final HttpResponse httpResponse) {
                final String lines = ResponseDecoder.readLines(httpResponse.stream);
                if (DebugFlags.enabled) {
                    Logger.info("[JING] CheckUser checkUser: " + lines);
                }
                final JsonResponse parse = JsonResponse.parse(lines);
                if (parse != null) {
                    ex.responseCode = parse.header.code;
                    ex.errorCode = parse.header.code;
                    // 733 and 720 keep the body as the detail message, 400 is stored as statusNo
                    // 400 unchanged, and other non-200 codes become -2.
                    switch (parse.header.code) {
                        case 733:
                            ex.statusNo = -38;
                            ex.setDetailMessage(lines);
                            return;
                        case 720:
                            ex.statusNo = -23;
                            ex.setDetailMessage(lines);
                            return;
                        case 400:
                            ex.statusNo = 400;
                            return;
                        default:
                            ex.statusNo = -2;
                            return;
                        case 200:
                            result.getAndSet(parse.getResponse(1));
                            break;
                    }
                    return;
                }
                ex.statusNo = -2;
            }

            @Override
            public void onFail(final int n, final HttpResponse httpResponse) {
                ex.responseCode = httpResponse.responseCode;
                Logger.info("[JING] CheckUser onFail : " + httpResponse.error);
                register.retryCount = -1;
                if (n == -10) {
                    ex.statusNo = -5;
                    return;
                }
                ex.statusNo = -1;
            }
        };
        final String string = "user=" + register.hid;
        if (DebugFlags.enabled) {
            Logger.info("[JING] CheckUser post: " + string + " ," + "url : " + url);
        }
        AccountApi.httpClient.post(url, string, responseCallback, 36, 3, 1);
        if (ex.hasFailed()) {
            throw ex;
        }
        final Object value = result.get();
        if (value != null) {
            return (JSONObject)value;
        }
        return null;
    }

    /**
     * Derives the region and national number from the entry's hid, runs checkUser with them and
     * returns its pass field. A null entry gives -3, a number too short to cut gives -10, and a
     * null reply or a missing pass field gives -2. There is no connectivity check here; checkUser
     * makes its own.
     */
    public static boolean checkPassPassed(final LoginEntry loginEntry) throws ApiException {
        final ApiException ex = new ApiException();
        if (loginEntry == null) {
            ex.statusNo = -3;
            throw ex;
        }
        final String regionForHid = IdUtils.getRegionForHid(loginEntry.hid);
        final String hidToInternationalNumber = IdUtils.hidToInternationalNumber(loginEntry.hid);
        final String callingCodeForRegion = IdUtils.getCallingCodeForRegion(regionForHid);
        final String substring;
        try {
            // Skips one leading character plus the calling code: for +441234567890 with calling
            // code 44 the cut starts at index 3 and leaves 1234567890.
            substring = hidToInternationalNumber.substring(callingCodeForRegion.length() + 1);
        }
        catch (IndexOutOfBoundsException ex2) {
            Logger.info("[JING] IndexOutOfBoundsException:" + ex2.getMessage());
            ex.statusNo = -10;
            throw ex;
        }
        catch (Throwable t) {
            Logger.info("[JING] Unknown error:" + t.getMessage());
            ex.statusNo = -10;
            throw ex;
        }
        final JSONObject checkUser = checkUser(regionForHid, substring);
        if (checkUser == null) {
            ex.statusNo = -2;
            throw ex;
        }
        try {
            return checkUser.getBoolean("pass");
        }
        catch (JSONException ex3) {
            Logger.info("[JING] JSONException:" + ex3.getMessage());
            ex.statusNo = -2;
            throw ex;
        }
    }

    /**
     * Sets a password for an entry without sending an old one. The path carries n and c from the
     * codec as in deleteMeAccount, and the body is only the hashed password. Returns true only on
     * 200; 622 maps to -6 and other codes to -2.
     */
    public static boolean setPassword(final LoginEntry loginEntry, final String password) throws ApiException {
        final ApiException ex = new ApiException();
        if (!NetworkChecker.isConnected()) {
            ex.statusNo = -1;
            throw ex;
        }
        final int validatePassword = PasswordUtil.validatePassword(password);
        if (validatePassword != 0) {
            Logger.error("password pre-check failed check result: " + validatePassword);
            ex.statusNo = -8;
            throw ex;
        }
        final long serverTime = loginEntry.getServerTime();
        final String encodeXor = UrlBuilder.codec.encodeXor(serverTime, loginEntry.serverKey);
        final String encodeXorPair = UrlBuilder.codec.encodeXorPair(serverTime, loginEntry.pid, loginEntry.serverKey);
        final String joinUrl = UrlBuilder.joinUrl(HostConfig.getApiUrl(), String.format(Locale.ENGLISH, "/uc/acc/%s/setpass?n=%s&c=%s", URLEncoder.encode(loginEntry.hid), encodeXor, encodeXorPair));
        final ResultHolder result = new ResultHolder();
        final ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onSuccess(final int n, final HttpResponse httpResponse) {
                final String lines = ResponseDecoder.readLines(httpResponse.stream);
                Logger.info("JING setPassword: " + lines);
                final JsonResponse parse = JsonResponse.parse(lines);
                if (parse != null) {
                    ex.responseCode = parse.header.code;
                    switch (parse.header.code) {
                        case 200:
                            result.getAndSet(true);
                            break;
                        case 622:
                            ex.statusNo = -6;
                            break;
                        default:
                            ex.statusNo = -2;
                            break;
                    }
                    return;
                }
                ex.statusNo = -2;
            }

            @Override
            public void onFail(final int n, final HttpResponse httpResponse) {
                loginEntry.retryCount = -1;
                if (n == -10) {
                    ex.statusNo = -5;
                }
                else {
                    ex.statusNo = -1;
                }
                String lines;
                if (httpResponse != null) {
                    lines = httpResponse.toString();
                }
                else {
                    lines = "";
                }
                Logger.info("[JING] reason:" + n + " NetworkRequest:" + lines);
            }
        };
        // The body is &password= followed by the hash, with nothing before the ampersand.
        final String string = "&password=" + PasswordUtil.hashPassword(password, loginEntry.pid);
        AccountApi.httpClient.post(joinUrl, string, responseCallback, 36, 3, 1);
        Logger.info("JING post url:" + joinUrl);
        if (ex.hasFailed()) {
            throw ex;
        }
        final Object value = result.get();
        return value != null && (boolean)value;
    }

    /** Tells the server the Facebook account linked to the signed-in user (see notes/net-protocol.md). */
    public static boolean uploadFacebookAccount(final String fbUserId, final String fbUserName) throws ApiException {
        // Takes the current login entry from the account manager rather than from a parameter; a
        // missing or signed-out entry gives -3.
        final ApiException ex = new ApiException();
        final LoginEntry loginEntry = UserDataManager.getAccountManager().getCurrentLoginEntry();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            ex.statusNo = -3;
            throw ex;
        }
        final long serverTime = loginEntry.getServerTime();
        final String url = UrlBuilder.joinUrl(HostConfig.getApiUrl(), String.format(Locale.ENGLISH, "/uc/oauth/%s/fbaccount?type=fb&n=%s&c=%s",
                URLEncoder.encode(loginEntry.hid), UrlBuilder.codec.encodeXor(serverTime, loginEntry.serverKey),
                UrlBuilder.codec.encodeXorPair(serverTime, loginEntry.pid, loginEntry.serverKey)));
        // A null id or name is sent as an empty value; both are URL-encoded.
        AccountApi.httpClient.post(url, "id=" + URLEncoder.encode(fbUserId == null ? "" : fbUserId)
                + "&name=" + URLEncoder.encode(fbUserName == null ? "" : fbUserName), new ResponseCallback() {
            @Override
            public void onSuccess(final int n, final HttpResponse httpResponse) {
                final JsonResponse parse = JsonResponse.parse(ResponseDecoder.readLines(httpResponse.stream));
                if (parse == null) {
                    ex.statusNo = -2;
                    return;
                }
                // The server code is recorded but not mapped to any status, so a parsed reply of
                // any code leaves ex as it was.
                ex.responseCode = parse.header.code;
            }

            @Override
            public void onFail(final int n, final HttpResponse httpResponse) {
                // Same transport mapping as the other calls: -10 becomes -5 and everything else
                // -1.
                ex.statusNo = (n == -10) ? -5 : -1;
            }
        }, 36, 3, 1);
        if (ex.hasFailed()) {
            throw ex;
        }
        return true;
    }

    /**
     * Local password rules and the salted hash that the password-bearing requests in this class
     * send.
     */
    public static class PasswordUtil
    {
        /**
         * Lowercase digits, so toHex output is all lowercase.
         */
        static final char[] hexDigits;
        /**
         * Second half of the salt, appended after AccountApi.saltChars.
         */
        static char[] saltSuffix;

        static {
            PasswordUtil.saltSuffix = "SALT_PLACEHOLDER_2".toCharArray();
            hexDigits = "0123456789abcdef".toCharArray();
        }

        public PasswordUtil() {
            super();
        }

        /**
         * Hashes s, the decimal pid and the combined salt, concatenated in that order and encoded
         * as ASCII, with SHA-1, returning 40 lowercase hex characters. A pid of zero or below
         * returns null, as does a missing SHA1 provider. s is not validated here. Example: s
         * abc123 and pid 42 hash the text abc12342 followed by the salt.
         */
        static String computeSha1Hash(final String s, final long pid) {
            if (pid <= 0L) {
                Logger.debug("error: wrong pid");
                return null;
            }
            final String string = new String(AccountApi.saltChars) + new String(PasswordUtil.saltSuffix) + "2";
            MessageDigest instance = null;
            try {
                instance = MessageDigest.getInstance("SHA1");
            }
            catch (NoSuchAlgorithmException ex) {}
            if (instance != null) {
                return toHex(instance.digest((s + pid + string).getBytes(Charset.forName("ASCII"))));
            }
            return null;
        }

        /**
         * Validates first and returns null for any password validatePassword rejects; the literal
         * NULL passes validation and is hashed like any other value.
         */
        public static String hashPassword(final String s, final long n) {
            if (validatePassword(s) != 0) {
                return null;
            }
            return computeSha1Hash(s, n);
        }

        /**
         * Each byte becomes two characters, high nibble first, so the output is twice the input
         * length: 0xA7 gives a7, and the byte -1, masked to 255, gives ff.
         */
        static String toHex(final byte[] array) {
            final char[] array2 = new char[array.length * 2];
            for (int i = 0; i < array.length; ++i) {
                final int n = array[i] & 0xFF;
                final int n2 = i << 1;
                array2[n2] = PasswordUtil.hexDigits[n >>> 4];
                array2[n2 + 1] = PasswordUtil.hexDigits[n & 0xF];
            }
            return new String(array2);
        }

        public static int validatePassword(final String s) {
            if (TextUtils.isEmpty((CharSequence)s)) {
                return -1;
            }
            if ("NULL".equals(s)) {
                return 0;
            }
            if (s.length() < 6) {
                return -2;
            }
            if (s.length() > 20) {
                return -4;
            }
            final char[] charArray = s.toCharArray();
            for (int i = 0; i < charArray.length; ++i) {
                if (charArray[i] > '\u0080') {
                    return -3;
                }
            }
            // toCharArray returns a new array, so this overwrites only the local copy and leaves s
            // unchanged.
            Arrays.fill(charArray, '0');
            return 0;
        }
    }
}
