package ai.evroza.videochat;

/**
 * Hears a video render view start and stop showing frames, and its progress.
 */
public interface FrameListener {
    void onVideoStarted();

    void onProgress(int param1);

    void onVideoStopped();
}
