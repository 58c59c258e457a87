package ai.evroza.videochat;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the remote configuration service (Firebase Remote Config), which is not part of
 * this build: no remote values ever arrive, so a fetch succeeds at once with nothing new and the
 * values read are the defaults the app sets.
 */
public class RemoteConfig {

    private static RemoteConfig instance;

    private final Map<String, Object> defaults = new HashMap<String, Object>();
    private RemoteConfigSettings settings;

    public static synchronized RemoteConfig getInstance() {
        if (instance == null) {
            instance = new RemoteConfig();
        }
        return instance;
    }

    public synchronized void setConfigSettings(RemoteConfigSettings settings) {
        this.settings = settings;
    }

    public void setSettings(RemoteConfigSettings settings) {
        setConfigSettings(settings);
    }

    public synchronized void setDefaults(Map<String, Object> values) {
        defaults.clear();
        if (values != null) {
            defaults.putAll(values);
        }
    }

    /** Fetches remote values; with no remote service there is nothing to fetch. */
    public ConfigResult<Void> fetch(long cacheExpirationSeconds) {
        ConfigResult<Void> result = new ConfigResult<Void>();
        result.setResult(null);
        return result;
    }

    /** Makes the last fetched values active; true when any changed. */
    public synchronized boolean activate() {
        return false;
    }

    public boolean activateFetched() {
        return activate();
    }

    private synchronized Object value(String key) {
        return defaults.get(key);
    }

    public String getString(String key) {
        Object v = value(key);
        return v == null ? "" : v.toString();
    }

    public double getDouble(String key) {
        Object v = value(key);
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        try {
            return v == null ? 0.0 : Double.parseDouble(v.toString());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    public long getLong(String key) {
        return (long) getDouble(key);
    }
}
