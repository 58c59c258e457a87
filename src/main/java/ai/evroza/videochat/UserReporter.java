/*
 * Reports another user to the server and turns the outcome into a Boolean or an ApiException. The
 * method checks the login and the network first, then builds the request URL from the login's hid,
 * the target id and two encoded values. It posts form-encoded message, source and uuid fields. The
 * anonymous callback writes statusNo and responseCode into the shared exception and sets the
 * shared result holder, and the method reads both after send.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import com.dalveno.library.entry.LoginEntry;

import java.net.URLEncoder;
import java.util.Locale;

public class UserReporter {

    static HttpClient client =  HttpClient.getInstance();

    /**
     * statusNo values used here: -3 for a missing or invalid login, -1 for no network, -5 when the
     * error code is -10, -2 for other failures while connected, and 0 for success.
     */
    public static boolean reportUser(LoginEntry loginEntryForUser, String targetUserId, String message,String source,String uuid) throws ApiException {
        // Created before the request so the callback can record its status in it.
        final ApiException exception = new ApiException();

        // if invalid login entry
        if (loginEntryForUser==null || !loginEntryForUser.isValid()) {
            exception.statusNo = -3;
            throw exception;
        }

        // if no data network
        if (!NetworkChecker.isConnected()) {
            exception.statusNo = -1;
            throw exception;
        }

        long ts = loginEntryForUser.getServerTime();
        // n and c are both derived from the same login timestamp, so they must be computed
        // together from one getServerTime() value.
        String encodedN = UrlBuilder.UrlCodec.encodeXor(ts, loginEntryForUser.serverKey);
        String encodedC = UrlBuilder.UrlCodec.encodeXorPair(ts, loginEntryForUser.pid, loginEntryForUser.serverKey);
        String url = String.format(Locale.ENGLISH, "/uc/objection/%s/report?touser=%s&n=%s&c=%s", URLEncoder.encode(loginEntryForUser.hid), URLEncoder.encode(targetUserId), encodedN, encodedC);
        url = UrlBuilder.joinUrl(HostConfig.getApiUrl(), url);

        // prepare reporter
        final ResultHolder<Boolean> result = new ResultHolder<Boolean>();
        // Starts as FALSE, so the method returns false unless the success branch runs.
        result.set(Boolean.FALSE);
        ResponseCallback reporter = new ResponseCallback() {
            @Override
            public void onResponse(int code, HttpResponse response) {
                JsonResponse json = null;
                // Only codes 0 and 1 are read as a body, and every other code goes straight to
                // onError.
                if (code==0 || code==1) {
                    final String jsonStr = ResponseDecoder.readLines(response.stream);
                    if (DebugFlags.enabled) Logger.info(jsonStr);
                    json = JsonResponse.parse(jsonStr);
                    if (json!=null) {
                        // The server status is recorded even when it is not 200.
                        exception.responseCode = json.header.status;
                        if (json.header.status==200) {
                            exception.statusNo = 0;
                            result.set(Boolean.TRUE);
                            return;
                        }
                    }
                }
                // Reached when the code is not 0 or 1, the body does not parse, or the status is
                // not 200. Passing -2 lets onError choose -2 or -1 from the current connectivity.
                this.onError(-2, response);
            }

            @Override
            public void onError(int code, HttpResponse response) {
                if (DebugFlags.enabled) Logger.info("Report user failed");

                if (code==-10) {
                    exception.statusNo = -5;
                }
                else if (NetworkChecker.isConnected()) {
                    exception.statusNo = -2;
                }
                else {
                    exception.statusNo = -1;
                }
                result.set(Boolean.FALSE);
            }
        };

        // and send data
        StringBuilder params = new StringBuilder();
        // The message is always sent and is URL-encoded, so "spam here" becomes
        // "message=spam+here".
        params = params.append("message=").append(URLEncoder.encode(message));
        // source and uuid are added only when non-empty, so a source of "chat" adds
        // "&source=chat".
        if(!TextUtils.isEmpty(source)) {
            params = params.append("&source=").append(URLEncoder.encode(source));
        }
        if(!TextUtils.isEmpty(uuid)) {
            params = params.append("&uuid=").append(URLEncoder.encode(uuid));
        }

        Logger.info("Post: "+params.toString());
        // Fetches the client again if the static field is null.
        if (client==null) client = HttpClient.getInstance();
        client.send(url, params.toString().trim(), reporter, 36, 3, 1);

        if (exception.hasFailed()) throw exception;
        return result.get();
    }

}
