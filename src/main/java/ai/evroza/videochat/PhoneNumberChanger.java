/*
 * Sends a change-phone-number request for the logged-in account and turns the reply into an int
 * status or an ApiException. Preconditions are checked before any request: no network throws
 * statusNo -1, and a missing or logged-out entry throws -3. The request callback writes into a
 * shared error object and result holder. After post returns, the method throws if error reports a
 * failure; otherwise it returns the stored Integer, or -1 when none was stored.
 */
package ai.evroza.videochat;

import com.dalveno.library.entry.LoginEntry;

import java.net.URLEncoder;
import java.util.Locale;

public class PhoneNumberChanger {
    static DownloadManager httpClient = DownloadManager.getInstance();

    public static int changePhoneNumber(final LoginEntry loginEntry,
                                        long rid, long phoneNum,
                                        String originPassWord,
                                        String useGmsSharedPreferenceVersion) throws ApiException {

        final ApiException error = new ApiException();

        if (!NetworkMonitor.isConnected()) {
            error.statusNo = -1;
            throw error;
        } else if (loginEntry == null || !loginEntry.isLoggedIn()) {
            error.statusNo = -3;
            throw error;
        }

        // The callback fills these and the method reads them right after post, so it depends on
        // the callback having run by the time post returns.
        final ObjectHolder result = new ObjectHolder();
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onFinished(int code, DownloadRequest request) {
                if (code == 0) {
                    String json = StreamUtils.readLines(request.stream);
                    FileLogger.info("verify phone number response: " + json);
                    ApiResponse resp = ApiResponse.parse(json);
                    if (resp != null) {
                        error.responseCode = resp.header.code;
                    }

                    // Only header code 200 carries a result, taken from response field 4. Any
                    // other header code becomes statusNo, and an unparseable reply or a bad field
                    // is routed to onFailed as -2.
                    if (resp != null && resp.header.code == 200) {
                        try {
                            int status = (Integer) resp.getResponse(4);
                            result.getAndSet(status);
                        } catch (Exception e) {
                            FileLogger.info("verify phone number failed:"
                                    + e.getMessage());
                            onFailed(-2, request);
                        }
                    } else if (resp != null) {
                        error.statusNo = resp.header.code;
                    } else {
                        onFailed(-2, request);
                    }
                }
            }

            @Override
            public void onFailed(int code, DownloadRequest request) {
                FileLogger.info("verify phone number failed:result " + request.responseCode
                                        + "," + request.responseMessage);
                // Failure mapping: logged out gives -3, transport code -10 gives -5, otherwise -2
                // if the network is up and -1 if it is not.
                if (loginEntry == null || !loginEntry.isLoggedIn()) {
                    error.statusNo = -3;
                    return;
                }
                if (code == -10) {
                    error.statusNo = -5;
                } else if (NetworkMonitor.isConnected()) {
                    error.statusNo = -2;
                } else {
                    error.statusNo = -1;
                }
            }
        };

        String lang = LocaleHelper.getPreferredLanguage();
        String target = UrlUtils.joinUrl(HostConfig.getApiUrl(),
                String.format(Locale.ENGLISH, "/uc/acc/%s/changephone?loc=%s",
                        URLEncoder.encode(loginEntry.hid), URLEncoder.encode(lang)));
        // The body is URL-encoded form pairs, and the phone number is sent with a leading plus, so
        // 15551234 is sent as %2B15551234.
        String post = "phoneaddr=" + URLEncoder.encode("+" + phoneNum) +
                "&rid=" + rid + "&password=" + AccountApi.PasswordUtil
                .hashPassword(originPassWord, loginEntry.pid) +
                "&passwordnew=" + AccountApi.PasswordUtil.hashPassword(originPassWord, phoneNum) +
                "&googleversion=" + useGmsSharedPreferenceVersion;

        httpClient.post(target, post, callback, 36, 3, 1);

        if (error.hasFailed()) {
            throw error;
        }
        Object obj = result.get();
        if (obj != null && (obj instanceof Integer)) {
            return (int) obj;
        }
        return -1;
    }
}
