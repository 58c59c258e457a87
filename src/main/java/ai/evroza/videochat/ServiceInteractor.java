/*
 * Starts and binds DalvenoService, holds its portal binder and serves named sub-service binders
 * from a cache. initServiceInteractor starts the service and optionally binds it on a background
 * thread, at most once per 2 s while no live portal exists. The ServiceConnection sets
 * servicePortal, reseeds binderCache and wakes waiters on connectLock. When startup is enabled it
 * also wires the connection and VoIP listeners, restarting login if the portal replaced an older
 * one. getBinder returns live cached binders, otherwise re-inits and waits until a live portal
 * appears before asking it for the service.
 */
package ai.evroza.videochat;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.SystemClock;

import com.dalveno.library.entry.LoginEntry;
import com.dalveno.svc.DalvenoService;

import java.util.HashMap;

public class ServiceInteractor {
    /**
     * Written under the class lock, read without it elsewhere; null means not connected or found
     * dead.
     */
    static DalvenoServicePortal servicePortal = null;
    /**
     * Set from doStartup on each accepted init; controls whether onServiceConnected wires
     * services, and getBinder's re-init passes on its current value.
     */
    static boolean startupEnabled = true;
    /**
     * elapsedRealtime of the last accepted init, -1 before the first; used only for the 2 s
     * throttle.
     */
    static long lastInitTime = -1;

    /**
     * Used only for wait and notify between getBinder and onServiceConnected.
     */
    static final Object connectLock = new Object();
    static ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The cache is cleared first so no binder from the lost process is handed out.
            synchronized (binderCache) {
                binderCache.clear();
            }
            synchronized (ServiceInteractor.class) {
                FileLogger.error("error: service unbinded: " + name + ", "
                        + servicePortal);
                servicePortal = null;
            }

