package ai.evroza.videochat;

/**
 * Receives the contact store's change events: the event bits, a reason code and the affected ids.
 */
public interface ResultCallback {
    void onResult(int event, int reason, String[] details);
}
