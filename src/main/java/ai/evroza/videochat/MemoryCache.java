package ai.evroza.videochat;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small in-memory cache holding at most maxEntries values; the least recently used goes first.
 * Callers synchronize on the cache themselves.
 */
public class MemoryCache {
    private final LinkedHashMap<String, Object> map;

    public MemoryCache(final int maxEntries) {
        map = new LinkedHashMap<String, Object>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
                return size() > maxEntries;
            }
        };
    }

    public Object get(String key) {
        return map.get(key);
    }

    public void put(String key, Object value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    public Object remove(String key) {
        return map.remove(key);
    }

    public void clear() {
        map.clear();
    }
}
