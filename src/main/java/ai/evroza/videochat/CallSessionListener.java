/*
 * Callback for call session state changes and for a session starting.
 */
package ai.evroza.videochat;

public interface CallSessionListener {
    void onSessionStateChanged(int state);
    void onSessionStarted();
}
