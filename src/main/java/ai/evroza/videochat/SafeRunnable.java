package ai.evroza.videochat;

/**
 * Runs a task and logs what it throws instead of letting it kill the worker thread.
 */
public class SafeRunnable implements Runnable {
    private final Runnable task;

    public SafeRunnable(Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            task.run();
        } catch (Throwable t) {
            FileLogger.errorWithThrowable("uncaught error in task " + task, t);
        }
    }
}
