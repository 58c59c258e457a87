package ai.evroza.videochat;

import android.app.Activity;

/**
 * Logs each resume of a tracked screen with its time, for the usage log.
 */
public class ResumeTracker {

    private ResumeTracker() {
    }

    public static void track(Activity activity) {
        if (activity == null) {
            return;
        }
        FileLogger.info("screen resumed: " + activity.getClass().getSimpleName()
                + " @ " + System.currentTimeMillis());
    }
}
