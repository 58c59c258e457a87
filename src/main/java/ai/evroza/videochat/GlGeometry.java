package ai.evroza.videochat;

/**
 * The full-screen quad drawn as a triangle strip, and its texture coordinates for each rotation.
 */
public class GlGeometry {

    public static final float[] VERTICES = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    public static final float[] TEXTURE_COORDS = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };

    private static final float[] ROTATED_90 = {
            1.0f, 1.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            0.0f, 0.0f,
    };

    private static final float[] ROTATED_180 = {
            1.0f, 0.0f,
            0.0f, 0.0f,
            1.0f, 1.0f,
            0.0f, 1.0f,
    };

    private static final float[] ROTATED_270 = {
            0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 0.0f,
            1.0f, 1.0f,
    };

    public static float[] rotateTextureCoords(Rotation rotation, boolean flipVertical, boolean flipHorizontal) {
        final float[] base;
        switch (rotation) {
            case ROTATION_90:
                base = ROTATED_90;
                break;
            case ROTATION_180:
                base = ROTATED_180;
                break;
            case ROTATION_270:
                base = ROTATED_270;
                break;
            default:
                base = TEXTURE_COORDS;
                break;
        }
        final float[] coords = base.clone();
        for (int i = 0; i < coords.length; i += 2) {
            if (flipHorizontal) {
                coords[i] = 1.0f - coords[i];
            }
            if (flipVertical) {
                coords[i + 1] = 1.0f - coords[i + 1];
            }
        }
        return coords;
    }

    public static float[] rotatedTextureCoords(Rotation rotation, boolean flipVertical, boolean flipHorizontal) {
        return rotateTextureCoords(rotation, flipVertical, flipHorizontal);
    }
}
