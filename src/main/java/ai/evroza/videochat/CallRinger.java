/*
 * Drives the sound and vibration of a call through two lazily fetched singletons: RingtonePlayer
 * for tones and VibratorHelper for vibration. startRinging and stopRinging also send a
 * CALL_RING_CHANGED intent carrying the ringing flag to a UI service, and fall back to a job
 * service on Android O and later. The two methods share a stop timer: startRinging arms it for 65
 * seconds, and stopRinging or a ringback tone disarms it. The tone ids are static and must be set
 * to positive resource ids before any tone can sound.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

/**
 * starts and stops ringing, tones and vibration for calls.
 */
public class CallRinger {

    /**
     * Stays -1 until assigned, and RingtonePlayer.playRingtone refuses ids of zero or less.
     * RingtonePlayer also compares against this id to decide when to check the session and
     * broadcast the stream type.
     */
    public static int ringingToneId = -1;

    public static int ringbackToneId = -1;

    public static int connectedToneId = -1;

    public static int hangupToneId = -1;

    public static int busyToneId = -1;

    private static RingtonePlayer ringtonePlayer;
    private static VibratorHelper vibratorHelper;

    /**
     * startRinging posts this to the internal handler so that ringing cannot outlast the timeout
     * when nobody calls stopRinging.
     */
    static final Runnable stopTimerTask = new Runnable() {

        @Override
        public void run() {
            FileLogger.error("stop ringing by timer");
            stopRinging();
        }
    };

    /**
     * Called at the top of every entry point because the static fields start null; repeat calls
     * keep the existing instances.
     */
    static void initRingers() {
        if (ringtonePlayer == null) {
            ringtonePlayer = RingtonePlayer.getInstance();
        }
        if (vibratorHelper == null) {
            vibratorHelper = VibratorHelper.getInstance();
        }
    }

