package ai.evroza.videochat;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.HashSet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * ThreadHelper - Utility class for thread management.
 *
 * Provides multiple executor types:
 *   - Work executor
 *   - IO executor
 *   - Internal background thread with its own Looper
 *   - Worker thread with its own Looper
 *   - Main thread Handler
 *   - Scheduled executor
 *   - Executor for cancellable tasks
 */
public class ThreadHelper {

    /**
     * These stay null until init runs, so execute, executeIo, submit and getWorkExecutor fail or
     * return null if called before it.
     */
    private static TaskExecutor workExecutor;
    private static TaskExecutor ioExecutor;
    private static TaskExecutor cancellableExecutor;

    // Scheduled executor
    private static ScheduledThreadPoolExecutor scheduledExecutor = new ScheduledThreadPoolExecutor(
        1,
        createThreadFactory("schedule", true)
    );

    // Main thread handler
    private static Handler mainHandler;

    // Internal background thread
    private static HandlerThread internalThread;
    /**
     * This is the field tested for lazy creation, and it is assigned only after the thread has
     * been started.
     */
    private static volatile Handler internalHandler;

    // Worker thread (secondary background)
    private static HandlerThread workerThread;
    private static volatile Handler workerHandler;

    // Lock objects
    private static final Object internalLock = new Object();
    /**
     * Separate locks let the internal and worker threads be created at the same time without
     * waiting on each other.
     */
    private static final Object workerLock = new Object();

    // Registry of submitted cancellable tasks
    static final HashSet<CancellableTask> pendingTasks = new HashSet<>();

    // --- Work Executor ---

    /**
     * Executes a runnable on the work thread pool.
     * Wraps with SafeRunnable in debug mode.
     *
     * @param runnable Task to execute
     */
    public static void execute(Runnable runnable) {
        // The flag is read on every call, so changing it affects only tasks submitted afterwards.
        if (DebugFlags.isDebug) {
            workExecutor.execute(new SafeRunnable(runnable));
        } else {
            workExecutor.execute(runnable);
        }
    }

    /**
     * Executes a runnable on the work pool after a delay.
     * Posts through the internal thread, then executes on the work pool.
     *
     * @param task    Task to execute after delay
     * @param delayMs Delay in milliseconds
     */
    public static void executeDelayed(Runnable task, int delayMs) {
        // The delay is timed on the internal thread's queue, and that thread is created here if it
        // does not exist yet. The task itself runs on the work pool. In debug mode it is wrapped
        // twice: once for the internal post and once in execute.
        postToInternalDelayed(new Runnable() {
            @Override
            public void run() {
                ThreadHelper.execute(task);
            }
        }, delayMs);
    }

    /**
     * Returns the work thread pool executor.
     */
    public static TaskExecutor getWorkExecutor() {
        return workExecutor;
    }

    public static void runInBackground(Runnable runnable) {
        execute(runnable);
    }

    public static void runOnUiThread(Runnable runnable) {
        postToMain(runnable);
    }

    public static void ensureUiThread() {
        ThreadUtils.ensureUiThread();
    }

    public static void ensureNonUiThread() {
        ThreadUtils.ensureNonUiThread();
    }

    // --- Main Thread Handler ---

    /**
     * Posts a runnable to the front of the main thread queue.
     *
     * @param runnable Task to run
     */
    public static void postToMainFront(Runnable runnable) {
        // This jumps ahead of messages already queued, so it can reorder work. Use postToMain when
        // order matters.
        mainHandler.postAtFrontOfQueue(runnable);
    }

