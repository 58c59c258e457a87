/*
 * Submits tasks to one shared scheduled pool, built on first use, and returns their Future; when
 * DebugFlags.enabled is set, each task is first wrapped in SafeRunnable.
 */
package ai.evroza.videochat;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class ScheduledSubmitter {

    private static ScheduledThreadPoolExecutor scheduler;

    /**
     * Synchronized, so concurrent first calls build only one pool.
     */
    private static synchronized void initScheduler() {
        if (scheduler == null) {
            int poolSize = BuildChecker.isLowEndDevice() ? DebugFlags.cpuCount + 1 : DebugFlags.cpuCount * 2;
            scheduler = new ScheduledThreadPoolExecutor(poolSize);
        }
    }

    public static Future<?> submitTask(Runnable r) {
        initScheduler();
        if (DebugFlags.enabled) {
            return scheduler.submit(new SafeRunnable(r));
        } else {
            return scheduler.submit(r);
        }
    }
}
