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
    private final HashMap<String, KeyValueStore2> stores = new HashMap<String, KeyValueStore2>();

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

    public synchronized KeyValueStore2 getSettings(String db) {
        KeyValueStore2 store = stores.get(db);
        if (store == null) {
            store = new KeyValueStore2(context, db);
            stores.put(db, store);
        }
        return store;
    }

    public KeyValueStore2 openStore(String db) {
        return getSettings(db);
    }

    public KeyValueStore2 getPreferences(String db) {
        return getSettings(db);
    }

    /**
     * Drops the open stores whose name starts with prefix, after writing them out.
     */
    public synchronized void closeStores(String prefix) {
        java.util.Iterator<java.util.Map.Entry<String, KeyValueStore2>> it = stores.entrySet().iterator();
        while (it.hasNext()) {
            java.util.Map.Entry<String, KeyValueStore2> e = it.next();
            if (e.getKey().startsWith(prefix)) {
                e.getValue().flush();
                it.remove();
            }
        }
    }
}
