/*
 * Holds the per-datacenter host settings, proxy flag and plist entries, converted to and from
 * JSON. parse and fromJson read a config, toJson and toString write it back, and the static
 * instance holds the current one. applyToConfig pushes the hosts into HostConfig as normalized
 * URLs, sets the download manager's proxy policy, and then makes this object the shared instance.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IdcConfig {
    /**
     * Null until setInstance or applyToConfig stores a config; getInstance may return null before
     * that.
     */
    private static IdcConfig instance;

    public int    idcIndex       = 0;
    public String ucHost         = null;
    public String ucSslHost      = null;
    public String pfmHost        = null;
    public String pfmSslHost     = null;
    public String doodleHost     = null;
    public String doodleSslHost  = null;
    public String walletSslHost = null;
    /**
     * A set, so duplicate entries collapse into one.
     */
    public final HashSet<String> plist = new HashSet<String>();

    /** true for using proxy, false for not */
    public boolean proxy = false;
    public String host = "";
    public int port = -1;
    public String idc = "";
    public int cc = -1;

    /**
     * A null argument is ignored and the previous instance stays in place.
     */
    public static synchronized void setInstance(IdcConfig o) {
        if (o != null) instance = o;
    }

    public static synchronized IdcConfig getInstance() {
        return instance;
    }

    /**
     * Any failure, including malformed JSON, is logged with the raw text and yields null.
     */
    public static IdcConfig parse(String json) {
        try {
            return fromJson(new JSONObject(json));
        } catch (Throwable e) {
            FileLogger.errorWithThrowable("Unable to parse idc config: " + json, e);
        }
        return null;
    }

    public static IdcConfig fromJson(JSONObject o) {
        if (o == null) return null;
        IdcConfig config = new IdcConfig();
        // A missing idcIdx gives -1, not the field's initial 0.
        config.idcIndex = o.optInt("idcIdx", -1);
        // The null fallback plus nonEmptyOrNull map both a missing key and an empty string to
        // null.
        config.ucHost = nonEmptyOrNull(o.optString("uc", null));
        config.ucSslHost = nonEmptyOrNull(o.optString("uc_ssl", null));
        config.pfmHost = nonEmptyOrNull(o.optString("pfm", null));
        config.pfmSslHost = nonEmptyOrNull(o.optString("pfm_ssl", null));
        config.doodleHost = nonEmptyOrNull(o.optString("doodle", null));
        config.doodleSslHost = nonEmptyOrNull(o.optString("doodle_ssl", null));
        config.walletSslHost = nonEmptyOrNull(o.optString("wallet_ssl", null));

        // Empty entries are skipped. Without a plist array the set stays empty.
        JSONArray array = o.optJSONArray("plist");
        if (array != null) {
            final int len = array.length();
            for (int i = 0; i < len; i ++) {
                final String purl = array.optString(i, "");
                if (! TextUtils.isEmpty(purl)) {
                    config.plist.add(purl);
                }
            }
        } else {
            config.plist.clear();
        }

        // Any non-zero _proxy value turns the proxy on.
        config.proxy = o.optInt("_proxy", 0) != 0;
        config.host = o.optString("_host", "");
        config.port = o.optInt("_port", -1);
        config.idc = o.optString("_idc", "");
        config.cc = o.optInt("_cc", -1);

        return config;
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            // With org.json, put with a null value removes the key, so unset hosts are left out
            // and fromJson reads them back as null.
            o.put("idcIdx", idcIndex);
            o.put("uc", ucHost);
            o.put("uc_ssl", ucSslHost);
            o.put("pfm", pfmHost);
            o.put("pfm_ssl", pfmSslHost);
            o.put("doodle", doodleHost);
            o.put("doodle_ssl", doodleSslHost);
            o.put("wallet_ssl", walletSslHost);
            if (plist != null) {
                JSONArray array = new JSONArray();
                for (String purl : plist) {
                    array.put(purl);
                }
                //try set list of string
                try {
                    o.put("plist", array);
                } catch (JSONException e) { }
            }
            o.put("_proxy", proxy ? 1 : 0);
            o.put("_host", host);
            o.put("_port", port);
            o.put("_idc", idc);
            o.put("_cc", cc);

            return o;
        } catch (JSONException e) {

        }
        // Reached only on JSONException; toString then returns null too.
        return null;
    }

    @Override
    public String toString() {
        JSONObject o = toJson();
        return (o != null ? o.toString() : null);
    }

    /**
     * Hosts are normalized into HostConfig, and the proxy flag goes to the download manager's
     * HttpPolicy, reusing the current one when it is an HttpPolicy. This object becomes the shared
     * instance last.
     */
    public void applyToConfig() {
        HostConfig.imHost = normalizeUrl(ucHost, "http://");
        HostConfig.apiHost = normalizeUrl(ucSslHost, "https://");
        HostConfig.fileHost = normalizeUrl(pfmHost, "http://");
        HostConfig.secureFileHost = normalizeUrl(pfmSslHost, "https://");
        HostConfig.cdnHost = normalizeUrl(doodleHost, "http://");
        HostConfig.wsHost = normalizeUrl(doodleSslHost, "https://");
        HostConfig.pushHost = normalizeUrl(walletSslHost, "https://");

        DownloadManager dm = DownloadManager.getInstance();
        NetworkConfig nc = dm.getConfig();
        HttpPolicy dmc = (nc != null && nc instanceof HttpPolicy ? (HttpPolicy) nc : null);
        if (dmc == null) dmc = new HttpPolicy(); //create new config

        dmc.setProxyId(proxy ? 1 : 0);
        dm.setConfig(dmc);

        setInstance(this);
    }

    private static String nonEmptyOrNull(String s) {
        return (TextUtils.isEmpty(s) ? null : s);
    }

    public static String normalizeUrl(String url, String protocol) {
        if (! TextUtils.isEmpty(url)) {
            url = url.trim();
            if (! url.endsWith("/")) {
                url += "/";
            }
            if (url.startsWith(protocol) || url.contains("://")) return url;

            return protocol + url;
        }
        return null;
    }
}
