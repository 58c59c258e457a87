/*
 * Reads and writes a few global integer preferences through a remote PreferenceService binder
 * looked up by name. Each accessor fetches the service, makes one call, and logs any
 * RemoteException instead of throwing.
 */
package ai.evroza.videochat;

import android.os.IBinder;
import android.os.RemoteException;

public class GlobalPreference {

    //
    //============================= service access =============================
    //
    static PreferenceService cachedService = null;
    /**
     * Must run off the UI thread. The binder is looked up again when nothing is cached or the
     * cached binder no longer answers a ping; if that lookup returns null, whatever was cached
     * before is returned unchanged, which may be null.
     */
    private static PreferenceService getService() {
        ThreadUtils.ensureNonUiThread();
        boolean needBind = (cachedService == null) || (!cachedService.asBinder().pingBinder());
        if (needBind) {
            IBinder binder = ServiceInteractor.getBinder("dalveno.preference.global");
            if (binder != null) {
                cachedService = PreferenceService.Stub.asInterface(binder);
            }
        }
        return cachedService;
    }

    /**
     * The value is silently dropped when no service can be obtained.
     */
    public static void setHowlingDetectUsed(int val) {
        PreferenceService preferenceService = getService();
        if (preferenceService != null) {
            try {
                preferenceService.putInt("pref.global.is_howling_detect_used", val);
            } catch (RemoteException e) {
                FileLogger.errorWithThrowable("error update preference: " + val, e);
            }
        }
    }

    /**
     * Returns 0 both when the key is unset and when the service is unavailable or the call fails.
     */
    public static int getRecordMode() {
        PreferenceService preferenceService = getService();
        if (preferenceService != null) {
            try {
                return preferenceService.getInt("pref.global.record_mode", 0);
            } catch (RemoteException e) {
                FileLogger.errorWithThrowable("error get preference: pref.global.record_mode", e);
            }
        }
        return 0;
    }

    public static void setRecordMode(int mode) {
        PreferenceService preferenceService = getService();
        if (preferenceService != null) {
            try {
                preferenceService.putInt("pref.global.record_mode", mode);
            } catch (RemoteException e) {
                FileLogger.errorWithThrowable("error update preference: pref.global.record_mode with: " + mode, e);
            }
        }
    }
}
