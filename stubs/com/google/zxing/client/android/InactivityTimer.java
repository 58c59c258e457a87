// Stand-in for the zxing Android sample's InactivityTimer: closes the scanner after five idle minutes.
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class InactivityTimer {

    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Activity mActivity;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mFinish = new Runnable() {
        @Override
        public void run() {
            mActivity.finish();
        }
    };

    public InactivityTimer(Activity activity) {
        mActivity = activity;
    }

    /** The idle time starts. */
    public void onResume() {
        onActivity();
    }

    /** The idle time starts again. */
    public void onActivity() {
        mHandler.removeCallbacks(mFinish);
        mHandler.postDelayed(mFinish, INACTIVITY_DELAY_MS);
    }

    /** Stops the timer. */
    public void close() {
        mHandler.removeCallbacks(mFinish);
    }
}
