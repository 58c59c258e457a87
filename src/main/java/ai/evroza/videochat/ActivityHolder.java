/*
 * Holds an Activity until clear() drops it; isFinished is true once dropped or once the activity
 * is finishing.
 */
package ai.evroza.videochat;

import android.app.Activity;

public class ActivityHolder implements Releasable<Activity> {
    private Activity activity;

    public ActivityHolder(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean isFinished() {
        return (this.activity == null || this.activity.isFinishing());
    }

    @Override
    public void clear() {
        this.activity = null;
    }
}
