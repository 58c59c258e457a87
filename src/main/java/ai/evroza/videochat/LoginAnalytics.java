package ai.evroza.videochat;

import android.os.Build;
import android.text.TextUtils;

import com.dalveno.library.configurations.DeviceConfig;
import com.dalveno.library.entry.LoginEntry;

import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * ConfigApi with the per-user configuration calls: the server-side app config, a friend's last
 * start, checked downloads, the push token and the device's audio/video config.
 */
public class LoginAnalytics extends ConfigApi {

    public static String fetchFunctionConfig(LoginEntry le) {
        return UserApi.getSettings(le);
    }

    /** The time since the user last started the app, as the server words it. */
    public static String fetchLastStart(LoginEntry le, String user) throws ApiException {
        ApiException ex = new ApiException();
        if (le == null || !le.isLoggedIn()) {
            ex.statusNo = -3;
            throw ex;
        }
        String url = signedPath(le, "/uc/state/%s/%s?", "laststart") + "&user=" + URLEncoder.encode(user == null ? "" : user);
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

    /** The file at url when its MD5 matches md5 (any content when md5 is empty); else null. */
    public static byte[] fetchVerifiedData(String url, String md5) {
        try {
            byte[] data = fetchRaw(url);
            if (!TextUtils.isEmpty(md5) && !md5.equalsIgnoreCase(DigestUtil.md5Bytes(data))) {
                FileLogger.info("md5 mismatch for " + url);
                return null;
            }
            return data;
        } catch (Throwable e) {
            FileLogger.infoWithThrowable("unable to fetch " + url, e);
            return null;
        }
    }

    public static boolean uploadToken(LoginEntry le, String type, String token) {
        if (le == null || !le.isLoggedIn()) {
            return false;
        }
        return postStatus(signedPath(le, "/uc/conf/%s/%s?", "pushtoken"),
            "type=" + URLEncoder.encode(type == null ? "" : type) + "&token=" + URLEncoder.encode(token == null ? "" : token)
                + "&rid=" + le.rid);
    }

    /** The server's audio/video settings for this device model, or null when it has none. */
    public static DeviceConfig fetchDeviceConfig(LoginEntry le) {
        if (le == null || !le.isLoggedIn()) {
            return null;
        }
        String url = signedPath(le, "/uc/conf/%s/%s?", "deviceconfig")
            + "&model=" + URLEncoder.encode(Build.MODEL == null ? "" : Build.MODEL)
            + "&brand=" + URLEncoder.encode(Build.MANUFACTURER == null ? "" : Build.MANUFACTURER);
        String json = loadConfiguration(url, true, null);
        return TextUtils.isEmpty(json) ? null : DeviceConfig.fromJson(json);
    }
}
