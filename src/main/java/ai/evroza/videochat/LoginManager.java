/*
 * Drives login against the "dalveno.connection" service, reached through ServiceInteractor
 * binders, for a process-wide singleton. Construction schedules an IO task that logs in silently
 * when a ready saved LoginEntry exists, then initialises global settings storage. login registers
 * the shared LoginStatusListener, sends the entry's bytes, then reads the session state back
 * through doLogin; success with loadRemote triggers postLoginUpdate. The class also refreshes IDC
 * config with at most one fetch in flight, and enables or disables the app's receivers and service
 * components.
 */
package ai.evroza.videochat;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.text.TextUtils;

import com.dalveno.app.DalvenoKeepAliveReceiver;
import com.dalveno.app.DalvenoNetworkReceiver;
import com.dalveno.app.DalvenoStartupReceiver;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.svc.DalvenoService;

import java.util.ArrayList;
import java.util.Iterator;

public class LoginManager {
    /**
     * Created under the class lock in getInstance; peekInstance returns null until then.
     */
    private static LoginManager instance;
    /**
     * The same listener object is registered with each connection, so all status callbacks reach
     * LoginStatusListener.
     */
    LoginStatusListener listener = null;
    private final Object lock = new Object();
    /**
     * Guarded by lock and set only by refreshIdcConfigOnce, so only one IDC fetch runs at a time.
     */
    private boolean loginInProgress = false;

    public static synchronized LoginManager getInstance(Context context) {
        if (instance == null) {
            instance = new LoginManager(context);
        }
        return instance;
    }

    public static LoginManager peekInstance() {
        return instance;
    }

    final Context appContext;

    private LoginManager(Context context) {
        this.appContext = context.getApplicationContext();
        listener = new LoginStatusListener();
        // Runs on an IO thread because login rejects the UI thread.
        ThreadDispatcher.executeIo(new Runnable() {
            @Override
            public void run() {
                if (hasSavedCredential()) {
                    FileLogger.info("login credential available. start login now");
                    loginSilently();
                }
                // Storage is initialised whether or not the silent login ran or succeeded.
                StorageInitializer
                        .init("dalveno.data.global.settings");
            }
        });
    }

    /**
     * False when there is no account manager or no login entry; otherwise the entry's own isReady
     * decides.
     */
    public boolean hasSavedCredential() {
        UserProfileManager pm = UserDataManager.getAccountManager();
        if (pm == null)
            return false;

        LoginEntry le = pm.getLoginEntry();
        if (le == null)
            return false;

        return le.isReady();
    }

    public synchronized boolean loginSilently() {
        // Silent login also loads remote data; both methods lock the instance, so login attempts
        // run one at a time.
        return login(true);
    }

