package ai.evroza.videochat;

/**
 * Told how a sign-in or share through an outside SDK ended.
 */
public interface ResultCallback2<T> {

    void onSuccess(T result);

    void onCancel();

    void onError(SdkLoginException error);
}
