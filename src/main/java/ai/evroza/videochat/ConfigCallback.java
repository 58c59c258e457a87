package ai.evroza.videochat;

/** Told when a remote-config fetch finishes. */
public interface ConfigCallback<T> extends CompletionListener<T> {
    void onComplete(ConfigResult<T> result);
}
