package ai.evroza.videochat;

/**
 * ThreadUtils' checks under the names some callers use.
 */
public class ThreadChecker {

    public static void checkNonUiThread() {
        ThreadUtils.ensureNonUiThread();
    }

    public static void ensureNonUiThread() {
        ThreadUtils.ensureNonUiThread();
    }
}
