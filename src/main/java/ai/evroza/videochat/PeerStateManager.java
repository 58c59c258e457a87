/*
 * Queries and notifies the user-state API about another user identified by peerHid.
 * sendCalledMessage sends a GET to the "called" endpoint and only logs the reply, while
 * fetchPeerInfo sends a GET to the "qoff" endpoint and returns the peer's os and app version. Both
 * sign the URL with n and c derived from the server time, serverKey and pid, and put the caller's
 * URL-encoded hid in the path. fetchPeerInfo reports failures as ApiException through sneakyThrow,
 * while sendCalledMessage just returns.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import com.dalveno.library.entry.LoginEntry;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

public class PeerStateManager {

    /**
     * Returns silently, with only a log line, when the entry is null or logged out or peerHid is
     * empty; the reply is logged and nothing reaches the caller.
     */
    public static void sendCalledMessage(final LoginEntry le, final String peerHid){
        if (le == null || ! le.isLoggedIn()) {
            Logger.info("le is null, ignore this action!");
            return;
        }
        if (TextUtils.isEmpty(peerHid)) {
            Logger.info("peerHid is empty, ignore this action!");
            return ;
        }
        long currentTime = le.getServerTime();
        String n = UrlBuilder.codec.encodeXor(currentTime, le.serverKey);
        String c = UrlBuilder.codec.encodeXorPair(currentTime, le.pid, le.serverKey);
        String baseUrl = HostConfig.getApiUrl();
        String urlPattern = "/uc/state/%s/called?user=%s&n=%s&c=%s";
        // Arguments fill hid, user, n and c in that order.
        String url = String.format(Locale.ENGLISH, urlPattern, URLEncoder.encode(le.hid), peerHid, n, c);
        url = UrlBuilder.joinUrl(baseUrl, url);
        Logger.info("request url =" + url);

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int httpCode, HttpResponse response) {
                String jsonString = ResponseDecoder.readLines(response.stream);
                Logger.info("request send called message result is:" + jsonString);
            }

            @Override
            public void onFailure(int httpCode, HttpResponse response) {
                String jsonString = ResponseDecoder.readLines(response.stream);
                Logger.info("failed message is:" + jsonString+", reason="+httpCode);
            }
        };
        HttpClient.getInstance().get(url, callback,
                36L, 3L, 1);
    }

    /**
     * Login is checked before connectivity, so a logged-out caller gets -3 even when offline;
     * returns null when no PeerInfo was stored.
     */
    public static ai.evroza.videochat.PeerStateManager.PeerInfo fetchPeerInfo(LoginEntry le, String peerHid) {
        try {
            ApiException error = new ApiException();
            if (le == null || !le.isLoggedIn()) {
                error.statusNo = -3;
                throw error;
            }
            if (!NetworkChecker.isConnected()) {
                error.statusNo = -1;
                throw error;
            }
            long currentTime = le.getServerTime();
            String n = UrlBuilder.codec.encodeXor(currentTime, le.serverKey);
            String c = UrlBuilder.codec.encodeXorPair(currentTime, le.pid, le.serverKey);
            String baseUrl = HostConfig.getApiUrl();

            String urlPattern = "/uc/state/%s/qoff?user=%s&n=%s&c=%s";
            String url = String.format(Locale.ENGLISH, urlPattern, URLEncoder.encode(le.hid), peerHid, n, c);
            url = UrlBuilder.joinUrl(baseUrl, url);

            final ResultHolder result = new ResultHolder();
            ResponseCallback callback = new ResponseCallback() {
                @Override
                public void onSuccess(int httpCode, HttpResponse response) {
                    if (httpCode == 0 ||
                            httpCode == 1) {
                        String jsonString = ResponseDecoder.readLines(response.stream);
                        if (DebugFlags.enabled) {
                            Logger.info("Fetch peer info : " + jsonString);
                        }
                        JsonResponse jsonResp = JsonResponse.parse(jsonString);
                        if (jsonResp != null) {
                            error.responseCode = jsonResp.apiHeader.status;
                            // statusNo is set to 0 explicitly on status 200 before the payload at
                            // index 1 is parsed.
                            if (jsonResp.apiHeader.status == 200) {
                                error.statusNo = 0;
                                JSONObject jsonObject = (JSONObject) jsonResp.getResponse(1);
                                ai.evroza.videochat.PeerStateManager.PeerInfo
                                        peerInfo = ai.evroza.videochat.PeerStateManager.PeerInfo.fromJson(jsonObject);
                                result.getAndSet(peerInfo);
                                return;
                            }
                        }
                    }
                    // Any other httpCode, an unparseable body or a non-200 status ends here, so
                    // the API status survives only in responseCode and statusNo becomes -2, or -1
                    // when offline.
                    onFailure(-2, response);
                }

                @Override
                public void onFailure(int httpCode, HttpResponse response) {
                    if (httpCode == -10) {
                        error.statusNo = -5;
                    } else {
                        if (NetworkChecker.isConnected()) {
                            error.statusNo = -2;
                        } else {
                            error.statusNo = -1;
                        }
                    }
                }
            };
            HttpClient.getInstance().get(url, callback,
                    0L, -1L,
                    32, 3, 1);
            if (error.hasFailed()) {
                throw error;
            }
            Object obj = result.get();
            // Both a null PeerInfo from a null payload and an unset result come back as null.
            return (obj != null && obj instanceof ai.evroza.videochat.PeerStateManager.PeerInfo) ? (ai.evroza.videochat.PeerStateManager.PeerInfo)result.get() : null;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the original exception propagates
        // unchanged.
        throw (T) thrown;
    }

    public static class PeerInfo {
        public String os;
        public String appVersion;

        private PeerInfo() {}

        /**
         * Returns null for a null object; missing "os" or "appver" keys become empty strings
         * through optString.
         */
        public static PeerInfo fromJson(JSONObject json) {
            if (json != null) {
                PeerInfo ret = new PeerInfo();
                ret.os = json.optString("os");
                ret.appVersion = json.optString("appver");
                return ret;
            }
            return null;
        }
    }
}
