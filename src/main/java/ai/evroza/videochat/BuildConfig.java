package ai.evroza.videochat;

/**
 * Build constants of the app (the release build).
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ai.evroza.videochat";
}
