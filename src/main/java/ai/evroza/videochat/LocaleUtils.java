package ai.evroza.videochat;

/**
 * LocaleHelper under the name some callers use.
 */
public class LocaleUtils extends LocaleHelper {

    public static String getCurrentLanguage() {
        return getPreferredLanguage();
    }
}
