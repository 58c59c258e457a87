/*
 * Queries two activity endpoints: checkNews fetches the "result" object for a timestamp, and
 * checkWin asks the API host whether the user's pull status is 1. Both send a GET through the
 * shared HttpClient and then read a ResultHolder that the callback fills. Neither method checks
 * connectivity or throws ApiException. Failures are only logged and show up as null or false.
 */
package ai.evroza.videochat;

import com.dalveno.library.entry.LoginEntry;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DuobaoService {

    static HttpClient httpClient = HttpClient.getInstance();

    public static JSONObject checkNews(long id) {
        final ResultHolder holder = new ResultHolder();
        final ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onResponse(int type, HttpResponse response) {
                // The body is parsed without looking at type, so every response that reaches
                // onResponse is treated as JSON.
                String responseStr = ResponseDecoder.readLines(response.stream);
                Logger.info("response = " + responseStr);
                try {
                    // A reply without a "result" object also yields null here, just like a parse
                    // error.
                    JSONObject result = (new JSONObject(responseStr)).optJSONObject("result");
                    holder.getAndSet(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    holder.getAndSet(null);
                }
            }

            @Override
            public void onFailure(int type, HttpResponse response) {
                // Nothing is stored on failure, so checkNews returns null.
                Logger.info("failed, reason " + type + ", result " + response);
            }
        };

        // id is appended in decimal form, so 42 gives timestamp=42.
        final String url = "https://www.activity-server.example/news-server/checkNews?timestamp=" + String.valueOf(id);
        Logger.info("ZHttpDuobao : perform get hasNewCommodity!");
        httpClient.get(url, callback, 0L, -1L, 36, 3, 3);

        return (JSONObject) holder.get();
    }

    public static boolean checkWin(final LoginEntry loginEntry) {
        final ResultHolder holder = new ResultHolder();
        final ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onResponse(int reason, HttpResponse response) {
                String buffer = ResponseDecoder.readLines(response.stream);
                JsonResponse jsonResponse = JsonResponse.parse(buffer);
                // A non-200 code logs nothing and leaves the holder empty, so checkWin returns
                // false.
                if (jsonResponse != null) {
                    if (jsonResponse.commonResp.errorCode == 200) {
                        JSONObject object = (JSONObject) jsonResponse.getResponse(1);
                        Logger.info("ZHttpDuobao: object = " + object);
                        if (object != null) {
                            int status = object.optInt("status", 0);
                            // Only status 1 counts as a win, and a missing status defaults to 0.
                            boolean win = (status == 1);
                            holder.getAndSet(Boolean.valueOf(win));
                        } else {
                            Logger.info("failed to get fof: " + buffer);
                        }
                    }
                } else {
                    onFailure(-2, response);
                }
            }

            @Override
            public void onFailure(int reason, HttpResponse failedResponse) {
                Logger.info("ZHttpDuobao: failed, reason " + reason + ", result " + failedResponse);
            }
        };

        final String api = UrlBuilder.joinUrl(HostConfig.getApiUrl(), String.format(Locale.ENGLISH,
                "/activityclient/pull/%s/get?type=001", URLEncoder.encode(loginEntry.hid)));
        Logger.info("ZHttpDuobao : perform check win : " + api);
        httpClient.get(api, callback, 0L, -1L, 36, 3, 3);
        // An empty holder means no usable reply, and false is returned instead of unboxing null.
        if (holder.get() == null) {
            return false;
        }
        return (Boolean) holder.get();
    }
}
