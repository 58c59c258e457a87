package ai.evroza.videochat;

/**
 * The user-action tracker: the Firebase analytics channel.
 */
public class ActionTracker {

    public static FirebaseAnalyticsTracker getInstance() {
        return FirebaseAnalyticsTracker.getInstance();
    }
}
