package ai.evroza.videochat;

import android.util.LruCache;

/**
 * The in-memory part of an image store: the most recently used decoded images by key, at most
 * the given number of them.
 */
public class ImageCacheRegistry extends LruCache<String, Object> {

    public ImageCacheRegistry(int maxEntries) {
        super(maxEntries);
    }
}
