/*
 * Exposes an abstract key-value API backed by a lazily created SharedPrefStore singleton.
 */
package ai.evroza.videochat;

public abstract class KeyValueStore {
    protected static volatile SharedPrefStore instance;

    public KeyValueStore() {
    }

    public static boolean ensureInstance() {
        // Shares its lock with StoreBase
        synchronized(StoreBase.class) {
            if(instance == null) {
                SharedPrefStore store = new SharedPrefStore();
                store.init();
                // The store is published only after init, and the field is volatile, so
                // getInstance callers that skip the lock see a ready store.
                instance = store;
            }

            return true;
        }
    }

    public static KeyValueStore getInstance() {
        if(instance == null) {
            ensureInstance();
        }

        return instance;
    }

    public abstract boolean put(String key, Object value);

    public abstract Object get(String key);

    public abstract boolean hasKey(String key);
}
