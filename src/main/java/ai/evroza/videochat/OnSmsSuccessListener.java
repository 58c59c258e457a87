package ai.evroza.videochat;

/**
 * Told a task's result when it succeeds; onSuccess and its short name a are the same call.
 */
public interface OnSmsSuccessListener<T> {

    default void onSuccess(T result) {
        a(result);
    }

    default void a(T result) {
    }
}
