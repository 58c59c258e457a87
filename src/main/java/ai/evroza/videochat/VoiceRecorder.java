/*
 * Records 16-bit mono PCM on its own thread, from AudioRecord or, when wavSource is set, from a
 * WAV file. While a session is active, each frame is appended to the session's receive queue and
 * playLock is notified. startRecording builds the recorder, optionally attaches the system echo
 * canceler and gain control, then starts the thread. beginSession turns on delivery, and
 * stopRecording clears recording so the loop ends; run's finally then releases the recorder, the
 * effects and the WAV writer. An optional per-frame wait (jitter control) is lowered step by step
 * when the average frame interval grows past 22 ms.
 */
package ai.evroza.videochat;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.os.Build;

import java.io.IOException;
import java.util.Arrays;

public class VoiceRecorder extends Thread {
    /**
     * Set by startRecording; the loop reads frameSizeInSamples from it on every AudioRecord read.
     */
    RecorderParams config = null;
    /**
     * Until beginSession sets this, frames are read and released without timing statistics or
     * delivery.
     */
    boolean sessionActive = false;

    private final JavaAudioVoiceSession session;
    private final Object readyLock;
    private final CellAdapter<PcmBuffer> frameQueue;
    /**
     * Per-frame wait in milliseconds, from recordJitterCtrl / 1000 with integer division. The loop
     * lowers it by 1 each time the average interval stays too long.
     */
    private long jitterMs;

    /**
     * Frames left during which the loop neither waits nor lowers jitterMs. It is set to 100 at
     * start and at session begin, and to 30 after each reduction.
     */
    public int recoveryFrames;
    public volatile boolean recording = true;
    /**
     * Samples handed to the queue since beginSession, counting muted frames as well.
     */
    public long samplesRecorded = 0;
    protected AudioRecord audioRecord = null;
    private int bufferSize;
    private int halfBufferSize;
    // 录音静音
    private boolean muted;
    private WavRecorder wavWriter = null;
    private WavSource wavSource = null;

    private AcousticEchoCanceler echoCanceler;
    private AutomaticGainControl gainControl;

    public VoiceRecorder(JavaAudioVoiceSession recorderConfig) {
        super("AppVoiceRecorder");
        session = recorderConfig;
        // The consumer waits on the session's playLock; the loop notifies it after each appended
        // frame.
        readyLock = session.playLock;
        frameQueue = session.recvQueue;
        jitterMs = session.deviceConfig.recordJitterCtrl / 1000L;
    }

