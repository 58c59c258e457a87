package ai.evroza.videochat;

/**
 * Marks a code path that needs a minimum stored-data version; debug builds log when it runs.
 */
public final class VersionGuard {
    private VersionGuard() {
    }

    public static void check(int minVersion, String tag) {
        if (DebugFlags.enabled) {
            FileLogger.info("version guard " + tag + " requires " + minVersion);
        }
    }
}
