package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;

/**
 * Writes every analytics call to the log while debugging; the first tracker the hub calls.
 */
public class LoggingAnalyticsTracker implements AnalyticsHub.TrackerListener {

    private static LoggingAnalyticsTracker instance;

    private boolean debugEnabled;

    public static synchronized LoggingAnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new LoggingAnalyticsTracker();
        }
        return instance;
    }

    private final String tag;

    private LoggingAnalyticsTracker() {
        this("[analytics] ");
    }

    /** A channel whose SDK is not in this build logs its calls under its own tag. */
    protected LoggingAnalyticsTracker(String tag) {
        this.tag = tag;
    }

    protected void log(String line) {
        if (debugEnabled) {
            FileLogger.info(tag + line);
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
