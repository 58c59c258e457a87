/*
 * Serialises control of one push connection thread through a Handler on its own HandlerThread. The
 * public request and schedule methods only post numbered messages; dispatchMessage then acts on
 * them on that thread, reading and replacing pushThread under the controller's lock. Work that may
 * block is handed to a WorkerPool or ThreadDispatcher, and each such task captures the thread it
 * was meant for and does nothing if pushThread has changed by the time it runs. Calls from a
 * connection thread that is no longer current shut that thread down instead of posting. A partial
 * wake lock is held for a time set by reportQuality and released by a delayed message.
 */
package ai.evroza.videochat;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 *  An event driven push channel controller, supports:
 *  1- start
 *  2- stop
 *  3- restart
 *  4- requestSend
 *  5- reportQuality
 *  6- schedulePing
 *  7- scheduleReset
 *  8- scheduleProbe
 */
class PushController {

    /**
     * Copied once from FileLogger.enabled when the class loads.
     */
    final static boolean debugLog = FileLogger.enabled;

    private final WorkerPool executor = new WorkerPool(new CircularDeque<Runnable>(8), 0, 4, 1, 2);

    private final Handler handler;

    private final PushManagerImpl manager;

    /**
     * Created on the first probe and reused for every later one.
     */
    private Runnable probeRunnable = null;

    /**
     * The current connection: replaced on start, cleared on stop, and read and written under this
     * controller's lock.
     */
    private PushConnectionThread pushThread = null;

    /**
     * Keeps the broadcast receivers registered once per controller; stopping does not clear it.
     */
    private boolean keepAliveRegistered = false;

    private CachingPreferences listener = null;

    /**
     * Posts each non-null intent as message 12, so its handling runs on the handler thread rather
     * than in the caller.
     */
    BroadcastHelper.IntentListener wakeupReceiver = new BroadcastHelper.IntentListener() {

        @Override
        public synchronized void onReceive(Intent intent) {
            if (intent == null) {
                return;
            }
            if (debugLog) {
                FileLogger.info("push channel wakeup arrival = " + intent.getAction());
            }
            handler.obtainMessage(12, intent).sendToTarget();
        }
    };

