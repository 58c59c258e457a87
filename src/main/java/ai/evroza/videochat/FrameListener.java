package ai.evroza.videochat;

public interface FrameListener {
    void onStart();

    void onProgress(int param1);

    void onStop();
}
