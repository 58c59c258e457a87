package ai.evroza.videochat;

import android.content.Context;

/**
 * Tells whether a character is a Han ideograph, which has to be converted to its romanised form
 * before it can be sorted under a latin section letter.
 */
public class CharConverter {

    private static CharConverter instance;

    private CharConverter() {
    }

    public static synchronized CharConverter getInstance(Context context) {
        if (instance == null) {
            instance = new CharConverter();
        }
        return instance;
    }

    public boolean isConvertible(char c) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS;
    }
}