    public PushController(PushManagerImpl manager) {
        this.manager = manager;
        // startDsp thread
        HandlerThread ht = new HandlerThread("push_ht");
        ht.start();

        // attach
        handler = new Handler(ht.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                PushController.this.dispatchMessage(msg);
            }
        };
    }

    /**
     * Maps message codes to actions and ignores unknown codes; 8 holds the wake lock for arg1
     * milliseconds and 9 releases it.
     */
    private void dispatchMessage(Message msg) {
        switch (msg.what) {
            case 4: { // START
                startPushThread();
                break;
            }
            case 5: { // STOP
                stopPushThread();
                break;
            }

            case 6: { // RESTART
                restartPushThread();
                break;
            }

            case 7: {// REQUEST SEND
                refreshThread();
                break;
            }

            case 8: {
                acquireWakeLock(msg.arg1);
                break;
            }

            case 9: {
                releaseWakeLock();
                break;
            }

            case 10: { // SCHEDULE PING
                pingPushThread();
                break;
            }

            case 11: { // SCHEDULE RESET
                resetPushThread();
                break;
            }

            case 12: {// KEEP WAKEUP
                onWakeupIntent((Intent) msg.obj);
                break;
            }

            case 13: {// PROBE
                runProbe();
                break;
            }
            default: {
                // unknown message
                break;
            }
        }
    }

    private synchronized void startPushThread() {
        // A new thread is started only when there is none, the old one is no longer marked
        // running, or it has died.
        if (pushThread == null || !pushThread.running || !pushThread.isAlive()) {
            FileLogger.info("starting push channel");
            // start a new thread
            pushThread = new PushConnectionThread(manager, this);
            pushThread.start();

            // Registered on the first start for the keep-alive action, battery, time tick, screen
            // and connectivity broadcasts.
            if (!keepAliveRegistered) {
                keepAliveRegistered = true;
                BroadcastHelper.register(wakeupReceiver, "dalveno.actions.ACTION_KEEP_ALIVE");
                BroadcastHelper.register(wakeupReceiver, Intent.ACTION_BATTERY_CHANGED);
                BroadcastHelper.register(wakeupReceiver, Intent.ACTION_TIME_TICK);
                BroadcastHelper.register(wakeupReceiver, Intent.ACTION_SCREEN_OFF);
                BroadcastHelper.register(wakeupReceiver, Intent.ACTION_SCREEN_ON);
                BroadcastHelper.register(wakeupReceiver, ConnectivityManager.CONNECTIVITY_ACTION);
            }
        } else {
            FileLogger.info("push is already running: ready=" + isPushReady());
        }
    }

    private synchronized void stopPushThread() {
        // pushThread is cleared first, so tasks already queued for the old thread see the change
        // and return without acting.
        final PushConnectionThread t = pushThread;
        pushThread = null;
        releaseWakeLock();
        if (t != null) {
            // The new Exception only records the caller's stack in the log.
            FileLogger.debugWithThrowable("shutdown push channel " + t.threadId, new Exception());
            // Shutdown and a join of up to 100 ms run on the pool so the handler thread is not
            // held.
            executor.execute(new Runnable() {

                @Override
                public void run()  {
                    t.shutdown();
                    try {
                        t.join(100);
                    } catch (Throwable thr) {
                        FileLogger.errorWithThrowable("unable to stop push cleanly 2", thr);
                    }
                }
            });
        }
    }

    /**
     * Stops a live thread only; nothing here starts a replacement.
     */
    private synchronized void restartPushThread() {
        if (pushThread != null && pushThread.isAlive()) {
            FileLogger.info("restart push channel on login credential reset.");
            stopPushThread();
        }
    }

    private synchronized void refreshThread() {
        // push messages
        if (pushThread != null) {
            final PushConnectionThread t = pushThread;
            executor.execute(new Runnable() {

                @Override
                public void run() {
                    // Re-checked inside the task because pushThread may be replaced between
                    // posting and running; the ping, reset and keep-alive tasks use the same
                    // check.
                    synchronized (PushController.this) {
                        if (pushThread != t) {
                            return;
                        }
                    }
                    t.requestSend();
                }
            });

        }
    }

    private synchronized void pingPushThread() {
        if (pushThread != null) {
            final PushConnectionThread t = pushThread;
            // Unlike the other tasks this one goes to ThreadDispatcher, not the controller's pool.
            ThreadDispatcher.execute(new Runnable() {

                @Override
                public void run() {
                    synchronized (PushController.this) {
                        if (pushThread != t) {
                            return;
                        }
                    }
                    t.reportAndRelogin();
                }
            });
        }
    }

    private synchronized void resetPushThread() {
        if (pushThread != null) {
            final PushConnectionThread t = pushThread;
            executor.execute(new Runnable() {

                @Override
                public void run() {
                    synchronized (PushController.this) {
                        if (pushThread != t) {
                            return;
                        }
                    }
                    t.checkResend();
                }
            });
        }
    }

    private void onWakeupIntent(final Intent intent) {
        // A connectivity broadcast whose network info says not connected or not available is
        // dropped; one without that extra still goes through.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            NetworkInfo cni = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (cni != null && (!cni.isConnected() || !cni.isAvailable())) {
                return;
            }
        }

        // send hearbeat immediately when screen on
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            // Goes through the PushManager singleton, which sends a priority 5 packet with no
            // data.
            PushManager.getInstance().sendHeartbeat();
        }

        // hand over to thread worker
        synchronized (this) {

            // This method is not synchronized itself, so the lock is taken here to read
            // pushThread.
            if (pushThread != null) {
                final PushConnectionThread t = pushThread;
                executor.execute(new Runnable() {

                    @Override
                    public void run() {
                        synchronized (PushController.this) {
                            if (pushThread != t) {
                                return;
                            }
                        }
                        t.onKeepAlive(intent);
                    }
                });
            }
        }
    }

    private synchronized void runProbe() {
        if (pushThread != null) {
            // lazy init probe
            if (probeRunnable == null) {
                // Reads pushThread when it runs instead of capturing it, so it acts on whichever
                // thread is current then and needs no staleness check.
                probeRunnable = new Runnable() {

                    @Override
                    public void run() {
                        PushConnectionThread t = null;
                        synchronized (PushController.this) {
                            t = pushThread;
                        }
                        if (t != null) {
                            t.flushOutgoing();
                        }
                    }
                };
            }
            executor.execute(probeRunnable);
        }
    }

    /**
     * Created on the first acquire and kept afterwards; it is used only on the handler thread,
     * through messages 5, 8 and 9.
     */
    PowerManager.WakeLock wakeLock = null;

    private void releaseWakeLock() {
        // Does nothing if no lock was created or it is not held; failures are logged and
        // swallowed.
        if (wakeLock != null) {
            try {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                    FileLogger.info("keep alive wake lock released @ " + TimeUtils.formatNow());
                }
            } catch (Throwable thr) {
                FileLogger.info("unable to release wake lock");
            }
        }
    }

    /**
     * millis is the hold time, and each call moves the release deadline instead of stacking,
     * because the pending release is removed and posted again; e.g. reportQuality with scale 2.5
     * sends 2500, so the lock is released 2500 ms after the last report.
     */
    private void acquireWakeLock(int millis) {
        if (wakeLock == null) {
            try {
                // If this fails, wakeLock stays null, so this call neither acquires nor schedules
                // a release and the next call tries again.
                PowerManager powerManager = (PowerManager)AppContext.getSystemService("power");
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dalveno.push_keep_alive");
            } catch (Throwable thr) {
                FileLogger.infoWithThrowable("unable to create wake lock.", thr);
                wakeLock = null;
            }
        }

        if (wakeLock != null) {
            // clean pending event
            handler.removeMessages(9);
            // acquire wake lock
            try {
                // Acquired without a timeout; the delayed message 9 is what bounds the hold.
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire();
                    FileLogger.info("keep alive wake lock acquired @ " + TimeUtils.formatNow());
                }
            } catch (Throwable thr) {
                FileLogger.info("unable to acquire wake lock");
            }
            // auto release
            handler.sendEmptyMessageDelayed(9, millis);
        }
    }

    /**
     * Public entry points only post a message and return at once; the work happens later on the
     * handler thread.
     */
    public void requestRestart() {
        handler.sendEmptyMessage(6);
    }

    public void requestShutdown() {
        if (debugLog) {
            FileLogger.infoWithThrowable("push channel controller shutdown", new Throwable());
        }
        handler.sendEmptyMessage(5);
    }

    public void requestStartup() {
        if (debugLog) {
            FileLogger.infoWithThrowable("push channel controller startup", new Throwable());
        }
        handler.sendEmptyMessage(4);
    }

    public void requestRefresh() {
        handler.sendEmptyMessage(7);
    }

    /**
     * For a current thread, scale times 1000, truncated, becomes the wake lock hold in
     * milliseconds; 1.2345 gives 1234.
     */
    public void reportQuality(PushConnectionThread channel, float scale) {
        if (!isCurrentThread(channel)) {
            return;
        }
        handler.obtainMessage(8, (int) (scale * 1000), 0).sendToTarget();
    }

    /**
     * Delays are in milliseconds; repeated calls queue more messages rather than replacing earlier
     * ones.
     */
    public void schedulePing(PushConnectionThread channel, long delay) {
        if (!isCurrentThread(channel)) {
            return;
        }
        handler.sendEmptyMessageDelayed(10, delay);
    }

    public void scheduleReset(PushConnectionThread channel, long delay) {
        if (!isCurrentThread(channel)) {
            return;
        }
        handler.sendEmptyMessageDelayed(11, delay);
    }

    public void scheduleProbe(PushConnectionThread channel, long delay) {
        if (!isCurrentThread(channel)) {
            return;
        }
        handler.sendEmptyMessageDelayed(13, delay);
    }

    public void onThreadExit(PushConnectionThread toExit) {
    }

    /**
     * A null thread is rejected, and a stale thread is shut down here, so an old connection that
     * keeps scheduling work is stopped.
     */
    private boolean isCurrentThread(PushConnectionThread t) {
        if (t == null) {
            return false;
        }
        boolean isCurrentThread;
        synchronized (this) {
            isCurrentThread = t == pushThread;
        }
        if (!isCurrentThread) {
            FileLogger.info("shutdown old push channel thread : " + t.getId());
            t.shutdown();
            return false;
        }
        return true;
    }

    /**
     * True unless a current thread exists, is marked running and is alive.
     */
    public synchronized boolean isPushStopped() {
        return !(pushThread != null && pushThread.running && pushThread.isAlive());
    }

    public synchronized boolean isPushReady() {
        PushConnectionThread pc = this.pushThread;
        FileLogger.info("pushThread = " + pc);
        if (pc != null) {
            boolean keepAlive = pc.running;
            int pushState = pc.pushState;
            FileLogger.info("pushThread.mRunning = " + keepAlive + ", pushThread.mPushState = " + pushState);
        }
        // Ready means running with pushState exactly 3; getPushAddress relies on this check.
        return pc != null && pc.running && pc.pushState == 3;
    }

    public synchronized boolean isPushConnecting() {
        PushConnectionThread pc = this.pushThread;
        // 2 - 1 makes the test pushState >= 1, so every state from 1 upward counts, including the
        // ready state.
        return pc != null && pc.running && pc.pushState >= 2 - 1;
    }

    public synchronized InetSocketAddress getPushAddress() {
        // isPushReady takes the same monitor already held here, which Java allows.
        if (isPushReady()) {
            PushConnectionThread t = pushThread;
            if (t != null) {
                Socket s = t.socket;
                return new InetSocketAddress(s.getInetAddress(), s.getPort());
            }
        }
        return null;
    }

    public synchronized PushConnectionThread getPushThread() {
        return pushThread;
    }
}