    public synchronized boolean login(boolean loadRemote) {
        ThreadUtils.ensureNonUiThread();
        if (!hasSavedCredential()) {
            FileLogger.info("could not do silent login");
            return false;
        }
        // Read again because hasSavedCredential does not return the entry.
        LoginEntry le = UserDataManager.getAccountManager().getLoginEntry();
        if (le == null)
            return false;
        DalvenoServiceConnection conn = DalvenoServiceConnection.DalvenoServiceConnectionStub
                .asInterface(ServiceInteractor
                        .getBinder("dalveno.connection"));
        if (conn == null) {
            FileLogger.info("could not bind to service");
            return false;
        }

        boolean requestSent = false;
        try {
            conn.registerListener(listener);
            // requestSent is only logged; the result comes from doLogin even when sending failed
            // or threw.
            requestSent = conn.sendData(le.rid, le.toBytes());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        FileLogger.info("login request sent: " + requestSent);
        boolean result = loginWithoutRelogin();
        FileLogger.info("login result: " + result);
        if (result && loadRemote) {
            // Remote updates follow only a successful login that asked for them.
            postLoginUpdate(le);
        }
        return result;
    }

    /**
     * The first part runs on a background task and records the first-login time only once. The
     * second part runs on the caller's thread and rechecks the Facebook binding at most once a
     * week.
     */
    public void postLoginUpdate(final LoginEntry le) {
        if (le == null) {
            return;
        }
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                AppSettings set = UserDataManager.getUserSettings();
                if (set == null)
                    return;
                set.refreshServerSideAppConfig(false);
                if (!set.hasUserFirstLoginTimeFlag()) {
                    set.setUserFirstLoginCheckTime(System.currentTimeMillis());
                    set.markUserFirstLoginTimeFlag();
                }
            }
        });
        if (le != null) {
            AppSettings set = UserDataManager.getUserSettings();
            if (set != null) {
                long lastCheckTime = set.getLastCheckFacebookBindTime();
                // The window is 1000*60*60*24*7 = 604,800,000 ms, which fits in an int; a check
                // from 8 days ago passes, one from 6 days ago does not.
                if (System.currentTimeMillis() - lastCheckTime >= (1000 * 60 * 60 * 24 * 7)) {
                    try {
                        boolean isBound = FacebookLogin.isFacebookBound(le);
                        set.setBindedFacebook(isBound);
                        set.setLastCheckFacebookBindTime(System.currentTimeMillis());
                        if (isBound) {
                            FacebookLogin.getFacebookFriends(le);
                        }
                    } catch (ApiException e1) {
                        // Status -21 is recorded as unbound with a fresh timestamp; any other
                        // ApiException leaves the timestamp unchanged, so the next login tries
                        // again.
                        if (e1.statusNo == -21) {
                            set.setBindedFacebook(false);
                            set.setLastCheckFacebookBindTime(System.currentTimeMillis());
                        }
                    }
                }
            }
        }
    }

    public void registerCallback(DalvenoServiceConnection conn) {
        // Called by ServiceInteractor after connecting; any failure is only printed.
        try {
            conn.registerListener(listener);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * should be run inside of a dedicated thread
     */
    public boolean loginWithoutRelogin() {
        // Reads the session state without first ending the current one.
        return doLogin(false);
    }

    /**
     * should be run inside of a dedicated thread
     */
    public boolean doLogin(boolean relogin) {
        // Optionally ends the current session for the entry's rid, then asks the service for its
        // session id, restores the entry from it and returns the entry's isLoggedIn. A
        // RemoteException from getSessionId, or a failed restore, yields false.
        ThreadUtils.ensureNonUiThread();
        FileLogger.info("starting ... relogin=" + relogin);
        LoginEntry le = UserDataManager.getAccountManager().getLoginEntry();
        if (le == null)
            return false;
        DalvenoServiceConnection conn = DalvenoServiceConnection.DalvenoServiceConnectionStub
                .asInterface(ServiceInteractor
                        .getBinder("dalveno.connection"));
        if (conn == null) {
            FileLogger.info("could not bind to service");
            return false;
        }

        if (relogin) {
            try {
                conn.endCall(le.rid);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        boolean loginStatus = false;
        String sessionId = null;
        try {
            sessionId = conn.getSessionId();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
        if (le.restoreFromString(sessionId)) {
            loginStatus = le.isLoggedIn();
        } else {
            loginStatus = false;
        }
        return loginStatus;
    }

    /**
     * Stores the shadow config from getDeviceId, whose failure is only logged. It then applies the
     * main config from getNickname; a failure there or an empty value returns false, otherwise
     * applyIdcConfig's result is returned.
     */
    private boolean fetchIdcConfig() {
        ThreadUtils.ensureNonUiThread();
        DalvenoServiceConnection conn = DalvenoServiceConnection.DalvenoServiceConnectionStub
                .asInterface(ServiceInteractor
                        .getBinder("dalveno.connection"));
        if (conn == null) {
            FileLogger.info("could not bind to service");
            return false;
        }
        try {
            String shadowConfig = conn.getDeviceId();
            UserDataManager.getGlobalConfig().setShadowIdcConfig(shadowConfig);
        } catch (Throwable e1) {
            FileLogger.info("no shadow idc config found");
        }
        String idc = null;
        try {
            idc = conn.getNickname();
        } catch (Throwable e1) {
            FileLogger.infoWithThrowable("no idc config found", e1);
            return false;
        }
        if (TextUtils.isEmpty(idc))
            return false;
        return UserDataManager.getGlobalConfig().applyIdcConfig(idc);
    }

    public boolean refreshIdcConfigOnce() {
        // The unlocked read lets a concurrent caller return false at once; the second check under
        // the lock makes sure only one caller claims the flag.
        if (this.loginInProgress) {
            return false;
        }
        synchronized (lock) {
            if (this.loginInProgress) {
                return false;
            }
            this.loginInProgress = true;
        }

        try {
            return fetchIdcConfig();
        } finally {
            // Cleared in finally so an exception from the fetch cannot leave the flag stuck.
            synchronized (lock) {
                this.loginInProgress = false;
            }
        }
    }

    /**
     * Always returns true; a component that fails to change is only logged.
     */
    public boolean setReceiversEnabled(boolean enable) {
        ArrayList<Class<?>> cname = new ArrayList<Class<?>>();
        cname.add(DalvenoNetworkReceiver.class);
        cname.add(DalvenoStartupReceiver.class);
        cname.add(DalvenoKeepAliveReceiver.class);
        cname.add(DalvenoService.class);
        applyComponentState(cname, enable);
        return true;
    }

    private void applyComponentState(ArrayList<Class<?>> cname, boolean enabled) {
        PackageManager packageManager = appContext.getPackageManager();
        int newState = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        Iterator<Class<?>> iterator = cname.iterator();
        while (iterator.hasNext()) {
            ComponentName cn = new ComponentName(appContext, iterator.next());
            // Each component is set separately, so one failure does not stop the rest.
            try {
                packageManager.setComponentEnabledSetting(cn, newState,
                        PackageManager.DONT_KILL_APP);
            } catch (Exception ex) {
                FileLogger.infoWithThrowable("reset " + cn
                        + " failed with Exception", ex);
            }
        }
    }
}
