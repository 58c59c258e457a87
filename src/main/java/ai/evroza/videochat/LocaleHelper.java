/*
 * Stores the user's chosen language in shared preferences and turns it into a Locale applied to
 * contexts. resolveLocale maps the stored code to a Locale and caches the result, null included.
 * wrapContext applies it to a context's configuration. setLanguage writes a new code, clears the
 * cache and broadcasts the change. getSystemLanguage maps the device locale onto
 * SUPPORTED_LANGUAGES.
 */
package ai.evroza.videochat;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;

import java.util.Locale;

public class LocaleHelper {
    public static final String ENGLISH = Locale.ENGLISH.toString();
    public static final String SIMPLIFIED_CHINESE = Locale.SIMPLIFIED_CHINESE.toString();
    public static final String TRADITIONAL_CHINESE = Locale.TRADITIONAL_CHINESE.toString();
    public static final String FRENCH = Locale.FRENCH.toString();
    public static final String GERMAN = Locale.GERMAN.toString();
    public static final String JAPANESE = Locale.JAPANESE.toString();
    public static final String KOREAN = Locale.KOREAN.toString();

    /**
     * getSystemLanguage searches these codes in this order and returns the first match.
     */
    public static final String[] SUPPORTED_LANGUAGES = {
            ENGLISH,                //0 默认英文
            LocaleHelper.SIMPLIFIED_CHINESE,  //1 简体中文
            LocaleHelper.TRADITIONAL_CHINESE, //2 繁体中文
            "es",     //3
            "ar",     //4
            "ru",     //5
            LocaleHelper.FRENCH,              //6
            LocaleHelper.GERMAN,              //7
            "pt",     //8
            "in",     //9
            JAPANESE,                       //10
            KOREAN,                       //11
            "th",     //12
            "tr",      //13 土耳其
            "hi",      //14 印度
            "vi"       //15
    };

    /**
     * Static cache for resolveLocale. After the first call it is returned without reading
     * preferences until setLanguage clears localeResolved.
     */
    private static boolean localeResolved;
    private static Locale cachedLocale;

    /**
     * With nothing stored, returns the default locale. Chinese codes are returned as stored. Any
     * other code gets the default country appended; for example, "es" with default country MX
     * gives "es_MX", and an empty country gives "es_".
     */
    public static String getPreferredLanguage() {
        Context context = AppContext.getContext();
        String language = getStoredLanguage(context);

        if (TextUtils.isEmpty(language)) {
            Locale l = Locale.getDefault();
            return l.toString();
        }

        if (SIMPLIFIED_CHINESE.equals(language) || TRADITIONAL_CHINESE.equals(language)) {
            return language;
        }

        return language + '_' + Locale.getDefault().getCountry();
    }

    /**
     * Returns base unchanged when no language is stored. Otherwise builds a copy of its
     * configuration with the resolved locale.
     */
    public static Context wrapContext(final Context base) {
        Locale locale = resolveLocale(base);
        if (locale == null) return base;

        Configuration newConfig = new Configuration(base.getResources().getConfiguration());
        newConfig.locale = locale;

        //API level of 24
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList list = new LocaleList(locale);
            LocaleList.setDefault(list);

            newConfig.setLocales(list);
            newConfig.setLocale(locale);
            // Layout direction follows Locale.US, not the chosen locale.
            newConfig.setLayoutDirection(Locale.US);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            newConfig.setLocale(locale);
            newConfig.setLayoutDirection(Locale.US);
        }

        // Updates base's own resources too. Below API 24 the base context itself is therefore
        // returned.
        base.getResources().updateConfiguration(newConfig, base.getResources().getDisplayMetrics());

