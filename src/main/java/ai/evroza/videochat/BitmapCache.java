package ai.evroza.videochat;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;

/**
 * ContactStoreProvider (memory and disk image cache) under the name most callers use.
 */
public class BitmapCache extends ContactStoreProvider {

    public BitmapCache(Context context, CachingPreferences store, String cacheName, int diskSize, ImageCacheRegistry memoryCache) {
        super(context, store, cacheName, diskSize, memoryCache);
    }

    public Bitmap loadBitmap(String key) {
        return loadBitmap(key, false);
    }

    public boolean putBitmapBytes(String key, byte[] bytes, int offset, int length) {
        return putBytes(key, bytes, offset, length);
    }

    public boolean putBitmapData(String key, byte[] bytes, int offset, int length) {
        return putBytes(key, bytes, offset, length);
    }

    @Override
    public void clear() {
        try {
            super.clear();
        } catch (IOException e) {
            FileLogger.infoWithThrowable("unable to clear image cache", e);
        }
    }
}
