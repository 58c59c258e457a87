/*
 * Posts index work to ThreadDispatcher's handlers. Tasks passed to enqueue go through
 * postToInternal, while three shared task instances are posted directly so that pending copies can
 * be removed. The hot-index flush and the conversation-name reset drop any pending copy before
 * posting with a 2 s delay, so a burst of requests runs once. postFtsSync posts the message sync
 * to the worker handler without removing anything, and cancelAll removes pending copies of the
 * three shared tasks only.
 */
package ai.evroza.videochat;

import android.os.Process;
import android.os.SystemClock;

public class FtsTaskQueue {


    private static FtsTask hotIndexTask = new FtsTask(1) {
        @Override
        public void execute() {
            TimeCostLogger.markStart();
            SearchIndexManager.flushMetaIndex();
            TimeCostLogger.logElapsed("UpdateHotIndexTask");
        }
    };

    private static FtsTask ftsSyncTask = new FtsTask(5) {
        @Override
        public void execute() {
            TimeCostLogger.markStart();
            SearchIndexManager.syncAllMsgIndex();
            TimeCostLogger.logElapsed("syncFtsMsgIndexTask");
        }
    };

    private static FtsTask resetConvNameTask = new FtsTask(1) {
        @Override
        public void execute() {
            TimeCostLogger.markStart();
            SearchIndexManager.resetConvIndex();
            SearchIndexManager.refreshIndexes();
            TimeCostLogger.logElapsed("resetConvNameTask");
        }
    };

    /**
     * Posts every task it receives with no removal, so repeated calls run repeatedly.
     */
    public static void enqueue(FtsTask ftsTask) {
        ThreadDispatcher.postToInternal(ftsTask);
    }

    public static void scheduleHotIndex(boolean delay) {
        ThreadDispatcher.getInternalHandler().removeCallbacks(hotIndexTask);
        // With delay false, the pending flush is still removed first, so it is pulled forward to
        // run with no delay.
        ThreadDispatcher.getInternalHandler().postDelayed(hotIndexTask, delay ? 2000 : 0);
    }

    public static void postFtsSync() {
        ThreadDispatcher.getWorkerHandler().post(ftsSyncTask);
    }

    public static void scheduleResetConvName() {
        ThreadDispatcher.getInternalHandler().removeCallbacks(resetConvNameTask);
        ThreadDispatcher.getInternalHandler().postDelayed(resetConvNameTask, 2000);
    }

    public static void cancelAll() {
        ThreadDispatcher.getWorkerHandler().removeCallbacks(ftsSyncTask);
        ThreadDispatcher.getInternalHandler().removeCallbacks(resetConvNameTask);
        ThreadDispatcher.getInternalHandler().removeCallbacks(hotIndexTask);
    }

    public static class FtsTask extends PrioritizedTask {

        // Captured at construction so a slow task can be traced back to where it was created
        private Throwable error = null;
        private Long startTime = null;
        /**
         * Kept here as well as passed to super, for the slow-task check in afterExecute.
         */
        private int priority = 0;


        public FtsTask(int priority) {
            super(priority);
            this.priority = priority;
            if (DebugFlags.enabled) {
                error = new Exception("Stack trace of " + this);
            }
        }

        @Override
        protected void beforeExecute() {
            // Resets the running thread's priority to the default before every task.
            Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
            if (DebugFlags.enabled) {
                startTime = SystemClock.elapsedRealtime();
            }
        }

        @Override
        protected void afterExecute() {
            if (!DebugFlags.enabled) {
                return;
            }

            final long total = SystemClock.elapsedRealtime() - startTime;
            // Debug builds only: a priority 1 task taking 1200 ms is logged with its construction
            // trace, while tasks of other priorities are never reported.
            if (priority == 1 && total > 1 * 1000) {
                FileLogger.infoWithThrowable("Error!!!!!Task is taking a long time (more than 1s).Please check your codes.", error);
            }
        }


        @Override
        public void execute() {
        }

    }
}
