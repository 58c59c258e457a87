package ai.evroza.videochat;

import android.os.RemoteException;

import com.dalveno.library.configurations.DeviceConfig;
import com.dalveno.library.jni.VoiceCodec;

/**
 * Owns one player and one recorder that share a single codec. Playback and recording exclude each
 * other, and each allows only one session at a time.
 */
public class VoiceMessageManager {
    /**
     * Static so that Player and Recorder can read it while they are being constructed.
     */
    public static OpusEncoder codec;
    private static VoiceMessageManager instance;
    DeviceConfig deviceConfig = null;
    RecorderParams options = new RecorderParams();

    public int status = -1;
    private Player player = null;
    private String playTag = "";
    private Recorder recorder = null;

    /**
     * Order matters: initCodec assigns the static codec, and Player and Recorder copy it into
     * their own fields when constructed. Creating them first would leave them holding null or an
     * earlier codec.
     */
    VoiceMessageManager() {
        deviceConfig = DeviceConfig.getInstance();
        initCodec();
        player = new Player();
        recorder = new Recorder();
    }

    /**
     * Derives frame timing from 8000 Hz and 20 ms frames. frameTimeNs = 20 * 1,000,000 =
     * 20,000,000 ns, and frameSizeInSamples = 20 * (8000 / 1000) = 160 samples per frame.
     */
    private void initCodec() {
        codec = new VoiceCodec();
        options.sampleRate = 8000;
        options.frameTimeMs = 20L;

        options.bufferTargetMs = 200;
        options.frameTimeNs = options.frameTimeMs * 1000000L;
        // sampleRate / 1000 is integer division, so a rate that is not a multiple of 1000 is
        // truncated; for example, 11025 gives 11.
        options.frameSizeInSamples = (int) (options.frameTimeMs * (options.sampleRate / 1000));
        FileLogger.info("Voice Message Final Options: " + options);

        if (deviceConfig.tag.equals("default")) {
        }
        // The gain, noise and filter options come from deviceConfig, so the constructor must set
        // it before calling initCodec.
        codec.configure(1, options.sampleRate, 0);
        codec.setOption(261, 0);
        codec.setOption(257, 5);
        codec.setOption(514, deviceConfig.recordGain);
        codec.setOption(513, deviceConfig.playGain);
        codec.setOption(518, deviceConfig.recordNR);
        codec.setOption(517, deviceConfig.playNR);
        codec.setOption(516, deviceConfig.recordLPF);
        codec.setOption(515, deviceConfig.playLPF);
        codec.setOption(520, 0);
    }

    /**
     * Synchronized lazy creation: the first caller pays for codec setup and for queuing the
     * background service bind.
     */
    public static synchronized VoiceMessageManager getInstance() {
        if (instance == null) {
            instance = new VoiceMessageManager();
        }
        return instance;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int s) {
        status = s;
    }

    public PlayControl getPlayer() {
        return player;
    }

    public void setPlayTag(String tag) {
        playTag = tag;
    }

    public String getPlayTag() {
        return playTag;
    }

    // offset and length are ignored: the whole buffer is always played
    public PlayControl play(byte[] data, int offset, int length, PlayCallback listener) {
        return playWithTag("", data, 0, data.length, listener, false);
    }

    /**
     * Returns null without playing when listener is null, when a recording is active, or when a
     * playback is already active. The tag is stored only once playback has started.
     */
    public PlayControl playWithTag(String tag, byte[] data, int offset, int length, PlayCallback listener, boolean isVideoChat) {
        if (listener == null) return null;
        if (recorder.isRecording()) {
            FileLogger.info("recording, could not play");
            return null;
        }
        if (player.isActive()) {
            FileLogger.info("playing, could not do another play");
            return null;
        }

        if (player.playData(data, offset, length, listener, isVideoChat)) {
            playTag = tag;
            return player;
        } else {
            return null;
        }
    }

    public boolean isPlaying() {
        return player.isActive();
    }

    /**
     * Same refusals as playWithTag: a null listener, an active playback or an active recording all
     * return null.
     */
    public RecordSession record(long maxSpanMs, RecordCallback listener) {
        if (listener == null) return null;
        if (player.isActive()) {
            FileLogger.info("playing, could not record");
            return null;
        }
        if (recorder.isRecording()) {
            FileLogger.info("recording, could not do another record");
            return null;
        }

        if (recorder.startRecording(maxSpanMs, listener)) {
            return recorder;
        } else {
            return null;
        }
    }

    public boolean isRecording() {
        return recorder.isRecording();
    }

    public RecordSession getRecorder() {
        return recorder;
    }

    public boolean isPlaybackPaused() {
        return player.isPaused();
    }

    /**
     * A non-null playbackTask is the only thing that marks the player as active.
     */
    class Player implements PlayControl {
        VoicePlayerThread playbackTask = null;
        final OpusEncoder codec = VoiceMessageManager.codec;

        private Player() {
        }

        public boolean isActive() {
            return (playbackTask != null);
        }

        @Override
        public boolean isPlaying() {
            return playbackTask != null && playbackTask.isPhoneNear();
        }

        public boolean isPaused() {
            return playbackTask != null && playbackTask.isScoOn();
        }

