/*
 * Watches device tilt and, while the system auto-rotate setting is on, clears the activity's
 * requested orientation whenever the snapped angle changes. Raw degrees snap to 0, 90, 180 or 270
 * only within ten degrees of each, and angles in between keep the last snapped value, so small
 * wobbles request nothing.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.view.OrientationEventListener;

public class AutoRotateListener extends OrientationEventListener {

    private int lastOrientation = -1;

    private Activity activity;

    public AutoRotateListener(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void onOrientationChanged(int orientation) {

        if (activity.isFinishing()) {
            return;
        }

        // temp keeps the previous snapped angle for the change check below; with auto-rotate on, a
        // reading of 45 leaves lastOrientation unchanged and returns there.
        int temp = lastOrientation;
        if (orientation == ORIENTATION_UNKNOWN) {
            lastOrientation = ORIENTATION_UNKNOWN;
            return;
        } else if (orientation > 350 || orientation < 10) {
            lastOrientation = 0;
        } else if (orientation > 80 && orientation < 100) {
            lastOrientation = 90;
        } else if (orientation > 170 && orientation < 190) {
            lastOrientation = 180;
        } else if (orientation > 260 && orientation < 280) {
            lastOrientation = 270;
        }


        try {
            int iCheckAutoRotate = Settings.System.getInt(activity.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION);
            if (iCheckAutoRotate == 0) {
                return;
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        if (temp == lastOrientation) {
            return;
        }

        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

}
