// Stand-in for the zxing Android sample's BeepManager (shrunk name): a short tone and vibration after a scan.
package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

public final class eco {

    private static final long VIBRATE_DURATION_MS = 200L;

    private final Activity mActivity;
    private ToneGenerator mTone;

    public eco(Activity activity) {
        mActivity = activity;
    }

    /** updatePrefs: makes the tone ready, unless the ringer is silent. */
    public synchronized void c() {
        AudioManager audio = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        boolean silent = audio != null && audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
        if (silent) {
            d();
        } else if (mTone == null) {
            try {
                mTone = new ToneGenerator(AudioManager.STREAM_MUSIC, 50);
            } catch (RuntimeException e) {
                mTone = null;
            }
        }
    }

    /** playBeepSoundAndVibrate. */
    public synchronized void a() {
        if (mTone != null) {
            mTone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        }
        try {
            Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(VIBRATE_DURATION_MS);
            }
        } catch (SecurityException e) {
            // no VIBRATE permission: the tone alone is played
        }
    }

    /** onPause: the tone is released. */
    public synchronized void b() {
        d();
    }

    /** close. */
    public synchronized void d() {
        if (mTone != null) {
            mTone.release();
            mTone = null;
        }
    }
}