    /**
     * Posts a runnable to the main/UI thread.
     *
     * @param runnable Task to run
     */
    public static void postToMain(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * Posts a runnable to the main thread with a delay.
     * No SafeRunnable wrapper, even in debug mode.
     *
     * @param runnable Task to run
     * @param delayMs  Delay in milliseconds
     */
    public static void postToMainDelayed(Runnable runnable, int delayMs) {
        if (DebugFlags.isDebug) {
            mainHandler.postDelayed(runnable, delayMs);
        } else {
            mainHandler.postDelayed(runnable, delayMs);
        }
    }

    /**
     * Returns the main thread Handler.
     */
    public static Handler getMainHandler() {
        return mainHandler;
    }

    // --- IO Executor ---

    /**
     * Executes a runnable on the IO thread pool.
     * Wraps with SafeRunnable in debug mode.
     *
     * @param runnable Task to execute
     */
    public static void executeIo(Runnable runnable) {
        if (DebugFlags.isDebug) {
            ioExecutor.execute(new SafeRunnable(runnable));
        } else {
            ioExecutor.execute(runnable);
        }
    }

    // --- Internal Background Thread ---

    /**
     * Posts a runnable to the internal background thread.
     * Initializes the thread if needed (double-checked locking).
     *
     * @param runnable Task to run
     */
    public static void postToInternal(Runnable runnable) {
        ensureInternalThread();
        if (DebugFlags.isDebug) {
            internalHandler.post(new SafeRunnable(runnable));
        } else {
            internalHandler.post(runnable);
        }
    }

    /**
     * Posts a runnable to the internal background thread with a delay.
     *
     * @param runnable Task to run
     * @param delayMs  Delay in milliseconds
     */
    public static void postToInternalDelayed(Runnable runnable, int delayMs) {
        // Handler treats a negative delay as zero.
        ensureInternalThread();
        if (DebugFlags.isDebug) {
            internalHandler.postDelayed(new SafeRunnable(runnable), delayMs);
        } else {
            internalHandler.postDelayed(runnable, delayMs);
        }
    }

    /**
     * Returns the Looper of the internal background thread.
     */
    public static Looper getInternalLooper() {
        ensureInternalThread();
        // The Looper already exists once ensureInternalThread returns, so this does not wait.
        return internalThread.getLooper();
    }

    /**
     * Returns the Handler for the internal background thread.
     */
    public static Handler getInternalHandler() {
        ensureInternalThread();
        return internalHandler;
    }

    /**
     * The outer check skips the lock after creation. The inner check stops two racing callers from
     * each starting a thread. Nothing in this class quits the thread.
     */
    private static void ensureInternalThread() {
        if (internalHandler == null) {
            synchronized (internalLock) {
                if (internalHandler == null) {
                    internalThread = new HandlerThread("internal");
                    internalThread.setPriority(4); // Thread.NORM_PRIORITY - 1
                    internalThread.start();
                    // getLooper waits until the started thread has prepared its Looper, so start
                    // must come first.
                    internalHandler = new Handler(internalThread.getLooper());
                }
            }
        }
    }

    // --- Worker Thread (secondary) ---

    /**
     * Returns the Handler for the worker thread.
     * Initializes the thread if needed.
     */
    public static Handler getWorkerHandler() {
        ensureWorkerThread();
        return workerHandler;
    }

    /**
     * Same lazy pattern as ensureInternalThread, but the thread runs above normal priority.
     */
    private static void ensureWorkerThread() {
        if (workerHandler == null) {
            synchronized (workerLock) {
                if (workerHandler == null) {
                    workerThread = new HandlerThread("internal");
                    workerThread.setPriority(6); // Thread.NORM_PRIORITY + 1
                    workerThread.start();
                    workerHandler = new Handler(workerThread.getLooper());
                }
            }
        }
    }

    // --- Scheduled Executor ---

    /**
     * Schedules a task at fixed rate.
     *
     * @param runnable     Task to schedule
     * @param initialDelay Initial delay value
     * @param period       Period between successive executions
     * @param unit         Time unit for delay and period
     * @return ScheduledFuture representing pending completion
     */
    public static ScheduledFuture<?> scheduleAtFixedRate(
            Runnable runnable, long initialDelay, long period, TimeUnit unit) {
        // There is a single thread, so runs never overlap, and an overrunning run delays the next
        // one. If a run throws, later runs are suppressed.
        return scheduledExecutor.scheduleAtFixedRate(runnable, initialDelay, period, unit);
    }

    /**
     * Executes a runnable immediately on the scheduled executor.
     *
     * @param runnable Task to execute
     */
    public static void executeScheduled(Runnable runnable) {
        // This is queued with zero delay behind any due scheduled tasks. An exception is held in
        // the internal future rather than thrown.
        scheduledExecutor.execute(runnable);
    }

    // --- Initialization ---

    /**
     * Initializes the thread executors and the main thread handler.
     * Must be called before those are used.
     *
     * @param verifyMainThread If true, calls ThreadUtils.ensureUiThread() first
     */
    public static void init(boolean verifyMainThread) {
        // The check runs before the early return, so it applies on repeat calls too.
        if (verifyMainThread) {
            ThreadUtils.ensureUiThread();
        }
        // A repeat call keeps the executors and handler from the first call.
        if (workExecutor != null) {
            return;
        }

        // Work executor: 1 core thread
        // Max threads = DebugFlags.cpuCount * 2 + 1
        int workMax = DebugFlags.cpuCount * 2 + 1;
        // With cpuCount 4, workMax is 9.
        workExecutor = new TaskExecutor(
            new CellAdapter<Runnable>(),
            1, workMax, 1, 2
        );
        // BackgroundTask defaults to this same pool.
        BackgroundTask.setDefaultExecutor(workExecutor);

        // IO executor: 1 core thread
        // Max threads based on DebugFlags.cpuCount
        int ioMax = BuildChecker.isHighPerformance()
            ? DebugFlags.cpuCount + 1
            : DebugFlags.cpuCount * 2;
        // With cpuCount 4, ioMax is 5 on high-performance builds and 8 otherwise.
        ioExecutor = new TaskExecutor(
            new CellAdapter<Runnable>(),
            1, ioMax, 1, 4
        );

        // Cancellable task executor: 0 core threads (used by submit(Runnable))
        cancellableExecutor = new TaskExecutor(
            new CellAdapter<Runnable>(),
            0, 2, 1, 2
        );

        // Main thread handler
        mainHandler = new Handler(Looper.getMainLooper());
    }

    // --- Internal Factory ---

    /**
     * Creates a ThreadFactory for the scheduled executor.
     */
    private static ThreadFactory createThreadFactory(final String namePrefix, final boolean highPriority) {
        // Threads are named prefix-1, prefix-2 and so on, in creation order.
        return new ThreadFactory() {
            int threadCount = 0;

            @Override
            public Thread newThread(Runnable r) {
                threadCount++;
                Thread thread = new Thread(r, namePrefix + "-" + threadCount);
                thread.setDaemon(false);
                if (highPriority) {
                    thread.setPriority(6); // Thread.NORM_PRIORITY + 1
                } else {
                    thread.setPriority(3); // Thread.NORM_PRIORITY - 2
                }
                return thread;
            }
        };
    }

    // --- Cancellable Task ---

    /**
     * Submits a runnable as a cancellable task.
     *
     * @param runnable Task to execute
     * @return Cancellable task, or null if runnable is null
     */
    public static CancellableTask submit(Runnable runnable) {
        // Nothing is registered or run for null, so callers must check the result.
        if (runnable == null) {
            return null;
        }
        CancellableTask task = new CancellableTask(runnable, false, pendingTasks);
        // The task is added before execution starts, so it is already in the set when it runs.
        // HashSet has no locking of its own, so other access to pendingTasks needs this same
        // monitor.
        synchronized (pendingTasks) {
            pendingTasks.add(task);
        }
        cancellableExecutor.execute(task);
        return task;
    }
}
