/*
 * Starts a refresh on its own thread for each "dalveno.action.svc.scex.refresh" intent, but only
 * when none is already running; intents arriving during a refresh are dropped rather than queued.
 */
package ai.evroza.videochat;

import android.content.Intent;

class ScexRefreshListener implements BroadcastHelper.IntentListener {
    final PushSessionManager owner;

    /**
     * Non-null while a refresh runs; ScexPerformTask resets it to null when the refresh finishes.
     */
    volatile Runnable pendingTask;

    ScexRefreshListener(PushSessionManager owner) {
        this.owner = owner;
        this.pendingTask = null;
    }

    @Override
    public void onIntent(Intent intent) {
        // A null intent maps to an empty action, which never matches.
        String action = intent == null ? "" : intent.getAction();
        if ("dalveno.action.svc.scex.refresh".equals(action) && pendingTask == null) {
            pendingTask = new ScexPerformTask(this, intent);
            new PriorityThread(pendingTask).start();
        }
    }
}
