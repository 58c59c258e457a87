package ai.evroza.videochat;

/**
 * A unit of background work handed to TaskRunner.runTask; execute() holds the work.
 */
public abstract class TaskRunnable implements Runnable {
    public abstract void execute();

    @Override
    public void run() {
        execute();
    }
}
