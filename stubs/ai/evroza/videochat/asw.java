// Stand-in for Play services' GoogleApiAvailability (shrunk name): reports whether the Play services package is installed.
package ai.evroza.videochat;

import android.content.Context;
import android.content.pm.PackageManager;

public class asw {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private static final asw INSTANCE = new asw();

    /** getInstance(). */
    public static asw a() {
        return INSTANCE;
    }

    /** isGooglePlayServicesAvailable(context): 0 when installed, else SERVICE_MISSING. */
    public int a(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return SERVICE_MISSING;
        }
    }

    /** isUserResolvableError(code): missing, out of date, disabled or invalid services. */
    public boolean a(int errorCode) {
        return errorCode == 1 || errorCode == 2 || errorCode == 3 || errorCode == 9;
    }
}
