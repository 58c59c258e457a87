package ai.evroza.videochat;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;

import java.nio.ByteBuffer;

/**
 * The H.264 encoder of one outgoing video stream (main or thumbnail) of a peer, on the platform's
 * MediaCodec. Raw I420 frames go in through encode; each encoded unit goes to the callback's
 * onUnit with the stream type. Where no encoder exists the callback gets onError.
 */
public class VideoCallTester {

    private static final long TIMEOUT_US = 10000L;

    private final String peer;
    private final int streamType;
    private CodecConfig config;
    private ChannelCallback callback;
    private MediaCodec codec;
    private int dropLevel;
    private int frameCount;

    public VideoCallTester(String peer, int streamType) {
        this.peer = peer;
        this.streamType = streamType;
    }

    public void setFormat(CodecConfig config) {
        this.config = config;
    }

    public void setCallback(ChannelCallback callback) {
        this.callback = callback;
    }

    public synchronized void start() {
        if (codec != null || config == null) {
            return;
        }
        try {
            final MediaFormat format = MediaFormat.createVideoFormat(config.mimeType, config.width, config.height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
            format.setInteger(MediaFormat.KEY_BIT_RATE, config.bitrate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, Math.max(1, config.fps));
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
            codec = MediaCodec.createEncoderByType(config.mimeType);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
        } catch (Throwable t) {
            FileLogger.infoWithThrowable("no video encoder for " + peer, t);
            codec = null;
            if (callback != null) {
                callback.onError("video encoder unavailable", false);
            }
        }
    }

    /**
     * Encodes one frame; the packet is released. With a drop level n, only every (n+1)-th frame is
     * encoded.
     */
    public synchronized void encode(RtpPacket packet) {
        try {
            if (codec == null || packet == null) {
                return;
            }
            if (dropLevel > 0 && (frameCount++ % (dropLevel + 1)) != 0) {
                return;
            }
            final int in = codec.dequeueInputBuffer(TIMEOUT_US);
            if (in >= 0) {
                final ByteBuffer buffer = codec.getInputBuffer(in);
                buffer.clear();
                final int size = Math.min(packet.size > 0 ? packet.size : packet.length, buffer.remaining());
                buffer.put(packet.data, packet.offset, size);
                codec.queueInputBuffer(in, 0, size, System.nanoTime() / 1000, 0);
            }
            drain();
        } catch (Throwable t) {
            FileLogger.infoWithThrowable("video encode failed", t);
        } finally {
            if (packet != null) {
                packet.release();
            }
        }
    }

    private void drain() {
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int out;
        while ((out = codec.dequeueOutputBuffer(info, 0)) >= 0) {
            final ByteBuffer buffer = codec.getOutputBuffer(out);
            if (buffer != null && info.size > 0 && callback != null) {
                final NalUnit unit = NalUnit.obtain();
                final int size = Math.min(info.size, unit.data.length);
                buffer.position(info.offset);
                buffer.get(unit.data, 0, size);
                unit.offset = 0;
                unit.length = size;
                unit.timeStamp = info.presentationTimeUs / 1000;
                unit.isKeyFrame = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                callback.onUnit(unit, streamType);
            }
            codec.releaseOutputBuffer(out, false);
        }
    }

    public synchronized void setDropLevel(int level) {
        dropLevel = Math.max(0, level);
    }

    /**
     * Level 0 keeps the configured bit rate; each level above halves it again, down to 1/8.
     */
    public synchronized void adjustBitrate(int level) {
        if (codec == null || config == null) {
            return;
        }
        final Bundle params = new Bundle();
        params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, config.bitrate >> Math.max(0, Math.min(3, level)));
        codec.setParameters(params);
    }

    public synchronized void requestKeyFrame() {
        if (codec == null) {
            return;
        }
        final Bundle params = new Bundle();
        params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        codec.setParameters(params);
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
}
