package ai.evroza.videochat;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The web page's preferences, by case-insensitive name: those the page's configuration declares
 * (set) and those the opening intent's extras override (applyExtras). Numbers may be written in
 * decimal, as 0x-hex or as #RRGGBB / #AARRGGBB colours.
 */
public class AppConfig {

    private final Map<String, String> prefs = new HashMap<>();

    public void set(String name, String value) {
        if (name != null) {
            prefs.put(name.toLowerCase(Locale.ENGLISH), value);
        }
    }

    public boolean contains(String name) {
        return name != null && prefs.containsKey(name.toLowerCase(Locale.ENGLISH));
    }

    public String getString(String name, String defaultValue) {
        String value = name == null ? null : prefs.get(name.toLowerCase(Locale.ENGLISH));
        return value != null ? value : defaultValue;
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        String value = getString(name, null);
        return value != null ? Boolean.parseBoolean(value.trim()) : defaultValue;
    }

    public int getInt(String name, int defaultValue) {
        String value = getString(name, null);
        if (value == null) {
            return defaultValue;
        }
        value = value.trim();
        try {
            if (value.startsWith("#")) {
                long v = Long.parseLong(value.substring(1), 16);
                return value.length() == 7 ? (int) (0xFF000000L | v) : (int) v;
            }
            if (value.startsWith("0x") || value.startsWith("0X")) {
                return (int) Long.parseLong(value.substring(2), 16);
            }
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Every extra of the intent overrides the preference of the same name.
     */
    public void applyExtras(Bundle extras) {
        if (extras == null) {
            return;
        }
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value != null) {
                set(key, String.valueOf(value));
            }
        }
    }
}
