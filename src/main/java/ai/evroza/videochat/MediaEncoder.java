package ai.evroza.videochat;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One track of a clip: a MediaCodec whose output is handed to the VideoSegmentRecorder it was
 * created for. The constructor registers the encoder with the recorder, which prepares, starts and
 * stops it.
 */
public abstract class MediaEncoder {

    public interface EncoderListener {
        /** The encoder is prepared and takes input. */
        void onEncoderStarted(MediaEncoder encoder);

        /** The encoder has been released. */
        void onEncoderStopped(MediaEncoder encoder);
    }

    private static final long DRAIN_TIMEOUT_US = 10000;

    protected final VideoSegmentRecorder recorder;
    protected final EncoderListener listener;
    protected MediaCodec codec;
    protected volatile boolean capturing;
    protected volatile boolean endOfStreamRequested;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private int trackIndex = -1;
    private boolean outputEnded;
    private long lastPresentationTimeUs;

    protected MediaEncoder(VideoSegmentRecorder recorder, EncoderListener listener) {
        if (recorder == null) {
            throw new NullPointerException("recorder");
        }
        this.recorder = recorder;
        this.listener = listener;
        recorder.addEncoder(this);
    }

    /** The video encoder's track goes first in every segment. */
    public abstract boolean isVideo();

    /** Creates and configures the codec. */
    abstract void prepare() throws IOException;

    void startRecording() {
        capturing = true;
        endOfStreamRequested = false;
    }

    /** Asks for the end of the stream; the encoder reports to the recorder once it is drained. */
    void stopRecording() {
        if (!capturing || endOfStreamRequested) {
            return;
        }
        endOfStreamRequested = true;
        signalEndOfStream();
    }

    /** Feeds the end-of-stream mark to the codec. */
    protected abstract void signalEndOfStream();

    /** Presentation time of the next input, never going back. */
    protected long nextPresentationTimeUs() {
        long now = System.nanoTime() / 1000L;
        if (now < lastPresentationTimeUs) {
            now = lastPresentationTimeUs;
        }
        lastPresentationTimeUs = now;
        return now;
    }

    /**
     * Moves every ready output buffer to the recorder. With untilEnd it keeps waiting until the
     * codec has put out its end-of-stream buffer.
     */
    protected void drain(boolean untilEnd) {
        if (codec == null || outputEnded) {
            return;
        }
        int idle = 0;
        while (true) {
            int index;
            try {
                index = codec.dequeueOutputBuffer(bufferInfo, DRAIN_TIMEOUT_US);
            } catch (IllegalStateException e) {
                FileLogger.infoWithThrowable("encoder drain failed", e);
                finishOutput();
                return;
            }
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // After 1 s without output at the end, the codec is taken as drained.
                if (!untilEnd || ++idle > 100) {
                    if (untilEnd) {
                        finishOutput();
                    }
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = codec.getOutputFormat();
                trackIndex = recorder.addTrack(this, format);
            } else if (index >= 0) {
                ByteBuffer data = codec.getOutputBuffer(index);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config travels in the track's format.
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size > 0 && data != null && trackIndex >= 0) {
                    data.position(bufferInfo.offset);
                    data.limit(bufferInfo.offset + bufferInfo.size);
                    recorder.writeSampleData(this, data, bufferInfo);
                }
                codec.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    finishOutput();
                    return;
                }
            }
        }
    }

    private void finishOutput() {
        if (outputEnded) {
            return;
        }
        outputEnded = true;
        capturing = false;
        recorder.onEncoderFinished(this);
    }

    /** Stops and frees the codec. */
    protected void release() {
        capturing = false;
        if (codec != null) {
            try {
                codec.stop();
            } catch (Throwable t) {
                FileLogger.infoWithThrowable("encoder stop failed", t);
            }
            codec.release();
            codec = null;
        }
        if (listener != null) {
            listener.onEncoderStopped(this);
        }
    }
}
