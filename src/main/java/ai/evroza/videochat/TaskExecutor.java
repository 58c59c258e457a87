package ai.evroza.videochat;

/**
 * A WorkerPool under the name most callers use.
 */
public class TaskExecutor extends WorkerPool {

    public TaskExecutor(CircularDeque<Runnable> queue, int coreSize, int maxSize, int spawnThreshold) {
        super(queue, coreSize, maxSize, spawnThreshold);
    }

    public TaskExecutor(CircularDeque<Runnable> queue, int coreSize, int maxSize, int spawnThreshold, int priority) {
        super(queue, coreSize, maxSize, spawnThreshold, priority);
    }

    public TaskExecutor(CircularDeque<Runnable> queue, int coreSize, int maxSize) {
        super(queue, coreSize, maxSize);
    }

    public boolean cancel(Runnable task) {
        return remove(task);
    }

    public void release() {
        shutdown();
    }
}
