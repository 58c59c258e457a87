package ai.evroza.videochat;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * The H.264 decoder of one incoming video stream of a peer, on the platform's MediaCodec. Encoded
 * units go in through decode; each decoded I420 frame goes to the callback's onPacket. Where no
 * decoder exists the callback gets onError.
 */
public class VideoDecoder {

    private static final long TIMEOUT_US = 10000L;

    private final String peer;
    private final int streamType;
    private ChannelCallback callback;
    private MediaCodec codec;
    private int width = 640;
    private int height = 480;

    public VideoDecoder(String peer, int streamType) {
        this.peer = peer;
        this.streamType = streamType;
    }

    public void setCallback(ChannelCallback callback) {
        this.callback = callback;
    }

    public void setListener(ChannelCallback callback) {
        setCallback(callback);
    }

    public synchronized void start() {
        if (codec != null) {
            return;
        }
        try {
            final MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
            codec = MediaCodec.createDecoderByType("video/avc");
            codec.configure(format, null, null, 0);
            codec.start();
        } catch (Throwable t) {
            FileLogger.infoWithThrowable("no video decoder for " + peer, t);
            codec = null;
            if (callback != null) {
                callback.onError("video decoder unavailable", true);
            }
        }
    }

    public void startDecoding() {
        start();
    }

    /**
     * Decodes one unit; the unit is released.
     */
    public synchronized void decode(NalUnit unit) {
        try {
            if (codec == null || unit == null) {
                return;
            }
            final int in = codec.dequeueInputBuffer(TIMEOUT_US);
            if (in >= 0) {
                final ByteBuffer buffer = codec.getInputBuffer(in);
                buffer.clear();
                final int size = Math.min(unit.length, buffer.remaining());
                buffer.put(unit.data, unit.offset, size);
                codec.queueInputBuffer(in, 0, size, unit.timeStamp * 1000, 0);
            }
            drain();
        } catch (Throwable t) {
            FileLogger.infoWithThrowable("video decode failed", t);
        } finally {
            if (unit != null) {
                unit.release();
            }
        }
    }

    public void feedNalu(NalUnit unit) {
        decode(unit);
    }

    private void drain() {
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int out;
        while ((out = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                final MediaFormat format = codec.getOutputFormat();
                width = format.getInteger(MediaFormat.KEY_WIDTH);
                height = format.getInteger(MediaFormat.KEY_HEIGHT);
                continue;
            }
            if (out < 0) {
                continue;
            }
            final ByteBuffer buffer = codec.getOutputBuffer(out);
            if (buffer != null && info.size > 0 && callback != null) {
                final RtpPacket packet = RtpPacket.obtain(info.size);
                buffer.position(info.offset);
                buffer.get(packet.data, 0, info.size);
                packet.offset = 0;
                packet.length = packet.size = info.size;
                packet.streamType = streamType;
                packet.format.width = width;
                packet.format.height = height;
                callback.onPacket(packet);
            }
            codec.releaseOutputBuffer(out, false);
        }
    }

    public synchronized void release() {
        if (codec != null) {
            try {
                codec.stop();
            } catch (Throwable ignored) {
            }
            codec.release();
            codec = null;
        }
        callback = null;
    }

    public void stopDecoding() {
        release();
    }
}
