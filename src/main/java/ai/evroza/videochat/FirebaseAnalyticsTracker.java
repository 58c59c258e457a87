package ai.evroza.videochat;


import java.util.HashMap;
import java.util.Map;

/**
 * The analytics tracker for the Firebase channel. Firebase itself is not part of this build, so
 * events and user properties are kept here (the last value of each property) and written to the
 * log while debugging.
 */
public class FirebaseAnalyticsTracker extends LoggingAnalyticsTracker {

    private static FirebaseAnalyticsTracker instance;

    private final Map<String, String> userProperties = new HashMap<String, String>();

    public static synchronized FirebaseAnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new FirebaseAnalyticsTracker();
        }
        return instance;
    }

    private FirebaseAnalyticsTracker() {
        super("[firebase] ");
    }

    /** Sets a user property; eventName names the change for the log. */
    public void setUserProperty(String eventName, String property, String value) {
        synchronized (userProperties) {
            userProperties.put(property, value);
        }
        log(eventName + ": " + property + "=" + value);
    }

    public void track(String eventName, String property, String value) {
        setUserProperty(eventName, property, value);
    }
}
