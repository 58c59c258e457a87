/*
 * Plays short tones from raw resources, and the user's chosen system ringtone, through MediaPlayer
 * instances held by one lazily created singleton. Tone players are keyed by the string of their
 * resource id. playRingtone records a request number and hands startPlayback to a new thread,
 * while stopRingtone records a newer number and hands releasePlayer to a new thread. Both threads
 * take this object's lock, so a stop issued before the play thread runs wins. Completion and error
 * callbacks find a player's key by identity and release it the same way, and the system ringtone
 * uses one separate player that each playSystemRingtone call replaces.
 */
package ai.evroza.videochat;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * plays ringtones and tones from raw resources, and the system ringtone.
 */
public class RingtonePlayer implements MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    /**
     * Created on first getInstance with the application context and never cleared here.
     */
    private static RingtonePlayer instance;

    /**
     * Holds only players that started; every access runs under this object's lock.
     */
    final Map<String, MediaPlayer> activePlayers = new LinkedHashMap<String, MediaPlayer>();

    /**
     * The latest play or stop request for each key. A play thread starts its player only while its
     * request is still the latest, so a stop made before that thread ran is not undone by it.
     */
    final Map<String, Integer> latestRequests = new LinkedHashMap<String, Integer>();
    /**
     * Grows by one on every play or stop request and is only touched under this object's lock, so
     * each request number is unique.
     */
    private int requestCount = 0;

    private Context context;

    /**
     * Stays null if the service lookup fails; ensureAudioManager retries the lookup.
     */
    private AudioManager audioManager;
    private MediaPlayer systemRingtonePlayer = null;

    private RingtonePlayer(Context context) {
        this.context = context;
        // A failed lookup is only logged, and the instance is still built with a null
        // audioManager.
        if (this.audioManager == null) {
            try {
                this.audioManager = (AudioManager) AppContext.getSystemService(
                    Context.AUDIO_SERVICE);
            } catch (Throwable e) {
                FileLogger.infoWithThrowable("could not get audio manager, pending for next ...",
                    e);
            }
        }
    }

    public synchronized static RingtonePlayer getInstance() {
        if (instance == null) {
            instance = new RingtonePlayer(AppContext.getContext());
        }
        return instance;
    }

    public synchronized boolean playRingtone(final int ringtoneId, final boolean looping, final boolean isInCall) {
        // Non-positive ids, such as the -1 the CallRinger ids start with, are rejected before any
        // request is recorded.
        if (ringtoneId <= 0)
            return false;

        if (!ensureAudioManager())
            return false;

        // Example: play(5) records request 1 for key "5". If stop(5) then records 2 before the
        // thread runs, the thread sees 2 and skips playback.
        final int request = ++requestCount;
        latestRequests.put(String.valueOf(ringtoneId), request);
        // start a new thread to do the job
        try {
            new Thread() {

                @Override
                public void run() {
                    try {
                        synchronized (RingtonePlayer.this) {
                            // The key always exists here because it was stored before the thread
                            // started, and the Integer is unboxed for the comparison.
                            if (latestRequests.get(String.valueOf(ringtoneId)) == request) {
                                startPlayback(ringtoneId, looping, isInCall);
                            }
                        }
                    } catch (Exception e) {
                        FileLogger.errorWithThrowable("failed to play ringtone: "
                            + ringtoneId, e);
                    }
                }

            }.start();
        } catch (Throwable e) {
            FileLogger.infoWithThrowable("failed start thread for playing ringtone: "
                + ringtoneId, e);
        }
        // true means the request was queued, not that sound started. It is returned even when the
        // thread could not be created.
        return true;
    }

    synchronized boolean startPlayback(final int ringtoneId, final boolean looping, final boolean isInCall) {

        // Only the long ringing tone is tied to the session; other tones play whatever the session
        // state.
        if (ringtoneId == CallRinger.ringingToneId) {
            /**
             * if the session is stopped while we need to start the long ring tone,
             * then we should abort, in such case the long ring tone will rung forever
             */
            if (TextUtils.isEmpty(SessionManager.getInstance().getSessionId())) {
                FileLogger.info("session already stopped, should not play long ring tone");
                return false;
            }
        }
        final String key = String.valueOf(ringtoneId);
        final MediaPlayer existedPlayer = activePlayers.get(key);
        if (existedPlayer != null) {
            // A new request for the same id replaces the earlier player, which is stopped now and
            // released after a delay.
            releasePlayer(key);
        }
        MediaPlayer player = new MediaPlayer();
        // isInCall true selects the ring stream, ringtone mode and speakerphone on. False keeps
        // the voice call stream and turns the speakerphone off, switching to ringtone mode only
        // when DeviceInfo.shouldUseRingtoneMode returns true.
        int audioStreamType = AudioManager.STREAM_VOICE_CALL;
        if (isInCall) {
            audioStreamType = AudioManager.STREAM_RING;
            player.setAudioStreamType(audioStreamType);
            audioManager.setMode(AudioManager.MODE_RINGTONE);
            audioManager.setSpeakerphoneOn(true);
        } else {
            player.setAudioStreamType(audioStreamType);
            if (DeviceInfo.shouldUseRingtoneMode()) {
                audioManager.setMode(AudioManager.MODE_RINGTONE);
            }
            audioManager.setSpeakerphoneOn(false);
        }
        // Only for the ringing tone, this broadcasts the chosen stream type within this app's own
        // package.
        if (ringtoneId == CallRinger.ringingToneId) {
            Context appContext = AppContext.getContext();
            Intent intent = new Intent("dalveno.actions.AUDIO_STREAM_TYPE");
            intent.putExtra("dalveno.actions.AUDIO_STREAM_TYPE", audioStreamType);
            intent.setPackage(appContext.getPackageName());
            appContext.sendBroadcast(intent);
        }
        AssetFileDescriptor afd = null;
        try {
            // prepare is synchronous, so this thread waits while holding the lock. Each failure
            // releases the unstarted player and returns false, and the descriptor is closed in
            // every case.
            afd = context.getResources().openRawResourceFd(ringtoneId);
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                afd.getLength());
            player.prepare();
        } catch (IllegalArgumentException e) {
            FileLogger.errorWithThrowable("create media player failed", e);
            player.release();
            return false;
        } catch (IllegalStateException e) {
            FileLogger.errorWithThrowable("create media player failed", e);
            player.release();
            return false;
        } catch (IOException e) {
            FileLogger.errorWithThrowable("create media player failed", e);
            player.release();
            return false;
        } finally {
            AppContext.closeQuietly(afd);
        }
        player.setLooping(looping);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // The session is checked again after prepare, which can take time, so a session that
            // ended meanwhile still keeps the ringing tone from starting.
            if (ringtoneId == CallRinger.ringingToneId) {
                /**
                 * if the session is stopped while we need to start the long ring
                 * tone, then we should abort, in such case the long ring tone will rung forever
                 */
                if (TextUtils.isEmpty(SessionManager.getInstance().getSessionId())) {
                    FileLogger.info("session already stopped, should not play long ring tone");
                    throw new RuntimeException("abort playing long ring tone since session is already stopped");
                }
            }
            player.start();
            // Stored only after start succeeds, so a player that failed never shows up in
            // activePlayers.
            activePlayers.put(key, player);
            FileLogger.info("create media player for "
                + AppContext.getContext().getResources().getResourceName(ringtoneId) + ", id: "
                + ringtoneId + ", player: " + player);
        } catch (Throwable e) {
            FileLogger.error("failed start mediaplayer: " + ringtoneId
                + ", stop it - " + e.getMessage());
            if (player.isPlaying()) {
                player.stop();
            }
            try {
                // Sleeps 300 ms while still holding this object's lock, which delays any other
                // play, stop or callback that needs it.
                Thread.sleep(300);
            } catch (InterruptedException e1) {
            }
            activePlayers.remove(key);
            player.release();
        }
        // Also returns true when start failed or the later session check aborted. false comes only
        // from the first session check or a failed prepare.
        return true;
    }

    /**
     * stops the ringtone played for the given resource id
     */
    public void stopRingtone(final int ringtoneId) {
        // Switches the audio mode on the caller's thread, outside the lock and before the player
        // is stopped.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        synchronized (this) {
            // Replacing the latest play request for this id makes any play thread that has not run
            // yet skip its startPlayback.
            latestRequests.put(String.valueOf(ringtoneId), ++requestCount);
        }
        /**
         * start a thread to do the job
         */
        try {
            new Thread() {

                @Override
                public void run() {
                    try {
                        releasePlayer(String.valueOf(ringtoneId));
                    } catch (Exception e) {
                        FileLogger.errorWithThrowable("failed to stop ringtone: "
                            + ringtoneId, e);
                    }
                }

            }.start();
        } catch (Throwable e) {
            FileLogger.infoWithThrowable("failed start thread for playing ringtone: "
                + ringtoneId, e);
        }
    }

    private synchronized void releasePlayer(final String key) {
        // Removing the entry first means this player's completion or error callback can no longer
        // find it, so the player is released only here.
        final MediaPlayer player = activePlayers.remove(key);
        FileLogger.info("release media player id:" + key + " player:" + player
            + ", " + activePlayers.size());
        // A key with no active player only logs.
        if (player != null) {
            try {
                if (player.isPlaying()) {
                    player.stop();
                }
            } catch (Throwable e) {
                FileLogger.errorWithThrowable("unable to pause a ring", e);
            }
            try {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            } catch (Throwable e) {
                FileLogger.errorWithThrowable("restore mode to normal failed", e);
            }
            // The release is put off by 500 ms on the internal handler and then runs on its own
            // thread, after the stop above.
            ThreadDispatcher.postToInternalDelayed(new Runnable() {

                @Override
                public void run() {
                    new Thread() {

                        @Override
                        public void run() {
                            try {
                                player.release();
                            } catch (Exception e) {
                                FileLogger.error("failed to release mediaplayer: "
                                    + String.valueOf(player));
                            }
                        }

                    }.start();
                }

            }, 500);
        }
    }

    /**
     * Matches by reference, not equals, and returns null once the player has left activePlayers.
     */
    private synchronized String findPlayerKey(MediaPlayer player) {
        for (Map.Entry<String, MediaPlayer> entry : activePlayers.entrySet()) {
            if (entry.getValue() == player) {
                return entry.getKey();
            }
        }
        return null;
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        final String key = findPlayerKey(player);
        if (key != null) {
            releasePlayer(key);
        }
        FileLogger.error("play music error, what: " + what + ", extra: " + extra);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        FileLogger.info("play complete: " + player);
        // Only non-looping players complete, so one-shot tones free themselves after one play,
        // while a looping ringing tone must be stopped through stopRingtone.
        final String key = findPlayerKey(player);
        if (key != null) {
            FileLogger.info("play compelete " + key);
            releasePlayer(key);
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Starts whichever player reports prepared; failures are logged only when DebugFlags.DEBUG
        // is set.
        try {
            player.start();
            FileLogger.info("prepared: " + player);
        } catch (Exception e) {
            if (DebugFlags.DEBUG) {
                FileLogger.errorWithThrowable("Prepared mediaPlayer error.", e);
            }
        }
    }

    public int getRingerMode() {
        if (!ensureAudioManager())
            return AudioManager.RINGER_MODE_NORMAL;
        final int mode = audioManager.getRingerMode();
        FileLogger.info("check ringer mode: " + mode);
        return mode;
    }

    public boolean isSilentMode() {
        // Reports false when there is no AudioManager.
        if (!ensureAudioManager())
            return false;
        return (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT);
    }

    /**
     * Retries the lookup on each call until it succeeds, and logs the manager every time.
     */
    boolean ensureAudioManager() {
        if (this.audioManager == null) {
            try {
                this.audioManager = (AudioManager) AppContext.getSystemService(
                    Context.AUDIO_SERVICE);
            } catch (Throwable e) {
                FileLogger.infoWithThrowable("could not get audio manager", e);
            }
        }
        FileLogger.info("audioManager: " + audioManager);
        return (this.audioManager != null);
    }

    public boolean playSystemRingtone() {
        SharedPreferences sp = AppContext.getContext().getSharedPreferences(
            "CallsSet", Context.MODE_MULTI_PROCESS);
        // The uri comes from the "CallsRingtone" preference and defaults to the system's default
        // ringtone uri. Both "none" and an empty string mean no ringtone and return false.
        String uriString = sp.getString("CallsRingtone", RingtoneManager
            .getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
        if ("none".equals(uriString)) {
            return false;
        }
        Uri uri = null;
        if (!TextUtils.isEmpty(uriString)) {
            uri = Uri.parse(uriString);
        }
        if (uri == null) {
            return false;
        }
        try {
            // Any earlier system ringtone player is stopped and released first, so only one exists
            // at a time.
            stopSystemRingtone();
            systemRingtonePlayer = new MediaPlayer();
            systemRingtonePlayer.setDataSource(AppContext.getContext(), uri);
            int profileState = AudioRouteManager.BluetoothProfileProbe.getProfileState(BluetoothAdapter.getDefaultAdapter());
            // A probe result other than -1 sends the ringtone to the voice call stream. Otherwise
            // the ring stream is used only when its volume is not zero, and a muted ring stream
            // leaves the player's default stream in place.
            if (profileState != -1) {
                systemRingtonePlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            } else {
                AudioManager manager = (AudioManager) AppContext.getContext().getSystemService(
                    Context.AUDIO_SERVICE);
                if (manager != null && manager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                    systemRingtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
                }
            }
            // Loops until stopSystemRingtone. prepare runs synchronously on the caller's thread,
            // and any failure tears the player down and returns false.
            systemRingtonePlayer.setLooping(true);
            systemRingtonePlayer.prepare();
            systemRingtonePlayer.start();
        } catch (Exception e) {
            FileLogger.info(" try to play system ringtone fail.");
            stopSystemRingtone();
            return false;
        }
        return true;
    }

    public void stopSystemRingtone() {
        try {
            if (this.systemRingtonePlayer != null && systemRingtonePlayer.isPlaying()) {
                systemRingtonePlayer.stop();
            }
        } catch (Exception e) {
            FileLogger.info("stop system ringtone fail.");
        } finally {
            // The player is released and the reference cleared even when stop() throws.
            if (this.systemRingtonePlayer != null) {
                systemRingtonePlayer.release();
            }
            this.systemRingtonePlayer = null;
        }
    }
}
