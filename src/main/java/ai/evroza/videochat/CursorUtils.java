package ai.evroza.videochat;

/**
 * Closes cursors and streams without throwing.
 */
public class CursorUtils {

    public static void closeQuietly(AutoCloseable c) {
        AppContext.closeQuietly(c);
    }
}
