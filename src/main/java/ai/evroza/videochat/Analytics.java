package ai.evroza.videochat;

import android.content.Context;

import com.dalveno.library.entry.LoginEntry;

import java.util.HashMap;

/**
 * Static wrappers over AnalyticsHub.EventDispatcher. log* methods use the plain dispatch calls,
 * logAlternate* send to the event listeners, and logCount* send to the page listeners.
 */
public class Analytics {
    public static class EventParams {
        private final HashMap<String, Object> params = new HashMap<>();

        private EventParams() {
        }

        public static EventParams create() {
            return new EventParams();
        }

        public EventParams put(String name, Object value) {
            params.put(name, value);
            return this;
        }

        /**
         * Returns the live map, so later put or clear calls change what the caller holds.
         */
        public HashMap<String, Object> getParams() {
            return params;
        }

        public void clear() {
            params.clear();
        }
    }


    /**
     * log event with no extra params
     *
     * @param context context
     * @param event   event name
     */
    public static void logEvent(Context context, String event) {
        AnalyticsHub.EventDispatcher.dispatchEvent(context, event);
    }

    //CHECKSTYLE:OFF
    public static void logEventWithParam(Context context, String event, String v_key, Object v_value) {
        // Sized for the one pair it holds.
        HashMap<String, Object> param = new HashMap<>(1);
        param.put(v_key, v_value);
        logEventWithMap(context, event, param);
    }

    /**
     * log event with K/V pairs.
     *
     * @param context   context
     * @param event     event name
     * @param eventParm event param
     */
    public static void logEventWithMap(Context context, String event, HashMap<String, ? extends Object> eventParm) {
        AnalyticsHub.EventDispatcher.dispatchEventWithPairs(context, event, eventParm);
    }

    /**
     * log event with a single long value
     *
     * @param context  context
     * @param event    event name
     * @param valueSec value
     */
    public static void logEventWithDuration(Context context, String event, long valueSec) {
        // A null map means the event carries only the value.
        logEventWithDurationAndMap(context,event,valueSec,null);
    }

    /**
     * log event with a single long value and K/V pairs
     */
    public static void logEventWithDurationAndMap(Context context, String event, long valueSec, HashMap<String, ? extends Object> eventParams) {
        AnalyticsHub.EventDispatcher.dispatchEventWithValue(context, event, valueSec, eventParams);
    }

    public static void logAlternateEvent(Context context, String event) {
        AnalyticsHub.EventDispatcher.dispatchEventToEventListeners(context, event);
    }

    public static void logAlternateEventWithParam(Context context, String event, String v_key, Object v_value) {
        HashMap<String, Object> param = new HashMap<>(1);
        param.put(v_key, v_value);
        logAlternateEventWithMap(context, event, param);
    }

    public static void logAlternateEventWithMap(Context context, String event, HashMap<String, ? extends Object> eventParm) {
        AnalyticsHub.EventDispatcher.dispatchEventWithPairsToEventListeners(context, event, eventParm);
    }

    public static void logAlternateEventWithDurationAndMap(Context context, String event, long valueSec, HashMap<String, ? extends Object> eventParams) {
        AnalyticsHub.EventDispatcher.dispatchEventWithValueToEventListeners(context, event, valueSec, eventParams);
    }

    public static void logNetworkEvent(String event, HashMap<String, String> eventParm){
        // Copied so the caller's map is left untouched. A caller entry named network is
        // overwritten by the current network type.
        HashMap<String, String> newEventParm = new HashMap<>();
        newEventParm.putAll(eventParm);
        newEventParm.put("network", NetworkMonitor.getNetworkType());
        // Always uses the application context and the alternate listener path.
        logAlternateEventWithMap(AppContext.getContext(), event, newEventParm);
    }

    public static void logNetworkEventWithParam(String event, String tag, String value){
        HashMap<String, String> newEventParm = new HashMap<>();
        // A tag named network is replaced by the network type on the next line.
        newEventParm.put(tag, value);
        newEventParm.put("network", NetworkMonitor.getNetworkType());
        logAlternateEventWithMap(AppContext.getContext(), event, newEventParm);
    }

    //CHECKSTYLE:OFF:<4>
    public static void logCountEventWithParam(Context context, String event, String v_key, Object v_value) {
        HashMap<String, Object> param = new HashMap<>(1);
        param.put(v_key, v_value);
        logCountEventWithMap(context, event, param);
    }

    /**
     * log count event with K/V pairs to the page listeners
     */
    public static void logCountEventWithMap(Context context, String event, HashMap<String, ? extends Object> map){
        AnalyticsHub.EventDispatcher.dispatchEventWithPairsToPageListeners(context, event, map);
    }
    //CHECKSTYLE:ON:<4>

    public static void logLoginStart(LoginEntry user, long startTime, String type) {
        // Passes startTime and type through unchanged, marked with the start phase. logLoginPause
        // uses the pause phase.
        ConfigApi.reportLogin(user, startTime, type, "start");
    }

    public static void logLoginPause(LoginEntry user, long startTime, String type) {
        ConfigApi.reportLogin(user, startTime, type, "pause");
    }
}
