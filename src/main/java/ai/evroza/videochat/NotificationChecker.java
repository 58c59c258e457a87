/*
 * Checks whether the application may post notifications. It picks the method by API level: the
 * NotificationManager query from API 24, a reflective AppOpsManager check on API 19 to 23, and
 * true below 19.
 */
package ai.evroza.videochat;

import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public final class NotificationChecker {

    private static Set<String> ids = new HashSet<>();

    private static final Object lock = new Object();
    private static final Object instanceLock = new Object();

    private final Context context;
    private final NotificationManager notificationManager;


    /**
     * Builds a new checker on each call.
     */
    public static NotificationChecker from(Context context) {
        return new NotificationChecker(context);
    }

    private NotificationChecker(final Context context) {
        this.context = context;
        notificationManager =
                (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Checks if notifications are enabled for the application. On API < 19 it will always return {@code true}.
     *
     * @return {@code true} if the notifications are enabled for your application. Otherwise {@code false}.
     */
    public boolean isEnabled() {
        final boolean enabled;

        // From API 24 the public NotificationManager query is used directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            enabled = notificationManager.areNotificationsEnabled();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            final ApplicationInfo appInfo = context.getApplicationInfo();
            final String pkg = context.getApplicationContext().getPackageName();
            final int uid = appInfo.uid;

            try {
                // On API 19 to 23 the check goes through AppOpsManager by reflection: it reads the
                // OP_POST_NOTIFICATION constant and calls checkOpNoThrow for this uid and package.
                final Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
                final Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
                final Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

                // The field is static, so the argument to get is ignored.
                final int value = (int) opPostNotificationValue.get(Integer.class);
                enabled = (int) checkOpNoThrowMethod.invoke(appOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED;
            } catch (final ClassNotFoundException | NoSuchMethodException | NoSuchFieldException |
                    InvocationTargetException | IllegalAccessException | RuntimeException e) {
                // If any reflective step fails, notifications are reported as enabled.
                return true;
            }
        } else {
            return true;
        }

        return enabled;
    }



}
