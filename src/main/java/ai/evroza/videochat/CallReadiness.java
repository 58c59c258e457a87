package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import com.dalveno.library.entry.LoginEntry;

import java.lang.ref.WeakReference;

public class CallReadiness {
    private static WeakReference<DalvenoServiceConnection> pushConnectionRef;

    

    /**
     * Checks run in order: network, login, push channel, phone call state, startup code. The first
     * failure shows a snackbar on the content view and returns false. A silent login is tried only
     * once the network is up.
     */
    public static boolean checkCallReady(Activity activity){

        
        boolean isNetworkConnected = NetworkMonitor.isConnected();
        if (!isNetworkConnected) {
            SnackbarUtils.showSnackbar(activity.findViewById(android.R.id.content), R.string.b0o, -1);
            return false;
        }

        
        LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
        if (loginEntry == null
                || !loginEntry.isLoggedIn()) {

            // The login entry is re-read right after loginSilently. If it is still not logged in,
            // the check fails.
            LoginManager.peekInstance().loginSilently();

            
            loginEntry = UserDataManager.getAccountManager().getLoginEntry();
            if (loginEntry == null
                    || !loginEntry.isLoggedIn()) {
                SnackbarUtils.showSnackbar(activity.findViewById(android.R.id.content), R.string.b0p, -1);
                return false;
            }
        }

        
        // reuse the cached push service binder while it is still alive
        DalvenoServiceConnection pushConn = null;
        // The service is held weakly and fetched again when the reference is cleared or pingBinder
        // reports a dead binder.
        if ( (pushConnectionRef != null)
                && ((pushConn = pushConnectionRef.get()) != null)
                && pushConn.asBinder().pingBinder() )
            ;
        else
            pushConnectionRef = new WeakReference<>(
                    pushConn = DalvenoServiceConnection.Stub.asInterface(BinderLookup.getBinder("dalveno.connection")) );
        boolean isConnected = false;
        try {
            // A RemoteException leaves isConnected false, so the channel counts as not ready.
            isConnected = pushConn.isConnected();
        } catch (RemoteException e) {
            FileLogger.errorWithThrowable("isPushReady e = ", e);
        }
        FileLogger.info("is push channel ready: " + isConnected);
        if (!isConnected) {
            SnackbarUtils.showSnackbar(activity.findViewById(android.R.id.content), R.string.b0r, -1);
            return false;
        }

        
        TelephonyManager telephonyManager =
                (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        int callState = telephonyManager.getCallState();
        if (callState != TelephonyManager.CALL_STATE_IDLE) {
            SnackbarUtils.showSnackbar(activity.findViewById(android.R.id.content), R.string.b0q, -1);
            return false;
        }

        
        int callStartupCode = CallHelper.getStartupCode();
        if (callStartupCode == 5) {
            SnackbarUtils.showSnackbar(activity.findViewById(android.R.id.content), R.string.aw3, 1);
            return false;
        }

        return true;
    }

    /**
     * Busy when the phone is not idle or the startup code is anything but 1.
     */
    public static boolean isCallBusy() {
        TelephonyManager telephonyManager = (TelephonyManager)AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            return true;
        }

        int callStartupCode = CallHelper.getStartupCode();
        return callStartupCode != 1;
    }
}
