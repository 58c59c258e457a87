// Stand-in for Firebase's FirebaseRemoteConfig (remote config): no config server here, so fetches fail at once and values are the defaults given.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig sInstance;

    private final Map<String, Object> mDefaults = new HashMap<>();
    private final Map<String, Object> mActive = new HashMap<>();
    private FirebaseRemoteConfigSettings mSettings;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseRemoteConfig();
        }
        return sInstance;
    }

    public synchronized void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        mSettings = settings;
    }

    public synchronized void setDefaults(Map<String, Object> defaults) {
        mDefaults.clear();
        if (defaults != null) {
            mDefaults.putAll(defaults);
        }
    }

    /** The config server cannot be reached, so the task fails. */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        return Task.forException(new IllegalStateException("remote config service is not available"));
    }

    /** There is never a fetched set, so nothing changes. */
    public synchronized boolean activateFetched() {
        return false;
    }

    /** The active value, else the default, else 0. */
    public synchronized long getLong(String key) {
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
