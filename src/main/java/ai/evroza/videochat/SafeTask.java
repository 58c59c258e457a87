package ai.evroza.videochat;

/**
 * A TaskCallback whose failure is logged instead of ending the thread that runs it.
 */
public abstract class SafeTask extends TaskCallback {

    @Override
    public void run() {
        try {
            super.run();
            runSafely();
        } catch (Throwable e) {
            FileLogger.errorWithThrowable("task failed", e);
        }
    }

    public void runSafely() {
    }
}
