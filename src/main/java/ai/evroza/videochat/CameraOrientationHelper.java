/*
 * Computes the clockwise rotation, in degrees, to give a camera preview. It works from the
 * camera's mounting orientation, whether the camera faces front or back, and the current display
 * rotation. getInstance hands out one shared instance.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

public class CameraOrientationHelper {
    private static CameraOrientationHelper instance;

    private CameraOrientationHelper() {

    }

    public static synchronized CameraOrientationHelper getInstance() {
        if (instance == null) {
            synchronized (CameraOrientationHelper.class) {
                if (instance == null) {
                    instance = new CameraOrientationHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Front cameras add the display degrees, then negate modulo 360 to allow for mirroring; back
     * cameras subtract them. Example: a back camera at 90 with the display at 270 gives (90 - 270
     * + 360) % 360 = 180. A front camera at 270 with the display at 90 gives (270 + 90) % 360 = 0,
     * then (360 - 0) % 360 = 0.
     */
    public int computeDisplayOrientation(Context context, int cameraId) {
        android.hardware.Camera.CameraInfo camInfo =
                new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, camInfo);

        WindowManager winManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = winManager.getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }


        int displayOrientation;

        if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            displayOrientation = (camInfo.orientation + degrees) % 360;
            displayOrientation = (360 - displayOrientation) % 360;
        } else {
            displayOrientation = (camInfo.orientation - degrees + 360) % 360;
        }

        return displayOrientation;
    }
}
