package ai.evroza.videochat;

/**
 * Network helpers for the UI: connectivity and small downloads.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    public static boolean isConnected() {
        return NetworkMonitor.isConnected();
    }

    /** The bytes at url, or null when it cannot be fetched. Must run off the UI thread. */
    public static byte[] downloadBytes(String url) {
        return FileApi.downloadBytes(url);
    }
}
