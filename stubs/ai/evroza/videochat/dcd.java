// Stand-in for Firebase's FirebaseRemoteConfig (remote config, shrunk name): no config server here, so fetches fail at once and values are the defaults given.
package ai.evroza.videochat;

import java.util.HashMap;
import java.util.Map;

public class dcd {

    private static dcd sInstance;

    private final Map<String, Object> mDefaults = new HashMap<>();
    private final Map<String, Object> mActive = new HashMap<>();
    private dci mSettings;

    /** getInstance(). */
    public static synchronized dcd a() {
        if (sInstance == null) {
            sInstance = new dcd();
        }
        return sInstance;
    }

    /** setConfigSettings. */
    public synchronized void a(dci settings) {
        mSettings = settings;
    }

    /** setDefaults. */
    public synchronized void a(Map<String, Object> defaults) {
        mDefaults.clear();
        if (defaults != null) {
            mDefaults.putAll(defaults);
        }
    }

    /** fetch(cacheExpirationSeconds): the config server cannot be reached, so the task fails. */
    public cwg<Void> a(long cacheExpirationSeconds) {
        return cwg.forException(new IllegalStateException("remote config service is not available"));
    }

    /** activateFetched(): there is never a fetched set, so nothing changes. */
    public synchronized boolean b() {
        return false;
    }

    /** getLong(key): the active value, else the default, else 0. */
    public synchronized long c(String key) {
        Object v = mActive.containsKey(key) ? mActive.get(key) : mDefaults.get(key);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String) {
            try {
                return Long.parseLong(((String) v).trim());
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        return 0L;
    }
}
