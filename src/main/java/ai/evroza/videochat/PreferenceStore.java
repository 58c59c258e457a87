package ai.evroza.videochat;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The service side of PreferenceService: values live in the service's own preference file.
 */
public class PreferenceStore extends PreferenceService.Stub {
    private final SharedPreferences prefs;

    public PreferenceStore(Context context) {
        prefs = context.getSharedPreferences("dalveno_global_pref", Context.MODE_PRIVATE);
    }

    @Override
    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    @Override
    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    @Override
    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    @Override
    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }
}
