package ai.evroza.videochat;

import android.content.pm.PackageManager;

/**
 * Whether Google Play services (maps, location) is installed and enabled on this device.
 */
public final class PlayServices {
    private static final String GMS_PACKAGE = "com.google.android.gms";

    private PlayServices() {
    }

    public static boolean checkPlayServices() {
        try {
            return AppContext.getContext().getPackageManager()
                    .getApplicationInfo(GMS_PACKAGE, 0).enabled;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return false;
        }
    }
}
