package ai.evroza.videochat;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A named key-value store on SharedPreferences. Primitive values and strings are kept as they are;
 * byte arrays and Serializable (and Externalizable) objects are kept as tagged Base64 strings.
 */
public class Preferences {

    private static final String TAG_BYTES = "\u0001b:";
    private static final String TAG_OBJECT = "\u0001o:";
    private static final String TAG_ZIPPED = "\u0001z:";

    protected final SharedPreferences prefs;
    protected final String name;

    public Preferences(Context context, String name) {
        this.name = name;
        this.prefs = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getName() {
        return name;
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    public boolean remove(String key) {
        prefs.edit().remove(key).apply();
        return true;
    }

    public boolean commit() {
        return true;
    }

    public void flush() {
    }

    public boolean putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
        return true;
    }

    public boolean getBoolean(String key, boolean defValue) {
        try {
            return prefs.getBoolean(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public boolean putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
        return true;
    }

    public int getInt(String key, int defValue) {
        try {
            return prefs.getInt(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public boolean putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
        return true;
    }

    public long getLong(String key, long defValue) {
        try {
            return prefs.getLong(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public boolean putFloat(String key, float value) {
        prefs.edit().putFloat(key, value).apply();
        return true;
    }

    public float getFloat(String key, float defValue) {
        try {
            return prefs.getFloat(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public boolean putString(String key, String value) {
        if (value == null) {
            return remove(key);
        }
        prefs.edit().putString(key, value).apply();
        return true;
    }

    public String getString(String key, String defValue) {
        try {
            String s = prefs.getString(key, null);
            return s == null || s.startsWith("\u0001") ? defValue : s;
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public boolean putBytes(String key, byte[] value) {
        if (value == null) {
            return remove(key);
        }
        prefs.edit().putString(key, TAG_BYTES + Base64.encodeToString(value, Base64.NO_WRAP)).apply();
        return true;
    }

    public byte[] getBytes(String key, byte[] defValue) {
        String s = rawString(key);
        if (s == null || !s.startsWith(TAG_BYTES)) {
            return defValue;
        }
        try {
            return Base64.decode(s.substring(TAG_BYTES.length()), Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            return defValue;
        }
    }

    public boolean putSerializable(String key, Serializable value) {
        return putTagged(key, value, false);
    }

    public Serializable getSerializable(String key, Serializable defValue) {
        Object o = readTagged(key);
        return o instanceof Serializable ? (Serializable) o : defValue;
    }

    public boolean putExternalizable(String key, Externalizable value) {
        return putTagged(key, value, false);
    }

    public Externalizable getExternalizable(String key, Externalizable defValue) {
        Object o = readTagged(key);
        return o instanceof Externalizable ? (Externalizable) o : defValue;
    }

    public boolean put(String key, boolean value) {
        return putBoolean(key, value);
    }

    public boolean put(String key, int value) {
        return putInt(key, value);
    }

    public boolean put(String key, long value) {
        return putLong(key, value);
    }

    public boolean put(String key, String value) {
        return putString(key, value);
    }

    public boolean put(String key, byte[] value) {
        return putBytes(key, value);
    }

    public boolean put(String key, Serializable value) {
        return putSerializable(key, value);
    }

    public boolean put(String key, Externalizable value) {
        return putExternalizable(key, value);
    }

    public boolean get(String key, boolean defValue) {
        return getBoolean(key, defValue);
    }

    public int get(String key, int defValue) {
        return getInt(key, defValue);
    }

    public long get(String key, long defValue) {
        return getLong(key, defValue);
    }

    public String get(String key, String defValue) {
        return getString(key, defValue);
    }

    public byte[] get(String key, byte[] defValue) {
        return getBytes(key, defValue);
    }

    public Serializable get(String key, Serializable defValue) {
        return getSerializable(key, defValue);
    }

    public Externalizable get(String key, Externalizable defValue) {
        return getExternalizable(key, defValue);
    }

    public boolean putCompressed(String key, Serializable value) {
        return putTagged(key, value, true);
    }

    public Serializable getCompressed(String key, Serializable defValue) {
        return getSerializable(key, defValue);
    }

    private String rawString(String key) {
        try {
            return prefs.getString(key, null);
        } catch (ClassCastException e) {
            return null;
        }
    }

    private boolean putTagged(String key, Serializable value, boolean zipped) {
        if (value == null) {
            return remove(key);
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            OutputStream out = zipped ? new GZIPOutputStream(bytes) : bytes;
            ObjectOutputStream oos = new ObjectOutputStream(out);
            oos.writeObject(value);
            oos.close();
            String tag = zipped ? TAG_ZIPPED : TAG_OBJECT;
            prefs.edit().putString(key, tag + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).apply();
            return true;
        } catch (Exception e) {
            FileLogger.infoWithThrowable("store: unable to write " + key, e);
            return false;
        }
    }

    /** The stored object, or for a plain value the value itself; null when absent or unreadable. */
    protected Object readTagged(String key) {
        String s = rawString(key);
        if (s == null) {
            return prefs.contains(key) ? prefs.getAll().get(key) : null;
        }
        boolean zipped = s.startsWith(TAG_ZIPPED);
        if (!zipped && !s.startsWith(TAG_OBJECT)) {
            return s.startsWith(TAG_BYTES) ? null : s;
        }
        try {
            InputStream in = new ByteArrayInputStream(Base64.decode(s.substring(TAG_OBJECT.length()), Base64.NO_WRAP));
            ObjectInputStream ois = new ObjectInputStream(zipped ? new GZIPInputStream(in) : in);
            try {
                return ois.readObject();
            } finally {
                ois.close();
            }
        } catch (Exception e) {
            FileLogger.infoWithThrowable("store: unable to read " + key, e);
            return null;
        }
    }
}
