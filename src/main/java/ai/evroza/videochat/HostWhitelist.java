package ai.evroza.videochat;

import android.net.Uri;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * What the in-app web pages are told about the app, and which pages may use the JS bridge (hosts
 * of the server's web config, see UrlWhitelist).
 */
public final class HostWhitelist {

    private HostWhitelist() {
    }

    public static boolean isAllowed(String url) {
        if (url == null) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        return host != null && UrlWhitelist.getInstance().isHostAllowed(host);
    }

    public static int getVersion() {
        return AppInfo.getVersionCode();
    }

    public static String getUserAgentSuffix() {
        return " Evbenex/" + AppInfo.getVersionName();
    }

    public static Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept-Language", Locale.getDefault().toString().replace('_', '-'));
        headers.put("X-App-Version", String.valueOf(AppInfo.getVersionCode()));
        return headers;
    }
}
