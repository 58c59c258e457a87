package ai.evroza.videochat;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import java.io.File;

/**
 * The app's directories on every external storage volume, and the storage permission check.
 */
public class ExternalDirs {

    /** The app's directory of that name on each mounted volume (null entries dropped). */
    public static File[] getExternalDirs(Context context, String name) {
        File[] dirs = ContextCompat.getExternalFilesDirs(context, name);
        int count = 0;
        for (File d : dirs) {
            if (d != null) {
                count++;
            }
        }
        File[] result = new File[count];
        int i = 0;
        for (File d : dirs) {
            if (d != null) {
                result[i++] = d;
            }
        }
        return result;
    }

    public static File[] getDirs(Context context, String name) {
        return getExternalDirs(context, name);
    }

    public static int checkPermission(Context context, String permission) {
        return AppOpsPermissionChecker.checkPermission(context, permission);
    }
}
