package ai.evroza.videochat;

import android.content.Context;
import android.icu.text.Transliterator;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Turns Chinese names into pinyin for sorting and search. Han characters go through ICU's
 * Han-Latin transliteration without tone marks; other characters stay as they are.
 */
public class CountryCodeResolver {

    private static volatile CountryCodeResolver instance;

    private final Transliterator transliterator;

    private CountryCodeResolver() {
        Transliterator t = null;
        try {
            t = Transliterator.getInstance("Han-Latin; Latin-ASCII");
        } catch (Throwable e) {
            Logger.info("pinyin transliterator unavailable: " + e);
        }
        transliterator = t;
    }

    public static CountryCodeResolver create(Context context) {
        return new CountryCodeResolver();
    }

    public static CountryCodeResolver getInstance(Context context) {
        if (instance == null) {
            synchronized (CountryCodeResolver.class) {
                if (instance == null) {
                    instance = new CountryCodeResolver();
                }
            }
        }
        return instance;
    }

    public boolean isChineseChar(char c) {
        Character.UnicodeScript script;
        try {
            script = Character.UnicodeScript.of(c);
        } catch (IllegalArgumentException e) {
            return false;
        }
        return script == Character.UnicodeScript.HAN;
    }

    /**
     * Whether the first character of a name sorts with the letters and digits (a Han character).
     */
    public boolean isSpecialChar(char c) {
        return isChineseChar(c);
    }

    /**
     * The readings of one character: the pinyin syllable of a Han character, or the character
     * itself in lower case.
     */
    public String[] getPinyin(char c) {
        if (isChineseChar(c)) {
            String p = transliterate(String.valueOf(c)).trim();
            if (TextUtils.isEmpty(p)) {
                return null;
            }
            return new String[]{p.toLowerCase(Locale.ROOT)};
        }
        return new String[]{String.valueOf(c).toLowerCase(Locale.ROOT)};
    }

    /**
     * The name with each Han character replaced by its pinyin; other characters are kept.
     */
    public String toPinyin(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (isChineseChar(c)) {
                String[] p = getPinyin(c);
                sb.append(p == null ? String.valueOf(c) : p[0]);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public String toSortKey(String text) {
        return toPinyin(text).toLowerCase(Locale.ROOT);
    }

    private String transliterate(String s) {
        if (transliterator == null) {
            return s;
        }
        return transliterator.transliterate(s);
    }
}
