/*
 * Runs the encoder loop on its own thread. Each input frame polled from the session's receive
 * queue is paired, when needed, with a reference frame from its event queue, encoded into a pooled
 * EncodedPacket and passed to encodeAndSend. Pairing first trusts the gap between the two queue
 * sizes and falls back to matching timestamps inside a window built from aecOffset and
 * aecTolerance. encodeFrame also times how the encoder's output reacts to changes between voice
 * and silence, and keeps a running average that stopEncoding saves. For calibration,
 * startAecDetection arms a sync count; after enough aligned frames an AecDelayEstimator screens up
 * to 100 frames, estimateAecDelay reports its result, and adjustAecOffset or updateAecOffset move
 * the window.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.widget.Toast;

import com.dalveno.library.configurations.DeviceConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class AudioEncodingThread extends Thread {
    /**
     * The number of frames the estimator screens after sync completes; after that, frames pass
     * through without screening.
     */
    private static int maxFilterFrames = 100;
    /**
     * The number of fast-path pairings counted before sync is reported and screening starts.
     */
    private static int syncFrames = 30;
    /**
     * The loop waits until the input queue holds more than this many frames. startEncoding raises
     * it to 5 when noise filters are enabled, and because it is static the value is shared by
     * every instance.
     */
    private static int minQueueSize = 0;
    public static boolean debugActions = false;
    /**
     * Broadcast actions that shift aecOffset by one frame; they are listened for only when
     * debugActions is set.
     */
    public static String increaseAecDelayAction = "dalveno.actions.increase_aec_delay";
    public static String decreaseAecDelayAction = "dalveno.actions.decrease_aec_delay";

    private AecDelayEstimator aecEstimator;
    private NoiseFilterChain noiseFilters;
    private int filterFrames;
    public boolean running = true;
    boolean aecEnabled = true;

    RecorderParams encodeParams = null;
    NetworkEngine systemInfo = null;
    //
    //save recorded audio file for aec calibration
    //
    WavRecorder recordWriter = null;
    FileWriter fftWriter = null;

    //
    //using stable start of voice/silence to detect encoder delay start
    //using time difference of silence/voice to detect end of encoder delay
    //
    int stableFrames = 0;
    /**
     * The System.nanoTime() value at which a delay measurement began; 0 means no measurement is
     * running.
     */
    long delayStartNanos = 0;
    float avgAecDelay = 0;
    /**
     * The number of samples behind avgAecDelay, including the count loaded from preferences as the
     * seed.
     */
    int delaySamples = 0;
    int avgDelayFrames = 0; //convert avg delay to 20 ms frame size

    
    //
    //maintain client side aec calibration
    //
    final int defaultOffset = 6;
    final int defaultTolerance = 3;
    int aecOffset = defaultOffset;
    int aecTolerance = defaultTolerance;
    /**
     * With offset 6 and tolerance 3, the window is 120 ms ± 60 ms and the accepted gap between
     * queue sizes is 4 to 9. The nanosecond products are computed in int, so they stay correct
     * only while the frame count is at most 107.
     */
    long toleranceNanos = aecTolerance * 20 * 1000000; //aec window size
    long offsetNanos = aecOffset * 20 * 1000000; //aec delay frames
    int minOffset = aecOffset - aecTolerance + 1; //sync aec delay limitation
    int maxOffset = aecOffset + aecTolerance; //sync aec delay limitation
    
    /**
     * Set when sync completes. While it is true and filterFrames is below maxFilterFrames, each
     * input frame goes through aecEstimator first.
     */
    private boolean filterActive = false;
    /**
     * Armed by startAecDetection and cleared once syncFrames fast-path pairings have been counted.
     */
    private boolean syncPending = false;
    long totalSamples = 0;
    short sampleLimit = 100;
	private long syncCount;

    /**
     * Only wires up references from the session; nothing runs until startEncoding calls start().
     */
    public AudioEncodingThread(JavaAudioVoiceSession recorder) {
        super("DalvenoEncoder");
        this.recordConfig = recorder;
        this.inputLock = recordConfig.playLock;
        this.outputLock = recordConfig.recordLock;
        this.inputQueue = recordConfig.recvQueue;
		this.outputQueue = recordConfig.eventQueue;

        this.aecEncoder = this.recordConfig.codec;
        this.deviceConfig = this.recordConfig.deviceConfig;
        this.systemInfo = NetworkEngine.getInstance();
    }
    
    /**
     * Debug hook that moves aecOffset up or down by one and recomputes the derived window; unlike
     * adjustAecOffset, it does not clamp at zero.
     */
    final BroadcastHelper.BroadcastListener broadcastReceiver = new BroadcastHelper.BroadcastListener() {
        @Override
        public void onReceive(Intent intent) {
            String action = intent.getAction();
            if (increaseAecDelayAction.equals(action)) {
                aecOffset++;
	            toleranceNanos = aecTolerance * 20 * 1000000;
	            offsetNanos = aecOffset * 20 * 1000000;
	            minOffset = aecOffset - aecTolerance + 1;
	            maxOffset = aecOffset + aecTolerance;
	            String message = "increase aec offset to: " + aecOffset;
	            FileLogger.info(message);
	            ToastUtils.showToast(message, Toast.LENGTH_SHORT);                
            } else if (decreaseAecDelayAction.equals(action)) {
                aecOffset--;
	            toleranceNanos = aecTolerance * 20 * 1000000;
	            offsetNanos = aecOffset * 20 * 1000000;
	            minOffset = aecOffset - aecTolerance + 1;
	            maxOffset = aecOffset + aecTolerance;
	            String message = "decrease aec offset to: " + aecOffset;
	            FileLogger.info(message);
	            ToastUtils.showToast(message, Toast.LENGTH_SHORT);                 
            }
        }
    };

    /**
     * Loads the saved delay statistics and the device's offset and tolerance, opens the debug
     * writers if requested, then starts the thread. Call it only once, because a Thread cannot be
     * started twice.
     */
    public void startEncoding(RecorderParams params) {
        this.running = true;
        this.encodeParams = params;

        //init aec delay detection
        avgAecDelay = recordConfig.prefs.getFloat("key_average_aec_delay", 100.0f);
        delaySamples = recordConfig.prefs.getInt("key_average_aec_delay_count", 1);
        // Rounds the mean delay to 20 ms frames: 110 ms gives 5.5 + 0.5 = 6.
        avgDelayFrames = (int)(avgAecDelay / 20 + 0.5f);
        aecOffset = recordConfig.deviceConfig.defaultRecordPlayOffset;
        aecTolerance = recordConfig.deviceConfig.defaultRecordPlayTolerance;
        toleranceNanos = aecTolerance * 20 * 1000000;
        offsetNanos = aecOffset * 20 * 1000000;
        minOffset = aecOffset - aecTolerance + 1;
        maxOffset = aecOffset + aecTolerance;
        FileLogger.info("load device specific aec settings: offset:" + aecOffset + ", tolerance:" + aecTolerance);


        totalSamples = 0;
        //save aec debugging data
        if (JavaAudioVoiceSession.aecDelayDebug) {
            FileLogger.info("saving recorded audio ...");
            // A failure opening either file disables both debug outputs.
            try {
                File dir = StorageDirs.getAppDir();
                //1. init voice recording feature
                this.recordWriter = new WavRecorder(new File(dir, "record_" + recordConfig.sessionId + ".wav"), this.encodeParams.sampleRate);
                //2. init spectrum debugging feature
                this.fftWriter = new FileWriter(new File(dir, "fft_" + recordConfig.sessionId + ".txt"));
            } catch (Throwable t) {
                t.printStackTrace();
                this.recordWriter = null;
                this.fftWriter = null;                
            }
        }

	    // init java version noise filters
        if (this.isNoiseFilterAvailable()) {
	        this.noiseFilters = new NoiseFilterChain();
		    int factories = this.noiseFilters.init();
		    FileLogger.info("success to init " + factories + " noise filters");
	        minQueueSize = 5;
        }

        FileLogger.info("EncodingThread prepared to start: " + this.getId());
        this.start();
    }

    /**
     * Saves the average only when more than one sample exists and the value lies strictly between
     * 0 and 300 ms, then clears running. The loop sees the flag within its timed waits, and run()
     * then closes the writers.
     */
    public void stopEncoding() {
        //
        //update average delay separately
        //
        if (delaySamples > 1 && avgAecDelay > 0 && avgAecDelay < 300) {
            recordConfig.prefs.putFloat("key_average_aec_delay", avgAecDelay);
            recordConfig.prefs.putInt("key_average_aec_delay_count", delaySamples);
            FileLogger.info("aec delay colloected: " + delaySamples + ", avgDelay: " + avgAecDelay + " ms");
        } else {
            FileLogger.info("no sufficent aec delay colloected: " + delaySamples + ", avgDelay: " + avgAecDelay);
        }

        this.running = false;
    }

    @Override
    public void run() {
        FileLogger.info("EncodingThread started: " + this.getId());
        // The debug receiver is registered here on the encoder thread and unregistered in finally.
        if (debugActions) {
	        BroadcastHelper.register(this.broadcastReceiver, AudioEncodingThread.increaseAecDelayAction);
	        BroadcastHelper.register(this.broadcastReceiver, AudioEncodingThread.decreaseAecDelayAction);
        }
        try {
            syncCount = 0;
            encodeLoop();
        } catch (InterruptedException e) {
            // thread ends with interruption
            // do nothing here
        } catch (Throwable t) {
            FileLogger.infoWithThrowable("failed with error", t);
            // Any other failure reports error 10027 and stops the session through the dispatcher
            // instead of on this thread.
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    SessionManager.getSession().reportError(10027);
                    recordConfig.stop();
                }
            });
        } finally {
            // Cleanup runs on every exit, including interruption and the early return in
            // encodeLoop.
            this.running = false;

            if (this.recordWriter != null) {
            	try {
            		this.recordWriter.finishWriting();
            	} catch (IOException e) {
            		e.printStackTrace();
            	}
            	this.recordWriter = null;
            }
            if (this.fftWriter != null) {
            	try {
            		this.fftWriter.close();
            	} catch (IOException e) {
            		e.printStackTrace();
            	}
            	this.fftWriter = null;
            }
	        if (debugActions) {
		        BroadcastHelper.unregister(this.broadcastReceiver);
	        }
        }
        FileLogger.info("EncodingThread stopped" + this.getId());
    }

    /**
     * Each pass takes one input frame, may drop it for calibration, pairs it with a reference
     * frame, then encodes and sends it. Buffers still held from the previous pass are released at
     * the top, which covers every continue path that leaves one set.
     */
    private void encodeLoop() throws InterruptedException {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

	    PcmBuffer inputBuffer = null;
        PcmBuffer outputBuff = null;
	    EncodedPacket packet = null;

        while (this.running) {
            if (inputBuffer != null) {
                inputBuffer.release();
                inputBuffer = null;
            }
            if (outputBuff != null) {
                outputBuff.release();
                outputBuff = null;
            }
            if (packet != null) {
            	packet.release();
            	packet = null;
            }

            // The timed waits let the loop notice running turning false even when nobody notifies
            // the lock.
            while (this.running && this.inputQueue.size() <= minQueueSize) {
                try {
                    synchronized (this.inputLock) {
                        this.inputLock.wait(20);
                    }
                } catch (Throwable t) {

                }
            }

            try {
	            inputBuffer = null;
                inputBuffer = this.inputQueue.pollFirst();
            } catch (Throwable t) {
                inputBuffer = null;
            }
            
            // Checked after polling, so a stop that arrives during the wait ends the loop without
            // encoding.
            if (!this.running) break;
            if (inputBuffer == null) {
                FileLogger.error("error: no recored data found, running: " + this.running);
                continue;
            }

            // Calibration screening: a frame in which the estimator finds energy is released and
            // never encoded. Frames without energy, including frames it rejects as out of range,
            // go on to encoding.
            if (this.filterActive && this.filterFrames < AudioEncodingThread.maxFilterFrames) {
	            boolean hasEnergy = this.aecEstimator.processFrame(inputBuffer);
	            ++this.filterFrames;
	            if (hasEnergy) {
                    inputBuffer.release();
                    inputBuffer = null;
                    continue; // don't care of the buffer
	            }
            }

            // A reference frame is needed only for the encoder's own echo cancellation; with
            // system AEC, every frame is encoded without one.
            if (this.aecEnabled && !this.encodeParams.systemAec) {
                // Blocks until a reference frame exists, so the record side never runs ahead of
                // the reference stream.
                while (this.running && this.outputQueue.isEmpty()) {
                    synchronized (this.outputLock) {
                        this.outputLock.wait(100);
                    }
                }

                // quit if stopped while waiting
                if (!this.running) {
                    inputBuffer.release();
                    return;
                }

                if (!this.outputQueue.isEmpty()) {
                    // compare the queue sizes to tell whether the reference stream is still aligned
                    int outputSize = recordConfig.eventQueue.size();
                    int inputSize = recordConfig.recvQueue.size();
                    int eventDelta = outputSize - inputSize;
                    if (eventDelta > maxOffset || eventDelta < minOffset) {
                        while (!this.outputQueue.isEmpty()) {
                            PcmBuffer peekBuffer = this.outputQueue.peekFirst();
	                        // A reference is accepted when the input timestamp lies within
	                        // offsetNanos ± toleranceNanos after the reference's timestamp. If the
	                        // input comes earlier, the reference is kept for later frames; if the
	                        // input comes later, the reference is stale and is dropped. With 120
	                        // ms ± 60 ms, a reference at t=0 accepts inputs from 60 to 180 ms, is
	                        // kept for an input at 40 ms and is dropped for one at 200 ms.
	                        if (inputBuffer.timestamp <= peekBuffer.timestamp + offsetNanos + toleranceNanos  && inputBuffer.timestamp >= peekBuffer.timestamp + offsetNanos - toleranceNanos) {
	                            //
                                // the reference buffer is within the range
                                // choose it as the peak buffer and remove it from queue
                                outputBuff = this.outputQueue.pollFirst();
                                break;
                            } else if (inputBuffer.timestamp <= peekBuffer.timestamp + offsetNanos + toleranceNanos) {
                                //the reference buffer is too new for this record buffer, keep it in the queue
                                outputBuff = null; 
	                            break;
                            } else {
                                //discard the buffer and proceed to next with a new reference buffer to peek
                                this.outputQueue.pollFirst();
    	                        peekBuffer.release();
    	                        peekBuffer = null;
    	                        outputBuff = null; 
    	                        continue;
                            }
                        }
                    }
                    else { // normal case where client delay is stable
                        // Sync frames are counted only on this path, so sync completes after
                        // syncFrames pairings taken inside the expected queue gap.
                        outputBuff = this.outputQueue.pollFirst();
                        if (syncPending) {
                            // activate the delay filter after enough synced frames
                            ++syncCount;
			                FileLogger.info("SYNC count:" + syncCount);
                            if (syncCount >= AudioEncodingThread.syncFrames) {
                            	recordConfig.receiver.onSyncComplete();
                                this.filterActive = true;
                                this.syncPending = false;
                                this.filterFrames = 0;
                                syncCount = 0;
                            }
                        }
                    }
                }

                // A reference that is still shared (refCount other than 1), or that is empty, is
                // not used; the frame is then encoded without a reference.
                if (outputBuff == null || outputBuff.refCount != 1 || outputBuff.length == 0) {
                    if (outputBuff != null) outputBuff.release();
                    outputBuff = null;
                }
            }

            // do java version noise filtering work here
            if (this.noiseFilters != null) this.noiseFilters.pushFrame(inputBuffer, this.inputQueue);

            // a frame might be dropped
            if (inputBuffer != null) {
	            // encodeFrame only reads both buffers and ownership stays here, so both are
	            // released right after it returns.
	            packet = encodeFrame(outputBuff, inputBuffer);
                if (outputBuff != null) {
                    outputBuff.release();
                    outputBuff = null;
                }
                inputBuffer.release();
                inputBuffer = null;
            }
            
            // After the hand-off, this loop no longer releases the packet.
            if (packet != null) {
                this.recordConfig.encodeAndSend(packet);
                packet = null;
            }
        }
    }

    /**
     * Returns null, with the packet released, when the encoder reports no bytes. The frame length
     * passed to the encoder is fadeMs when it is set, otherwise the current mean delay cast to
     * short.
     */
    private EncodedPacket encodeFrame(PcmBuffer outputBuff, PcmBuffer inputBuffer) {
        EncodedPacket packet = EncodedPacket.obtain();
        short frameLength = (short)(this.encodeParams.fadeMs != 0 ? this.encodeParams.fadeMs : this.avgAecDelay);
        if (aecEnabled && outputBuff != null) packet.length = this.aecEncoder.encode(outputBuff.samples, 0, inputBuffer.samples, 0, frameLength, packet.data);
        else packet.length = this.aecEncoder.encode(null, 0, inputBuffer.samples, 0, frameLength, packet.data);

        if (packet.length <= 0) {
            FileLogger.info("encoder error: audio sample dropped");
            packet.release();
            packet = null;
            return null;
        }

        //
        //record side aec delay detection
        //a run of voiced reference frames followed by a silent one starts a measurement,
        //the next encoded frame longer than one byte ends it
        //
        if (outputBuff != null) {
            if (delayStartNanos == 0) {
                //not in detect mode
                if (outputBuff.voiced && packet.length == 1) { 
                    stableFrames++;
                    delayStartNanos = 0;
                }
                //after more than 5 voiced reference frames,
                //a silent reference frame starts the measurement
                else if (stableFrames > 5 && !outputBuff.voiced && packet.length == 1){
                    delayStartNanos = System.nanoTime();
                    stableFrames = 0;
                }
                else { //reset pattern
                    stableFrames = 0;
                    delayStartNanos = 0;
                }
            } else {
                //in detect mode
                if (packet.length > 1) {
                    float nanos = System.nanoTime() - delayStartNanos;
                    float delayMs = nanos/1000000.0f;                    
                    //calculate one step of average delay
                    if (delaySamples < 99) {
                        // Keeps a cumulative mean until 99 samples, then an exponential average
                        // that weights each new value by 1/100. Example: a mean of 100 ms over 1
                        // sample plus a 140 ms measurement gives (100 + 140) / 2 = 120 ms.
                        avgAecDelay = (avgAecDelay * delaySamples + delayMs)/(delaySamples + 1);
                    } else {
                        avgAecDelay = (avgAecDelay * 99 + delayMs) / 100;
                    }
                    delaySamples++;
                    delayStartNanos = 0;
                    stableFrames = 0;
                    // Logs once every 20 samples, when the count after incrementing is one more
                    // than a multiple of 20.
                    if (delaySamples%20 == 1) {
                        FileLogger.info("measured aec delay: " + avgAecDelay + "\tlast: " + delayMs);
	                }
                }
            }
        }
        

        //
        // save record side audio if record package is sent out
        //
        if (this.recordWriter != null) this.recordWriter.writeSamples(inputBuffer.samples, 0, inputBuffer.length);
        
        // Counts the samples of every encoded frame; startSession resets it.
        this.totalSamples += inputBuffer.length;

        return packet;
    }

    public void startSession() {
        this.sessionStarted = true;
        this.totalSamples = 0;
        FileLogger.info("session started");
    }

    /**
     * Replaces offset and tolerance with no bounds check; the long values are truncated to int.
     */
    public void updateAecOffset(long newOffset, long newTolerance) {
        this.aecOffset = (int)newOffset;
        this.aecTolerance = (int)newTolerance;
        this.toleranceNanos = aecTolerance * 20 * 1000000;
        this.offsetNanos = aecOffset * 20 * 1000000;
        this.minOffset = aecOffset - aecTolerance + 1;
        this.maxOffset = aecOffset + aecTolerance;
        String message = "update aec offset to: " + this.aecOffset + " tolerance: " + this.aecTolerance;
        FileLogger.info("AEC_DELAY_DETECT: :" + message);
        if (AudioEncodingThread.debugActions) {
            ToastUtils.showToast(message, Toast.LENGTH_SHORT);
        }
    }
    
    /**
     * Arms calibration. Screening starts only after syncFrames more fast-path pairings, and the
     * new estimator discards frames from any earlier run. The '#' line separates runs in the
     * spectrum dump.
     */
    public void startAecDetection() {
        this.filterActive = false;
        this.filterFrames = 0;
        this.syncCount = 0;
        //the filter is activated after several sync frames.
        this.syncPending = true;
        if (JavaAudioVoiceSession.aecDelayDebug) {
            if (this.fftWriter != null) {
                try {
                    this.fftWriter.write("#\n");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        this.aecEstimator = new AecDelayEstimator(recordConfig.options.sampleRate, AudioFormat.ENCODING_PCM_16BIT); 
    }
    
    /**
     * Ends screening and, in debug mode, appends the estimator's stored spectra to the dump.
     */
    public void stopAecDetection() {
        this.filterActive = false;
        this.filterFrames = 0;
        this.syncPending = false;
        this.syncCount = 0;
        if (JavaAudioVoiceSession.aecDelayDebug) {
            if (this.fftWriter != null) {
                try {
                    this.fftWriter.write(this.aecEstimator.toString());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns 0 before the first startAecDetection; otherwise returns the estimator's result,
     * which is also 0 when the measurement is rejected.
     */
    public long estimateAecDelay(long baseTimestamp) {
        if (this.aecEstimator == null) return 0;
    	return this.aecEstimator.estimateDelay(baseTimestamp);
    }

    /**
     * Moves the offset by delta frames, clamped at 0, and keeps the tolerance. With aecDelayFlag
     * set, it also broadcasts the session's debug body, limited to this app's package.
     */
    public void adjustAecOffset(final int delta) {
        aecOffset += delta;
        if (aecOffset < 0) aecOffset = 0;
        this.toleranceNanos = aecTolerance * 20 * 1000000;
        this.offsetNanos = aecOffset * 20 * 1000000;
        this.minOffset = aecOffset - aecTolerance + 1;
        this.maxOffset = aecOffset + aecTolerance;
        if (JavaAudioVoiceSession.aecDelayFlag) {
            String message = "update aec offset to: " + this.aecOffset;
            FileLogger.info(message);
            ToastUtils.showToast(message, Toast.LENGTH_SHORT);
            Intent i = new Intent("dalveno.actions.recorder.aec_debug_result");
            Context context = AppContext.get();
            i.setPackage(context.getPackageName());
            i.putExtra("aecDebugResult", recordConfig.buildAecDebugBody());
            context.sendBroadcast(i);
        }
    }

	/**
	 * Noise filtering is off on low-end devices and outside audio sessions.
	 */
	public boolean isNoiseFilterAvailable() {
		if (CallOptions.lowEndDevice) {
			return false;
		}

        if (!SessionManager.getInstance().isAudioSession()) {
            return false;
        }

	    return true;
	}

    private final JavaAudioVoiceSession recordConfig;

	/**
	 * inputLock is the session's playLock and outputLock is its recordLock; the loop waits on both
	 * with timeouts.
	 */
	private final Object inputLock, outputLock;
    private final CellAdapter<PcmBuffer> inputQueue;
    private final CircularDeque<PcmBuffer> outputQueue;
    // different encoder for analysis to avoid thread race condition issues
    final OpusEncoder aecEncoder;
    final DeviceConfig deviceConfig;
    boolean sessionStarted;
}
