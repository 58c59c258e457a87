/*
 * Implements PushManager by queueing outgoing packets in eight per-priority deques and asking
 * PushController to have the connection thread send. It keeps the login and status callback,
 * restarts the channel through the controller when the login identity changes, and posts numbered
 * messages to the shared MessageDispatcher: 103 for a new login and 101 for each drained packet.
 * Status updates go to the remote callback while its binder is alive; when delivery fails, a UI
 * service is started by class name instead.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.dalveno.library.entry.AppStatDetailEntry;
import com.dalveno.library.entry.LoginEntry;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;

class PushManagerImpl extends PushManager {

    /**
     * Indexed by the value passed as retries, so it must be 0 to 7; anything else throws
     * ArrayIndexOutOfBoundsException in sendPacket.
     */
    final CircularDeque<PooledRequest>[] sendQueues;

    final MessageDispatcher mainHandler;

    final CircularDeque<Packet> pendingMessages = new CircularDeque<Packet>();

    final PushController controller;

    DalvenoServiceCallback callback = null;

    LoginEntry loginEntry = null; // init to null

    boolean testMode = false;

    String testServer = null;

    public PushManagerImpl() {


        sendQueues = new CircularDeque[8];
        for (int i = 0; i < sendQueues.length; ++i) {
            sendQueues[i] = new CircularDeque<PooledRequest>();
        }

        mainHandler = MessageDispatcher.getInstance();
        controller = new PushController(this);
    }

    @Override
    public synchronized void setLogin(LoginEntry entry, DalvenoServiceCallback callback) {

        LoginEntry old = loginEntry;

        // The new entry and callback are stored even when the checks below return early.
        loginEntry = entry;
        this.callback = callback;

        // check same instance
        if (old == entry) {
            return;
        }

        // Same rid and serverTs count as the same session, so there is no restart; any other
        // change, including to or from null, restarts.
        if (old != null && entry != null && old.rid == entry.rid) {

            if (old.serverTs == entry.serverTs) {
                return;
            }
        }
        controller.requestRestart();

        // Only a non-null new login is announced, as message 103 carrying its hid.
        if (this.loginEntry != null && mainHandler != null) {
            mainHandler.obtainMessage(103, this.loginEntry.hid)
                    .sendToTarget();
        }

    }

    /**
     * Returns once the start is posted, not when the channel is up; an absent or logged-out entry
     * gives false and posts nothing.
     */
    @Override
    public synchronized boolean startPush() {

        // check valid login
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            FileLogger.info("not logged in, could start push channel: " + loginEntry);
            return false;
        }

        // start thread
        controller.requestStartup();
        return true;
    }

    @Override
    public void stopPush() {
        controller.requestShutdown();
    }

    /**
     * isRunning maps to the controller's ready state and isConnected to its connecting state,
     * which also covers ready.
     */
    @Override
    public boolean isRunning() {
        return controller.isPushReady();
    }

    @Override
    public boolean isConnected() {
        return controller.isPushConnecting();
    }

    @Override
    public InetSocketAddress getServerAddress() {
        return controller.getPushAddress();
    }

    @Override
    public void setTestServer(boolean isTestForced, String forceApplyTestServer) {
        FileLogger.info("test push force apply server is in test mode : " + DebugFlags.testEnv +
                " ,apply : " + isTestForced +
                " ,server : " + forceApplyTestServer);
        // Outside the test environment the request is ignored and test mode cleared; either way
        // the channel is stopped and started again.
        if (DebugFlags.testEnv) {
            testMode = isTestForced;
            testServer = forceApplyTestServer;
            stopPush();
            startPush();
        } else {
            testMode = false;
            testServer = "";
            stopPush();
            startPush();
        }

    }

    /**
     * Both accessors require DebugFlags.testEnv, so with that flag off there is no active test
     * server and the name is empty.
     */
    public boolean isTestServerActive() {
        return DebugFlags.testEnv && testMode && testServer != null;
    }

    public String getTestServer() {
        return DebugFlags.testEnv && testMode ? testServer : "";
    }


    @Override
    public int sendPacket(int retries, byte[] data, byte[] respData, SendResultListener listener, Object caller, long bufferSize) {

        // try restart if channel is not connected
        if (!isConnected()) {
            // startPush only posts a start request, or returns false when not logged in; the send
            // goes on to the check below either way.
            FileLogger.info("sending packet while push in wrong state. restart ...");
            startPush();
        }
        // Accepted when the thread is running and alive and either it is ready or bufferSize
        // exceeds 32; with the default 32 a packet needs the ready state, while 64 lets it queue
        // during connecting.
        if (!controller.isPushStopped() && (bufferSize > 32 || isRunning())) {
            if (data == null && respData == null && listener == null && caller == null && DebugFlags.testEnv) {
                FileLogger.info("Ronan Beat sendPacket pulse, priority:" + retries);
            }
            // pick from pool
            PooledRequest holder = PooledRequest.obtain();

            // bufferSize is stored as ttl and retries as priority.
            holder.ttl = bufferSize;
            holder.priority = retries;
            holder.createTime = SystemClock.uptimeMillis();
            // With retries 3 the packet needs a sequence; 0, 1 and 5 do not.
            holder.needSequence = (retries != 5 && retries > 1);
            // Compression needs PushRegPacket.useLoginBlock and more than 200 bytes of data: 201
            // bytes at priority 3 is compressed, 200 is not, and priority 5 is never compressed.
            holder.compress = PushRegPacket.useLoginBlock && (data != null && data.length > 200 && retries != 5);
            holder.encrypt = PushRegPacket.useLoginBlock && (data != null && retries != 5);

            // settings
            holder.payload = data;
            holder.extra = respData;
            holder.listener = listener;
            holder.listenerToken = caller;
            holder.isRegister = false;
            // Priority 5 packets and packets without data are marked raw.
            holder.raw = retries == 5 || data == null;
            CircularDeque<PooledRequest> queue = sendQueues[holder.priority];
            // Each queue has its own lock, so senders at different priorities do not wait on each
            // other.
            synchronized (queue) {

                // Only the priority 5 queue is trimmed: dropping the oldest once it holds more
                // than 32 keeps it at no more than 33 entries.
                if (retries == 5) {
                    // evict oldest entry if necessary
                    if (queue.size() > 32) {
                        queue.pollFirst();
                    }
                }
                // add to send list
                queue.addLast(holder);
            }
            // request send
            controller.requestRefresh();
            return 0;
        } else {
            FileLogger.info("Error: push channel not started");
            // Rejection is reported to the listener with -1 as well as returned; an exception from
            // the listener is logged, not thrown.
            if (listener != null) {
                try {
                    listener.onResult(caller, -1);
                } catch (Throwable thr) {
                    FileLogger.error("failed to notify sender: " + caller);
                }
            }
            return -1;
        }
    }

    @Override
    public AppStatDetailEntry[] getAppStats(long bytes) {
        return null;
    }

    /**
     * Posts every queued packet, each as message 101 carrying the channel and the packet, and
     * leaves the deque empty.
     */
    public void drainPending(PushConnectionThread channel) {

        synchronized (pendingMessages) {

            while (!pendingMessages.isEmpty()) {

                Packet p = pendingMessages.poll();
                mainHandler.obtainMessage(101, new Object[]{channel, p}).sendToTarget();
            }
        }
    }

    /**
     * Removes only the 101 messages the dispatcher has not handled yet; packets already delivered
     * are unaffected.
     */
    public void clearPendingMessages() {
        if (mainHandler != null && mainHandler.hasMessages(101)) {
            mainHandler.removeMessages(101);
        }
    }

    /**
     * Returns whether the callback took the status, with exceptions counting as failure; on
     * failure it starts a UI service by class name and, from API 26, calls a static enqueueWork
     * through reflection if that start fails.
     */
    public boolean notifyStatus(int statusCode, String statusMsg) {
        boolean success = false;

        try {
            success = sendStatusCallback(statusCode, statusMsg);

        } catch (Exception e) {
        }

        if (!success) {
            FileLogger.info("bring up ui process");
            Context ctx = AppContext.getContext();
            Intent intent = new Intent();
            intent.setClassName(ctx, "com.dalveno.svc.DalvenoUiService");
            // Before API 26 a failed start is not followed by anything else.
            boolean from8 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
            if (!ServiceStarter.startServiceSafely(ctx, intent) && from8) {
                try {
                    FileLogger.info("[startService] failed, try JobIntentService");
                    Intent intent1 = new Intent();
                    intent1.setClassName(ctx, "com.dalveno.svc.DalvenoUiJobIntentService");
                    Class clazz = Class.forName("com.dalveno.svc.DalvenoUiJobIntentService");
                    Method method = clazz.getMethod("enqueueWork", new Class[]{Context.class, Intent.class});
                    method.invoke(null, new Object[]{ctx, intent1});
                } catch (Exception e) {
                    FileLogger.errorWithThrowable("can not start DalvenoUiJobIntentService", e);
                }
            }
        }
        return success;
    }

    /**
     * Last status the callback accepted; -1 until the first.
     */
    private int lastStatus = -1;

    /**
     * A repeat of the last delivered status counts as sent without calling again, so 2 followed by
     * 2 notifies once.
     */
    private boolean sendStatusCallback(int statusCode, String statusMsg) {
        // check the code
        if (lastStatus == statusCode) {
            return true;
        }
        if (callback == null) {
            return false;
        }

        // check if alive
        if (callback.asBinder().pingBinder() == false) {
            // A dead binder drops the callback, so later calls return false until setLogin
            // supplies a new one.
            FileLogger.info("error: status callback lost, drop it");
            callback = null;
            return false;
        }

        // try callback
        try {
            FileLogger.info("statusChanged: " + statusCode);
            callback.notifyEvent(statusCode, statusMsg);
            // Recorded only after a successful call, so a failed status is tried again next time.
            lastStatus = statusCode;
            return true;
        } catch (Throwable thr) {
            return false;
        }
    }

}
