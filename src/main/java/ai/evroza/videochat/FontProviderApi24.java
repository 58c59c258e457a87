package ai.evroza.videochat;

/**
 * Typeface loading on API 24 and later: the framework loads font files and provider fonts the same
 * way as on API 21, so that path is used.
 */
class FontProviderApi24 extends ProviderTypefaceLoader {

    static boolean isAvailable() {
        return true;
    }
}
