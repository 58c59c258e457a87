/*
 * Preview surface the presenter drives: it receives the camera, preview size, preview start and
 * camera changes.
 */
package ai.evroza.videochat;

import android.hardware.Camera;
import android.view.View;

public interface CameraView {
    void startPreview();

    void onCameraChanged(Camera camera);

    void setCamera(Camera camera);

    void setPreviewSize(Camera.Size previewSize);

    void setTouchListener(View.OnTouchListener touchListener);
}