        //API level of 24
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return base.createConfigurationContext(newConfig);
        }

        return base;
    }

    public static Locale resolveLocale(final Context context) {
        // Only the first call after start or after setLanguage reads preferences.
        if (localeResolved) return cachedLocale;

        String language = getStoredLanguage(context);
        if(DebugFlags.enabled) {
            FileLogger.info("Apply pref language : " + language);
        }

        if (TextUtils.isEmpty(language)) {
            localeResolved = true;
            cachedLocale = null;
            return null;
        }

        Locale loc;
        if (TRADITIONAL_CHINESE.equals(language)) {
            loc = Locale.TRADITIONAL_CHINESE;
        } else if (SIMPLIFIED_CHINESE.equals(language)) {
            loc = Locale.SIMPLIFIED_CHINESE;
        } else if (ENGLISH.equals(language)) {
            loc = Locale.ENGLISH;
        } else if (GERMAN.equals(language)) {
            loc = Locale.GERMAN;
        } else if (FRENCH.equals(language)) {
            loc = Locale.FRENCH;
        } else if ("ar".equals(language)) {
            loc = new Locale("ar");
        } else if ("in".equals(language)) {
            loc = new Locale("in");
        } else if ("ru".equals(language)) {
            loc = new Locale("ru");
        } else if ("es".equals(language)) {
            loc = new Locale("es");
        } else if ("pt".equals(language)) {
            loc = new Locale("pt");
        } else if (JAPANESE.equals(language)) {
            loc = new Locale(JAPANESE);
        } else if (KOREAN.equals(language)) {
            loc = new Locale(KOREAN);
        } else if ("th".equals(language)) {
            loc = new Locale("th");
        } else if ("tr".equals(language)) {
            loc = new Locale("tr");
        } else if ("hi".equals(language)) {
            loc = new Locale("hi");
        } else if ("vi".equals(language)) {
            loc = new Locale("vi");
        } else {
            // Any unrecognized stored code falls back to English.
            loc = Locale.ENGLISH;
        }

        if(DebugFlags.enabled) {
            FileLogger.info("update configuration for user preferred language: user=" + language + ", final: " + loc);
        }

        localeResolved = true;
        cachedLocale = loc;

        return cachedLocale;
    }

    public static String getSystemLanguage() {
        Resources resources = AppContext.getContext().getResources();
        Configuration configuration = resources.getConfiguration();
        Locale currentLocale = configuration.locale;
        String country = currentLocale.getCountry();

        // Mapping HK to TW lets zh_HK match TRADITIONAL_CHINESE.
        if (TextUtils.equals(country, "HK")) {
            country = "TW";
        }
        final String language = currentLocale.getLanguage();
        final String lang = currentLocale.getLanguage() + '_' + country;

        // Matches either the bare language or language_country. For example, ja_JP matches "ja"
        // and zh_CN matches SIMPLIFIED_CHINESE; with no match the result is ENGLISH.
        for (String supported : LocaleHelper.SUPPORTED_LANGUAGES) {
            if (language.equals(supported) || lang.equals(supported)) {
                return supported;
            }
        }

        return ENGLISH;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static boolean setLanguage(String language) {
        // Clears the cache first so the next resolveLocale reads the new value.
        localeResolved = false;
        Context context = AppContext.getContext();
        SharedPreferences.Editor editPrefs = context.getSharedPreferences("LOCALE", Context.MODE_MULTI_PROCESS).edit();
        editPrefs.putString("com.evbenex.android.app.language", language);

        // commit writes synchronously and its result is returned. The broadcast below is sent
        // whether or not it succeeded.
        boolean commit = editPrefs.commit();

        Intent intent = new Intent("dalveno.actions.ACTION_LANGUAGE_CHANGED");
        // setPackage limits delivery to this application.
        intent.setPackage(context.getPackageName());
        // Computed after the commit, so it reflects the new language.
        intent.putExtra("extras.locale", getPreferredLanguage());
        intent.putExtra("extras.language", language);
        context.sendBroadcast(intent);
        return commit;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static String getStoredLanguage(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences("LOCALE", Context.MODE_MULTI_PROCESS);
        // An empty default means no preference is stored.
        String locale = prefs.getString("com.evbenex.android.app.language", "");
        return locale;
    }
}