    public static boolean startRinging(boolean ringToneOnly, int maxRingTime) {
        initRingers();
        try {
            Context context = AppContext.getContext();
            Intent intent = new Intent("dalveno.actions.CALL_RING_CHANGED");
            intent.putExtra("ringing", true);
            intent.setClassName(context, "com.dalveno.svc.DalvenoUiService");
            // fall back to the job intent service when the service could not be started
            if (!ServiceUtils.startServiceSafely(context, intent) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    FileLogger.info("[startService] failed, try JobIntentService");
                    Intent jobIntent = new Intent("dalveno.actions.CALL_RING_CHANGED");
                    jobIntent.putExtra("ringing", true);
                    jobIntent.setClassName(context, "com.dalveno.svc.DalvenoUiJobIntentService");
                    // Looks up enqueueWork by reflection as a static method taking a Context and
                    // an Intent. Any failure here is only logged, and ringing still goes ahead.
                    Class.forName("com.dalveno.svc.DalvenoUiJobIntentService")
                        .getMethod("enqueueWork", Context.class, Intent.class).invoke(null, context, jobIntent);
                } catch (Exception e) {
                    FileLogger.errorWithThrowable("can not start DalvenoUiJobIntentService", e);
                }
            }
        } catch (Exception e) {
            FileLogger.infoWithThrowable("error bring up ui process", e);
        }
        final Handler internalHandler = ThreadDispatcher.getInternalHandler();
        // Removing first means a repeated startRinging restarts the 65-second window instead of
        // leaving an older timer queued.
        internalHandler.removeCallbacks(stopTimerTask);
        internalHandler.postDelayed(stopTimerTask, 65000);
        // Read once before branching. In the full ringing branch it decides whether sound plays,
        // while vibration depends only on the preference.
        int ringMode = ringtonePlayer.getRingerMode();
        if (ringToneOnly) {
            // Only this branch reports a real result. It is false when ringingToneId is not
            // positive or there is no audio manager.
            return ringtonePlayer.playRingtone(ringingToneId, true, false);
        } else {
            // Vibrator timings alternate off and on, starting with a delay. The phone waits 300 ms
            // and vibrates 1200 ms, then repeats from index 2 (wait 1000 ms, vibrate 1200 ms)
            // until cancelVibration.
            long[] pattern = {
                300, 1200, 1000, 1200
            };
            // Vibration defaults to on when the preference was never stored, and it runs even in
            // silent mode.
            if (AppContext.getContext().getSharedPreferences("CallsSet", Context.MODE_MULTI_PROCESS)
                .getBoolean("CallsVibrateSwitch", true)) {
                vibratorHelper.vibratePattern(pattern, 2);
            }
            if (ringMode == AudioManager.RINGER_MODE_SILENT) {
                FileLogger.info("user select silent mode, do not make any sound");
            }
            if (ringMode == AudioManager.RINGER_MODE_SILENT) {
                return false;
            }
            // Only normal mode plays the system ringtone and vibrate mode stays quiet; this branch
            // returns false in every mode.
            boolean isNormalMode = ringMode == AudioManager.RINGER_MODE_NORMAL;
            if (isNormalMode) {
                ringtonePlayer.playSystemRingtone();
            }
            return false;
        }
    }

    public static void stopRinging() {
        initRingers();
        try {
            Context context = AppContext.getContext();
            Intent intent = new Intent("dalveno.actions.CALL_RING_CHANGED");
            intent.putExtra("ringing", false);
            intent.setClassName(context, "com.dalveno.svc.DalvenoUiService");
            // fall back to the job intent service when the service could not be started
            if (!ServiceUtils.startServiceSafely(context, intent) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    FileLogger.info("[startService] failed, try JobIntentService");
                    Intent jobIntent = new Intent("dalveno.actions.CALL_RING_CHANGED");
                    jobIntent.putExtra("ringing", false);
                    jobIntent.setClassName(context, "com.dalveno.svc.DalvenoUiJobIntentService");
                    Class.forName("com.dalveno.svc.DalvenoUiJobIntentService")
                        .getMethod("enqueueWork", Context.class, Intent.class).invoke(null, context, jobIntent);
                } catch (Exception e) {
                    FileLogger.errorWithThrowable("can not start DalvenoUiJobIntentService", e);
                }
            }
        } catch (Exception e) {
            FileLogger.infoWithThrowable("error bring up ui process", e);
        }
        // Cancels the pending timeout so that a later ring is not cut off by this one's timer. The
        // ringtone, vibration and system ringtone are then stopped whichever of them had started.
        ThreadDispatcher.getInternalHandler().removeCallbacks(stopTimerTask);
        ringtonePlayer.stopRingtone(ringingToneId);
        vibratorHelper.cancelVibration();
        ringtonePlayer.stopSystemRingtone();
    }

    /**
     * Also disarms the ring timeout. Normal mode plays the ringback tone with isInCall set to
     * !isSpeaker, vibrate mode gives one 500 ms buzz, and silent mode does nothing and returns
     * false.
     */
    public static boolean playRingbackTone(boolean isSpeaker) {
        initRingers();
        ThreadDispatcher.getInternalHandler().removeCallbacks(stopTimerTask);
        if (ringtonePlayer.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            return ringtonePlayer.playRingtone(ringbackToneId, false, !isSpeaker);
        } else if (!ringtonePlayer.isSilentMode()) {
            return vibratorHelper.vibrate(500);
        } else {
            return false;
        }
    }

    /**
     * Same mode handling as playRingbackTone, but it leaves the ring timeout running.
     */
    public static boolean playHangupTone(boolean isSpeaker) {
        initRingers();
        if (ringtonePlayer.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            return ringtonePlayer.playRingtone(hangupToneId, false, !isSpeaker);
        } else if (!ringtonePlayer.isSilentMode()) {
            return vibratorHelper.vibrate(500);
        } else {
            return false;
        }
    }

    public static boolean playBusyTone(boolean isSpeaker) {
        initRingers();
        if (ringtonePlayer.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            return ringtonePlayer.playRingtone(busyToneId, false, !isSpeaker);
        } else if (!ringtonePlayer.isSilentMode()) {
            return vibratorHelper.vibrate(500);
        } else {
            return false;
        }
    }

}
