package ai.evroza.videochat;

/**
 * Receives call session changes, with the new state code in onSessionStateChanged.
 */
public interface CallStateListener2 {
    void onSessionStateChanged(int state);
    void onSessionStarted();
}
