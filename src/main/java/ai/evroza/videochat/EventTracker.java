package ai.evroza.videochat;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Event tracking: user properties go to the Firebase channel, events from web pages to the
 * analytics hub, and numbered counters (for tests) are kept here.
 */
public class EventTracker {

    private static final Map<Integer, Integer> counters = new HashMap<Integer, Integer>();

    public static FirebaseAnalyticsTracker getInstance() {
        return FirebaseAnalyticsTracker.getInstance();
    }

    /** An event a web page reports: the name and its parameters. */
    public static void track(Context context, String event, HashMap<String, String> params) {
        Analytics.logEventWithMap(context, event, params);
    }

    /** Adds count to counter eventId. */
    public static void track(int eventId, int count, String tag) {
        synchronized (counters) {
            Integer old = counters.get(eventId);
            counters.put(eventId, (old == null ? 0 : old) + count);
        }
        FileLogger.info("event " + eventId + " +" + count + " " + tag);
    }

    /** Counts each of the events base + id once. */
    public static void trackAll(int base, int[] ids, String tag) {
        for (int id : ids) {
            track(base + id, 1, tag);
        }
    }

    public static void reset() {
        synchronized (counters) {
            counters.clear();
        }
    }
}
