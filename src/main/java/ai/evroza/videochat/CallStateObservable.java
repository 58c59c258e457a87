package ai.evroza.videochat;

/**
 * Registration point for CallStateListener2 callbacks. Every add should be paired with a remove.
 */
public interface CallStateObservable {
    void addCallListener(CallStateListener2 listener);
    void removeCallListener(CallStateListener2 listener);
}
