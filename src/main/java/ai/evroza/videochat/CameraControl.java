/*
 * Contract between a camera screen and its camera backend, covering lifecycle, focus at a touch
 * point, flash mode strings that callers compare against Camera.Parameters constants, and a
 * CaptureCallback for capture events.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.hardware.Camera;

public interface CameraControl {
    boolean open(Activity activity, CameraView cameraView);
    void autoFocus(Camera.AutoFocusCallback autoFocus,
                   int touchX, int touchY);
    void resume();
    void pause();
    void release();
    void destroy();
    boolean isFlashSupported();
    void setFlashMode(String flashMode);
    String getFlashMode();
    void setView(CaptureCallback callback);
    /** Swaps the back and front cameras. */
    void switchCamera();
}
