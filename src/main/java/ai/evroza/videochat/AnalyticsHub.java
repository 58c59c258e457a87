/*
 * Fans analytics calls out to a fixed group of tracker singletons. Initializer.initialize fills
 * three ordered listener sets: all four trackers, the three trackers other than the logging one,
 * and FirebaseAnalyticsTracker alone. It initializes each tracker and then sets the ready flag
 * that every dispatch method waits on, so calls made before setup block rather than being lost.
 * Each dispatcher walks one set and catches any Throwable per listener, passing it to reportError
 * so that one failing tracker does not stop the rest. The class also enables or disables
 * install-referrer components by install source and converts event maps to Bundles.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.appsflyer.MultipleInstallBroadcastReceiver;
import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.google.android.gms.analytics.CampaignTrackingService;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * 分析总汇
 */
public class AnalyticsHub {

    /**
     * Application context stored by initialize. PageDispatcher uses it as the context for error
     * reports because page calls carry no context. It is null until initialize runs.
     */
    private static Context appContext;
    private static String source;
    /**
     * Copied from InitConfig.debugMode in initialize. In this class it only gates the output of
     * logListeners.
     */
    private static boolean debugEnabled;
    /**
     * Holds every tracker. LinkedHashSet keeps insertion order, so dispatch order is the order in
     * which initialize adds the trackers, and adding the same instance again has no effect.
     */
    private static final Set<TrackerListener> listeners = new LinkedHashSet<TrackerListener>(4);
    /**
     * Used by the ...ToEventListeners dispatchers. Initialize fills it with the same trackers as
     * listeners except LoggingAnalyticsTracker.
     */
    private static final Set<TrackerListener> eventListeners = new LinkedHashSet<TrackerListener>(3);
    /**
     * After initialize this holds only FirebaseAnalyticsTracker. It is read only by
     * dispatchEventWithPairsToPageListeners.
     */
    private static final Set<TrackerListener> analyticsListeners = new LinkedHashSet<TrackerListener>(1);

    /**
     * Set to true in a finally block after every tracker's initialize has been attempted.
     * waitForReady loops until it becomes true.
     */
    private static boolean ready;
    /**
     * Monitor for the ready handshake between initialize and the dispatching threads.
     */
    private static final Object readyLock = new Object();

