/*
 * Google Analytics implementation of AnalyticsHub.TrackerListener. Initialize configures
 * GoogleAnalytics and one Tracker. The event callbacks send event hits in category "action",
 * onPageStart sends a screen view, and the activity and page-end callbacks only log. Every sending
 * method uses defaultTracker, which exists only after initialize; AnalyticsHub's ready wait keeps
 * dispatches behind that call.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Singleton. getInstance is synchronized, so concurrent first calls share one instance, and
 * AnalyticsHub's sets therefore hold it only once.
 */
class AnalyticsTracker implements AnalyticsHub.TrackerListener {

    private static AnalyticsTracker instance;
    /**
     * Set by initialize; null before it runs.
     */
    GoogleAnalytics tracker;
    Tracker defaultTracker;
    boolean debugEnabled = false;

    public static synchronized AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    private AnalyticsTracker() {

    }

    /**
     * Sets up GoogleAnalytics to dispatch stored hits every 1800 seconds and to report activities
     * automatically. Log level is 0 in debug mode and 3 otherwise. It then builds defaultTracker
     * with exception reporting and automatic activity tracking on, advertising-id collection off,
     * 100 percent sampling and IP anonymization off.
     */
    @Override
    public void initialize(AnalyticsHub.InitConfig config) {
        // 初始化
        tracker = GoogleAnalytics.getInstance(config.application);
        tracker.setLocalDispatchPeriod(1800);
        // set android application
        tracker.enableAutoActivityReports(config.application);
        tracker.setDryRun(true);
        // 调试开关
        tracker.a(config.debugMode);
        // 日志等级：调试时为 0，否则为 3
        int logLevel = config.debugMode ? 0 : 3;
        tracker.getLogger().setLogLevel(logLevel);

        // 按跟踪标识符创建 Tracker
        defaultTracker = tracker.newTracker("YOUR_TRACKING_ID");
        defaultTracker.enableExceptionReporting(true);
        defaultTracker.enableAutoActivityTracking(true);
        defaultTracker.enableAdvertisingIdCollection(false);
        // 应用名
        defaultTracker.setAppName("EvbeNex-Android");
        defaultTracker.setSampleRate(100.0);
        defaultTracker.setAnonymizeIp(false);

        // Assigned last, so debug logging in the other callbacks starts only once configuration is
        // complete.
        debugEnabled = config.debugMode;
        if (debugEnabled) {
            Log.i("[EVROZA]", getClass().getSimpleName() + " initialize complete");
        }
    }

    /**
     * 事件
     */
    @Override
    public void onEvent(Context context, String eventName) {
        if (debugEnabled) {
            Log.i("[EVROZA]", getClass().getSimpleName() + " events_onEvent,  eventName: " + eventName);
        }
        // 发送事件消息
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        // 事件类别
        builder.setCategory("action");
        // 事件名
        builder.setAction(eventName);
        // 发送
        defaultTracker.send(builder.build());
    }

    /**
     * 事件
     */
    @Override
    public void onEventWithPairs(Context context, String eventName, final HashMap<String, ? extends Object> pairs) {
        if (debugEnabled) {
            Log.i("[EVROZA]", getClass().getSimpleName() + " events_onEvent, eventName:" + eventName + ", pairs: " + pairs);
        }
        // 发送事件消息
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        // 事件类别
        builder.setCategory("action");
        // 事件名
        builder.setAction(eventName);
        // A label is added only when buildLabel finds a non-empty key. Otherwise the hit carries
        // just the category and action.
        String label = buildLabel(pairs);
        if (label != null) {
            if (debugEnabled)
                Log.i("[EVROZA]", "event: " + eventName + ", label: " + label);
            builder.setLabel(label);
        }
        // 发送
        defaultTracker.send(builder.build());
    }

