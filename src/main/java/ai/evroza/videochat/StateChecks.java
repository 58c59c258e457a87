package ai.evroza.videochat;

/**
 * State assertions of the player view (the player library's assertion helper under the name the
 * code uses).
 */
public class StateChecks {

    public static void checkState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }
}
