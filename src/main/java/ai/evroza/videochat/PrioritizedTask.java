package ai.evroza.videochat;

/**
 * A Runnable with a priority that runs beforeExecute, execute and afterExecute in turn;
 * afterExecute runs even when execute throws. Higher priorities compare first.
 */
public abstract class PrioritizedTask implements Runnable, Comparable<PrioritizedTask> {

    private final int priority;

    public PrioritizedTask(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    protected void beforeExecute() {
    }

    public abstract void execute();

    protected void afterExecute() {
    }

    @Override
    public final void run() {
        beforeExecute();
        try {
            execute();
        } finally {
            afterExecute();
        }
    }

    @Override
    public int compareTo(PrioritizedTask other) {
        return Integer.compare(other.priority, priority);
    }
}
