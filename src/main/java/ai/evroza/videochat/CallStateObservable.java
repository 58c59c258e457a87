package ai.evroza.videochat;

/**
 * Registration point for CallSessionListener callbacks. Every add should be paired with a remove.
 */
public interface CallStateObservable {
    void addCallListener(CallSessionListener listener);
    void removeCallListener(CallSessionListener listener);
}
