// Stand-in for the zxing Android sample's BeepManager: a short tone and vibration after a scan.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

public final class BeepManager {

    private static final long VIBRATE_DURATION_MS = 200L;

    private final Activity mActivity;
    private ToneGenerator mTone;

    public BeepManager(Activity activity) {
        mActivity = activity;
    }

    /** Makes the tone ready, unless the ringer is silent. */
    public synchronized void updatePrefs() {
        AudioManager audio = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        boolean silent = audio != null && audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
        if (silent) {
            close();
        } else if (mTone == null) {
            try {
                mTone = new ToneGenerator(AudioManager.STREAM_MUSIC, 50);
            } catch (RuntimeException e) {
                mTone = null;
            }
        }
    }

    public synchronized void playBeepSoundAndVibrate() {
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

    /** The tone is released. */
    public synchronized void onPause() {
        close();
    }

    public synchronized void close() {
        if (mTone != null) {
            mTone.release();
            mTone = null;
        }
    }
}
