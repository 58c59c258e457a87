/*
 * Fetches a preview of a web link for a logged-in user and returns it as a LinkPreview, or null
 * when the response held no usable object. getLinkPreview checks connectivity and login and signs
 * the URL with values from the server time and keys. It posts the encoded link and then reads the
 * ApiException and ResultHolder its inline callback filled. Its own mapErrorCode keeps many API
 * statuses as they are instead of folding them into -2, and every failure leaves through
 * sneakyThrow.
 */
package ai.evroza.videochat;

import com.dalveno.library.entry.LoginEntry;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

public class LinkPreviewManager {
    static HttpClient httpClient = HttpClient.getInstance();

    /**
     * Connectivity is checked before login, so an offline, logged-out caller gets -1 rather than
     * -3; both checks throw before any request is built.
     */
    public static LinkPreview getLinkPreview(LoginEntry le, String urlStr){
        // One try wraps the whole body, so any throwable, including the ApiExceptions thrown
        // below, is rethrown unchanged through sneakyThrow without a throws clause.
        try {
            ApiException error = new ApiException();
            if (!NetworkChecker.isConnected()) {
                error.statusNo = -1;
                throw error;
            }
            if (le == null || ! le.isLoggedIn()) {
                Logger.error("[Morgan] getLinkPreview ERROR: it seems you haven't login");
                error.statusNo = -3;
                throw error;
            }
            final ResultHolder result = new ResultHolder();
            ResponseCallback callback = new ResponseCallback() {
                @Override
                public void onSuccess(int httpCode, HttpResponse response) {
                    if (DebugFlags.enabled) {
                        Logger.info("[Morgan] getLinkPreview onSuccess: " + response.responseCode + ", " + response.responseMessage);
                    }
                    // Only httpCode 0 is parsed; 1 and every other code fall through to
                    // onFailure(-2) at the end.
                    if (httpCode == 0) {
                        String jsonString = ResponseDecoder.readLines(response.stream);
                        Logger.info("[Morgan] getLinkPreview onSuccess response: " + jsonString);
                        JsonResponse jsonResp = JsonResponse.parse(jsonString);
                        if (jsonResp != null) {
                            error.responseCode = jsonResp.apiHeader.status;
                            // A non-200 status keeps its mapped code and the server message and
                            // returns early, so onFailure does not overwrite it with -2.
                            if (jsonResp.apiHeader.status != 200) {
                                error.statusNo = mapErrorCode(jsonResp.apiHeader.status);
                                error.setDetailMessage(jsonResp.apiHeader.message);
                                return;
                            }
                            JSONObject json = (JSONObject) jsonResp.getResponse(1);
                            // A 200 response whose payload object is null skips this block and
                            // also ends in onFailure(-2).
                            if (json != null) { // try to parse json
                                Logger.info("[Morgan] getLinkPreview onSuccess JSONObject: " + json.toString());
                                LinkPreview preview = new LinkPreview();//转换为preview对象
                                // optString gives an empty string for any missing key, so a
                                // partial payload still yields a preview.
                                preview.image = json.optString("image");
                                preview.site = json.optString("site");
                                preview.imgHeight = json.optString("imgH");
                                preview.imgWidth = json.optString("imgW");
                                preview.description = json.optString("description");
                                preview.title = json.optString("title");
                                preview.locale = json.optString("locale");
                                preview.type = json.optString("type");
                                preview.url = json.optString("url");
                                preview.favicon = json.optString("favicon");
                                preview.shortUrl = json.optString("shorturl");
                                preview.mtime = json.optString("mtime");
                                result.getAndSet(preview);
                                return;
                            }
                        }
                    }
                    onFailure(-2, response);
                }

                @Override
                public void onFailure(int httpCode, HttpResponse response) {
                    // In debug builds the body is read only to log the server status and message;
                    // this does not change the outcome.
                    if (DebugFlags.enabled) {
                        String jsonString = ResponseDecoder.readLines(response.stream);
                        JsonResponse jsonResp = JsonResponse.parse(jsonString);
                        if(null != jsonResp){
                            Logger.info("[Morgan] getLinkPreview onFail: status=" + jsonResp.apiHeader.status + ", msg=" + jsonResp.apiHeader.message);
                        }
                    }
                    // There is no login check here because getLinkPreview already rejected
                    // logged-out callers; -10 becomes -5, other codes -2 when connected or -1 when
                    // offline.
                    if (httpCode == -10) {
                        error.statusNo = -5;
                    } else {
                        if (NetworkChecker.isConnected()) {
                            error.statusNo = -2; // other errors
                        } else {
                            error.statusNo = -1; // no network
                        }
                    }
                }
            };
            long currentTime = le.getServerTime();
            String n = UrlBuilder.codec.encodeXor(currentTime, le.serverKey);
            String c = UrlBuilder.codec.encodeXorPair(currentTime, le.pid, le.serverKey);
            LocaleUtils.getPreferredLanguage();
            String baseUrl = HostConfig.getApiUrl();
            // This pattern has no hid placeholder, only n and c, computed just above from the
            // server time and serverKey (c also uses pid).
            String urlPattern = "link/preview?n=%s&c=%s";
            String urlVariables = String.format(Locale.ENGLISH, urlPattern, n, c);
            String url = UrlBuilder.joinUrl(baseUrl, urlVariables);
            // The link travels form-encoded in the POST body, not in the query string.
            String content ="url=" + URLEncoder.encode(urlStr);
            if (DebugFlags.enabled) {
                Logger.info("[Morgan] getLinkPreview Url: " + url + ", body:" + content);
            }
            httpClient.post(url, content, callback, 36, 3, 1);
            // A non-200 status surfaces here with its mapped statusNo and the server message
            // attached.
            if (error.hasFailed()) {
                throw error;
            }
            // The instanceof check returns null rather than throwing ClassCastException when no
            // preview was stored.
            if(result.get() instanceof LinkPreview) {
                return (LinkPreview) result.get();
            }else{
                return null;
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Unlike the notice mapping, many 7xx and 8xx statuses pass through as their own number, which
     * keeps them distinct for callers. Example: 806 returns 806, 633 returns -36, while 808 and
     * 500 both return -2.
     */
    private static int mapErrorCode(int status) {
        int statusNo;
        switch (status) {
            case 400:
                statusNo = -11;
                break;
            case 404:
                statusNo = -12;
                break;
            case 801:
                statusNo = -13;
                break;
            case 802:
                statusNo = -14;
                break;
            case 803:
                statusNo = -15;
                break;
            case 804:
                statusNo = 804;
                break;
            case 806:
                statusNo = 806;
                break;
            case 807:
                statusNo = 807;
                break;
            case 809:
                statusNo = 809;
                break;
            case 811:
                statusNo = 811;
                break;
            case 818:
                statusNo = 818;
                break;
            case 819:
                statusNo = 819;
                break;
            case 830:
                statusNo = 830;
                break;
            case 832:
                statusNo = 832;
                break;
            case 833:
                statusNo = 833;
                break;
            case 834:
                statusNo = 834;
                break;
            case 720:
                statusNo = 720;
                break;
            case 733:
                statusNo = 733;
                break;
            case 633:
                statusNo = -36;
                break;
            default:
                statusNo = -2; // other errors
                break;
        }
        return statusNo;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Link preview
     */
    public static class LinkPreview {
        public String image;
        public String site;
        /**
         * Both size fields start empty, though getLinkPreview overwrites them with optString
         * values.
         */
        public String imgHeight = "" ;
        public String imgWidth = "" ;
        public String description;
        public String title;
        public String locale;
        public String type;
        public String url;
        public String favicon;
        public String shortUrl;
        public String mtime;

        @Override
        public String toString() {
            // Labels the size fields with the JSON keys imgH and imgW, and prints mtime before
            // shorturl.
            final StringBuffer sb = new StringBuffer("LinkPreview{");
            sb.append("image='").append(image).append('\'');
            sb.append(", site='").append(site).append('\'');
            sb.append(", imgH='").append(imgHeight).append('\'');
            sb.append(", imgW='").append(imgWidth).append('\'');
            sb.append(", description='").append(description).append('\'');
            sb.append(", title='").append(title).append('\'');
            sb.append(", locale='").append(locale).append('\'');
            sb.append(", type='").append(type).append('\'');
            sb.append(", url='").append(url).append('\'');
            sb.append(", favicon='").append(favicon).append('\'');
            sb.append(", mtime='").append(mtime).append('\'');
            sb.append(", shorturl='").append(shortUrl).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }
}
