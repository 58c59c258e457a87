package ai.evroza.videochat;

/**
 * Settings read by VoicePlaybackThread on every frame. frameSizeInSamples stays -1 until it is set, and
 * until then the player rejects every decoded frame as the wrong size.
 */
public class RecorderParams {

    public final int sampleDepth = 2;	// always 2 bytes: 16-bit

    /**
     * sample-rate in Hz
     */
    public int sampleRate = 8000;

    /**
     * encoding quality
     */
    public int quality = 10;

    /**
     * push-to-talk or always-on voice
     */
    public boolean pttMode = false;

    /**
     * frame size in samples
     */
    public int frameSizeInSamples = -1;

    /**
     * frame size in ms
     */
    public long frameTimeMs = -1;

    /**
     * frame size in ns
     */
    public long frameTimeNs = -1;

    public int batchSize = 3;

    /**
     * whether to use system AEC
     */
    public boolean systemAec = false;

    public int bufferTargetMs = 200;

    public int maxBufferMs = 500;

    public int audioMode = 0;
	public int minBatchFrames = 4;	// silence packets in a row before extra silence may be inserted
	public int maxBatchFrames = 8;	// extra silence is inserted only while the queue is shorter than this
	/**
	 * This is separate from VoicePlaybackThread's own maxQueueFrames, which comes from the sample rate.
	 */
	public int maxQueueFrames = 20;	// stop inserting extra silence once the queue reaches this size
	public int silenceFrames = 50;	// number of extra silence frames to insert
	public int dropThresholdFrames = 20;	// queue size above which playback counts as started
	public int playbackStep = 1;
	public int recordStep = 1;
	public int fadeMs = 100;

    /** Receive buffering: 0 low latency, 1 normal, 2 smooth; the buffer sizes are in frames. */
    public int latencyMode = 0;
    public int bufferLow = 4;
    public int bufferTarget = 4;
    public int bufferHigh = 10;
    public int bufferDropLimit = 50;
    public int bufferMax = 12;
    /** How many out-of-order frames the jitter buffer waits for. */
    public int minReorderDepth = 1;
    public int maxReorderDepth = 2;
    /** Extra silence is only inserted while the play queue holds at most this many frames. */
    public int silenceQueueLimit = 3;
    /** Frames beyond this are dropped from the play queue. */
    public int playQueueLimit = 50;
    public boolean systemAgc = false;
    public int aecMode = 0;
    public int maxBufferedFrames = 50;

    public String toString() {
        return "RecorderParamter [sampleDepth=" + sampleDepth + ", sampleRate=" + sampleRate + ", quality=" + quality
                + ", pttMode=" + pttMode + ", frameSizeInSamples=" + frameSizeInSamples + ", batchSize=" + batchSize + ", systemAEC=" + systemAec
                + ", frameTimeMS=" + frameTimeMs + ", frameTimeNS=" + frameTimeNs + "]";
    }

}
