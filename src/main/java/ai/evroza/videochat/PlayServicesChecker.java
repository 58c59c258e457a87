package ai.evroza.videochat;

import android.content.Context;
import android.telephony.TelephonyManager;

public class PlayServicesChecker {
    public static boolean playServicesFailed;
    private static TelephonyManager telephonyManager;

    public static boolean isPlayServicesAvailable() {
        // Once playServicesFailed is set, availability is never checked again.
        if (playServicesFailed) {
            return false;
        }

        return checkPlayServices();
    }

    public static boolean checkPlayServices() {
        // Only status 0 counts as available. Any exception maps to the nonzero 9, so a failed
        // check reports unavailable.
        int status = 0;
        try {
            Context ctxt = AppContext.get();
            status = PlayServicesAvailability
                    .getInstance()
                    .isGooglePlayServicesAvailable(ctxt);
        } catch (Throwable ex) {
            FileLogger.errorWithThrowable("unable to check google play", ex);
            status = 9;
        }
        return status == 0;
    }
}
