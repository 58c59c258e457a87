package ai.evroza.videochat;

import android.content.Context;

import java.io.Externalizable;
import java.io.Serializable;
import java.util.HashMap;

/**
 * A Preferences store that also keeps decoded objects in memory, so repeated reads of an object
 * key don't decode it again.
 */
public class CachingPreferences extends Preferences {

    private final HashMap<String, Object> cache = new HashMap<String, Object>();

    public CachingPreferences(Context context, String db) {
        super(context, db);
    }

    @Override
    protected Object readTagged(String key) {
        synchronized (cache) {
            if (cache.containsKey(key)) {
                return cache.get(key);
            }
        }
        Object o = super.readTagged(key);
        synchronized (cache) {
            cache.put(key, o);
        }
        return o;
    }

    private void forget(String key) {
        synchronized (cache) {
            cache.remove(key);
        }
    }

    @Override
    public boolean remove(String key) {
        forget(key);
        return super.remove(key);
    }

    @Override
    public boolean putSerializable(String key, Serializable value) {
        forget(key);
        return super.putSerializable(key, value);
    }

    @Override
    public boolean putExternalizable(String key, Externalizable value) {
        forget(key);
        return super.putExternalizable(key, value);
    }

    @Override
    public boolean putCompressed(String key, Serializable value) {
        forget(key);
        return super.putCompressed(key, value);
    }

    @Override
    public boolean putString(String key, String value) {
        forget(key);
        return super.putString(key, value);
    }

    @Override
    public boolean putBytes(String key, byte[] value) {
        forget(key);
        return super.putBytes(key, value);
    }

    /**
     * Writes the object and hands out this very instance for the key from then on, so what it holds
     * beside its stored form stays with it.
     */
    public boolean putKept(String key, Externalizable value) {
        synchronized (cache) {
            boolean ok = putExternalizable(key, value);
            cache.put(key, value);
            return ok;
        }
    }

    public Externalizable getObject(String key, Externalizable defValue) {
        return getExternalizable(key, defValue);
    }

    public boolean putObject(String key, Externalizable value) {
        return putExternalizable(key, value);
    }

    public Externalizable getIndex(String key, Externalizable defValue) {
        return getExternalizable(key, defValue);
    }

    public boolean putIndex(String key, Externalizable value) {
        return putExternalizable(key, value);
    }

    public Externalizable peek(String key, Externalizable defValue) {
        return getExternalizable(key, defValue);
    }

    public Serializable peek(String key, Serializable defValue) {
        return getSerializable(key, defValue);
    }

    public boolean putValue(String key, Serializable value) {
        return putSerializable(key, value);
    }

    public boolean putValue(String key, int value) {
        return putInt(key, value);
    }

    public void invalidate(String key) {
        forget(key);
    }

    public void clearCache() {
        synchronized (cache) {
            cache.clear();
        }
    }

    public boolean delete(String key) {
        return remove(key);
    }

    public boolean containsKey(String key) {
        return contains(key);
    }
}
