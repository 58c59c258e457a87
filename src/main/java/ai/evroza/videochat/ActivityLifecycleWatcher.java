/*
 * Reports app-wide foreground and background changes by counting started activities in one set of
 * lifecycle callbacks registered on the Application. start stores the listener and registers the
 * callbacks; stop only unregisters them.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * watch and notify app global activity lifecycle events
 */
public class ActivityLifecycleWatcher {
    private ForegroundListener listener;

    private Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        // The counter is shared by all activities; e.g. A starts (1, onForeground), B starts (2),
        // A stops (1), B stops (0, onBackground).
        private int startedCount = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            startedCount ++;
            // Only the step from zero to one started activity reports foreground, so moving
            // between the app's own activities sends nothing.
            if (startedCount == 1) {
                if (listener != null) {
                    listener.onForeground();
                }
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedCount --;
            if (startedCount == 0) {
                if (listener != null) {
                    listener.onBackground();
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

    /**
     * Nothing is reported until start runs; stop neither clears the listener nor resets the count.
     */
    public void start(Application app, ForegroundListener listener) {
        this.listener = listener;
        app.registerActivityLifecycleCallbacks(callbacks);
    }

    public void stop(Application app) {
        app.unregisterActivityLifecycleCallbacks(callbacks);
    }

    public interface ForegroundListener {
        void onForeground();

        void onBackground();
    }
}
