// Stand-in for the zxing Android sample's InactivityTimer (shrunk name): closes the scanner after five idle minutes.
package ai.evroza.videochat;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class ecj {

    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Activity mActivity;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mFinish = new Runnable() {
        @Override
        public void run() {
            mActivity.finish();
        }
    };

    public ecj(Activity activity) {
        mActivity = activity;
    }

    /** onResume: the idle time starts. */
    public void a() {
        b();
    }

    /** onActivity: the idle time starts again. */
    public void b() {
        mHandler.removeCallbacks(mFinish);
        mHandler.postDelayed(mFinish, INACTIVITY_DELAY_MS);
    }

    /** Stops the timer. */
    public void close() {
        mHandler.removeCallbacks(mFinish);
    }
}
