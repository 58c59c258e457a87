package ai.evroza.videochat;

/**
 * The analytics tracker for the Facebook App Events channel. The Facebook SDK is not part of this
 * build, so events are only written to the log while debugging.
 */
public class FacebookAnalyticsTracker extends LoggingAnalyticsTracker {

    private static FacebookAnalyticsTracker instance;

    public static synchronized FacebookAnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new FacebookAnalyticsTracker();
        }
        return instance;
    }

    private FacebookAnalyticsTracker() {
        super("[facebook] ");
    }
}
