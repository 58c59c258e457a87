package ai.evroza.videochat;

import android.text.TextUtils;

import com.dalveno.library.configurations.ServerConfig;
import com.dalveno.library.entry.LoginEntry;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Configuration calls: data-centre probe, push/UDP addresses, locale, login reports, stats,
 * time zones and raw fetches. Paths are the ones written in notes/net-protocol.md.
 */
public class ConfigApi {

    /** Body of a finished request, or the failure code. */
    static class Fetch extends ResponseCallback {
        int code = -1;
        byte[] body;

        @Override
        public void onSuccess(int reason, HttpResponse response) {
            code = 200;
            body = ResponseDecoder.readAll(response.stream);
        }

        @Override
        public void onFailure(int reason, HttpResponse response) {
            code = reason;
        }

        String text() {
            return body == null ? null : new String(body, java.nio.charset.StandardCharsets.UTF_8);
        }

        JsonResponse json() {
            String text = text();
            return TextUtils.isEmpty(text) ? null : JsonResponse.parse(text);
        }
    }

    static String signedPath(LoginEntry le, String format, String action) {
        long time = le.getServerTime();
        return UrlBuilder.joinUrl(HostConfig.getApiUrl(), String.format(Locale.ENGLISH, format, URLEncoder.encode(le.hid), action))
                + "n=" + UrlBuilder.codec.encodeXor(time, le.serverKey)
                + "&c=" + UrlBuilder.codec.encodeXorPair(time, le.pid, le.serverKey);
    }

    public static JSONObject findIdc(int countryCode, String token, String url, String region, boolean verify, NetworkConfig config, boolean secure, String proxy) {
        if (TextUtils.isEmpty(url)) return null;
        String target = UrlBuilder.joinUrl(url, "uc/idc/find") + "?cc=" + countryCode
                + "&region=" + URLEncoder.encode(region == null ? "" : region)
                + "&token=" + URLEncoder.encode(token == null ? "" : token)
                + (verify ? "&verify=1" : "");
        DownloadManager dm = DownloadManager.getInstance();
        Fetch fetch = new Fetch();
        dm.download(target, fetch, 0L, -1L, 32, 1, 1, config != null ? config : dm.getConfig());
        JsonResponse resp = fetch.json();
        if (resp == null || resp.header == null || resp.header.status != 200) {
            return null;
        }
        return (JSONObject) resp.getResponse(1);
    }

    public static ServerConfig fetchServerConfig(LoginEntry le, boolean firstTime, String badServers, NetworkConfig config) throws ApiException {
        ApiException ex = new ApiException();
        if (le == null || !le.isLoggedIn()) {
            ex.statusNo = -3;
            throw ex;
        }
        String url = signedPath(le, "/uc/conf/%s/%s?", "scex")
                + (firstTime ? "&first=1" : "")
                + (TextUtils.isEmpty(badServers) ? "" : "&bad=" + URLEncoder.encode(badServers));
        DownloadManager dm = DownloadManager.getInstance();
        Fetch fetch = new Fetch();
        dm.download(url, fetch, 0L, -1L, 32, 3, 1, config != null ? config : dm.getConfig());
        JsonResponse resp = fetch.json();
        if (resp == null || resp.header == null) {
            ex.statusNo = fetch.code == -10 ? -5 : -2;
            throw ex;
        }
        ex.responseCode = resp.header.status;
        if (resp.header.status != 200) {
            throw ex;
        }
        JSONObject json = (JSONObject) resp.getResponse(1);
        return json == null ? null : ServerConfig.fromJson(json);
    }

    public static boolean updateLocale(LoginEntry le) {
        if (le == null || !le.isLoggedIn()) return false;
        return postStatus(signedPath(le, "/uc/conf/%s/%s?", "locale"),
                "loc=" + URLEncoder.encode(LocaleHelper.getPreferredLanguage()) + "&rid=" + le.rid);
    }

    public static boolean reportLogin(LoginEntry le, long time, String type, String event) {
        if (le == null || !le.isLoggedIn()) return false;
        return postStatus(signedPath(le, "/uc/conf/%s/%s?", "reportlogin"),
                "rid=" + le.rid + "&time=" + time + "&type=" + URLEncoder.encode(type == null ? "" : type)
                        + "&event=" + URLEncoder.encode(event == null ? "" : event));
    }

    /** Posts a stats record under a tag; the answer is not needed. */
    public static boolean checkLegal(String tag, String body) {
        String url = UrlBuilder.joinUrl(HostConfig.getApiUrl(), "/log/report/" + URLEncoder.encode(tag));
        return postStatus(url, body);
    }

    /** Returns the server's {hid: time zone} object as JSON text. */
    public static String fetchTimeZone(LoginEntry le, String users) throws ApiException {
        ApiException ex = new ApiException();
        if (le == null || !le.isLoggedIn()) {
            ex.statusNo = -3;
            throw ex;
        }
        String url = signedPath(le, "/uc/state/%s/%s?", "timezone") + "&user=" + URLEncoder.encode(users == null ? "" : users);
        Fetch fetch = new Fetch();
        DownloadManager.getInstance().request(url, fetch, 0L, -1L, 32, 3, 1);
        JsonResponse resp = fetch.json();
        if (resp == null || resp.header == null) {
            ex.statusNo = fetch.code == -10 ? -5 : -2;
            throw ex;
        }
        ex.responseCode = resp.header.status;
        if (resp.header.status != 200) {
            throw ex;
        }
        JSONObject obj = (JSONObject) resp.getResponse(1);
        return obj != null ? obj.toString() : (String) resp.getResponse(2);
    }

    /** GETs a configuration document; with parseJson only a body that is a JSON object counts. */
    public static String loadConfiguration(String url, boolean parseJson, NetworkConfig config) {
        DownloadManager dm = DownloadManager.getInstance();
        Fetch fetch = new Fetch();
        dm.download(url, fetch, 0L, -1L, 32, 1, 1, config != null ? config : dm.getConfig());
        String text = fetch.text();
        if (parseJson && text != null) {
            try {
                new JSONObject(text);
            } catch (Exception e) {
                return null;
            }
        }
        return text;
    }

    public static byte[] fetchRaw(String url) throws ApiException {
        Fetch fetch = new Fetch();
        DownloadManager.getInstance().request(url, fetch, 0L, -1L, 32, 3, 1);
        if (fetch.body == null) {
            ApiException ex = new ApiException();
            ex.statusNo = fetch.code == -10 ? -5 : -2;
            ex.responseCode = fetch.code;
            throw ex;
        }
        return fetch.body;
    }

    static boolean postStatus(String url, String body) {
        Fetch fetch = new Fetch();
        DownloadManager.getInstance().post(url, body == null ? "" : body, fetch, 36, 3, 1);
        JsonResponse resp = fetch.json();
        return resp != null && resp.header != null && resp.header.status == 200;
    }
}
