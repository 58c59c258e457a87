package ai.evroza.videochat;

import android.os.Handler;
import android.os.Message;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class BackgroundTask<Params,Progress,Result> implements Runnable {
    /**
     * One factory for all three executors, so thread numbers are shared and keep counting up.
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
        }
    };

    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(10);

    /**
     * An {@link java.util.concurrent.Executor} that can be used to execute tasks in parallel.
     */
    public static final Executor poolExecutor = new ThreadPoolExecutor(5,
            128, 1, TimeUnit.SECONDS, workQueue, threadFactory, new ThreadPoolExecutor.DiscardOldestPolicy());

    /**
     * An {@link Executor} that executes tasks one at a time in serial
     * order.  This serialization is global to a particular process.
     */
    public static final Executor serialExecutor = Executors.newSingleThreadExecutor(threadFactory);

    /**
     * An {@link Executor} that uses a fixed thread pool of two threads.
     */
    public static final Executor fixedExecutor = Executors.newFixedThreadPool(2, threadFactory);

    /**
     * The no-argument Handler constructor binds to the looper of the thread that first loads this
     * class.
     */
    private static final InternalHandler internalHandler = new InternalHandler();
    /**
     * Volatile so a change made through setDefaultExecutor is seen by other threads.
     */
    private static volatile Executor defaultExecutor = serialExecutor;

    public static enum TaskStatus {
        PENDING, RUNNING, FINISHED;
    }

    private volatile TaskStatus status;

    private AtomicBoolean cancelled = new AtomicBoolean();

    private final Runnable task;

    public BackgroundTask() {
        this(null);
    }

    public BackgroundTask(Runnable task) {
        this.task = task;
        status = TaskStatus.PENDING;
    }

    /** The work itself: the runnable given at construction, unless a subclass overrides this. */
    @Override
    public void run() {
        if (task != null) {
            task.run();
        }
    }

    /** Runs the work on the default executor, then the completion callbacks on the handler's thread. */
    public void start() {
        status = TaskStatus.RUNNING;
        defaultExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BackgroundTask.this.run();
                } finally {
                    TaskMessage<Object> message = new TaskMessage<Object>();
                    message.task = BackgroundTask.this;
                    message.data = new Object[]{null};
                    internalHandler.obtainMessage(1, message).sendToTarget();
                }
            }
        });
    }

    public static void setDefaultExecutor(Executor exec) {
        defaultExecutor = exec;
    }

    /**
     * Called instead of {@link #onPostExecute(Object)} when the task was cancelled.
     * The default implementation invokes {@link #onCancelled()} and ignores the result.
     *
     * @param result The result of the task
     */
    protected void onCancelledWithResult(Result result) {
        onCancelled();
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    /**
     * Exactly one of the cancel or completion callbacks runs; status becomes FINISHED only after
     * it returns.
     */
    private void finish(Result result) {
        if (isCancelled()) {
            onCancelledWithResult(result);
        } else {
            onPostExecute(result);
        }

        status = TaskStatus.FINISHED;
    }

    /**
     * Called from the handler when progress values are posted.
     *
     * @param values The values indicating progress.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    protected void onProgressUpdate(Progress... values) {
    }

    /**
     * Called when the task finishes without having been cancelled.
     *
     * @param result The result of the task.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    protected void onPostExecute(Result result) {
    }

    /**
     * Called by the default {@link #onCancelledWithResult(Object)} when the task was cancelled.
     */
    protected void onCancelled() {
    }

    @SuppressWarnings("unchecked")
    static class InternalHandler extends Handler {
        private InternalHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            TaskMessage<?> taskMessage = (TaskMessage<?>) msg.obj;
            // Code 1 finishes the task with data[0]; code 2 passes the whole data array as
            // progress.
            switch (msg.what) {
                case 1:
                    taskMessage.task.finish(taskMessage.data[0]);
                    break;
                case 2:
                    taskMessage.task.onProgressUpdate(taskMessage.data);
                    break;
            }
        }
    }

    static class TaskMessage<Data> {
        BackgroundTask task;
        Data[] data;
    }


}
