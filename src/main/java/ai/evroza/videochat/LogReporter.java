/*
 * Posts a caller-supplied JSON log string to a single-report or batch-report endpoint and returns
 * whether the API answered with status 200. doReport validates the input, login readiness and
 * connectivity, then fills the URL with package name, channel and device id. It posts the body and
 * reads the outcome from a ResultHolder and an ApiException that its callback updates.
 */
package ai.evroza.videochat;

import com.dalveno.library.entry.LoginEntry;

import java.util.Locale;

public class LogReporter {

    static HttpClient httpClient = HttpClient.getInstance();


    public static boolean reportLog(LoginEntry le, String jsonLogStr) {
        return doReport("/log/report/report?appid=%s&channel=%s&tk=%s", le, jsonLogStr);
    }

    public static boolean batchReportLog(LoginEntry le, String jsonLogStr) {
        return doReport("/log/report/batchReport?appid=%s&channel=%s&tk=%s", le, jsonLogStr);
    }

    /**
     * Checks run in order: a null log gives statusNo -11 with responseCode 400, a null or
     * not-ready entry gives -3, and no connection gives -1; each throws before any URL is built.
     */
    private static boolean doReport(String url, LoginEntry le, String jsonLogStr) {
        try {
            ApiException error = new ApiException();
            if (jsonLogStr == null) {
                error.statusNo = -11;

                error.responseCode = 400;
                throw error;
            }
            if (le == null || !le.isReady()) {
                error.statusNo = -3;
                throw error;
            }
            if (!NetworkChecker.isConnected()) {
                error.statusNo = -1;

                throw error;
            }

            // The pattern's three %s receive package name, channel and device id in that order.
            url = UrlBuilder.joinUrl(HostConfig.getApiUrl(), String.format(Locale.ENGLISH, url,
                    AppInfo.getPackageName2(), DeviceId.getChannel(), DeviceId.getDeviceId()));

            final ResultHolder result = new ResultHolder();
            ResponseCallback callback = new ResponseCallback() {

                @Override
                public void onSuccess(int httpCode, HttpResponse response) {
                    // Stores false first, so any success path that does not reach status 200 still
                    // returns false.
                    result.getAndSet(false);
                    if (httpCode == 0 ||
                            httpCode == 1) {
                        String jsonString = ResponseDecoder.readLines(response.stream);
                        if (DebugFlags.enabled) {
                            Logger.info("LogReport user data success, response:" + jsonString);
                        }
                        JsonResponse jsonResp = JsonResponse.parse(jsonString);
                        if (jsonResp != null) {
                            error.responseCode = jsonResp.apiHeader.status;
                            if (jsonResp.apiHeader.status == 200) {
                                result.getAndSet(true);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(int httpCode, HttpResponse response) {
                    // Only the HTTP response code is recorded; statusNo is not set here.
                    error.responseCode = response.responseCode;
                }
            };
            if (httpClient == null) {
                httpClient = HttpClient.getInstance();
            }
            httpClient.post(url, jsonLogStr, callback, 36);
            if (error.hasFailed()) {
                throw error;
            }
            Object obj = result.get();
            // A missing or non-Boolean result yields false instead of a ClassCastException.
            return (obj != null && obj instanceof Boolean) ? (Boolean)result.get() : false;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
