/*
 * An Executor that keeps tasks in a shared CircularDeque and runs them on at most maxSize Worker
 * threads. The deque is both the lock and the wait condition: execute and enqueue add under it and
 * call notifyAll, while workers poll under it and wait when it is empty. Threads start lazily: the
 * first submission always starts one, and later ones start only when the queue holds more than
 * spawnThreshold tasks. Workers beyond coreSize retire after an idle timed wait, and shutdown
 * drops pending tasks and wakes every worker so it sees running is false.
 */
package ai.evroza.videochat;

import java.util.concurrent.Executor;

public class WorkerPool implements Executor {
    private final int coreSize;
    private final int maxSize;
    private final int spawnThreshold;
    private final CircularDeque<Runnable> queue;
    /**
     * Live workers fill slots 0 to activeThreads-1; a retiring worker moves the last live worker
     * into its own slot, so a new worker can always be stored at index activeThreads.
     */
    private final Thread[] threads;
    private final int priority;
    /**
     * Guarded by the queue lock; every read and write happens inside a synchronized (queue) block.
     */
    private int activeThreads;
    private volatile boolean running = true;
    /**
     * Incremented on each construction to give the pool the id that appears in its worker thread
     * names.
     */
    private static int instanceCount;
    private int poolId = 0;

    public WorkerPool(CircularDeque<Runnable> queue, int coreSize, int maxSize, int spawnThreshold) {
        // The default priority 3 is passed to Thread.setPriority by each worker.
        this(queue, coreSize, maxSize, spawnThreshold, 3);
    }

    public WorkerPool(CircularDeque<Runnable> queue, int coreSize, int maxSize, int spawnThreshold, int priority) {
        this.queue = queue;
        this.coreSize = coreSize;
        this.maxSize = maxSize;
        this.spawnThreshold = spawnThreshold;
        this.priority = priority;
        poolId = instanceCount++;
        threads = new Thread[this.maxSize];
    }

    public WorkerPool(CircularDeque<Runnable> queue, int coreSize, int maxSize) {
        // With a threshold of 1, a further thread starts when more than one task is queued after a
        // submission.
        this(queue, coreSize, maxSize, 1);
    }

    public void shutdown() {
        shutdownAndInterrupt(false);
    }

    public void shutdownAndInterrupt(boolean interrupt) {
        // Cleared before the wake-up, so each worker leaving its wait sees the flag and leaves its
        // loop; tasks already taken by a worker keep running unless interrupted.
        running = false;
        synchronized (queue) {
            queue.clear();
            queue.notifyAll();
            if (interrupt) {
                for (Thread t : threads) {
                    if (t != null) {
                        t.interrupt();
                    }
                }
            }
        }
    }

    @Override
    public void execute(Runnable task) {
        if (task == null) {
            return;
        }
        synchronized (queue) {
            queue.add(task);

            // deploy a new thread if policy is met
            if (this.activeThreads < this.maxSize && (this.activeThreads == 0 || this.queue.size() > spawnThreshold)) {
                threads[this.activeThreads] = new Worker(this.poolId, this.activeThreads, this.priority);
                threads[this.activeThreads].start();
                this.activeThreads++;
            }
            queue.notifyAll();
        }
    }

    public void enqueue(Runnable task) {
        if (task == null) {
            return;
        }
        synchronized (queue) {
            // Unlike execute, which appends with add, this inserts the task at the front of the
            // deque.
            queue.addFirst(task);
            // deploy a new thread if policy is met
            if (this.activeThreads < this.maxSize && (this.activeThreads == 0 || this.queue.size() > spawnThreshold)) {
                threads[this.activeThreads] = new Worker(this.poolId, this.activeThreads, this.priority);
                threads[this.activeThreads].start();
                this.activeThreads++;
            }
            queue.notifyAll();
        }
    }

    public boolean remove(Runnable task) {
        if (task == null) {
            return false;
        }
        synchronized (queue) {
            int size = queue.size();
            for (int i = 0; i < size; i++) {
                // Matches by identity and removes only the first match; a task a worker has
                // already polled is no longer queued, so this returns false for it.
                if (queue.get(i) == task) {
                    queue.removeAt(i);
                    return true;
                }
            }
            return false;
        }
    }

    class Worker extends Thread {
        private final int index;
        private final int poolId;
        private final int priority;

        public Worker(int poolId, int index, int priority) {
            super("worker-" + poolId + "-" + priority + "-" + index);
            this.index = index;
            this.poolId = poolId;
            this.priority = priority;
        }

        @Override
        public void run() {
            try {
                // A rejected priority is ignored so the worker still runs.
                Thread.currentThread().setPriority(priority);
            } catch (Throwable e) {
            }
            while (running) {
                Runnable task = null;
                synchronized (queue) {
                    if (!queue.isEmpty()) {
                        task = queue.poll();
                    } else {
                        // Only workers beyond coreSize use the timed wait and may retire; core
                        // workers wait without a timeout.
                        if (activeThreads > coreSize) {
                            // wait longer, and try to fetch task again
                            try {
                                queue.wait(15000L);
                            } catch (InterruptedException e) {
                                // ignore
                            }
                            if (!queue.isEmpty()) {
                                task = queue.poll();
                            } else {
                                // not get job or interrupted
                                if (activeThreads > coreSize) {
                                    // try to clean up this thread if there are too many threads. only try once.
                                    int slot = this.index;
                                    // The constructor index can be stale because compaction moves
                                    // workers between slots, so the slot is found by searching;
                                    // the index is only the fallback.
                                    for (int i = 0; i < activeThreads; i++) {
                                        if (threads[i] == this) {
                                            slot = i;
                                            break;
                                        }
                                    }
                                    // Moving the last live worker into this slot keeps the array
                                    // contiguous for the next spawn.
                                    threads[slot] = threads[activeThreads - 1];
                                    threads[activeThreads - 1] = null;
                                    activeThreads--;
                                    // Wakes other waiting workers so they re-check the queue and
                                    // the new thread count.
                                    queue.notifyAll();
                                    return;
                                }
                            }
                        } else {
                            // wait until notified
                            try {
                                // Woken by the notifyAll in execute, enqueue or shutdown; an
                                // interrupt is swallowed and the loop re-checks running.
                                queue.wait();
                            } catch (InterruptedException e) {
                                // ignore
                            }
                        }
                    }
                }
                // run the task outside the lock
                if (task != null) {
                    // Runs outside the lock so submitters and other workers are not blocked, and
                    // any Throwable is logged so one failing task does not end the worker.
                    try {
                        task.run();
                    } catch (Throwable t) {
                        FileLogger.errorWithThrowable("task execution error: " + task, t);
                    }
                }
            }
        }
    }
}
