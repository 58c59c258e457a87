package ai.evroza.videochat;

import android.app.Activity;

/**
 * Knows the page on top.
 */
public class ActivityTracker {

    public static Activity getTopActivity() {
        return BaseCallActivity.getCurrentPage();
    }
}
