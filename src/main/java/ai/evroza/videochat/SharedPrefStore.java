package ai.evroza.videochat;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The process-wide KeyValueStore: named objects (binders, trackers, services) shared in memory.
 */
public class SharedPrefStore extends KeyValueStore {
    private ConcurrentHashMap<String, Object> values;

    void init() {
        values = new ConcurrentHashMap<String, Object>();
    }

    @Override
    public boolean put(String key, Object value) {
        if (key == null) {
            return false;
        }
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
        return true;
    }

    @Override
    public Object get(String key) {
        return key == null ? null : values.get(key);
    }

    @Override
    public boolean hasKey(String key) {
        return key != null && values.containsKey(key);
    }
}
