package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;

/**
 * The analytics tracker for the Facebook App Events channel. The Facebook SDK is not part of this
 * build, so events are only written to the log while debugging.
 */
public class FacebookAnalyticsTracker implements AnalyticsHub.TrackerListener {

    private static FacebookAnalyticsTracker instance;

    private boolean debugEnabled;

    public static synchronized FacebookAnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new FacebookAnalyticsTracker();
        }
        return instance;
    }

    private FacebookAnalyticsTracker() {
    }

    private void log(String line) {
        if (debugEnabled) {
            FileLogger.info("[facebook] " + line);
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
        log("page start " + pageName);
    }

    @Override
    public void onActivityCreate(Activity activity) {
    }

    @Override
    public void onPageEnd(String pageName) {
        log("page end " + pageName);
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
