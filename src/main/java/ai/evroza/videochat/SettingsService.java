package ai.evroza.videochat;

import android.content.Context;

import java.util.HashMap;

/**
 * Hands out the named key-value stores of the app. One instance is registered in the
 * KeyValueStore registry under "dalveno.main.settings" and "dalveno.svc.settings", where
 * ServiceLocator and the configuration loaders look it up.
 */
public class SettingsService {
    private static SettingsService instance;

    private final Context context;
    private final HashMap<String, CachingPreferences> stores = new HashMap<String, CachingPreferences>();

    SettingsService(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized SettingsService getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsService(context);
            KeyValueStore registry = KeyValueStore.getInstance();
            registry.put("dalveno.main.settings", instance);
            registry.put("dalveno.svc.settings", instance);
        }
        return instance;
    }

    public synchronized CachingPreferences getSettings(String db) {
        CachingPreferences store = stores.get(db);
        if (store == null) {
            store = new CachingPreferences(context, db);
            stores.put(db, store);
        }
        return store;
    }

    public CachingPreferences openStore(String db) {
        return getSettings(db);
    }

    public CachingPreferences getPreferences(String db) {
        return getSettings(db);
    }

    /**
     * Drops the open stores whose name starts with prefix, after writing them out.
     */
    public synchronized void closeStores(String prefix) {
        java.util.Iterator<java.util.Map.Entry<String, CachingPreferences>> it = stores.entrySet().iterator();
        while (it.hasNext()) {
            java.util.Map.Entry<String, CachingPreferences> e = it.next();
            if (e.getKey().startsWith(prefix)) {
                e.getValue().flush();
                it.remove();
            }
        }
    }
}