    @Override
    public void run() {
        Logger.info("VoiceRecordingThread started: " + this.getId());
        Logger.info("saving recorded audio ...");

        try {
            recordLoop();
        } catch (Throwable e) {
            Logger.infoWithThrowable("failed with error", e);
            // On failure the app id is switched and the session is stopped in a ThreadHelper task;
            // the finally block still runs on this thread.
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    SessionManager.getSession().switchAppId(10028);
                    session.stop();
                }
            });
        } finally {
            recording = false;
            // The field is cleared before stop and release, so other code reading audioRecord sees
            // null rather than a released recorder.
            AudioRecord audio = audioRecord;
            audioRecord = null;
            if (audio != null) {
                audio.stop();
                // 释放音频资源
                audio.release();
            }
            if (wavWriter != null) {
                try {
                    wavWriter.finishWriting();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                wavWriter = null;
            }
            if (echoCanceler != null) {
                echoCanceler.release();
                echoCanceler = null;
            }
            if (gainControl != null) {
                gainControl.release();
                gainControl = null;
            }
        }

        Logger.info("VoiceRecordingThread stopped: " + this.getId());
    }

    private void recordLoop() {
        PcmBuffer frame;
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        // A file source needs no startRecording; the file's format is only logged.
        if (wavSource != null) {
            Logger.info("read from local wav:" + StorageDirs.getAppDir().getPath() + "/test.wav");
            Logger.info("Sample rate: " + wavSource.getSampleRate());
            Logger.info("Data length: " + wavSource.getDataLength());
        } else {
            // start audio recording
            audioRecord.startRecording();
        }

        Logger.info("record jitter control: " + jitterMs + " ms");
        final Object waitLock = new Object();
        long lastRecordTime = System.nanoTime();
        long beginRecordTime = lastRecordTime;
        // Starts at 20 ms, the nominal frame spacing, so the average does not trigger before real
        // intervals arrive.
        long avgJitterTimeNs = 20 * 1000 * 1000; // in ns
        int totalRecordCount = 0;
        int consecutiveFailureCount = 0;
        // Jitter control is off from the start when the configured wait is 3 ms or less.
        boolean jitterCtrlEnabled = jitterMs > 3;
        while (recording) {
            if (sessionActive) {
                long now = System.nanoTime();
                totalRecordCount++;
                // Moving average that gives each new interval 1/100 weight. Example: from 20 ms, a
                // single 120 ms gap moves it to (20*99 + 120)/100 = 21 ms, so only a sustained
                // slowdown crosses 22 ms.
                avgJitterTimeNs = (avgJitterTimeNs * 99 + (now - lastRecordTime)) / 100;
                if (jitterCtrlEnabled && recoveryFrames <= 0 && avgJitterTimeNs > 22 * 1000 * 1000) {
                    // Steps down 1 ms per trigger with a 30-frame pause between steps. Example:
                    // jitterMs 5 becomes 4, then 3; at 3 the wait below stops, and if the average
                    // still exceeds 22 ms after 30 more frames, control is disabled.
                    if (jitterMs > 3) {
                        Logger.error("error: jitter control in recording failed, " + "reduce waiting to restore voice quality ... " + avgJitterTimeNs + " ns, jitterCtrl: " + jitterMs);
                        // reduce jitter control step by step
                        jitterMs -= 1;
                        recoveryFrames = 30;
                    } else {
                        Logger.error("error: jitter control in recording failed, " + "fully disable to restore voice quality ... " + avgJitterTimeNs + " ms");
                        // fully disable jitter control
                        jitterCtrlEnabled = false;
                    }
                }
                if (recoveryFrames > 0) {
                    recoveryFrames--;
                }
                lastRecordTime = now;
            }
            // Get PCM chunk from frame pool
            frame = PcmBuffer.obtain();
            frame.timestamp = System.nanoTime();
            if (wavSource != null) {
                try {
                    // A 20 ms chunk: at 16000 Hz mono this is 320 samples, and at 48000 Hz stereo
                    // it is 1920.
                    int frameSamples = (int) (wavSource.getSampleRate() * 20L / 1000L * wavSource.getChannelCount());
                    frame.length = wavSource.read(frame.samples, frameSamples);
                    // At end of file the source is rewound and read again, so the file loops.
                    if (frame.length == 0) {
                        wavSource.rewind();
                        frame.length = wavSource.read(frame.samples, frameSamples);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            } else
                frame.length = audioRecord.read(frame.samples, 0, config.frameSizeInSamples);
            // Time spent blocked in the read, in nanoseconds.
            frame.duration = (System.nanoTime() - frame.timestamp);

            // The WAV copy is written before the mute step, so it holds the unmuted input.
            if (wavWriter != null) {
                wavWriter.writeSamples(frame.samples, 0, frame.length);
            }

            // Checked after the blocking read so that a stop requested during the read does not
            // queue one more frame.
            if (!recording) {
                break;
            }
            // waitLock is local and never notified, so this is a plain sleep of jitterMs ms; an
            // interrupt only cuts it short.
            if (jitterCtrlEnabled && recoveryFrames <= 0 && jitterMs > 3) {
                // artificially slow down recording
                try {
                    synchronized (waitLock) {
                        waitLock.wait(jitterMs);
                    }
                } catch (InterruptedException e) {
                }
            }
            // AudioRecord.read returns negative error codes, so both errors and empty reads land
            // in the failure branch.
            if (frame.length > 0) {
                if (sessionActive) {
                    // Bounds the backlog by dropping the oldest frame. Example: with 33 queued,
                    // one is released and one is added, so this side never pushes the queue past
                    // 33.
                    if (frameQueue.size() > 32) {
                        PcmBuffer buffer = frameQueue.pollFirst();
                        if (buffer != null) {
                            buffer.release();
                        }
                    }

                    // mic audio mute
                    if (muted) {
                        // Muted frames are still sent as silence, so the consumer keeps its
                        // timing.
                        Arrays.fill(frame.samples, 0, frame.length, (short) 0);
                    }
                    samplesRecorded += frame.length;

                    frameQueue.addLast(frame);
                    synchronized (readyLock) {
                        readyLock.notify();
                    }
                } else {
                    frame.release();
                }
                consecutiveFailureCount = 0;
            } else {
                consecutiveFailureCount += 1;
                Logger.error("ERROR! ERROR! ERROR! unable to read from audio device: " + frame.length);
                frame.release();
                // The sixth failed read in a row throws, and run's catch then stops the session.
                if (consecutiveFailureCount > 5) {
                    recording = false;
                    throw new RuntimeException("unable to record from device, abort session");
                }
            }
        }

        if (totalRecordCount > 0) {
            Logger.info("average frame time for record: " + ((System.nanoTime() - beginRecordTime) / (1000000.0f * totalRecordCount)) + " ms, recent frame time: " + (avgJitterTimeNs / 1000000.0f) + " ms, jitterCtrlEnabled: " + jitterCtrlEnabled + ", final ctrl: " + jitterMs);
        } else {
            Logger.info("average frame time for record: 0.0 ms, recent frame time: " + (avgJitterTimeNs / 1000000.0f) + " ms, jitterCtrlEnabled: " + jitterCtrlEnabled + ", final ctrl: " + jitterMs);
        }
    }

    /**
     * Must run once, before the thread starts; it calls start(), and a second start on the same
     * Thread throws IllegalThreadStateException.
     */
    @TargetApi(16)
    public void startRecording(RecorderParams config) {
        this.config = config;

        // enable recovering in the first 100 frames
        recoveryFrames = 100;

        int sampleRate = this.config.sampleRate;
        bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        halfBufferSize = bufferSize / 2;
        if (bufferSize == AudioRecord.ERROR_BAD_VALUE || bufferSize == AudioRecord.ERROR) {
            Logger.info("Unable to get minimum buffer size");
            throw new RuntimeException("unable to start recording");
        }
        // The minimum is raised to 640 bytes, which is 320 16-bit mono samples, for example 20 ms
        // at 16000 Hz.
        if (bufferSize < 640) {
            bufferSize = 640;
            halfBufferSize = 320;
        }
        Logger.info("Buffer size: " + bufferSize);

        // 7 is MediaRecorder.AudioSource.VOICE_COMMUNICATION; a non-negative recordStream in the
        // device config replaces it.
        int audioSource = 7;
        if (session.deviceConfig.recordStream >= 0) {
            Logger.info("override record stream: " + session.deviceConfig.recordStream);
            audioSource = session.deviceConfig.recordStream;
        }
        // try to create the recorder
        int sampleRate2 = this.config.sampleRate;
        // The recorder gets twice the (possibly raised) minimum buffer.
        this.audioRecord = new AudioRecord(audioSource, sampleRate2, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
        // check the initialize state of the audio recorder then start
        // recording
        if (this.audioRecord == null || this.audioRecord.getState() != 1) {
            // getState() of 1 is AudioRecord.STATE_INITIALIZED; any other state releases the
            // recorder and aborts.
            Logger.info("Unable to create AudioRecord instance, recording will failed: " + this.audioRecord);
            if (this.audioRecord != null) {
                this.audioRecord.release();
                this.audioRecord = null;
            }
            throw new RuntimeException("unable to start recording");
        }
        Logger.info("Audio Recorder created");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int sessionId = this.audioRecord.getAudioSessionId();
            // 硬件支持回声消除
            final boolean hardwareAecSupport = (CallOptions.capabilityBits & 4) == 4;
            // The system echo canceler is tried only when the config asks for it, capability bit 4
            // is set and defaultAEC is "system". If it cannot be created or enabled, systemAec is
            // cleared and the codec and options switch to the configured default mode.
            if (this.config.systemAec
                    && hardwareAecSupport
                    && "system".equals(session.deviceConfig.defaultAEC)) {
                Logger.info("check for system acoustic echo canceler ...");
                if (AcousticEchoCanceler.isAvailable() == true) {
                    echoCanceler = AcousticEchoCanceler.create(sessionId);
                    if (echoCanceler != null) {
                        echoCanceler.setEnabled(true);
                        Logger.info("creating AcousticEchoCanceler: " + echoCanceler.getEnabled());
                    }
                } else {
                    Logger.info("AcousticEchoCanceler not available on this device: " + Build.MODEL);
                }
                if (echoCanceler == null || echoCanceler.getEnabled() == false) {
                    Logger.error("Error: could not attach AcousticEchoCanceler, fail back to aecm");
                    config.systemAec = false;
                    session.codec.setParam(261, 2);
                    session.options.aecMode = session.deviceConfig.defaultAudioMode;
                }
            }
            // Gain control uses capability bit 1 and the same "system" setting, but does not
            // depend on config.systemAec.
            final boolean hardwareAgcSupport = (CallOptions.capabilityBits & 1) == 1;
            if (hardwareAgcSupport
                    && "system".equals(session.deviceConfig.defaultAEC)) {
                Logger.info("check for system automatic gain control ...");
                if (AutomaticGainControl.isAvailable() == true && recording) {
                    gainControl = AutomaticGainControl.create(sessionId);
                    if (gainControl != null) {
                        gainControl.setEnabled(true);
                        Logger.info("creating AutomaticGainControl: " + gainControl.getEnabled());
                    }
                }
            }
        }
        // Set before start() so that the loop's first check passes.
        recording = true;
        Logger.error("now starting recording thread ...");
        start();
    }

    /**
     * Only signals the loop; the AudioRecord is stopped and released by run's finally on the
     * recording thread.
     */
    public void stopRecording() {
        this.recording = false;
        if (wavSource != null) {
            try {
                wavSource.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                wavSource = null;
            }
        }
    }

    /**
     * A plain field read by the loop for each frame, so it applies from the next delivered frame.
     */
    public void setMuted(boolean muted) {
        Logger.info("Mute: " + muted);
        this.muted = muted;
    }

    /**
     * Resets the sample count and the recovery window so that each session starts without waits or
     * reductions for 100 frames.
     */
    public void beginSession() {
        sessionActive = true;
        samplesRecorded = 0L;
        // enable recovering in the first 100 frames
        recoveryFrames = 100;
        Logger.info("session started");
    }
}
