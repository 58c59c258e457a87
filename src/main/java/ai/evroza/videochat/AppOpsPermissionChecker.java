/*
 * Checks a permission in two stages, the runtime grant and then the app-op mapped to it, noting
 * the op against a package; the two shortcuts fill in this process or the Binder caller.
 */
package ai.evroza.videochat;

import android.support.v4.app.AppOpsManagerCompat;
import android.content.Context;
import android.os.Binder;
import android.os.Process;

public final class AppOpsPermissionChecker {

    /**
     * Returns -1 if the grant fails or the uid has no package, -2 if the app-op is refused,
     * otherwise 0; permissions with no app-op pass on the grant alone.
     */
    public static int checkPermissionOp(Context context, String permission, int pid, int uid, String packageName) {
        if (context.checkPermission(permission, pid, uid) == -1) {
            return -1;
        } else {
            String op = AppOpsManagerCompat.permissionToOp(permission);
            if (op == null) {
                return 0;
            } else if (packageName == null) {
                // With no package name given, the first package sharing the uid is used.
                String[] packages = context.getPackageManager().getPackagesForUid(uid);
                if (packages != null && packages.length > 0) {
                    packageName = packages[0];
                } else {
                    return -1;
                }
            }

            return AppOpsManagerCompat.noteProxyOp(context, op, packageName) != 0 ? -2 : 0;
        }
    }

    public static int checkPermission(Context context, String permission) {
        return checkPermissionOp(context, permission, Process.myPid(), Process.myUid(), context.getPackageName());
    }

    public static int checkCallingPermission(Context context, String permission) {
        String packageName = null;
        // Only a same-process caller gets this app's package; other callers pass null so it is
        // looked up from their uid.
        if (Binder.getCallingPid() == Process.myPid()) {
            packageName = context.getPackageName();
        }

        return checkPermissionOp(context, permission, Binder.getCallingPid(), Binder.getCallingUid(), packageName);
    }
}
