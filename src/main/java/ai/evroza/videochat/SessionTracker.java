/*
 * Measures app usage sessions and page durations and reports them to analytics and to a remote
 * events service. startSession opens a session, or counts a resume and cancels any pending end.
 * scheduleSessionEnd runs endSessionTask on a worker thread two seconds later, so a page switch
 * within that window keeps one session. The task closes the session only when the app is in the
 * background and the VoIP service reports no active session id. It then resets the shared fields
 * under lock and reports. Binders are cached and fetched again by name when they stop answering
 * pingBinder.
 */
package ai.evroza.videochat;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dalveno.app.DalvenoApplication;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户活跃度的追踪，定时check用户活跃状态；一定时间内没有用户的UI交互，则判定为用户挂起；
 */
public class SessionTracker {

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance.
     */
    static volatile SessionTracker instance;

    public static SessionTracker getInstance() {
        if (instance == null) {
            synchronized (SessionTracker.class) {
                if (instance == null) {
                    instance = new SessionTracker();
                }
            }
        }
        return instance;
    }

    // for debug
    public boolean debugEnabled = DalvenoApplication.debugEnabled;

    /**
     * Guards sessionStartTime, resumeCount, startPage and endPage, and the scheduling of
     * endSessionTask.
     */
    final Object lock;
    /**
     * Looper thread on which endSessionTask runs.
     */
    HandlerThread workerThread;
    Handler workerHandler;

    /**
     * Cached binders; each is checked with pingBinder before use and replaced when it no longer
     * answers.
     */
    VoipService voipService;
    CallReporter eventsService;

    /**
     * elapsedRealtime in milliseconds when the open session began, or -1 when no session is open.
     */
    long sessionStartTime;
    /**
     * Number of startSession calls in the open session, counting from 1.
     */
    int resumeCount;

    String startPage, endPage;

    Runnable endSessionTask = new Runnable() {
        @Override
        public void run() {
            // The task can run after a session has already been closed; with no start point
            // recorded, nothing is reported.
            if (sessionStartTime < 0) {
                FileLogger.error("error: start point not recorded");
                return;
            }

            //
            // try to detect if currently user active
            //
            long endTime = System.currentTimeMillis();
            // Wall-clock time goes into the report, while the duration uses elapsedRealtime, which
            // changes to the wall clock do not shift.
            long realEndTime = SystemClock.elapsedRealtime();
            // Defaults to true, so if the foreground check throws, the session is left open.
            boolean isForeground = true;
            try {
                isForeground = ScreenUtils.isAppForeground();
            } catch (Exception e) { }
            // Returning here does not reschedule the task. The session stays open until a later
            // startSession resumes it or scheduleSessionEnd posts the task again.
            if (isForeground)
                return;

            // if there's active session, skip
            if (voipService == null || !voipService.asBinder().pingBinder()) {
                voipService = null;
                IBinder binder = ServiceInteractor.getBinder("dalveno.voip");
                if (binder != null && binder.pingBinder()) {
                    voipService = VoipService.VoipStub.asInterface(binder);
                }
            }
            VoipService voipService = SessionTracker.this.voipService;
            if (voipService != null) {
                // If getSessionId throws, the cached binder is dropped and activeId stays empty,
                // so the session is closed.
                String activeId = "";
                try {
                    activeId = voipService.getSessionId();
                } catch (Throwable t) {
                    SessionTracker.this.voipService = null;
                }
                if (!TextUtils.isEmpty(activeId)) {
                    if (debugEnabled) {
                        FileLogger.info("!!!! user is in active voice session: " + activeId + ", wait for completion: " + sessionStartTime);
                    }
                    return;
                }
            } else {
                // Without a VoIP binder the session is closed anyway.
                FileLogger.error("error: no binder found");
            }

            // close the session immediately
            long duration;
            int count;
            String from, to;
            // Values are captured and reset together under the lock, and reporting happens outside
            // it.
            synchronized (lock) {
                duration = realEndTime - sessionStartTime;

                count = resumeCount;
                sessionStartTime = -1;
                resumeCount = 0;

                from = startPage;
                to = endPage;
                startPage = "";
                endPage = "";
            }
            SpeedTracker.resetInstance();
            reportSessionEnd(endTime, duration, count, from, to);
        }
    };

