package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The analytics tracker for the Firebase channel. Firebase itself is not part of this build, so
 * events and user properties are kept here (the last value of each property) and written to the
 * log while debugging.
 */
public class FirebaseAnalyticsTracker implements AnalyticsHub.TrackerListener {

    private static FirebaseAnalyticsTracker instance;

    private final Map<String, String> userProperties = new HashMap<String, String>();
    private boolean debugEnabled;

    public static synchronized FirebaseAnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new FirebaseAnalyticsTracker();
        }
        return instance;
    }

    private FirebaseAnalyticsTracker() {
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

    private void log(String line) {
        if (debugEnabled) {
            FileLogger.info("[firebase] " + line);
        }
    }

    @Override
    public void initialize(AnalyticsHub.InitConfig config) {
        debugEnabled = config.debugMode;
    }

    @Override
    public void onFirstActivityCreate(Activity activity) {
    }

    @Override
    public void onEvent(Context context, String eventName) {
        log(eventName);
    }

    @Override
    public void onEventWithValue(Context context, String eventName, long value, HashMap<String, ? extends Object> pairs) {
        log(eventName + " " + value + " " + pairs);
    }

    @Override
    public void onEventWithPairs(Context context, String eventName, HashMap<String, ? extends Object> pairs) {
        log(eventName + " " + pairs);
    }

    @Override
    public void onPageStart(String pageName) {
    }

    @Override
    public void onActivityCreate(Activity activity) {
    }

    @Override
    public void onPageEnd(String pageName) {
    }

    @Override
    public void onActivityStart(Activity activity) {
    }

    @Override
    public void onActivityResume(Activity activity) {
    }

    @Override
    public void onActivityPause(Activity activity) {
    }

    @Override
    public void onActivityStop(Activity activity) {
    }
}
