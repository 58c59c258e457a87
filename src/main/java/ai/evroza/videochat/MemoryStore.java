/*
 * In-memory StoreBase holding a value map, a weak-keyed object map and a key array; load does
 * nothing.
 */
package ai.evroza.videochat;

import java.util.HashMap;
import java.util.WeakHashMap;

class MemoryStore extends StoreBase {
    HashMap<String, Object> values = new HashMap<>();
    WeakHashMap<Object, Object> objectRefs = new WeakHashMap<>();
    String[] keys = null;

    MemoryStore() {
    }

    public void load() {
    }
}
