package ai.evroza.videochat;

/**
 * AppInfo under the name most callers use.
 */
public class PackageHelper extends AppInfo {

    public static String getPackageName() {
        return getPackageName2();
    }

    /** Notifications stay while the screen is locked, since the user has not seen them yet. */
    public static boolean shouldKeepNotifications() {
        return isScreenLocked();
    }
}