        /**
         * Each callback swallows exceptions from the caller's listener and then clears the task
         * and tag. Always returns true once the task is started.
         */
        public boolean playData(byte[] data, int offset, int length, final PlayCallback listener, boolean isVideoChat) {
            playbackTask = new VoicePlayerThread(data, offset, length, new PlayCallback() {
                @Override
                public void onComplete() {
                    // State is cleared before notifying, so the listener can start a new playback
                    // from onComplete.
                    getInstance().setPlayTag("");
                    playbackTask = null;
                    try {
                        listener.onComplete();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStart() {
                    try {
                        listener.onStart();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError() {
                    try {
                        listener.onError();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // State is cleared only after the listener returns, so a new play requested
                    // from onError or onCancel is refused as still active.
                    getInstance().setPlayTag("");
                    playbackTask = null;
                }

                @Override
                public void onCancel() {
                    try {
                        listener.onCancel();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    getInstance().setPlayTag("");
                    playbackTask = null;
                }
            });
            playbackTask.setHandsFree(isVideoChat);
            playbackTask.startPlayback();
            return true;
        }

        @Override
        public void stop() {
            // Clears the field before stopping, so isActive() is already false while the task
            // winds down.
            final VoicePlayerThread task = playbackTask;
            playbackTask = null;
            if (task != null) {
                task.stopPlayback();
            }
        }
    }

    class Recorder implements RecordSession {
        /**
         * One 64 KiB buffer, reused by every recording made through this Recorder.
         */
        final EncodedPacket buffer = EncodedPacket.wrap(new byte[65536]);
        OpusEncoder codec;
        VoiceRecorderThread task;
        RecordCallback listener;
        VoipService recorderService;

        /**
         * Binding runs on another thread; until it succeeds, recorderService stays null and
         * startRecording queues another bind.
         */
        Recorder() {
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    bindService();
                }
            });
            codec = VoiceMessageManager.codec;
        }

        void bindService() {
            // Leaves recorderService unchanged when the portal is missing or of another type; a
            // RemoteException resets it to null.
            Object oServicePortal = KeyValueStore.getInstance().get("dalveno.svc_portal");
            if (oServicePortal != null && (oServicePortal instanceof DalvenoServicePortal)) {
                DalvenoServicePortal servicePortal = (DalvenoServicePortal) oServicePortal;
                try {
                    recorderService = VoipService.VoipStub.asInterface(servicePortal.getService("dalveno.voip"));
                } catch (RemoteException e) {
                    e.printStackTrace();
                    recorderService = null;
                }
            }
            FileLogger.info("Recorder binder: " + String.valueOf(VoiceMessageManager.this.recorder));
        }

        public boolean isRecording() {
            return (task != null);
        }

        /**
         * Synchronized with finish() and cancel(), so the task check and assignment cannot
         * interleave with a stop.
         */
        public synchronized boolean startRecording(long maxSpanMs, final RecordCallback callback) {
            if (task != null) {
                FileLogger.info("Error: another recording in progress");
                return false;
            }
            int lastAilAdaptive = 16000;
            // pingBinder detects a dead remote process. A missing or dead service triggers a
            // rebind that only helps later recordings.
            if (recorderService != null && recorderService.asBinder().pingBinder()) {
                try {
                    lastAilAdaptive = recorderService.getProtocol();
                } catch (RemoteException e) {
                    e.printStackTrace();
                    lastAilAdaptive = 20000;
                }
            } else {
                // service not bound (or dead): rebind in the background
                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        bindService();
                    }
                });
            }
            if (lastAilAdaptive > 500) {
                FileLogger.info("restore last adaptive normal: " + lastAilAdaptive);
            } else {
                FileLogger.info("restore last adaptive normal 16000");
            }

            task = new VoiceRecorderThread(buffer, codec, maxSpanMs, new RecordCallback() {
                @Override
                public void onCancel() {
                    try {
                        callback.onCancel();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStart() {
                    try {
                        callback.onStart();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFrame(VoiceMessage message, long duration, byte[] sampleString, int sampleRate, int bitsPerSample) {
                    try {
                        callback.onFrame(message, duration, sampleString, sampleRate, bitsPerSample);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // Ending callbacks clear task so that isRecording() turns false and another
                    // recording may start.
                    listener = null;
                    task = null;
                }

                @Override
                public void onFinish() {
                    try {
                        callback.onFinish();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    listener = null;
                    task = null;
                }

                @Override
                public void onVolume(long duration, double[] volume) {
                    try {
                        callback.onVolume(duration, volume);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
            task.startRecording();
            return true;
        }

        @Override
        public synchronized void finish() {
            FileLogger.info("finish recording called");
            // Stops the task that was current at the time, then clears task either way. Calling
            // this with no recording does nothing.
            VoiceRecorderThread current = task;
            if (current != null) {
                current.stopRecording();
            }
            task = null;
        }

        @Override
        public synchronized void cancel() {
            FileLogger.info("cancel recording called");
            VoiceRecorderThread current = task;
            if (current != null) {
                current.cancelRecording();
            }
            task = null;
        }
    }

    public interface PlayControl {
        void stop();

        boolean isPlaying();
    }

    public interface PlayCallback {
        public void onStart();

        public void onComplete();

        public void onError();

        public void onCancel();
    }

    public interface RecordSession {
        void finish();

        void cancel();
    }

    public interface RecordCallback {
        void onStart();

        void onVolume(long duration, double[] volume);

        void onFrame(VoiceMessage message, long duration, byte[] sampleString, int sampleRate, int bitsPerSample);

        void onCancel();

        void onFinish();
    }
}
