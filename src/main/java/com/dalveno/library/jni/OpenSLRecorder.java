/*
 * Drives a handle-based audio device kept in a static table: createWithConfig obtains a handle,
 * prepareRecording stores the callback and marks the device prepared, and startRecording sets the
 * audio mode, marks the device running and starts a "recorder" thread that runs nativeRunEncoding.
 * That loop calls back into the instance through notifyPlayDataNeeded, notifyRecordDataAvailable
 * and notifyEvent, which forward to the stored RecordCallback. stopRecording clears the listener
 * and the running flag and resets the audio mode. After destroy, the methods that check the handle
 * return false or 0. Calls must go create, prepare, then start, since starting an unprepared
 * device fails.
 */
package com.dalveno.library.jni;

import ai.evroza.videochat.AppContext;
import ai.evroza.videochat.FileLogger;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.text.TextUtils;

public class OpenSLRecorder {

    static {
        try {
            // Touching DalvenoNative runs its static initializer, which sets its debug flag,
            // before any recorder is used.
            DalvenoNative.isLoaded();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private OpenSLRecorder() {
    }

    /**
     * Stand-in for libdalveno's OpenSL ES full-duplex device (an audio device is not rebuilt):
     * once started, the encoding loop asks for play data and hands on one frame of silence per
     * buffer period until the recording stops, and once a second raises the playback statistics
     * event (3), as the engine's Java playback loop (VoicePlaybackThread) reports event 2 once a second.
     */
    private static final class Device {
        final int sampleRate;
        /**
         * Samples per channel in one buffer period; nativeRunEncoding uses it both to size the
         * frame and to pace its loop.
         */
        final int frames;
        final int channels;
        /**
         * prepared gates nativeStartRecording; running is the loop condition of nativeRunEncoding
         * and is cleared from other threads by stop and destroy.
         */
        volatile boolean prepared;
        volatile boolean running;
        /**
         * Touched only inside blocks synchronized on this map.
         */
        final java.util.Map<Integer, Integer> config = new java.util.HashMap<>();

        Device(int sampleRate, int frames, int channels) {
            this.sampleRate = sampleRate;
            this.frames = frames;
            this.channels = channels;
        }
    }

    /**
     * Shared by all recorders; a handle is live only while its entry is present, and handles start
     * at 1 so that 0 can mean no device.
     */
    private static final java.util.Map<Long, Device> devices = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.concurrent.atomic.AtomicLong nextHandle = new java.util.concurrent.atomic.AtomicLong(1);

    private static long nativeCreate(int sampleRate, int samplesPerChannelHint, int outNumChannels, int mode, int flags, int countryType) {
        // A return of 0 makes createWithConfig log and return null.
        if (sampleRate <= 0) return 0L;
        // A negative hint, as computeBufferSize gives on KitKat and later, is used by its absolute
        // value; a hint of 0 falls back to 20 ms, e.g. 48000 / 50 = 960 frames.
        final int frames = samplesPerChannelHint != 0 ? Math.abs(samplesPerChannelHint) : sampleRate / 50;
        final long handle = nextHandle.getAndIncrement();
        // The channel count is raised to at least 1, so a count of 0 or less still gives a
        // non-empty frame.
        devices.put(handle, new Device(sampleRate, frames, Math.max(1, outNumChannels)));
        return handle;
    }

    private static int nativePrepareRecording(long nativeHandle) {
        final Device device = devices.get(nativeHandle);
        if (device == null) return 0;
        device.prepared = true;
        return 1;
    }

    private static int nativeStartRecording(long nativeHandle) {
        final Device device = devices.get(nativeHandle);
        if (device == null || !device.prepared) return 0;
        device.running = true;
        return 1;
    }

    private static int nativeStopRecording(long nativeHandle) {
        final Device device = devices.get(nativeHandle);
        if (device == null) return 0;
        // Returns 1 only when this call stopped a running device, so a second stop reports 0.
        final boolean wasRunning = device.running;
        device.running = false;
        return wasRunning ? 1 : 0;
    }

    private static int nativePlayDataAvailable(long nativeHandle, byte[] samples, int length, int offsetSamples) {
        // The samples are not kept; the result only tells whether the handle still exists, and
        // offerPlayData turns 0 into true.
        return devices.containsKey(nativeHandle) ? 0 : -1;
    }

    private static int nativeRunEncoding(long nativeHandle, Object intermediateThing) {
        final Device device = devices.get(nativeHandle);
        if (device == null || !(intermediateThing instanceof OpenSLRecorder)) return -1;
        final OpenSLRecorder recorder = (OpenSLRecorder) intermediateThing;
        // Two bytes per 16-bit sample: 960 frames in 1 channel give a 1920-byte buffer, which is
        // never written, so every pass sends zeros.
        final byte[] frame = new byte[device.frames * device.channels * 2];
        // Integer division can truncate the period; 960 frames at 48000 Hz give 20 ms, and the
        // floor of 1 ms keeps a tiny buffer from looping without any sleep.
        final long periodMs = Math.max(1, device.frames * 1000L / device.sampleRate);
        long sinceReportMs = 0;
        // The loop ends when stop clears running, when destroy removes the handle, or on
        // interrupt.
        while (device.running && devices.containsKey(nativeHandle)) {
            recorder.notifyPlayDataNeeded();
            recorder.notifyRecordDataAvailable(device.frames, frame, 0);
            // Time is counted in periods, not measured, so with 20 ms periods event 3 fires on
            // every 50th pass.
            sinceReportMs += periodMs;
            if (sinceReportMs >= 1000) {
                sinceReportMs = 0;
                recorder.notifyEvent(3, 0);
            }
            try {
                Thread.sleep(periodMs);
            } catch (InterruptedException e) {
                // An interrupt leaves the loop without clearing running.
                break;
            }
        }
        return 0;
    }

    private static void nativeDestroy(long nativeHandle) {
        final Device device = devices.remove(nativeHandle);
        // Clearing running also ends a loop that is mid-sleep, at its next check.
        if (device != null) device.running = false;
    }

    private static int nativeSetConfig(long nativeHandle, int category, int value) {
        final Device device = devices.get(nativeHandle);
        if (device == null) return 0;
        synchronized (device.config) {
            device.config.put(category, value);
        }
        return 1;
    }

    private static int nativeGetConfig(long nativeHandle, int category) {
        final Device device = devices.get(nativeHandle);
        if (device == null) return 0;
        synchronized (device.config) {
            final Integer value = device.config.get(category);
            // Unset categories read as 0, the same value a missing device gives.
            return value == null ? 0 : value;
        }
    }

    /**
     * Read without the lock by the notify methods on the recorder thread.
     */
    RecordCallback listener;
    /**
     * 0 means destroyed or never created.
     */
    long nativeHandle = 0L;
    int mode, flags;


    @Override
    protected void finalize() {
        // destroy tolerates a second call, so running it here after an explicit destroy does
        // nothing.
        destroy();
    }


    public static OpenSLRecorder create(int sampleRate, int channelCount) {
        // mode 4 is the voice-call mode
        return createWithConfig(sampleRate, channelCount, 4, 0, 0);
    }

    /**
     * Synchronized on the class, so concurrent creations run computeBufferSize and nativeCreate
     * one at a time.
     */
    public static synchronized OpenSLRecorder createWithConfig(int sampleRate, int channelCount, int mode, int flags, int countryType) {
        // compute optimized buffer size
        final int bufferSize = computeBufferSize(sampleRate);

        // create native object
        final long nativeObject = nativeCreate(sampleRate, bufferSize, channelCount, mode, flags, countryType);
        if (0 == nativeObject) {
            FileLogger.info("failed to create opensl recorder");
            return null;
        } else {
            OpenSLRecorder obj = new OpenSLRecorder();
            obj.nativeHandle = nativeObject;
            obj.mode = mode;
            obj.flags = flags;
            return obj;
        }
    }

    public synchronized void destroy() {
        // The field is cleared before nativeDestroy, so a second destroy, such as the one from
        // finalize, sees 0 and returns.
        final long nativeObject = nativeHandle;
        nativeHandle = 0L;
        if (0 == nativeObject) {
            return;
        }
        nativeDestroy(nativeObject);
    }

    public synchronized boolean prepareRecording(RecordCallback listener) {
        final long nativeObject = nativeHandle;
        if (0 == nativeObject) {
            FileLogger.info("Error: recorder is already destroyed. should re-create");
            return false;
        }

        // The listener is kept even when preparation then fails.
        this.listener = listener;

        final int code = nativePrepareRecording(nativeObject);
        if (0 == code) {
            FileLogger.info("prepare native record failed, will retry later");
            return false;
        } else {
            return true;
        }
    }

    public synchronized boolean startRecording() {
        final long nativeObject = nativeHandle;
        if (0 == nativeObject) {
            FileLogger.info("Error: recorder is already destroyed. should re-create");
            return false;
        }

        Thread recThread = null;

        // The audio mode and focus are set before the device is started, and they stay set even if
        // the start then fails.
        final AudioManager audMgr = (AudioManager) AppContext.getSystemService(Context.AUDIO_SERVICE);
        // mode 4 is the voice-call mode
        if (this.mode == 4) {
            audMgr.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audMgr.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        } else {
            audMgr.setMode(AudioManager.MODE_NORMAL);
            audMgr.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);

        }

        final int code = nativeStartRecording(nativeObject);

        if (code != 0) {
            try {
                final long nativeHandle = nativeObject;
                final OpenSLRecorder recorder = this;
                // The thread holds the handle value rather than the field, so it stops when
                // destroy removes that handle from the table.
                recThread = new Thread("recorder") {
                    @Override
                    public void run() {
                        FileLogger.info("running recording thread: " + getId());
                        try {
                            nativeRunEncoding(nativeHandle, recorder);
                        } catch (Throwable t) {
                            FileLogger.infoWithThrowable("failed to run recording thread", t);
                            // A failure in the loop stops the recorder, which also drops the
                            // listener and resets the audio mode.
                            stopRecording();
                        }
                    }
                };
            } catch (Throwable t) {
                FileLogger.infoWithThrowable("failed to create recorder thread", t);
            }
            if (null != recThread) {
                recThread.start();
                FileLogger.info("recorder started success");
                return true;
            } else {
                FileLogger.info("recorder thread could not be created. abort...");
                // Undoes nativeStartRecording so the device is not left marked running with no
                // loop.
                nativeStopRecording(nativeObject);
                return false;
            }
        } else {
            FileLogger.info("start native record failed");
            return false;
        }
    }

    public synchronized boolean stopRecording() {
        final long nativeObject = nativeHandle;
        // The listener is dropped even when the recorder is already destroyed, so no further
        // callbacks reach it.
        listener = null;
        if (0 == nativeObject) {
            FileLogger.info("Error: recorder is already destroyed. should re-create");
            return false;
        }

        final int code = nativeStopRecording(nativeObject);

        AudioManager audMgr = (AudioManager) AppContext.getSystemService(Context.AUDIO_SERVICE);
        audMgr.abandonAudioFocus(null);
        audMgr.setMode(AudioManager.MODE_NORMAL);
        // True only if the device was running; the audio mode is reset either way.
        return 0 != code;
    }

    public synchronized int setConfig(int category, int value) {
        final long nativeObject = nativeHandle;
        if (0 == nativeObject) {
            FileLogger.info("Error: recorder is already destroyed. should re-create");
            return 0;
        }
        return nativeSetConfig(nativeObject, category, value);
    }
    public synchronized int getConfig(int category) {
        final long nativeObject = nativeHandle;
        if (0 == nativeObject) {
            FileLogger.info("Error: recorder is already destroyed. should re-create");
            return 0;
        }
        return nativeGetConfig(nativeObject, category);
    }

    public synchronized void flush() {
    }
    
    /**
     * Starts from 20 ms (48000 Hz gives 960 frames) and takes the platform's output
     * frames-per-buffer instead when it reports a non-zero value; any lookup or parse error keeps
     * the default. On KitKat and later the result is negated, and nativeCreate uses only its
     * absolute value.
     */
    static int computeBufferSize(int sampleRate) {

        // default 20ms
        int bufferSizeFrames = sampleRate * 20 / 1000;
        try {
            final AudioManager am = (AudioManager) AppContext.getSystemService(Context.AUDIO_SERVICE);
            String framesPerBuffer = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                framesPerBuffer = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            }
            if (!TextUtils.isEmpty(framesPerBuffer)) {
                final int frames = Integer.parseInt(framesPerBuffer);
                if (frames != 0) {
                    bufferSizeFrames = frames;
                }
            }

        } catch (Throwable t) {
            FileLogger.infoWithThrowable("failed to get optimal record buffer size", t);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return -Math.abs(bufferSizeFrames);
        } else {
            return bufferSizeFrames;
        }
    }

