/*
 * Temporarily blocks taps on a view, restoring them after a delay via the view's message queue,
 * and changes visibility only when it differs.
 */
package ai.evroza.videochat;

import android.view.View;

public class ViewUtils {

    /**
     * Uses a fixed 500 ms lockout.
     */
    public static void disableClickTemporarily(View view) {
        disableClickFor(view, 500);
    }

    /**
     * Clears both clickable and enabled, then sets both to true after the interval regardless of
     * their earlier values; a null view is ignored.
     */
    public static void disableClickFor(View view, long interval) {
        if (view == null) {
            return;
        }

        view.setClickable(false);
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setClickable(true);
                view.setEnabled(true);
            }
        }, interval);
    }

    /**
     * Skipping the call when visibility already matches avoids a redundant setVisibility.
     */
    public static void setVisibilityIfChanged(View v, int visibility) {
        if (v != null && v.getVisibility() != visibility) {
            v.setVisibility(visibility);
        }
    }
}
