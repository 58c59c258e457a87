/*
 * Notified when a capture attempt ends, whether it succeeded or failed.
 */
package ai.evroza.videochat;

public interface CaptureCallback {
    void onCaptureFinished();
}