    /**
     * Not synchronized: nativeHandle is read once, and a handle that destroy has already removed
     * makes the table lookup return -1, so the method returns false.
     */
    public boolean offerPlayData(byte[] samples, int length, int offsetSamples) {
        final long nativeObject = nativeHandle;
        if (0 == nativeObject) {
            FileLogger.info("Error: recorder is already destroyed. should re-create");
            return false;
        }
        return 0 == nativePlayDataAvailable(nativeObject, samples, length, offsetSamples);

    }

    public boolean notifyEvent(int event, int value) {
        // Each notify method copies listener to a local before testing it, so stopRecording
        // setting it to null in between cannot cause a NullPointerException; with no listener,
        // events and play requests report false.
        final RecordCallback listener = this.listener;
        if (null != listener)
            return listener.onEvent(event, value);
        else
            return false;
    }

    public boolean notifyPlayDataNeeded() {
        final RecordCallback listener = this.listener;
        if (null != listener)
            return listener.onPlayDataNeeded();
        else
            return false;
    }

    public void notifyRecordDataAvailable(int recordSamples, byte[] buffer, int playBufferSize) {
        final RecordCallback listener = this.listener;
        if (null != listener)
            listener.onRecordData(recordSamples, buffer, playBufferSize);
    }

    // values outside 0..5 fall back to 3
    public static int normalizeStreamType(int streamType) {
        switch (streamType) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            default:
                return 3;
        }
    }

    /**
     * Called on the recorder thread: onPlayDataNeeded before each frame, onRecordData with the
     * per-channel sample count, the frame and 0 as playBufferSize, and onEvent with event 3 about
     * once a second.
     */
    public static interface RecordCallback {
        void onRecordData(int recordedSamples, byte[] buffer, int playBufferSize);

        boolean onPlayDataNeeded();

        boolean onEvent(int eventType, int eventValue);
    }

}
