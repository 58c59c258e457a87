/*
 * Helpers that write preview size, format, focus mode and flash mode into a Camera.Parameters
 * object only when the device lists the value as supported, plus a scan of every camera for shared
 * preview formats. The setters change only the passed parameters; applying them to a camera is
 * left to the caller.
 */
package ai.evroza.videochat;

import android.graphics.ImageFormat;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

public class CameraParamUtils {
    /**
     * When true, setPreviewSize also logs every supported preview size.
     */
    public static boolean verbose = false;

    /**
     * Applies only an exact width and height match and returns false otherwise, leaving the size
     * unchanged. The preferred video size is logged but never used as a fallback.
     */
    public static boolean setPreviewSize(Camera.Parameters params, int width, int height) {

        Camera.Size size = params.getPreferredPreviewSizeForVideo();
        if (size != null) {
            FileLogger.info("Camera preferred preview size for video is " + size.width + "x" + size.height);
        }
        if (verbose) {
            for (Camera.Size s : params.getSupportedPreviewSizes()) {
                FileLogger.info("supported: " + s.width + "x" + s.height);
            }
        }

        boolean supportedSizeFound = false;

        for (Camera.Size s : params.getSupportedPreviewSizes()) {
            if (s.width == width && s.height == height) {
                params.setPreviewSize(width, height);
                supportedSizeFound = true;
                break;
            }
        }

        return supportedSizeFound;
    }

    /**
     * Returns the format actually set: preferFormat when it is listed, otherwise NV21.
     */
    public static int setPreviewFormat(Camera.Parameters params, int preferFormat) {

        for (Integer i : params.getSupportedPreviewFormats()) {
            if (preferFormat == i) {
                params.setPreviewFormat(preferFormat);
                return preferFormat;
            }
        }
        params.setPreviewFormat(ImageFormat.NV21);
        return ImageFormat.NV21;
    }

    public static boolean setFocusMode(Camera.Parameters params, String preferMode) {

        for (String e : params.getSupportedFocusModes()) {
            if (e.equals(preferMode)) {
                params.setFocusMode(e);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true in every case; a null list, meaning no flash modes are reported, skips setting
     * the mode.
     */
    public static boolean setFlashMode(Camera.Parameters params, String preferFlashMode) {
        List<String> supportedFlashModes = params.getSupportedFlashModes();
        if (supportedFlashModes == null) {
            return true;
        }
        for (String flashMode : supportedFlashModes) {
            if (flashMode.equals(preferFlashMode)) {
                params.setFlashMode(flashMode);
                return true;
            }
        }
        return true;
    }

    /**
     * Opens every camera in turn and returns the preview formats they all support.
     */
    public static List<Integer> getCommonPreviewFormats() {
        // Callers must run this off the UI thread.
        ThreadUtils.ensureNonUiThread();

        Camera camera = null;
        List<Integer> commonFormats = new ArrayList<Integer>();
        try {
            int cnt = Camera.getNumberOfCameras();
            for (int i = 0; i < cnt; ++i) {
                camera = Camera.open(i);
                List<Integer> formats = camera.getParameters().getSupportedPreviewFormats();
                // An empty running list counts as not yet seeded, so after a camera reporting no
                // formats the next camera's list refills it.
                if (commonFormats.isEmpty()) {
                    commonFormats.addAll(formats);
                } else {
                    commonFormats.retainAll(formats);
                }
                // Each camera is released before the next one opens.
                camera.release();
            }

        } catch (Exception e) {
            // Any failure discards the partial result and returns an empty list, releasing the
            // camera still open.
            FileLogger.errorWithThrowable("get supported preview formats error", e);
            commonFormats.clear();
            if (camera != null) {
                camera.release();
            }
        }
        return commonFormats;
    }
}
