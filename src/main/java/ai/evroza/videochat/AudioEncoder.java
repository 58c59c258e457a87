package ai.evroza.videochat;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The clip's sound: the microphone (44.1 kHz mono, 16 bit) encoded to AAC-LC on a thread of its
 * own.
 */
public class AudioEncoder extends MediaEncoder implements Runnable {

    private static final String MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static final int SAMPLE_RATE = 44100;
    private static final int BIT_RATE = 64000;
    /** PCM bytes per read: 1024 samples, one AAC frame. */
    private static final int CHUNK_BYTES = 1024 * 2;

    private AudioRecord audioRecord;
    private Thread thread;
    private volatile boolean eosQueued;

    public AudioEncoder(VideoSegmentRecorder recorder, MediaEncoder.EncoderListener listener) {
        super(recorder, listener);
    }

    @Override
    public boolean isVideo() {
        return false;
    }

    @Override
    void prepare() throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, CHUNK_BYTES * 4);
        codec = MediaCodec.createEncoderByType(MIME_TYPE);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        if (listener != null) {
            listener.onEncoderStarted(this);
        }
    }

    @Override
    void startRecording() {
        super.startRecording();
        thread = new Thread(this, "clip-audio");
        thread.start();
    }

    @Override
    protected void signalEndOfStream() {
        // The capture thread queues the end-of-stream buffer after its last read.
    }

    @Override
    public void run() {
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        int bufferSize = Math.max(minSize, CHUNK_BYTES * 8);
        byte[] pcm = new byte[CHUNK_BYTES];
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            audioRecord.startRecording();
            while (capturing && !endOfStreamRequested) {
                int read = audioRecord.read(pcm, 0, pcm.length);
                if (read > 0) {
                    queueInput(pcm, read, false);
                }
                drain(false);
            }
            queueInput(pcm, 0, true);
            drain(true);
        } catch (Throwable t) {
            FileLogger.infoWithThrowable("audio capture failed", t);
            drain(true);
        } finally {
            if (audioRecord != null) {
                try {
                    audioRecord.stop();
                } catch (Throwable ignored) {
                }
                audioRecord.release();
                audioRecord = null;
            }
            release();
        }
    }

    private void queueInput(byte[] pcm, int length, boolean endOfStream) {
        if (codec == null || eosQueued) {
            return;
        }
        int index = codec.dequeueInputBuffer(10000);
        if (index < 0) {
            return;
        }
        ByteBuffer input = codec.getInputBuffer(index);
        input.clear();
        input.put(pcm, 0, length);
        codec.queueInputBuffer(index, 0, length, nextPresentationTimeUs(),
                endOfStream ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
        eosQueued = endOfStream;
    }
}
