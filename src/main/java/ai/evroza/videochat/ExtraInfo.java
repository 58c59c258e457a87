package ai.evroza.videochat;

/**
 * The video state a frame carries to the peer: an effect mask whose low bits say whether the
 * effect is on, the picture is mirrored, the camera is on and it is the front one; and the
 * sender's connection state.
 */
public class ExtraInfo {

    public static final long EFFECT_ENABLED = 1L;
    public static final long MIRROR = 2L;
    public static final long CAMERA_ON = 4L;
    public static final long FRONT_CAMERA = 8L;

    private long effectMask = CAMERA_ON | FRONT_CAMERA;
    private int connectionState;

    public void reset() {
        effectMask = CAMERA_ON | FRONT_CAMERA;
        connectionState = 0;
    }

    public void set(ExtraInfo other) {
        if (other != null) {
            effectMask = other.effectMask;
            connectionState = other.connectionState;
        }
    }

    public void setEffectMask(long mask) {
        effectMask = mask;
    }

    public long getEffectMask() {
        return effectMask;
    }

    private void setBit(long bit, boolean on) {
        effectMask = on ? (effectMask | bit) : (effectMask & ~bit);
    }

    public void setEffectEnabled(boolean enabled) {
        setBit(EFFECT_ENABLED, enabled);
    }

    public boolean isEffectEnabled() {
        return (effectMask & EFFECT_ENABLED) != 0;
    }

    public void setMirror(boolean mirror) {
        setBit(MIRROR, mirror);
    }

    public boolean isCameraOn() {
        return (effectMask & CAMERA_ON) != 0;
    }

    public boolean isFrontCamera() {
        return (effectMask & FRONT_CAMERA) != 0;
    }

    public void setConnectionState(int state) {
        connectionState = state;
    }

    public int getConnectionState() {
        return connectionState;
    }
}
