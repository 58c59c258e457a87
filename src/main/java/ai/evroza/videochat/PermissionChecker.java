package ai.evroza.videochat;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/**
 * Checks whether the app holds a permission (PackageManager.PERMISSION_GRANTED or DENIED).
 */
public class PermissionChecker {

    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    public static int checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
