package ai.evroza.videochat;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/**
 * Checks whether the app holds a permission.
 */
public class SelfPermissionChecker {

    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
