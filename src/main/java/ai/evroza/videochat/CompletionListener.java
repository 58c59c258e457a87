package ai.evroza.videochat;

/**
 * Told when a task completes, successfully or not. Implement the variant for the task type.
 */
public interface CompletionListener<T> {

    default void onComplete(SmsTask<T> task) {
    }

    default void onComplete(ConfigResult<T> result) {
        onComplete((SmsTask<T>) result);
    }
}
