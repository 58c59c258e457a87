package ai.evroza.videochat;

public interface ValueCallback2<T> {
    void onResult(String from, T result);
}
