package ai.evroza.videochat;

/** Told when a push session ends or fails. */
public interface SessionListener {
    void onSessionEnd(String sessionId);

    void onSessionFail(String sessionId);
}