    @Override
    public void onEventWithValue(Context context, String eventName, long value, HashMap<String, ? extends Object> pairs) {
        if (debugEnabled) {
            Log.i("[EVROZA]", getClass().getSimpleName() + " events_onEvent, eventName:" + eventName + ", value: " + value + ", pairs " + pairs);
        }
        // 发送事件消息
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        // 事件类别
        builder.setCategory("action");
        // 事件名
        builder.setAction(eventName);
        // 事件的值
        builder.setValue(value);
        // 标签
        String label = buildLabel(pairs);
        if (label != null) {
            if (debugEnabled)
                Log.i("[EVROZA]", "event: " + eventName + ", label: " + label);
            builder.setLabel(label);
        }
        // 发送
        defaultTracker.send(builder.build());
    }

    /**
     * Joins the pairs into a pipe-delimited label. Each entry becomes |key=value, or |key when the
     * value is null or its text is empty, and a closing | is appended. Empty keys are skipped, and
     * the result is null for a null map, an empty map, or one with only empty keys. Example: {"a":
     * 1, "b": ""} gives "|a=1|b|", though segment order follows HashMap iteration and can differ.
     * Pipes or equals signs inside keys and values are not escaped.
     */
    private static String buildLabel(HashMap<String, ? extends Object> pairs) {
        if (pairs == null || pairs.size() == 0)
            return null;
        StringBuilder sb = new StringBuilder();
        boolean hasAny = false;
        for (String key : pairs.keySet()) {
            if (TextUtils.isEmpty(key))
                continue;
            hasAny = true;
            final Object object = pairs.get(key);
            final String value = object == null ? "" : object.toString();
            if (TextUtils.isEmpty(value)) {
                sb.append('|').append(key);
                continue;
            }
            sb.append('|').append(key).append('=').append(value);
        }
        // The closing pipe is appended even when hasAny is false, but in that case the text is
        // discarded.
        sb.append('|');
        return hasAny ? sb.toString() : null;
    }

    @Override
    public void onFirstActivityCreate(Activity activity) {
        // The lifecycle and first-activity callbacks only log, and only when debug mode is on.
        if (debugEnabled)
            Log.i("[EVROZA]", getClass().getSimpleName() + " firstActivityOnCreate");
    }

    /**
     * 页面生命周期
     */
    @Override
    public void onActivityCreate(Activity activity) {
        if (debugEnabled) {
            Log.i("[EVROZA]", getClass().getSimpleName() + " activityLifeCycle_onCreate, pageName: " + activity.getClass().getSimpleName());
        }
    }

    @Override
    public void onActivityStart(Activity activity) {
        if (debugEnabled) {
            Log.i("[EVROZA]", getClass().getSimpleName() + " activityLifeCycle_onStart, pageName: " + activity.getClass().getSimpleName());
        }

    }

    @Override
    public void onActivityResume(Activity activity) {
        if (debugEnabled) {
            Log.i("[EVROZA]", getClass().getSimpleName() + " activityLifeCycle_onResume, pageName: " + activity.getClass().getSimpleName());
        }
    }

    @Override
    public void onActivityPause(Activity activity) {
        if (debugEnabled) {
            Log.i("[EVROZA]", getClass().getSimpleName() + " activityLifeCycle_onPause, pageName: " + activity.getClass().getSimpleName());
        }

    }

    @Override
    public void onActivityStop(Activity activity) {
        if (debugEnabled) {
            Log.i("[EVROZA]", getClass().getSimpleName() + " activityLifeCycle_onStop, pageName: " + activity.getClass().getSimpleName());
        }
    }

    /**
     * 页面生命周期
     */
    @Override
    public void onPageStart(String pageName) {
        if (debugEnabled) {
            Log.i("[EVROZA]", getClass().getSimpleName() + " pageLifeCycle_onPageStart, pageName:" + pageName);
        }

        // The screen name stays set on the tracker, so later event hits from it carry this name
        // until the next page start.
        defaultTracker.setScreenName(pageName);
        defaultTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onPageEnd(String pageName) {
        // Only logs; no hit is sent on page end.
        if (debugEnabled) {
            Log.i("[EVROZA]", getClass().getSimpleName() + " pageLifeCycle_onPageEnd, pageName:" + pageName);
        }
    }
}
