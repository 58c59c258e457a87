package ai.evroza.videochat;

import com.dalveno.library.entry.LoginEntry;

import java.net.URLEncoder;
import java.util.Locale;

import lombok.SneakyThrows;

/**
 * Tells the server that this phone accepts or ends the binding of another client (PC or web):
 * POST uc/acc/{hid}/sidebind with rid, client, session, device and bind=1|0.
 */
public class ClientBindApi {

    private ClientBindApi() {
    }

    @SneakyThrows
    public static boolean setSideBinding(final LoginEntry loginEntry, String clientId, String sessionId,
                                         String deviceId, boolean bind) throws ApiException {
        final ApiException ex = new ApiException();
        if (!NetworkChecker.isConnected()) {
            ex.statusNo = -1;
            throw ex;
        }
        if (loginEntry == null || !loginEntry.isReady()) {
            ex.statusNo = -3;
            throw ex;
        }
        String url = UrlBuilder.joinUrl(HostConfig.getApiUrl(),
                String.format(Locale.ENGLISH, "/uc/acc/%s/sidebind?", URLEncoder.encode(loginEntry.hid)));
        final boolean[] done = new boolean[1];
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int n, HttpResponse httpResponse) {
                String lines = ResponseDecoder.readLines(httpResponse.stream);
                JsonResponse parse = JsonResponse.parse(lines);
                if (parse == null) {
                    ex.statusNo = -2;
                    return;
                }
                ex.responseCode = parse.header.code;
                if (parse.header.code == 200) {
                    done[0] = true;
                } else {
                    ex.statusNo = -2;
                }
            }

            @Override
            public void onFail(int n, HttpResponse httpResponse) {
                ex.statusNo = n == -10 ? -5 : -1;
            }
        };
        String body = "rid=" + loginEntry.rid
                + "&client=" + URLEncoder.encode(clientId == null ? "" : clientId)
                + "&session=" + URLEncoder.encode(sessionId == null ? "" : sessionId)
                + "&device=" + URLEncoder.encode(deviceId == null ? "" : deviceId)
                + "&bind=" + (bind ? 1 : 0);
        AccountApi.httpClient.post(url, body, callback, 36, 3, 1);
        if (ex.hasFailed()) {
            throw ex;
        }
        return done[0];
    }
}
