/*
 * Posts a JSON report to the log report endpoint and returns true when the server answers with
 * status 200. The report's toString() is sent as the raw request body, and the query carries the
 * package name and the channel. A failure recorded by the callback is thrown after the request; if
 * no result was stored, the method returns false.
 */
package ai.evroza.videochat;

import java.util.Locale;

import org.json.JSONObject;

public class ReportApi {
    static HttpClient httpClient = HttpClient.getInstance();
    /**
     * No login is required. A null report is rejected with statusNo -25 before any request is
     * built.
     */
    public static boolean sendReport(JSONObject report) throws ApiException {
        final ApiException error = new ApiException();
        if (!NetworkChecker.isConnected()) {
            error.statusNo = -1;
            throw error;
        }

        if(null == report) {
            error.statusNo = -25;
            throw error;
        }

        final ResultHolder holder = new ResultHolder();
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(int reason, HttpResponse result) {
                // Both reason 0 and reason 1 lead to parsing here. Any other reason leaves nothing
                // stored and no failure set, so the method returns false.
                if (reason == 0 || reason == 1) {
                    String responseContent = ResponseDecoder.readLines(result.stream);
                    if(DebugFlags.enabled) {
                        Logger.info("[MARA] report response : " + responseContent);
                    }

                    JsonResponse response = JsonResponse.parse(responseContent);
                    if (response != null) {
                        error.responseCode = response.header.status;

                        // Any non-200 status goes through onFail(-2), which gives -2 or -1
                        // depending on connectivity. The raw status stays in responseCode.
                        if (response.header.status == 200) {
                            holder.getAndSet(true);

                            return;
                        }
                    }

                    onFail(-2, result);
                }
            }

            @Override
            public void onFail(int reason, HttpResponse result) {

                Logger.info("[MARA] failed, reason " + reason+ ", result: "+result.responseMessage);
                if (reason == -10) {
                    error.statusNo = -5;
                }
                else if (NetworkChecker.isConnected()){
                    error.statusNo = -2;
                }else{
                    error.statusNo = -1;
                }
            }
        };

        String path = String.format(Locale.ENGLISH, "/log/report/report" + "?appid=%s&channel=%s",
                AppInfo.getPackageName2(),
                DeviceId.getChannel());
        String urlString = UrlBuilder.joinUrl(HostConfig.getApiUrl(), path);

        String postData = report.toString();
        // Only the logging is gated by the debug flag; the full report body is logged whenever the
        // flag is on.
        if(DebugFlags.enabled) {
            Logger.info("[MARA] report Url: " + urlString);
            Logger.info("[MARA] report postBody : " + postData);
        }
        httpClient.request(urlString, postData, callback, 36);

        if (error.hasFailed()) {
            throw error;
        }

        // Only a Boolean counts as a result. The only value the callback ever stores is true, so a
        // false return means no 200 reply was seen.
        Object result = holder.get();
        if (result != null && (result instanceof Boolean)) {
            return (boolean)result;
        }

        return false;
    }
}
