package ai.evroza.videochat;

import com.dalveno.library.entry.LoginEntry;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Gets the login cookie a web page of the service needs: GET uc/web/{hid}/cookie?url=&lt;page&gt;;
 * the answer's response object ({cookie, ...}) is returned as a JSON string.
 */
public class CookieApi {

    private CookieApi() {
    }

    public static String requestCookie(LoginEntry loginEntry, String pageUrl) throws ApiException {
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
        long currTimeMs = loginEntry.getServerTime();
        String n = UrlUtils.codec.encodeXor(currTimeMs, loginEntry.serverKey);
        String c = UrlUtils.codec.encodeXorPair(currTimeMs, loginEntry.pid, loginEntry.serverKey);
        String url = UrlUtils.joinUrl(HostConfig.getApiUrl(),
                String.format(Locale.ENGLISH, "/uc/web/%s/cookie?url=%s&n=%s&c=%s",
                        URLEncoder.encode(loginEntry.hid), URLEncoder.encode(pageUrl == null ? "" : pageUrl), n, c));
        final String[] result = new String[1];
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
                ex.responseCode = response.header.statusCode;
                if (response.header.statusCode != HttpURLConnection.HTTP_OK) {
                    ex.errorCode = -2;
                    return;
                }
                Object body = response.getResponse(1);
                if (body instanceof JSONObject) {
                    result[0] = body.toString();
                } else {
                    String cookie = (String) response.getResponse(2);
                    result[0] = cookie == null ? "" : cookie;
                }
            }

            @Override
            public void onFailure(int error, DownloadRequest request) {
                ex.errorCode = -1;
                if (request != null) {
                    ex.httpStatus = request.responseCode;
                }
            }
        };
        UserApi.requester.request(url, callback, 0L, -1L, 36, 3, 1);
        if (result[0] == null) {
            ex.statusNo = ex.errorCode;
            throw ex;
        }
        return result[0];
    }
}
