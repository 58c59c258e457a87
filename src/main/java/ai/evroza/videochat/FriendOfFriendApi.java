/*
 * Fetches the friend-of-friend list for the logged-in user and returns the reply's payload as a
 * JSONObject. It follows the same pattern as the other API classes: connectivity and login checks
 * up front, a callback writing into a shared ApiException and ResultHolder, and a throw after the
 * request if a failure was recorded. Unlike them, the holder is seeded with an empty JSONObject.
 * As a result, a non-200 reply, a null payload or a non-zero success reason returns that empty
 * object instead of throwing.
 */
package ai.evroza.videochat;

import com.dalveno.library.entry.LoginEntry;

import java.net.URLDecoder;
import java.util.Locale;

import org.json.JSONObject;

public class FriendOfFriendApi {
    static HttpClient httpClient = HttpClient.getInstance();
    /**
     * size is sent as the size query parameter.
     */
    public static JSONObject getFriendOfFriend(final LoginEntry loginEntry, int size) throws ApiException {
        final ApiException error = new ApiException();
        if (!NetworkChecker.isConnected()) {
            error.statusNo = -1;
            throw error;
        }

        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            error.statusNo = -3;
            throw error;
        }

        final ResultHolder holder = new ResultHolder();
        holder.getAndSet(new JSONObject());
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int reason, HttpResponse result) {
                if (reason == 0) {
                    String responseContent = ResponseDecoder.readLines(result.stream);
                    if (DebugFlags.enabled) {
                        Logger.debug("get fof: " + responseContent);
                    }

                    JsonResponse response = JsonResponse.parse(responseContent);
                    if (response != null) {
                        error.responseCode = response.header.status;

                        // A non-200 status leaves both statusNo and the holder untouched, so the
                        // caller receives the empty seed object. Only an unparsable body reaches
                        // onFail.
                        if (response.header.status == 200) {

                            JSONObject reponseObj = (JSONObject) response.getResponse(1);
                            if (reponseObj != null) {
                                holder.getAndSet(reponseObj);
                            } else {
                                Logger.info("failed to get fof: " + responseContent);
                            }
                        }
                    } else {
                        onFail(-2, result);
                    }
                }
            }

            @Override
            public void onFail(int reason, HttpResponse result) {
                Logger.info("failed, reason " + reason + ", result " + result);

                // Login is re-checked first, so a session that ended during the call reports -3
                // ahead of the reason and network checks.
                if (loginEntry == null || !loginEntry.isLoggedIn()) {
                    error.statusNo = -3;
                }
                else if (reason == -10) {
                    error.statusNo = -5;
                }
                else if (NetworkChecker.isConnected()){
                    error.statusNo = -2;
                }else{
                    error.statusNo = -1;
                }
            }
        };

        long nn = loginEntry.getServerTime();
        String n = UrlBuilder.UrlCodec.encodeXor(nn, loginEntry.serverKey);
        String c = UrlBuilder.UrlCodec.encodeXorPair(nn,loginEntry.pid, loginEntry.serverKey);

        // size is formatted with %d. Locale.ENGLISH keeps its digits ASCII whatever the device
        // locale is.
        String path = String.format(Locale.ENGLISH, "/uc/relation/%s/friendoffriend" + "?size=%d&n=%s&c=%s",
                URLDecoder.decode(loginEntry.hid),
                size,
                n,
                c);
        String urlString = UrlBuilder.joinUrl(HostConfig.getApiUrl(), path);
        // the n and c query values are credentials and are masked in the log
        Logger.info("Url: " + urlString.replaceAll("([?&][nc]=)[^&]*", "$1***"));

        httpClient.request(urlString, callback, 0L, -1L, 36, 3, 1);

        if (error.hasFailed()) {
            throw error;
        }

        // The value is never null on the shown paths: either the server payload or the seed
        // object.
        return (JSONObject) holder.get();
    }
}
