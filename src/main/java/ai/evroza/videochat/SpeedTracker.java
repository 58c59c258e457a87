package ai.evroza.videochat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.dalveno.svc.DalvenoUiService;

import java.util.HashMap;

/**
 * Measures start-up speed: when the process (or the session) started, when the first page was
 * created and resumed; the times go to DalvenoUiService ("dalveno.actions.SPEED_REPORT"), which
 * logs them as an analytics event.
 */
public class SpeedTracker {

    private static SpeedTracker instance;

    private final long processStartTime = SystemClock.elapsedRealtime();
    private long firstCreateTime = -1;
    private long firstResumeTime = -1;

    public static synchronized SpeedTracker getInstance() {
        if (instance == null) {
            instance = new SpeedTracker();
        }
        return instance;
    }

    /** A new session measures from now. */
    public static synchronized void resetInstance() {
        instance = null;
    }

    public long getProcessStartTime() {
        return processStartTime;
    }

    public synchronized void onActivityCreated(String page) {
        if (firstCreateTime < 0) {
            firstCreateTime = SystemClock.elapsedRealtime();
            FileLogger.info("speed: first page " + page + " created after " + (firstCreateTime - processStartTime) + " ms");
        }
    }

    public synchronized void onActivityResumed(String page) {
        if (firstResumeTime < 0) {
            firstResumeTime = SystemClock.elapsedRealtime();
            Bundle times = new Bundle();
            times.putLong("pro_s_time", processStartTime);
            times.putLong("first_create_time", firstCreateTime);
            times.putLong("first_resume_time", firstResumeTime);
            sendReportService(times);
        }
    }

    public static void sendReportService(Bundle times) {
        Context context = AppContext.getContext();
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, DalvenoUiService.class);
        intent.setAction("dalveno.actions.SPEED_REPORT");
        intent.putExtras(times);
        ServiceStarter.startServiceSafely(context, intent);
    }

    /** Reports each time as milliseconds since the process started. */
    public static void reportIntentTimes(Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null) {
            return;
        }
        long start = extras.getLong("pro_s_time", -1);
        HashMap<String, Object> params = new HashMap<String, Object>();
        for (String key : extras.keySet()) {
            Object v = extras.get(key);
            if (!"pro_s_time".equals(key) && v instanceof Long && start >= 0 && (Long) v >= start) {
                params.put(key, (Long) v - start);
            }
        }
        if (!params.isEmpty()) {
            Analytics.logEventWithMap(AppContext.getContext(), "app_speed", params);
        }
    }
}
