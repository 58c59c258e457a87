package ai.evroza.videochat;

/**
 * Runs UI actions on the main thread.
 */
public class ActionPlayer {

    public static void post(Runnable action) {
        ThreadHelper.postToMain(action);
    }
}
