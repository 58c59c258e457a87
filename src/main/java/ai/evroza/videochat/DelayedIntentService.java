/*
 * Runs intents one at a time on a dedicated HandlerThread, but lets each handled intent decide how
 * long the service lingers before stopping. The value returned by handleIntent sets stopDelay and
 * posts or cancels stopRunnable on the worker handler, and every new start command cancels a
 * pending stop first.
 */
package ai.evroza.videochat;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

public abstract class DelayedIntentService extends Service {
    private String threadName;
    private volatile Looper looper;
    private volatile WorkerHandler workerHandler;
    private boolean redeliver;
    /**
     * Start id of the intent handled most recently. stopSelf with this id stops the service only
     * if no newer start has arrived since.
     */
    private volatile int lastStartId;
    /**
     * Milliseconds to wait before stopping after an intent; -2 marks the stay-alive mode entered
     * after a result of -2.
     */
    protected long stopDelay = 60 * 1000L;
    private Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            FileLogger.info("stopping: "+this);
            try {
                stopSelf(lastStartId);
            } catch (Exception e) {
                FileLogger.infoWithThrowable("Stop pending stop intent service error.", e);
            }
        }
    };

    /**
     * Result codes: -1 keeps running with no stop scheduled, -2 enters stay-alive, and -3 or any
     * value below -3 schedules a stop after 60 s. A value n of 0 or more schedules a stop n ms
     * later unless stay-alive is set.
     */
    public abstract long handleIntent(Intent intent);

    public DelayedIntentService(String name) {
        threadName = name;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Each service instance gets its own thread, so handleIntent never runs on the main
        // thread.
        HandlerThread thread = new HandlerThread("IntentService[" + threadName + "]");
        thread.start();
        looper = thread.getLooper();
        workerHandler = new WorkerHandler(looper);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Message msg = workerHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        workerHandler.sendMessage(msg);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancelling the pending stop here keeps the service alive while the new intent waits in
        // the queue.
        workerHandler.removeCallbacks(stopRunnable);
        onStart(intent, startId);
        return redeliver ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Ends the worker thread; messages still queued are dropped without being handled.
        looper.quit();
    }

    final class WorkerHandler extends Handler {

        public WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Cancelled again because the previous intent may have posted a stop after
            // onStartCommand ran.
            workerHandler.removeCallbacks(stopRunnable);
            lastStartId = msg.arg1;
            long handleResult = -1;
            try {
                handleResult = handleIntent((Intent) msg.obj);
            } catch (Throwable t) {
                FileLogger.error("unable to process intent: " + msg.obj);
                // A thrown error counts as -1, so the service keeps running with no stop
                // scheduled.
                handleResult = -1;
            } finally {
                // Example: a result of 5000 with stopDelay 60000 schedules a stop in 5 s. After a
                // -2, results of 0 or more schedule nothing until a -3 or a value below -3 resets
                // the delay to 60 s.
                if (handleResult == -1 || (handleResult >= 0 && stopDelay == -2)) {
                    // keep alive
                } else if (handleResult == -2) {
                    // stay alive until a later result schedules a stop
                    stopDelay = -2;
                    workerHandler.removeCallbacks(stopRunnable);
                } else if (handleResult == -3) { // use default delayed
                    stopDelay = 60 * 1000L;
                    workerHandler.postDelayed(stopRunnable, stopDelay);
                } else {
                    stopDelay = handleResult < 0 ? (60 * 1000L) : handleResult;
                    workerHandler.postDelayed(stopRunnable, stopDelay);
                }
            }
        }
    }
}
