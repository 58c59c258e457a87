/*
 * Wraps the Vibrator service looked up when the singleton is first created and forwards pattern,
 * one-shot and cancel calls to it; both vibrate methods return true without checking anything.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.os.Vibrator;

/**
 * wrapper of the Android vibrator service.<br/>
 */
public class VibratorHelper {

    private static VibratorHelper instance;

    private Vibrator vibrator;

    private VibratorHelper(Context context) {
        vibrator = (Vibrator) context.getSystemService(
            Context.VIBRATOR_SERVICE);
    }

    public synchronized static VibratorHelper getInstance() {
        if (instance == null) {
            instance = new VibratorHelper(AppContext.getContext());
        }
        return instance;
    }

    public boolean vibratePattern(long[] pattern, int repeat) {
        // repeat is the pattern index where looping restarts, or -1 to play once, and a repeating
        // pattern runs until cancelVibration.
        vibrator.vibrate(pattern, repeat);
        return true;
    }

    public boolean vibrate(long duration) {
        vibrator.vibrate(duration);
        return true;
    }

    public void cancelVibration() {
        vibrator.cancel();
    }
}