    private SessionTracker() {
        lock = new Object();

        voipService = null;
        eventsService = null;
        sessionStartTime = -1;
        resumeCount = 0;
        startPage = "";
        endPage = "";

        // Started once in the constructor; nothing shown here quits it.
        workerThread = new HandlerThread("user", 6);
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    /**
     * Returns true only when a new session starts. For example, startSession("A") gives true with
     * resumeCount 1. Calling scheduleSessionEnd("A") and then startSession("B") within two seconds
     * cancels the end and gives false with resumeCount 2.
     */
    public boolean startSession(final String pageName) {
        // unregister the scheduled task of endSession
        synchronized (lock) {
            workerHandler.removeCallbacks(endSessionTask);
        }

        // bind the remote service
        if (voipService == null) {
            // Binders are fetched on the pool so that startSession does not wait for them.
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    if (voipService == null || !voipService.asBinder().pingBinder()) {
                        voipService = null;
                        IBinder binder = ServiceInteractor.getBinder("dalveno.voip");
                        if (binder != null && binder.pingBinder()) {
                            voipService = VoipService.VoipStub.asInterface(binder);
                        }
                    }
                }
            });
        }
        if (eventsService == null) {
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    if (eventsService == null || !eventsService.asBinder().pingBinder()) {
                        eventsService = null;
                        IBinder binder = ServiceInteractor.getBinder("dalveno.events");
                        if (binder != null && binder.pingBinder()) {
                            eventsService = CallReporter.CallReporterStub.asInterface(binder);
                        }
                    }
                }
            });
        }

        // do session resume
        synchronized (lock) {
            // Any positive start time means a session is open; the -1 sentinel starts a new one.
            if (sessionStartTime > 0) {
                resumeCount++;
                if (debugEnabled) FileLogger.info("==== resume the session: " + sessionStartTime);
                return false;
            }
            sessionStartTime = SystemClock.elapsedRealtime();
            resumeCount = 1;
            startPage = pageName;

            FileLogger.info("++++ a new session started: " + sessionStartTime);
            // Called while the lock is held; it only queues work on the pool.
            reportSessionStart();
            return true;
        }
    }

    /**
     * Each call replaces the pending end, so the deadline falls two seconds after the latest call
     * and the last pageName becomes endPage.
     */
    public void scheduleSessionEnd(String pageName) {
        // remove the previous scheduled task
        synchronized (lock) {
            endPage = pageName;
            workerHandler.removeCallbacks(endSessionTask);
            workerHandler.postDelayed(endSessionTask, 2000);
        }
    }

    void reportSessionStart() {
        reportDebugInfo();
    }

    void reportSessionEnd(final long endTime, final long duration, final int pageCount,
                          final String startPage, final String endPage) {
        if (debugEnabled) FileLogger.info("---- session stopped: " + TimeUtils.formatTimestamp(endTime) + ", duration: " + (duration / 1000.0f) + " seconds");
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                Context context = AppContext.getContext();
                HashMap<String, String> extras = new HashMap<String, String>(4);
                // Milliseconds are truncated to seconds, but any positive duration under a second
                // becomes 1: 450 ms gives 1, 2999 ms gives 2, and 0 gives 0.
                long durationInSecondes = duration / 1000;
                if (duration > 0 && durationInSecondes == 0) {
                    durationInSecondes = 1; // at least one second
                }

                extras.put("duration", String.valueOf(durationInSecondes));
                extras.put("page_count", String.valueOf(pageCount));
                extras.put("start_page", startPage);
                extras.put("end_page", endPage);
                // The analytics event is sent even when the events service cannot be reached.
                Analytics.logEventWithMap(context, "yc_session", extras);

                if (eventsService == null || !eventsService.asBinder().pingBinder()) {
                    eventsService = null;
                    IBinder binder = ServiceInteractor.getBinder("dalveno.events");
                    if (binder != null && binder.pingBinder()) {
                        eventsService = CallReporter.CallReporterStub.asInterface(binder);
                    }
                }

                CallReporter service = eventsService;
                // Checked on the local copy, since the field can be cleared or replaced by another
                // thread.
                if (service == null || !service.asBinder().pingBinder())
                    return;

                try {
                    service.reportSession(endTime, duration, pageCount);
                } catch (RemoteException re) {
                    // A remote failure drops the cached binder so that the next report fetches it
                    // again.
                    eventsService = null;
                } catch (Throwable t) { }
            }
        });
        // Queued together with the session report, from outside its Runnable.
        reportBackgroundVpnState();
    }

    /**
     * Start times per page name, guarded by their own monitor instead of lock.
     */
    private final HashMap<String, Long> pageStartTimes = new HashMap<String, Long>(16);

    public void startPageTimer(String pageName) {
        if (TextUtils.isEmpty(pageName)) {
            return;
        }
        synchronized (pageStartTimes) {
            // Starting a page again before ending it overwrites the earlier start time.
            pageStartTimes.put(pageName, SystemClock.elapsedRealtime());
        }
    }

    public void endPageTimer(String pageName) {
        if (TextUtils.isEmpty(pageName)) {
            return;
        }
        synchronized (pageStartTimes) {
            // remove makes each start report at most once, and ending a page that was never
            // started reports nothing.
            Long startTime = pageStartTimes.remove(pageName);
            if (startTime != null) {
                reportPageDuration(pageName, SystemClock.elapsedRealtime() - startTime);
            }
        }
    }

    void reportPageDuration(String pageName, long duration) {
        boolean enableAdjust = DalvenoApplication.debugEnabled;
        Context context = AppContext.getContext();
        HashMap<String, String> extras = new HashMap<String, String>(2);
        // Same rounding as reportSessionEnd: a positive duration under a second counts as one
        // second.
        long durationInSeconds = duration / 1000;
        if (duration > 0 && durationInSeconds == 0) {
            durationInSeconds = 1; // at least one second
        }
        extras.put("duration", String.valueOf(durationInSeconds));
        extras.put("page_name", pageName);
        Analytics.logEventWithMap(context, "yc_page", extras);
    }

    // report network info for debug
    void reportDebugInfo() {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                Context context = AppContext.getContext();

                HashMap extras = new HashMap(4);

                // vpn
                Object[] networkStatus = NetworkHelper.getNetworkStatus(context);
                // Index 0 of the status array is read as the VPN flag, and index 1 is read as the
                // network name when a VPN is on.
                boolean isRunningVPN = (networkStatus != null && networkStatus.length >= 1) && (Boolean)networkStatus[0];
                // Passed as foreground, so reportVpnState skips the packet while the screen is
                // locked or off.
                boolean isForeground = true;
                reportVpnState(isForeground, isRunningVPN, networkStatus);
                extras.put("vpnConnect", isRunningVPN);
                if (isRunningVPN) {
                    extras.put("vpnNetworkName", networkStatus[1]);
                }

                // push
                boolean isPushConnect = false;
                try {
                    // Any failure while fetching or querying the binder leaves pushConnect false.
                    IBinder binder = ServiceInteractor.getBinder("dalveno.connection");
                    DalvenoServiceConnection connService = DalvenoServiceConnection.DalvenoServiceConnectionStub.asInterface(binder);
                    if (connService != null) {
                        isPushConnect = connService.isConnected();
                    }
                } catch (Throwable t) {}
                extras.put("pushConnect", isPushConnect);

                // network type
                extras.put("network", NetworkMonitor.getNetworkType());

                Analytics.logCountEventWithMap(context, "yc_debug", extras);
            }
        });
    }

    void reportBackgroundVpnState() {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                Context context = AppContext.getContext();
                Object[] networkStatus = NetworkHelper.getNetworkStatus(context);
                boolean isRunningVPN = (networkStatus != null && networkStatus.length >= 1) && (Boolean)networkStatus[0];
                // Background reports bypass the lock-screen and screen-on checks in
                // reportVpnState.
                boolean isForeground = false;
                reportVpnState(isForeground, isRunningVPN, networkStatus);
            }
        });
    }

    public static void reportVpnState(boolean isForeground, boolean isUnderVpn, Object[] networkStatus) {
        FileLogger.info("send vpn state report payload. is foreground : " + isForeground + " ,is under vpn : " + isUnderVpn);
        // Foreground reports are dropped when the keyguard restricts input or the screen is not
        // interactive.
        if (isForeground) {
            Context ctx = AppContext.getContext();
            KeyguardManager m= (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
            boolean isLockscreen = false;
            if (m != null) {
                isLockscreen = m.inKeyguardRestrictedInputMode();
            }
            PowerManager pm = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);
            boolean isScreenOn = false;
            if (pm != null) {
                // isInteractive is available from KITKAT_WATCH on, so isScreenOn is used only
                // below that level.
                isScreenOn = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH ? pm.isScreenOn() : pm.isInteractive();
            }
            FileLogger.info("send vpn state report payload. screen lock state : " + isLockscreen + " ,screen is on : " + isScreenOn);
            if(isLockscreen || !isScreenOn) {
                FileLogger.info("send vpn state report payload broken!!!!!!!. ");
                return;
            }
        }
        StateReportPacket packet = new StateReportPacket();
        packet.foreground = (isForeground ? 1 : 0);
        packet.underVpn = (isUnderVpn ? 1 : 0);
        // info is attached only when the status array has a second entry.
        if (networkStatus != null && networkStatus.length > 1) {
            packet.info = new JSONObject();
            try {
                packet.info.put("netdev", networkStatus[1]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        PushDispatcher.sendPacket(isForeground ? 3 : 1, packet.serialize(), null);
    }
}
