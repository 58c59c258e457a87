/*
 * Keeps one shared MemoryStore, created and loaded once under the class lock; ensureInstance
 * always returns true.
 */
package ai.evroza.videochat;

public abstract class StoreBase {
    protected static MemoryStore instance;

    public StoreBase() {
    }

    public static boolean ensureInstance() {
        synchronized(StoreBase.class) {
            if(instance == null) {
                instance = new MemoryStore();
                instance.load();
            }

            return true;
        }
    }

}