            // Forwarded to the ServiceBinder installed by initServiceInteractor; a failure there
            // is logged and ignored.
            ServiceBinder p = ServiceBinder.getInstance();
            if (p != null) {
                try {
                    p.onServiceDisconnected(name);
                } catch (Throwable t) {
                    FileLogger
                            .infoWithThrowable(
                                    "failed to send service disconnected notification to proxy",
                                    t);
                }
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A null binder skips all setup but is still forwarded to ServiceBinder.
            if (service != null) {
                synchronized (binderCache) {
                    binderCache.clear();
                    // The portal binder is also cached under the null key and "dalveno.svc_portal".
                    binderCache
                            .put(null, service);
                    binderCache
                            .put("dalveno.svc_portal", service);
                }
                // True only when a portal was still set, because onServiceDisconnected nulls it;
                // that is how a replaced server process is detected.
                boolean changed = servicePortal != null;
                synchronized (ServiceInteractor.class) {
                    servicePortal = DalvenoServicePortal.DalvenoServicePortalStub
                            .asInterface(service);
                    KeyValueStore s = KeyValueStore.getInstance();
                    s.hasKey("dalveno.svc_portal");
                    s.put("dalveno.svc_portal", servicePortal);
                }
                // Wakes every getBinder caller waiting for the portal.
                synchronized (connectLock) {
                    connectLock.notifyAll();
                }
                FileLogger.info("portal service [" + name
                        + "] connected. now proceeding startup ...");
                // Connection callbacks arrive on the main thread, and connectPortalServices
                // rejects it, so the startup work goes to an IO thread.
                if (startupEnabled) {
                    final boolean reconnected = changed;
                    ThreadDispatcher.executeIo(new Runnable() {
                        @Override
                        public void run() {
                            connectPortalServices();
                            if (reconnected) {
                                LoginEntry entry = UserDataManager
                                        .getAccountManager().getLoginEntry();
                                // A replaced portal makes the old session invalid, so a ready,
                                // logged-in entry is cleared and a silent login runs on another
                                // task.
                                if (entry != null && entry.isReady() && entry.isLoggedIn()) {
                                    FileLogger.info("it seems server process restarted, drop and restart login");
                                    entry.clearLoginInfo();
                                    ThreadDispatcher.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            LoginManager.peekInstance().loginSilently();
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            }

            ServiceBinder p = ServiceBinder.getInstance();
            if (p != null) {
                try {
                    p.onServiceConnected(name, service);
                } catch (Throwable t) {
                    FileLogger
                            .infoWithThrowable(
                                    "failed to send service connected notification to proxy",
                                    t);
                }
            }
        }

    };

    /**
     * Keyed by service name and guarded by synchronizing on the map itself; the null key and
     * "dalveno.svc_portal" hold the portal binder.
     */
    final static HashMap<String, IBinder> binderCache = new HashMap<String, IBinder>();

    private static void setReceiversState(boolean enable) {
        // Does nothing until LoginManager has been created.
        LoginManager lm = LoginManager.peekInstance();
        if (lm != null) {
            lm.setReceiversEnabled(enable);
        }
    }

    public static synchronized void initServiceInteractor(final Context ctx,
            boolean doStartup, final boolean tryBind) {
        DalvenoServicePortal portal = servicePortal;
        // A live portal makes the call a no-op; in that case startupEnabled is left unchanged.
        if (portal != null && portal.asBinder().pingBinder()) {
            //do nothing
        } else {
            long now = SystemClock.elapsedRealtime();
            // Attempts within 2000 ms after the last accepted one return: with lastInitTime
            // 10,000, a call at 11,500 returns and one at 12,000 proceeds. The now > lastInitTime
            // test lets an equal or earlier time through.
            if (lastInitTime > 0 && now < lastInitTime + 2000L && now > lastInitTime) {
                //within 2s window
                return;
            }
            FileLogger.info("prepare to init service ... "
                    + Thread.currentThread().getName());
            lastInitTime = now;
            ServiceBinder.setInstance(new ServiceBinder() {

                @Override
                public IBinder resolveBinder(String serviceName) {
                    return getBinder(serviceName);
                }

            });
            startupEnabled = doStartup;
            ThreadDispatcher.execute(new Runnable() {

                @Override
                public void run() {
                    // Components are enabled first, so a service left disabled by
                    // setReceiversEnabled(false) can start.
                    ServiceInteractor.setReceiversState(true);
                    Intent intent = new Intent(ctx, DalvenoService.class);
                    intent.putExtra("from", "service-interactor");
                    ServiceStarter.startServiceSafely(ctx, intent);
                    if (tryBind) {
                        try {
                            // The same intent is used to start and then bind, so the service keeps
                            // running after an unbind. Bind errors are logged only when
                            // DebugFlags.enabled is set.
                            ctx.bindService(intent, ServiceInteractor.serviceConnection,
                                    Context.BIND_AUTO_CREATE);
                        } catch (Throwable e1) {
                            if (DebugFlags.enabled) {
                                FileLogger.infoWithThrowable(
                                        "DalvenoServiceInteractor bind server error!!!!", e1);
                            }
                        }
                    }
                }

            });
        }
    }

    public static IBinder getBinder(String serviceName) {
        // Must not run on the UI thread because it may block while waiting for the portal.
        ThreadUtils.ensureNonUiThread();
        synchronized (binderCache) {
            if (binderCache.containsKey(serviceName)) {
                IBinder cachedService = binderCache.get(serviceName);
                // A null or dead cached entry is removed and the lookup goes on to the portal.
                if (cachedService != null && cachedService.pingBinder()) {
                    return cachedService;
                }
                else {
                    binderCache.remove(serviceName);
                }
            }
        }

        while (true) {
            DalvenoServicePortal portal = servicePortal;
            boolean invalid;
            if (portal != null) {
                invalid = !portal.asBinder().pingBinder();
                // A dead portal is reset under the class lock, the same lock initServiceInteractor
                // holds.
                if (invalid) { // in case service is dead for some reason
                    synchronized (ServiceInteractor.class) {
                        servicePortal = null; // reset it
                    }
                }
            } else {
                invalid = true;
            }
            if (!invalid) {
                break;
            }
            try {
                // try re-init
                initServiceInteractor(AppContext.get(), startupEnabled, true);
            } catch (Exception e) {
                FileLogger.error("unable to re-init service interactor");
            }
            // Each round waits for up to ten one-second waits; if the portal is still missing, the
            // outer loop starts another round.
            int counter = 10;
            while (true) {
                if (servicePortal == null) {
                    FileLogger.info("wait for service portal init (re-create) ... " + Thread.currentThread().getName());
                    counter--;
                    try {
                        synchronized (connectLock) {
                            // notifyAll from onServiceConnected ends the wait early; interrupts
                            // are ignored.
                            connectLock.wait(1000);
                        }
                    } catch (InterruptedException ignore) {}
                }
                if (servicePortal != null || counter <= 0) {
                    break;
                }
            }
        }
        try {
            if (servicePortal != null && servicePortal.asBinder().pingBinder()) {
                // The result is cached even when null, and the null check on the next lookup
                // removes it.
                IBinder binder = servicePortal.getService(serviceName);
                synchronized (binderCache) {
                    binderCache.put(serviceName, binder);
                }
                return binder;
            } else {
                return null;
            }
        } catch (Throwable t) {
            FileLogger.infoWithThrowable("unable to get: " + serviceName, t);
            return null;
        }
    }

    /**
     * should be run in a dedicated thread
     */
    private static void connectPortalServices() {
        // Needs a set portal. It registers LoginManager's listener on the connection service,
        // applies its IDC and shadow configs, then sets CallSessionReceiver as the VoIP listener.
        // Each step's failure is logged, and the VoIP step still runs after the connection step
        // fails.
        ThreadUtils.ensureNonUiThread();
        if (servicePortal == null) {
            return;
        }
        try {
            IBinder b = servicePortal
                    .getService("dalveno.connection");
            DalvenoServiceConnection conn = DalvenoServiceConnection.DalvenoServiceConnectionStub
                    .asInterface(b);
            if (conn != null) {
                LoginManager.peekInstance().registerCallback(conn);
                String idcConfig = conn.getNickname();
                UserDataManager.getGlobalConfig().applyIdcConfig(idcConfig);
                String lastConfig = conn.getDeviceId();
                UserDataManager.getGlobalConfig().setShadowIdcConfig(lastConfig);
            }
        } catch (Throwable t) {
            FileLogger.errorWithThrowable("could not connect to svc process", t);
        }
        // connect to VoipService
        try {
            VoipService voip = VoipService.VoipStub
                    .asInterface(servicePortal
                            .getService("dalveno.voip"));
            if (voip != null) {
                voip.setListener(CallSessionReceiver.getInstance());
            }
        } catch (Throwable t) {
            FileLogger.errorWithThrowable("could not connect to svc process", t);
        }
        // Pending pushes are flushed only once user data is loaded.
        if (UserDataManager.isDataLoaded()) {
            PushDispatcher.flushInBackground();
        }
    }
}
