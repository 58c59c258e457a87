package ai.evroza.videochat;

import android.hardware.Camera;

import java.util.List;

/**
 * Picks camera sizes for recording: the preview size closest to 1280x720 (by area, preferring
 * 16:9), and the largest picture size of the same aspect.
 */
public class CameraSizes {

    private static final int TARGET_WIDTH = 1280;
    private static final int TARGET_HEIGHT = 720;

    public static Camera.Size choosePreviewSize(Camera camera) {
        final List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
        if (sizes == null || sizes.isEmpty()) {
            return camera.getParameters().getPreviewSize();
        }
        Camera.Size best = null;
        long bestScore = Long.MAX_VALUE;
        for (Camera.Size s : sizes) {
            long score = Math.abs((long) s.width * s.height - (long) TARGET_WIDTH * TARGET_HEIGHT);
            if (s.width * 9 != s.height * 16) {
                score += (long) TARGET_WIDTH * TARGET_HEIGHT;
            }
            if (score < bestScore) {
                bestScore = score;
                best = s;
            }
        }
        return best;
    }

    public static Camera.Size choosePictureSize(Camera camera) {
        final Camera.Size preview = choosePreviewSize(camera);
        final List<Camera.Size> sizes = camera.getParameters().getSupportedPictureSizes();
        if (sizes == null || sizes.isEmpty()) {
            return camera.getParameters().getPictureSize();
        }
        Camera.Size best = null;
        for (Camera.Size s : sizes) {
            final boolean sameAspect = preview == null || (long) s.width * preview.height == (long) s.height * preview.width;
            if (sameAspect && (best == null || s.width * s.height > best.width * best.height)) {
                best = s;
            }
        }
        return best != null ? best : sizes.get(0);
    }
}
