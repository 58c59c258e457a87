package ai.evroza.videochat;

/**
 * Typeface loading on API 26 and later: the framework loads font files and provider fonts the same
 * way as on API 21, so that path is used.
 */
class FontProviderApi26 extends ProviderTypefaceLoader {
}
