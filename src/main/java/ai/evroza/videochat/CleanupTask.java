package ai.evroza.videochat;

/**
 * A TaskCallback that releases resources; the work goes in cleanup() or any TaskCallback hook.
 */
public abstract class CleanupTask extends TaskCallback {

    @Override
    public void run() {
        super.run();
        cleanup();
    }

    public void cleanup() {
    }
}
