package ai.evroza.videochat;

/**
 * A frame's clockwise rotation in quarter turns.
 */
public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270;

    public static Rotation fromDegrees(int degrees) {
        switch (((degrees % 360) + 360) % 360) {
            case 90:
                return ROTATION_90;
            case 180:
                return ROTATION_180;
            case 270:
                return ROTATION_270;
            default:
                return NORMAL;
        }
    }

    /**
     * Takes a quarter-turn count (0 to 3) or a rotation in degrees.
     */
    public static Rotation fromInt(int value) {
        if (value >= 0 && value < 4) {
            return values()[value];
        }
        return fromDegrees(value);
    }
}
