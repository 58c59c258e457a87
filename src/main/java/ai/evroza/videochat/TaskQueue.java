package ai.evroza.videochat;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Runs a page's work: background work on the page's own workers (so a long task of the page, such
 * as a poll, never holds the shared work pool's worker that short work elsewhere waits for), UI
 * work and messages on the main looper. Once released, pending UI work and messages are dropped
 * and new work is refused, so nothing reaches a page that has gone. While paused, background work
 * waits for start().
 */
public class TaskQueue {

    private final Object owner;
    private final HashSet<Runnable> pending = new HashSet<Runnable>();
    private final ArrayList<Runnable> held = new ArrayList<Runnable>();
    private boolean paused;
    private volatile boolean released;
    /** Made at the first background task; idle workers end after a while (no core workers). */
    private TaskExecutor workers;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (!released) {
                TaskQueue.this.handleMessage(msg);
            }
        }
    };

    public TaskQueue() {
        this(null);
    }

    public TaskQueue(Object owner) {
        this.owner = owner;
    }

    public Object getOwner() {
        return owner;
    }

    public void handleMessage(Message msg) {
        onMessage(msg);
    }

    public void onMessage(Message msg) {
    }

    // --- static helpers ---

    public static void runOnUiThread(Runnable task) {
        ThreadHelper.postToMain(task);
    }

    public static void runOnUi(Runnable task) {
        ThreadHelper.postToMain(task);
    }

    public static void runInBackground(Runnable task) {
        ThreadHelper.execute(task);
    }

    public static void runAsync(Runnable task) {
        ThreadHelper.execute(task);
    }

    public static void runOnWorkerThread(Runnable task) {
        ThreadHelper.getWorkerHandler().post(task);
    }

    // --- background work ---

    public void execute(Runnable task) {
        synchronized (held) {
            if (paused) {
                held.add(task);
                return;
            }
        }
        dispatchNow(task);
    }

    private void dispatchNow(final Runnable task) {
        if (released || task == null) {
            return;
        }
        Runnable wrapper = new Runnable() {
            @Override
            public void run() {
                synchronized (pending) {
                    if (!pending.remove(this)) {
                        return;
                    }
                }
                task.run();
            }
        };
        synchronized (pending) {
            pending.add(wrapper);
            if (workers == null) {
                workers = new TaskExecutor(new CellAdapter<Runnable>(), 0, 4, 0, 3);
            }
        }
        workers.execute(wrapper);
    }

    /** As post: a TaskCallback goes to the workers, a plain runnable (a result to apply) to the main looper. */
    public void submit(Runnable task) {
        post(task);
    }

    public void submitSafe(Runnable task) {
        execute(task);
    }

    public void runTask(Runnable task) {
        execute(task);
    }

    public void runBackgroundTask(Runnable task) {
        execute(task);
    }

    public void executeInBackground(Runnable task) {
        execute(task);
    }

    public void enqueue(Runnable task) {
        execute(task);
    }

    public void runCleanupTask(Runnable task) {
        execute(task);
    }

    public void postCleanup(Runnable task) {
        execute(task);
    }

    public void executeDelayed(final Runnable task, long delayMs) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                execute(task);
            }
        }, delayMs);
    }

    public void runOnWorker(Runnable task) {
        if (!released) {
            ThreadHelper.getWorkerHandler().post(task);
        }
    }

    // --- UI work ---

    /**
     * A plain runnable is UI work; a TaskCallback or a BackgroundTask is
     * background work that posts its UI part back as a runnable, so it goes to the workers.
     */
    public boolean post(Runnable task) {
        if (task instanceof TaskCallback || task instanceof BackgroundTask) {
            execute(task);
            return !released;
        }
        return !released && handler.post(task);
    }

    public boolean postDelayed(Runnable task, long delayMs) {
        return !released && handler.postDelayed(task, delayMs);
    }

    public boolean postToUi(Runnable task) {
        return post(task);
    }

    public boolean postUi(Runnable task) {
        return post(task);
    }

    public boolean postTask(Runnable task) {
        return post(task);
    }

    public boolean postToUiDelayed(Runnable task, long delayMs) {
        return postDelayed(task, delayMs);
    }

    public boolean runOnUiDelayed(Runnable task, long delayMs) {
        return postDelayed(task, delayMs);
    }

    public boolean postTaskDelayed(Runnable task, long delayMs) {
        return postDelayed(task, delayMs);
    }

    public boolean runOnUi(Runnable task, long delayMs) {
        return postDelayed(task, delayMs);
    }

    public void removeUiCallback(Runnable task) {
        removeCallbacks(task);
    }

    public void removeCallbacks(Runnable task) {
        handler.removeCallbacks(task);
    }

    public void remove(Runnable task) {
        removeCallbacks(task);
    }

    public void removeTask(Runnable task) {
        removeCallbacks(task);
    }

    public void cancel(Runnable task) {
        removeCallbacks(task);
    }

    // --- messages ---

    public Message createMessage(int what, Object obj) {
        return handler.obtainMessage(what, obj);
    }

    public void cancelMessage(int what) {
        handler.removeMessages(what);
    }

    public boolean sendMessage(int what) {
        return sendEmptyMessage(what);
    }

    public boolean sendMessageDelayed(int what, long delayMs) {
        return sendEmptyMessageDelayed(what, delayMs);
    }

    public boolean sendEmptyMessage(int what) {
        return !released && handler.sendEmptyMessage(what);
    }

    public boolean sendEmptyMessageDelayed(int what, long delayMs) {
        return !released && handler.sendEmptyMessageDelayed(what, delayMs);
    }

    public boolean sendEmpty(int what) {
        return sendEmptyMessage(what);
    }

    public boolean sendEmptyDelayed(int what, long delayMs) {
        return sendEmptyMessageDelayed(what, delayMs);
    }

    // --- ending ---

    /** Drops the work not started yet; the runner stays usable. */
    public void cancelAll() {
        synchronized (pending) {
            pending.clear();
        }
        handler.removeCallbacksAndMessages(null);
    }

    public void cancel() {
        cancelAll();
    }

    public void clear() {
        cancelAll();
    }

    /** Drops pending work and refuses any more. */
    public void release() {
        released = true;
        cancelAll();
    }

    /** Takes work again after a release. */
    public void resume() {
        released = false;
    }

    public void destroy() {
        release();
    }

    public void shutdown() {
        release();
    }

    public void quit() {
        release();
    }

    // --- pausing ---

    public void pause() {
        synchronized (held) {
            paused = true;
        }
    }

    public void start() {
        Runnable[] tasks;
        synchronized (held) {
            paused = false;
            tasks = held.toArray(new Runnable[held.size()]);
            held.clear();
        }
        for (Runnable task : tasks) {
            dispatchNow(task);
        }
    }

    public void stop() {
        synchronized (held) {
            held.clear();
        }
        cancelAll();
    }

    public void enqueueBackground(Runnable task) {
        execute(task);
    }
}
