package ai.evroza.videochat;

/**
 * Told why a task failed; onFailure and its short name a are the same call.
 */
public interface FailureListener {

    default void onFailure(Exception e) {
        a(e);
    }

    default void a(Exception e) {
    }
}
