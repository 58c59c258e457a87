/*
 * Runs one refresh for ScexRefreshListener on a worker thread. It logs the probe and trigger
 * extras, runs the owner's refresh task synchronously with the current elapsed-realtime clock, and
 * releases the network engine when the probe is "udp". The finally block clears the listener's
 * pendingTask even on failure, so the next refresh intent is accepted.
 */
package ai.evroza.videochat;

import android.content.Intent;
import android.os.SystemClock;

class ScexPerformTask implements Runnable {
    final ScexRefreshListener listener;
    final Intent intent;

    ScexPerformTask(ScexRefreshListener listener, Intent intent) {
        this.listener = listener;
        this.intent = intent;
    }

    @Override
    public void run() {
        try {
            // The intent is never null here, because the listener builds a task only for an intent
            // whose action matched.
            String probe = intent.getStringExtra("probe");
            String trigger = intent.getStringExtra("trigger");
            FileLogger.info("perform scex by intent with " + (probe == null ? "no other action" : probe) + (trigger == null ? "" : " trigger:" + trigger));
            listener.owner.createScexRefreshTask(SystemClock.elapsedRealtime()).run();
            if (probe != null && "udp".equals(probe)) {
                NetworkEngine.getInstance().release();
            }
        } finally {
            listener.pendingTask = null;
        }
    }
}
