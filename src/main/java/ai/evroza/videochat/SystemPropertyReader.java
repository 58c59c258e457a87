/*
 * Reads Android system properties as ints by running the getprop command. Each raw result is
 * cached by key for the life of the process, so a later change to a property is not seen.
 */
package ai.evroza.videochat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class SystemPropertyReader {
    private static Map<String, String> propertyCache = new HashMap<>();

    public static int getInt(String key, int def) {
        // Longer keys throw rather than returning the default.
        if (key.length() > 31)
        {
            throw new IllegalArgumentException("key.length > 31");
        }

        int result = def;
        try {
            String value = getProperty(key);
            // Any failure falls back to def, including an unset property, where getprop prints an
            // empty line and parseInt("") throws.
            result = Integer.parseInt(value);
        }
        catch (Exception ignored) {}

        return result;
    }

    private static String getProperty(String key) throws IOException, InterruptedException {
        // Null and empty results are cached too, so a property that was missing is not queried
        // again.
        if (propertyCache.containsKey(key)) {
            return propertyCache.get(key);
        }
        Process p = Runtime.getRuntime().exec("/system/bin/getprop " + key);
        // The process runs to exit before its output is read, and only the first line of output is
        // used.
        p.waitFor();
        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String result = reader.readLine();
        reader.close();
        p.destroy();
        propertyCache.put(key, result);
        return result;
    }
}
