package ai.evroza.videochat;

public class SessionManager {
    private static final SessionManager instance = new SessionManager();

    public static SessionManager getInstance() {
        return instance;
    }

    public static class State {
    }

    public final State state = new State();
}
