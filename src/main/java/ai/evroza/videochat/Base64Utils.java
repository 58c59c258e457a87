package ai.evroza.videochat;

import android.util.Base64;

/**
 * Base64 with android.util.Base64's flags (e.g. 10 = url-safe, no wrap; 11 also without padding).
 */
public class Base64Utils {

    public static String encodeToString(byte[] input, int flags) {
        return Base64.encodeToString(input, flags);
    }

    public static String encode(byte[] input, int flags) {
        return Base64.encodeToString(input, flags);
    }

    public static byte[] decode(String input, int flags) {
        return Base64.decode(input, flags);
    }
}