    /**
     * Blocks the caller until initialize has finished. Each pass waits at most 80 ms, so notifyAll
     * wakes waiters at once, and a notify that arrives before the wait starts costs at most one 80
     * ms round. Interrupts are swallowed and the loop continues.
     */
    private static void waitForReady() {
        while (!ready) {
            synchronized (readyLock) {
                try {
                    readyLock.wait(80L);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    /**
     * Sends the first-activity callback to all trackers once ready. A tracker's exception is
     * reported with this activity as the context, and the loop moves on to the next tracker.
     */
    public static void dispatchFirstActivityCreate(final Activity activity) {
        ensureContext(activity);
        waitForReady();
        for (TrackerListener listener : listeners) {
            try {
                listener.onFirstActivityCreate(activity);
            } catch (Throwable ignored) {
                reportError(activity, ignored);
            }
        }
    }

    /**
     * Callback contract each tracker implements. Initializer.initialize calls initialize on each
     * tracker before it sets ready, so the dispatched callbacks arrive only after that call.
     */
    interface TrackerListener {
        void initialize(final InitConfig config);

        void onFirstActivityCreate(final Activity activity);

        void onEvent(Context context, String eventName);

        void onEventWithValue(Context context, String eventName, long value, HashMap<String, ? extends Object> pairs);

        void onEventWithPairs(Context context, String eventName, HashMap<String, ? extends Object> pairs);

        void onPageStart(String pageName);

        void onActivityCreate(Activity activity);

        void onPageEnd(String pageName);

        void onActivityStart(Activity activity);

        void onActivityResume(Activity activity);

        void onActivityPause(Activity activity);

        void onActivityStop(Activity activity);
    }

    /**
     * Fills exactly one of the two lists; the other is passed along empty and does nothing. On a
     * Google Play install the campaign tracking receiver, its service and the multiple-install
     * receiver are enabled; otherwise the same three are disabled. Returns true whatever happens
     * to each component.
     */
    private static boolean setComponentsEnabled(Context context, boolean isGooglePlay) {
        List<Class<?>> goods = new LinkedList<Class<?>>();
        List<Class<?>> evils = new LinkedList<Class<?>>();
        if (isGooglePlay) {
            goods.add(CampaignTrackingReceiver.class);
            goods.add(CampaignTrackingService.class);
            goods.add(MultipleInstallBroadcastReceiver.class);

        } else {
            evils.add(CampaignTrackingReceiver.class);
            evils.add(CampaignTrackingService.class);
            evils.add(MultipleInstallBroadcastReceiver.class);
        }
        applyComponentState(context, goods, true);
        applyComponentState(context, evils, false);
        return true;
    }

    /**
     * Changes component states without killing the app process (DONT_KILL_APP). A failure on one
     * component is printed and the remaining components are still processed.
     */
    private static void applyComponentState(Context context, List<Class<?>> components, boolean enabled) {
        final PackageManager pm = context.getPackageManager();
        final int newState = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        for (Class<?> component : components) {
            // Resolves the component inside this app's own package from its class.
            ComponentName componentName = new ComponentName(context, component);
            try {
                pm.setComponentEnabledSetting(componentName, newState, PackageManager.DONT_KILL_APP);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Logs each registered tracker in dispatch order, but only when debug mode was on at
     * initialize.
     */
    private static void logListeners() {
        if (!debugEnabled)
            return;
        for (TrackerListener listener : listeners) {
            Log.i("[EVROZA]", "proxy " + listener);
        }
    }

    /**
     * Reports a failure by starting a service in this package with the Throwable as a Serializable
     * extra. If startService throws, as it does for background starts on API 26 and later, it
     * calls the static enqueueWork(Context, Intent) of a job intent service class through
     * reflection instead. Below API 26 the error is dropped. Exceptions from the fallback are
     * logged, not rethrown.
     */
    public static void reportError(Context context, Throwable errorObject) {
        try {
            Intent intent = new Intent("dalveno.actions.report_error");
            intent.setClassName(context, "com.dalveno.svc.DalvenoUiService");
            intent.putExtra("error", errorObject);
            context.startService(intent);

        } catch (Throwable t) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Log.i("[startService]", "failed, try JobIntentService: " + t);
                    Intent intent = new Intent("dalveno.actions.report_error");
                    intent.setClassName(context, "com.dalveno.svc.DalvenoUiJobIntentService");
                    intent.putExtra("error", errorObject);
                    // The receiver is null because enqueueWork is static. A missing class or
                    // method throws a reflection exception, which lands in the catch below.
                    Class.forName("com.dalveno.svc.DalvenoUiJobIntentService").getMethod("enqueueWork", Context.class, Intent.class).invoke(null, context, intent);
                }
            } catch (Exception th) {
                Log.e("[JobIntentService]", "enqueueWork failed: " + th);
            }
        }

    }

    /**
     * Settings passed to Initializer.initialize and then on to every tracker's initialize.
     * Application must be non-null, because it becomes appContext and is the context used for the
     * component-state changes. debugMode defaults to true.
     */
    public final static class InitConfig {
        public Application application;
        public String version;
        public boolean debugMode = true;
        public String channel;
        /**
         * Compared with "google" by TextUtils.equals, which is exact and case-sensitive. Null or
         * any other value counts as not Google Play.
         */
        public String installSource;
    }

    public static class Initializer {
        /**
         * Every dispatcher waits until this method sets ready. The order is: store settings,
         * register trackers, initialize each tracker, release waiters, then set component states
         * and log the listeners.
         */
        public final static void initialize(final InitConfig config) {
            ensureContext(config.application);

            debugEnabled = config.debugMode;
            appContext = config.application;

            try {
                // Registration and each tracker's initialize both run while holding the listeners
                // monitor.
                synchronized (listeners) {
                    listeners.add(LoggingAnalyticsTracker.getInstance());
                    listeners.add(AnalyticsTracker.getInstance());
                    listeners.add(FirebaseAnalyticsTracker.getInstance());
                    listeners.add(FacebookAnalyticsTracker.getInstance());

                    eventListeners.add(AnalyticsTracker.getInstance());
                    eventListeners.add(FirebaseAnalyticsTracker.getInstance());
                    eventListeners.add(FacebookAnalyticsTracker.getInstance());

                    analyticsListeners.add(FirebaseAnalyticsTracker.getInstance());


                    // A tracker's initialize failure is reported and skipped so the remaining
                    // trackers still initialize.
                    for (TrackerListener listener : listeners) {
                        try {
                            listener.initialize(config);
                        } catch (Throwable errorObject) {
                            reportError(config.application, errorObject);
                        }
                    }
                }
            } finally {

                // Runs in finally so that even a throw during registration sets ready. Without it,
                // every waiting dispatcher would keep looping in waitForReady.
                synchronized (readyLock) {
                    ready = true;
                    readyLock.notifyAll();
                }
            }
            // set receiver enable or disable
            boolean isGooglePlay = TextUtils.equals("google", config.installSource);
            // Runs after ready is set, so dispatching threads can proceed while the
            // package-manager calls are made.
            setComponentsEnabled(config.application, isGooglePlay);
            logListeners();
        }
    }

    /**
     * Forwards activity lifecycle callbacks to all trackers once ready. Each failure is reported
     * with the activity as context and its message is logged, and the loop continues.
     */
    public static class ActivityDispatcher {
        public static void dispatchActivityCreate(Activity activity) {
            ensureContext(activity);
            waitForReady();
            for (TrackerListener listener : listeners) {
                try {
                    listener.onActivityCreate(activity);
                } catch (Throwable errorObject) {
                    reportError(activity, errorObject);
                    Log.i("[EVROZA]", "proxy error : " + errorObject.getMessage());
                }
            }
        }

        public static void dispatchActivityStart(Activity activity) {
            ensureContext(activity);
            waitForReady();
            for (TrackerListener listener : listeners) {
                try {
                    listener.onActivityStart(activity);
                } catch (Throwable errorObject) {
                    reportError(activity, errorObject);
                    Log.i("[EVROZA]", "proxy error : " + errorObject.getMessage());
                }
            }
        }

        public static void dispatchActivityResume(Activity activity) {
            ensureContext(activity);
            waitForReady();
            for (TrackerListener listener : listeners) {
                try {
                    listener.onActivityResume(activity);
                } catch (Throwable errorObject) {
                    reportError(activity, errorObject);
                    Log.i("[EVROZA]", "proxy error : " + errorObject.getMessage());
                }
            }
        }

        public static void dispatchActivityPause(Activity activity) {
            ensureContext(activity);
            waitForReady();
            for (TrackerListener listener : listeners) {
                try {
                    listener.onActivityPause(activity);
                } catch (Throwable errorObject) {
                    reportError(activity, errorObject);
                    Log.i("[EVROZA]", "proxy error : " + errorObject.getMessage());
                }
            }
        }

        public static void dispatchActivityStop(Activity activity) {
            ensureContext(activity);
            waitForReady();
            for (TrackerListener listener : listeners) {
                try {
                    listener.onActivityStop(activity);
                } catch (Throwable errorObject) {
                    reportError(activity, errorObject);
                    Log.i("[EVROZA]", "proxy error : " + errorObject.getMessage());
                }
            }
        }
    }

    /**
     * Page start and end callbacks for all trackers. Failures are reported with appContext because
     * no context is passed in.
     */
    public static class PageDispatcher {
        public static void dispatchPageStart(String pageName) {
            ensureContext(appContext);
            waitForReady();
            for (TrackerListener listener : listeners) {
                try {
                    listener.onPageStart(pageName);
                } catch (Throwable errorObject) {
                    reportError(appContext, errorObject);
                    Log.i("[EVROZA]", "proxy error : " + errorObject.getMessage());
                }
            }
        }

        public static void dispatchPageEnd(String pageName) {
            ensureContext(appContext);
            waitForReady();
            for (TrackerListener listener : listeners) {
                try {
                    listener.onPageEnd(pageName);
                } catch (Throwable errorObject) {
                    reportError(appContext, errorObject);
                    Log.i("[EVROZA]", "proxy error : " + errorObject.getMessage());
                }
            }
        }
    }

    /**
     * Event fan-out. The plain variants reach all trackers, the ...ToEventListeners variants skip
     * LoggingAnalyticsTracker, and dispatchEventWithPairsToPageListeners reaches only
     * analyticsListeners. The pairs map, null included, is handed unchanged to each tracker.
     */
    public static class EventDispatcher {

        public static void dispatchEvent(final Context context, String eventName) {
            ensureContext(context);
            waitForReady();
            for (TrackerListener listener : listeners) {
                try {
                    listener.onEvent(context, eventName);
                } catch (Throwable errorObject) {
                    reportError(context, errorObject);
                    Log.i("[EVROZA]", "proxy error : " + errorObject.getMessage());
                }
            }
        }

        public static void dispatchEventToEventListeners(final Context context, String eventName) {
            ensureContext(context);
            waitForReady();
            for (TrackerListener listener : eventListeners) {
                try {
                    listener.onEvent(context, eventName);
                } catch (Throwable errorObject) {
                    reportError(context, errorObject);
                    Log.i("[EVROZA]", "proxy error : " + errorObject.getMessage());
                }
            }
        }

        public static void dispatchEventWithPairs(final Context context, String eventName, final HashMap<String, ? extends Object> pairs) {
            ensureContext(context);
            waitForReady();
            for (TrackerListener listener : listeners) {
                try {
                    listener.onEventWithPairs(context, eventName, pairs);
                } catch (Throwable errorObject) {
                    reportError(context, errorObject);
                    Log.i("[EVROZA]", "proxy error : " + errorObject.getMessage());
                }
            }
        }

        public static void dispatchEventWithPairsToEventListeners(final Context context, String eventName, final HashMap<String, ? extends Object> pairs) {
            ensureContext(context);
            waitForReady();
            for (TrackerListener listener : eventListeners) {
                try {
                    listener.onEventWithPairs(context, eventName, pairs);
                } catch (Throwable errorObject) {
                    reportError(context, errorObject);
                    Log.i("[EVROZA]", "proxy error : " + errorObject.getMessage());
                }
            }
        }

        /**
         * Targets analyticsListeners, which initialize fills with FirebaseAnalyticsTracker only.
         */
        public static void dispatchEventWithPairsToPageListeners(final Context context, String eventName, final HashMap<String, ? extends Object> pairs) {
            ensureContext(context);
            waitForReady();
            for (TrackerListener listener : analyticsListeners) {
                try {
                    listener.onEventWithPairs(context, eventName, pairs);
                } catch (Throwable errorObject) {
                    reportError(context, errorObject);
                    Log.i("[EVROZA]", "proxy error : " + errorObject.getMessage());
                }
            }
        }

        /**
         * The long value is handed unchanged to each tracker; AnalyticsTracker sends it as the
         * hit's event value.
         */
        public static void dispatchEventWithValue(final Context context, String eventName, long value, final HashMap<String, ? extends Object> pairs) {
            ensureContext(context);
            waitForReady();
            for (TrackerListener listener : listeners) {
                try {
                    listener.onEventWithValue(context, eventName, value, pairs);
                } catch (Throwable errorObject) {
                    reportError(context, errorObject);
                    Log.i("[EVROZA]", "proxy error : " + errorObject.getMessage());
                }
            }
        }

        public static void dispatchEventWithValueToEventListeners(final Context context, String eventName, long value, final HashMap<String, ? extends Object> pairs) {
            ensureContext(context);
            waitForReady();
            for (TrackerListener listener : eventListeners) {
                try {
                    listener.onEventWithValue(context, eventName, value, pairs);
                } catch (Throwable errorObject) {
                    reportError(context, errorObject);
                    Log.i("[EVROZA]", "proxy error : " + errorObject.getMessage());
                }
            }
        }
    }

    private static void ensureContext(Context context) {
        // no-op in this build
    }

    /**
     * Copies a map into a Bundle according to each value's runtime type: String, Double, Long,
     * Boolean, Integer, Float, Character or Parcelable. A null or empty map gives an empty Bundle.
     * Any other type, or a null value (which matches no instanceof), throws
     * IllegalArgumentException naming the key and value, so one bad entry rejects the whole map.
     * For example, {"count": 3} is stored via putInt and {"count": 3L} via putLong.
     */
    public static Bundle toBundle(HashMap<String, ? extends Object> keyValues) {
        Bundle bundle = new Bundle();
        if (keyValues == null || keyValues.isEmpty())
            return bundle;
        for (String key : keyValues.keySet()) {
            // HashMap iteration order is unspecified. It decides which bad entry the exception
            // names when there are several.
            final Object value = keyValues.get(key);
            if (value instanceof String) {
                bundle.putString(key, (String) value);
            } else if (value instanceof Double) {
                bundle.putDouble(key, (Double) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Float) {
                bundle.putFloat(key, (Float) value);
            } else if (value instanceof Character) {
                bundle.putChar(key, (Character) value);
            } else if (value instanceof Parcelable) {
                bundle.putParcelable(key, (Parcelable) value);
            } else {
                throw new IllegalArgumentException("un-support convert object type [" + key + " = " + value + "]");
            }
        }
        return bundle;
    }
}
