/*
 * Holds one process-wide allow list of url hosts and url prefixes, loaded from a JSON config.
 * parse resets the shared instance and refills it, so each parse replaces the previous config
 * instead of merging with it. isHostAllowed and isSchemeAllowed then answer checks from callers
 * such as the web fragments' download filters.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class UrlWhitelist
{
    private static final UrlWhitelist INSTANCE = new UrlWhitelist();

    /**
     * Both flags default to false, so with an empty config only listed entries pass.
     */
    private boolean allHostsAllowed = false;
    private boolean allSchemesAllowed = false;

    private final CircularDeque<String> hostWhitelist = new CircularDeque<>();
    private final CircularDeque<String> schemeWhitelist = new CircularDeque<>();

    public static UrlWhitelist getInstance() {
        return INSTANCE;
    }

    private UrlWhitelist() {}

    /*
        Config keys: "whost" lists allowed host suffixes, "wscheme" lists allowed url prefixes,
        "allhost" / "allscheme" set to 1 allow every host / scheme.
     */
    public static UrlWhitelist parse(String json) {
        if (DebugFlags.enabled) {
            FileLogger.info("WebConfig : " + json);
        }
        UrlWhitelist instance = UrlWhitelist.getInstance();
        // Reset comes first, so a malformed config leaves empty lists and both flags off. A
        // failure partway keeps only the entries added before it.
        instance.reset();
        try {
            JSONObject configJson = new JSONObject(json);
            JSONArray whost = configJson.optJSONArray("whost");
            if (null != whost && whost.length() > 0) {
                for (int i = 0; i < whost.length(); i++) {
                    String host = whost.optString(i);
                    if (!TextUtils.isEmpty(host)) {
                        // Entries are trimmed and lowercased with the US locale, the same way
                        // inputs are normalised below, so matching ignores case.
                        instance.hostWhitelist.add(host.trim().toLowerCase(Locale.US));
                    }
                }
            }

            JSONArray wscheme = configJson.optJSONArray("wscheme");
            if (null != wscheme && wscheme.length() > 0) {
                for (int i = 0; i < wscheme.length(); i++) {
                    String scheme = wscheme.optString(i);
                    if (!TextUtils.isEmpty(scheme)) {
                        instance.schemeWhitelist.add(scheme.trim().toLowerCase(Locale.US));
                    }
                }
            }

            int allHostsFieldValue = configJson.optInt("allhost", 0);
            // Only the value 1 turns the flag on; a missing key or any other number leaves it off.
            instance.allHostsAllowed = (allHostsFieldValue == 1);

            int allSchemesFieldValue = configJson.optInt("allscheme", 0);
            instance.allSchemesAllowed = (allSchemesFieldValue == 1);

        } catch (Throwable t) {}

        return instance;
    }

    private void reset() {
        allHostsAllowed = false;
        allSchemesAllowed = false;

        hostWhitelist.clear();
        schemeWhitelist.clear();
    }

    public boolean isSchemeAllowed(String url) {
        // An empty or null url is refused even when every scheme is allowed.
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        if (allSchemesAllowed) {
            return true;
        }

        url = url.trim().toLowerCase(Locale.US);
        for (int i = 0; i < schemeWhitelist.size(); i++) {
            String scheme = schemeWhitelist.get(i);
            if (url.startsWith(scheme)) {
                return true;
            }
        }
        return false;
    }

    public boolean isHostAllowed(String host) {
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        if (allHostsAllowed) {
            return true;
        }
        host = host.trim().toLowerCase(Locale.US);
        for (int i = 0; i < hostWhitelist.size(); i++) {
            String allowedDomain = hostWhitelist.get(i);
            // Entry "example.org" allows "example.org" and "a.example.org" but not
            // "badexample.org". An entry written as ".example.org" allows only subdomains, since
            // "example.org" neither equals it nor ends with it.
            if (host.equals(allowedDomain) || host.endsWith(allowedDomain.startsWith(".") ? allowedDomain : "." + allowedDomain)) {
                return true;
            }
        }
        return false;
    }
}
