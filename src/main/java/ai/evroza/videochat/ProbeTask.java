/*
 * Runs a PushProbe for one URL as a future and reports its outcome to two shared deques. Creating
 * the task adds it to the pending deque. When the probe finishes, done() collects the result: a
 * connected result is appended to the result deque, the task removes itself from pending, and
 * threads waiting on the result deque are woken. Waiters are woken on each connected result and
 * again when the last pending task leaves, so they can stop waiting once no further result can
 * arrive. Both get methods swallow failures and return null instead of throwing.
 */
package ai.evroza.videochat;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class ProbeTask extends FutureTask {

    private final CircularDeque<ProbeResult> resultQueue;
    private final CircularDeque<ProbeTask> pendingTasks;

    /**
     * Never throws; returns null when the probe failed, was cancelled or the wait was interrupted.
     */
    @Override
    public Object get() {
        return getResult();
    }

    /**
     * Same as get(), and a timeout also gives null.
     */
    @Override
    public Object get(long timeout, TimeUnit unit) {
        return getResult(timeout, unit);
    }

    public static ProbeTask create(String url, boolean logging, boolean lowPriority, CircularDeque<ProbeResult> mResultQueue,  CircularDeque<ProbeTask> mPendingTasks) {

        PushProbe probe = new PushProbe(url);
        probe.setLogging(logging);
        probe.setLowPriority(lowPriority);
        return new ProbeTask(probe, mResultQueue, mPendingTasks);
    }

    /**
     * Registers itself in the pending deque under that deque's lock, before the probe has been
     * run.
     */
    private ProbeTask(Callable<ProbeResult> callable, CircularDeque<ProbeResult> mResultQueue, CircularDeque<ProbeTask> mPendingTasks) {
        super(callable);
        resultQueue = mResultQueue;
        pendingTasks = mPendingTasks;
        synchronized (pendingTasks) {
            pendingTasks.add(this);
        }
    }

    public ProbeResult getResult() {
        try {
            ProbeResult result = (ProbeResult) super.get();
            handleResult(result);
            return result;
        } catch (Throwable thr) {
            FileLogger.infoWithThrowable("probe push task get result error!!!", thr);
            // A failed probe still goes through handleResult, so it leaves the pending deque and
            // can wake waiters.
            handleResult(null);
            return null;
        }
    }

    public ProbeResult getResult(long timeout, TimeUnit unit) {
        try {
            ProbeResult result = (ProbeResult) super.get(timeout, unit);
            handleResult(result);
            return result;
        } catch (Throwable thr) {
            // On timeout or failure the task stays pending here; done() removes it once the future
            // completes or is cancelled.
            FileLogger.infoWithThrowable("probe push task get result error!!!", thr);
            return null;
        }
    }

    @Override
    protected void done() {
        // Runs when the future completes, so the result is handled even if nobody calls get; the
        // wait inside returns at once.
        getResult();
    }

    private void handleResult(ProbeResult result) {

        if (resultQueue != null) {
            // insert successful result
            if (result != null && result.isSocketConnected()) {
                synchronized (resultQueue) {
                    // don't add if already in
                    if (!resultQueue.contains(result)) {
                        // done() and any later get() both pass through here, so the contains check
                        // keeps one result from being queued twice, and the pending removal below
                        // then finds nothing.
                        resultQueue.add(result);
                    }

                    resultQueue.notifyAll();
                }
            }
        }

        if (pendingTasks != null) {
            // remove from pending
            boolean done = false;
            synchronized (pendingTasks) {
                // Searches from the end and removes only this instance, compared by identity.
                for (int i = pendingTasks.size() - 1; i >= 0; i--) {
                    ProbeTask t = pendingTasks.get(i);
                    if (t == this) {
                        pendingTasks.removeAt(i);
                        break;
                    }
                }
                // An empty pending deque means no probe is left to add a result.
                done = pendingTasks.isEmpty();
            }

            if (done && resultQueue != null) {
                synchronized (resultQueue) {
                    resultQueue.notifyAll();
                }
            }
        }
    }
}
