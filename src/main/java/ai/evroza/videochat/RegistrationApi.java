package ai.evroza.videochat;

import com.dalveno.library.entry.LoginEntry;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Asks the server whether a number has an account: GET uc/profile/{hid}/view?user=&lt;its hid&gt;,
 * where 200/304 means registered and a 404 response code means not registered.
 */
public class RegistrationApi {

    private RegistrationApi() {
    }

    /**
     * @param phone an international number ("+971...") or a hid
     * @throws ApiException errorCode -1 without network, -3 without a usable login, -2 for other
     *                      answers; httpStatus carries the HTTP status when the request failed
     */
    public static boolean isRegistered(LoginEntry loginEntry, String phone) throws ApiException {
        final ApiException ex = new ApiException();
        if (!NetworkChecker.isConnected()) {
            ex.errorCode = -1;
            ex.statusNo = -1;
            throw ex;
        }
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            ex.errorCode = -3;
            ex.statusNo = -3;
            throw ex;
        }
        String target = phone != null && phone.startsWith("+")
                ? PhoneNumberHelper.internationalNumberToHid(phone) : phone;
        if (target == null || target.length() == 0) {
            ex.errorCode = -2;
            ex.httpStatus = HttpURLConnection.HTTP_NOT_FOUND;
            throw ex;
        }
        long currTimeMs = loginEntry.getServerTime();
        String n = UrlUtils.codec.encodeXor(currTimeMs, loginEntry.serverKey);
        String c = UrlUtils.codec.encodeXorPair(currTimeMs, loginEntry.pid, loginEntry.serverKey);
        String url = UrlUtils.joinUrl(HostConfig.getApiUrl(),
                String.format(Locale.ENGLISH, "/uc/profile/%s/view?user=%s&n=%s&c=%s",
                        URLEncoder.encode(loginEntry.hid), URLEncoder.encode(target), n, c));
        final int[] answer = {-1};
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onResponse(int from, DownloadRequest request) {
                if (from != 0 && from != 1) {
                    return;
                }
                ApiResponse response = ApiResponse.parse(StreamUtils.readLines(request.stream));
                if (response == null || response.header == null) {
                    ex.errorCode = -2;
                    return;
                }
                int code = response.header.statusCode;
                ex.responseCode = code;
                if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    answer[0] = 1;
                } else if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                    answer[0] = 0;
                } else if (code == 417 || code == HttpURLConnection.HTTP_FORBIDDEN) {
                    ex.errorCode = -3;
                } else {
                    ex.errorCode = -2;
                }
            }

            @Override
            public void onFailure(int error, DownloadRequest request) {
                ex.errorCode = -1;
                if (request != null && request.responseCode >= 400) {
                    ex.errorCode = -2;
                    ex.httpStatus = request.responseCode;
                }
            }
        };
        UserApi.requester.request(url, callback, 0L, -1L, 36, 3, 1);
        if (answer[0] < 0) {
            ex.statusNo = ex.errorCode;
            throw ex;
        }
        return answer[0] == 1;
    }
}
