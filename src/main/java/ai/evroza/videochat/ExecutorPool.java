/*
 * Provides two kinds of worker threads. One is a fixed set of single-thread executors, created at
 * class load and picked by key, so tasks that share a key run one at a time in order. The other is
 * a shared scheduled pool behind execute, built on first use. indexFor turns a string id into such
 * a key.
 */
package ai.evroza.videochat;

import android.util.SparseArray;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class ExecutorPool {

    /**
     * Sized from the CPU count: with 4 CPUs this gives 5 on a low-end device and 8 otherwise.
     */
    private static final int poolSize = BuildChecker.isLowEndDevice() ? DebugFlags.cpuCount + 1 : DebugFlags.cpuCount * 2;
    private static SparseArray<ExecutorService> singleExecutors = new SparseArray<>(poolSize);
    static {
        for (int i = 0; i < poolSize; i++) {
            singleExecutors.put(i, Executors.newSingleThreadExecutor());
        }
    }

    private static ScheduledThreadPoolExecutor scheduler;

    private static void initScheduler() {
        if (scheduler == null) {
            int poolSize = BuildChecker.isLowEndDevice() ? DebugFlags.cpuCount + 1 : DebugFlags.cpuCount * 2;
            scheduler = new ScheduledThreadPoolExecutor(poolSize);
        }
    }

    public static void execute(Runnable r) {
        initScheduler();
        if (DebugFlags.enabled) {
            scheduler.execute(new SafeRunnable(r));
        } else {
            scheduler.execute(r);
        }
    }

    /**
     * Keys from indexFor are already in range, and the modulo folds any other non-negative key
     * onto one of the executors.
     */
    public static ExecutorService getExecutor(int key) {
        key = key % poolSize;
        return singleExecutors.get(key);
    }

    /**
     * Maps an id to an executor index, ignoring a trailing "=".
     */
    public static int indexFor(String hid) {
        String id = hid.endsWith("=")
                ? hid.substring(0, hid.lastIndexOf("=")) : hid;
        int idHash = id.hashCode();
        // Taking the remainder before abs keeps the result in 0..poolSize-1. With poolSize 8 and a
        // hash of -13, -13 % 8 = -5, which gives 5.
        return Math.abs(idHash % poolSize);
    }
}
