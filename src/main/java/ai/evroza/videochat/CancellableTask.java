package ai.evroza.videochat;

import java.util.Set;

/**
 * A submitted task that can be cancelled before or while it runs. It is in its registry from
 * submission until it ends or is cancelled.
 */
public class CancellableTask implements Runnable {

    private final Runnable task;
    private final boolean interruptOnCancel;
    private final Set<CancellableTask> registry;
    private volatile boolean cancelled;
    private volatile Thread runner;

    public CancellableTask(Runnable task, boolean interruptOnCancel, Set<CancellableTask> registry) {
        this.task = task;
        this.interruptOnCancel = interruptOnCancel;
        this.registry = registry;
    }

    @Override
    public void run() {
        try {
            if (!cancelled) {
                runner = Thread.currentThread();
                task.run();
            }
        } finally {
            runner = null;
            unregister();
        }
    }

    public void cancel() {
        cancelled = true;
        Thread t = runner;
        if (interruptOnCancel && t != null) {
            t.interrupt();
        }
        unregister();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    private void unregister() {
        if (registry != null) {
            synchronized (registry) {
                registry.remove(this);
            }
        }
    }
}
