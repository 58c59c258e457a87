/*
 * Holds mutable static host settings and resolves the base URLs that the API classes build
 * requests from. Each get...Url method returns its configured host field when non-empty and a
 * built-in default otherwise; getImUrl and getCdnUrl check the debug flags first. isTrustedHost
 * decides whether a domain counts as one of the app's own servers. It rejects known external
 * patterns, accepts fixed api suffixes and two named proxies, then compares against the host part
 * of each configured host. Because the fields are public and static, whatever code sets them
 * changes every later lookup.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import java.util.Random;

public class HostConfig {
    /**
     * When online is false, getCustomHosts and getPicHosts return null.
     */
    public static boolean online = true;

    public static boolean proxyEnabled;
    public static boolean debugEnabled;

    public static String customHost = null;
    public static String[] pingHosts = null;
    public static String[] cdnHosts = null;

    public static boolean ipv6Enable;

    public static String imHost = null;
    public static String apiHost = null;
    public static String cdnHost = null;
    public static String wsHost = null;
    public static String fileHost = null;
    public static String secureFileHost = null;
    public static String pushHost = null;
    public static String yeeHost = null;
    public static String statHost = null;

    /**
     * Returns false for null or empty input. Order matters: the rejection rules run before the
     * suffix accepts, so a domain containing "cdn" is rejected even if it also ends with an
     * accepted api suffix.
     */
    public static boolean isTrustedHost(String serverOrCdnDomain) {
        if (TextUtils.isEmpty(serverOrCdnDomain)) {
            return false;
        }

        // CDN hosts are not treated as own servers
        if (serverOrCdnDomain.contains("cdn") ||
                (serverOrCdnDomain.endsWith("mirror.relay-net.example") && !serverOrCdnDomain.endsWith("api.mirror.relay-net.example"))) {
            Logger.info("is an external cdn server: " + serverOrCdnDomain);
            return false;
        }

        // A domain ending in the messaging suffix but not in its api form is rejected. One that
        // does end in the api form passes on to the accept rule below.
        if (serverOrCdnDomain.endsWith("messaging.example")
                && !serverOrCdnDomain.endsWith("api.messaging.example")
        ) {

            Logger.info("is an external cdn server: " + serverOrCdnDomain);
            return false;
        }

        // These are plain string suffix tests. Any domain whose text ends with either api suffix
        // is accepted, including deeper subdomains.
        if (serverOrCdnDomain.endsWith("api.mirror.relay-net.example")
                || serverOrCdnDomain.endsWith("api.messaging.example")) {
            Logger.info("matches: " + serverOrCdnDomain);
            return true;
        }

        // Exact, case-sensitive matches for two proxy host names.
        if ("proxy-one.example".equals(serverOrCdnDomain)) {
            return true;
        }

        if ("proxy-two.example".equals(serverOrCdnDomain)) {
            return true;
        }

        // From here on, a match means the host part of the configured value equals the domain,
        // ignoring case.
        if (!TextUtils.isEmpty(imHost)) {
            if (hostEquals(imHost, serverOrCdnDomain)) {
                return true;
            }
        }

        if (!TextUtils.isEmpty(apiHost)) {
            if (hostEquals(apiHost, serverOrCdnDomain)) {
                return true;
            }
        }

        if (!TextUtils.isEmpty(fileHost)) {
            if (hostEquals(fileHost, serverOrCdnDomain)) {
                return true;
            }
        }

        if (!TextUtils.isEmpty(yeeHost)) {
            if (hostEquals(yeeHost, serverOrCdnDomain)) {
                return true;
            }
        }
        if (!TextUtils.isEmpty(cdnHost)) {
            if (hostEquals(cdnHost, serverOrCdnDomain)) {
                return true;
            }
        }
        if (!TextUtils.isEmpty(wsHost)) {
            if (hostEquals(wsHost, serverOrCdnDomain)) {
                return true;
            }
        }

        // Each non-empty entry of cdnHosts is compared the same way. A null array, an empty array
        // and empty entries are skipped.
        if (cdnHosts != null && cdnHosts.length > 0) {
            for (String tempCdnHost : cdnHosts) {
                if (!TextUtils.isEmpty(tempCdnHost)) {
                    if (hostEquals(tempCdnHost, serverOrCdnDomain)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private static boolean hostEquals(String configured, String domain) {
        String host = configured.trim();
        int scheme = host.indexOf("://");
        if (scheme >= 0) {
            host = host.substring(scheme + 3);
        }
        host = host.split("[/?#]", 2)[0];
        host = host.substring(host.lastIndexOf('@') + 1);
        // A colon is removed as a port only in two cases. The first is a single colon with no
        // bracket after it: 'a.b:443' becomes 'a.b'. The second is a bracketed literal whose
        // closing bracket precedes the last colon: '[::1]:443' becomes '[::1]'. A bare '::1' or
        // '[::1]' is left whole.
        int colon = host.lastIndexOf(':');
        if (colon >= 0 && host.indexOf(']') < colon && host.indexOf(':') == colon) {
            host = host.substring(0, colon);
        } else if (colon >= 0 && host.startsWith("[") && host.indexOf(']') < colon) {
            host = host.substring(0, colon);
        }
        return host.equalsIgnoreCase(domain);
    }

    /**
     * Returns a one-element array holding customHost, or null when online is false or customHost
     * is empty. Callers must handle null.
     */
    public static String[] getCustomHosts() {
        if (online && !TextUtils.isEmpty(customHost)) {
            return new String[] { customHost };
        }

        return null;
    }

    /**
     * Returns the same single API host in either mode.
     */
    public static String[] getApiHosts() {
        if (online) {
            return new String[]{"https://api.messaging.example/"};
        } else {

            return new String[]{"https://api.messaging.example/"};
        }
    }

    public static String[] getImHosts() {
        if (online) {
            return new String[]{"https://api.messaging.example/", "https://api.messaging.example/"};
        }

        return new String[]{"https://api.messaging.example/"};
    }

    /**
     * In online mode, the caller's defaultPicHost comes first when it is non-empty, followed by
     * the two fixed picture URLs. Offline, the result is null.
     */
    public static String[] getPicHosts(String defaultPicHost) {
        if (online) {
            if (TextUtils.isEmpty(defaultPicHost)) {
                return new String[]{
                        "https://images.picture-mirror.example/pic/aws.jpg",
                        "https://backup.picture-mirror.example/google.zip",
                };
            } else {
                return new String[]{
                        defaultPicHost,
                        "https://images.picture-mirror.example/pic/aws.jpg",
                        "https://backup.picture-mirror.example/google.zip",
                };
            }
        }

        return null;
    }


    /**
     * A fixed list of public web sites, built as a new array on each call.
     */
    public static String[] getWebHosts() {
        return new String[]{"https://www.bing.com", "https://www.google.com/", "https://www.microsoft.com/", "https://www.facebook.com", "https://www.baidu.com", "https://www.yahoo.com", "https://www.wikipedia.org", "https://www.amazon.com","http://www.chat-app.example"};
    }

    /**
     * Literal IP addresses; only the first carries an explicit port, 443.
     */
    public static String[] getIpHosts() {
        return new String[]{
                "203.0.113.10:443",
                "203.0.113.11",
                "203.0.113.12",
                "203.0.113.13"
            };
    }

    public static final Random random = new Random();

    public static String[] getFallbackHosts() {
        return null;
    }

    public static String getDefaultUrl() {
        return "https://api.messaging.example/";
    }

    @Deprecated
    public static String getImUrl() {

        if (DebugFlags.enabled && debugEnabled) {
            return getApiUrl();
        }

        if (!TextUtils.isEmpty(imHost)) {
            return imHost;
        }

        // online mode
        if (online) {
            return "https://api.messaging.example/";
        }

        return "https://api.messaging.example/";
    }

    /**
     * Base URL for every request made by the API classes in this package: apiHost when non-empty,
     * else the default.
     */
    public static String getApiUrl() {

        if (!TextUtils.isEmpty(apiHost)) {
            return apiHost;
        }

        // online mode
        if (online) {
            return "https://api.messaging.example/";
        }

        return "https://api.messaging.example/";
    }

    public static String getCdnUrl() {

        // With both debug flags set, a non-empty wsHost takes precedence over cdnHost.
        if (DebugFlags.enabled && debugEnabled && !TextUtils.isEmpty(wsHost)) {
            return wsHost;
        }

        if (!TextUtils.isEmpty(cdnHost)) {
            return cdnHost;
        }

        // online mode
        if (online) {
            return "https://api.messaging.example/";
        }

        return "https://api.messaging.example/";
    }


    public static String getPushUrl() {

        // pushHost when non-empty, else the default.
        if (!TextUtils.isEmpty(pushHost)) {
            return pushHost;
        }

        // online mode
        if (online) {
            return "https://api.messaging.example/";
        }

        return "https://api.messaging.example/";
    }

    public static String getYeeUrl() {

        // yeeHost when non-empty, else the default.
        if (!TextUtils.isEmpty(yeeHost)) {
            return yeeHost;
        }

        // online mode
        if (online) {
            return "https://api.messaging.example/";
        }

        return "https://api.messaging.example/";
    }

    /** Where statistics, crash and debug logs are uploaded: statHost when set, else the given host. */
    public static String getStatUrl(String defaultUrl) {
        // An empty statHost counts as unset, the same as null.
        return TextUtils.isEmpty(statHost) ? defaultUrl : statHost;
    }
}
