package ai.evroza.videochat;

import java.util.ArrayDeque;

/**
 * A raw video frame (I420) on its way from the camera to the encoder, or from the decoder to the
 * renderer: the bytes, the picture format, the header sent with it and the effect applied.
 * Packets come from a pool (obtain, wrap) and go back with release.
 */
public class RtpPacket {

    /**
     * The state bits sent in the frame's header.
     */
    public static class Header {
        public boolean effectEnabled;
        public boolean frontCamera;
        public boolean cameraOn = true;
        public int connectionState;
        public long timestamp;

        public void copyFrom(Header other) {
            effectEnabled = other.effectEnabled;
            frontCamera = other.frontCamera;
            cameraOn = other.cameraOn;
            connectionState = other.connectionState;
            timestamp = other.timestamp;
        }

        public void setEffectEnabled(boolean enabled) {
            effectEnabled = enabled;
        }

        public void setFrontCamera(boolean front) {
            frontCamera = front;
        }

        public void setCameraOn(boolean on) {
            cameraOn = on;
        }

        public void setConnectionState(int state) {
            connectionState = state;
        }

        void reset() {
            effectEnabled = frontCamera = false;
            cameraOn = true;
            connectionState = 0;
            timestamp = 0L;
        }
    }

    private static final int POOL_LIMIT = 8;
    private static final ArrayDeque<RtpPacket> pool = new ArrayDeque<>();

    public byte[] data;
    public int offset;
    public int length;
    public int size;
    public int streamType;
    public byte flags;
    public VideoFormat format = new VideoFormat();
    public final Header header = new Header();
    public final VideoEffect effect = new VideoEffect();
    public final ExtraInfo extras = new ExtraInfo();
    private boolean pooled;

    private RtpPacket(byte[] data, boolean pooled) {
        this.data = data;
        this.pooled = pooled;
    }

    /**
     * A packet whose buffer holds at least capacity bytes.
     */
    public static RtpPacket obtain(int capacity) {
        synchronized (pool) {
            for (RtpPacket p : pool) {
                if (p.data.length >= capacity) {
                    pool.remove(p);
                    p.reset();
                    return p;
                }
            }
        }
        return new RtpPacket(new byte[capacity], true);
    }

    /**
     * A packet over the caller's buffer; it is not pooled.
     */
    public static RtpPacket wrap(byte[] data) {
        final RtpPacket p = new RtpPacket(data, false);
        p.length = p.size = data.length;
        return p;
    }

    /**
     * Makes the frame ready to send: length and size agree.
     */
    public void prepare() {
        if (size <= 0) {
            size = length;
        }
        if (length <= 0) {
            length = size;
        }
    }

    public void release() {
        if (!pooled) {
            return;
        }
        synchronized (pool) {
            if (pool.size() < POOL_LIMIT && !pool.contains(this)) {
                pool.add(this);
            }
        }
    }

    public static void clear() {
        synchronized (pool) {
            pool.clear();
        }
    }

    private void reset() {
        offset = length = size = streamType = 0;
        flags = 0;
        format.reset();
        header.reset();
        effect.reset();
        extras.reset();
    }
}
