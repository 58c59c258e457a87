/*
 * Posts and cancels notifications, plays a one-off vibration and deletes all notification
 * channels, using NotificationManager instances fetched lazily from the application context. There
 * are two separate static caches. showNotification and cancelNotification fill and use
 * notificationManager, while getNotificationManager, which ChannelRegistry also calls, fills
 * cachedManager.
 */
package ai.evroza.videochat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;
import android.text.TextUtils;

import java.util.List;

public class NotificationManagers {
    private static NotificationManager notificationManager;

    /**
     * A null builder is logged and ignored, and any exception while posting is printed and
     * swallowed, so callers get no failure signal.
     */
    public static void showNotification(final ChannelNotificationBuilder builder) {
        if (builder == null){
            Logger.info("YcNotificationBuilder is null,can not notify notification");
            return;
        }
        try {
            Context context = AppContext.getContext();
            if (notificationManager == null) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
                builder.post(notificationManager);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty or null tag cancels by id alone; otherwise the notification must match both the tag
     * and the id. Exceptions are printed and swallowed.
     */
    public static void cancelNotification(int id, String tag) {
        try {
            Context context = AppContext.getContext();
            if (notificationManager == null) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            if (TextUtils.isEmpty(tag)) {
                notificationManager.cancel(id);
            } else {
                notificationManager.cancel(tag, id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void cancelNotificationById(int id) {
        cancelNotification(id, null);
    }


    /**
     * Plays the shared vibration pattern once, because a repeat index of -1 means no repeat. Any
     * failure, including a missing vibrator, is only logged.
     */
    public static void vibrate2() {
        try {
            Vibrator vibrator = (Vibrator) AppContext.getContext().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(ChannelNotificationBuilder.vibratePattern, -1);
        } catch (Throwable e) {
            Logger.infoWithThrowable("do Vibrate error", e);
        }
    }

    static NotificationManager cachedManager;

    /**
     * Returns true below Android O or when no channels exist. Returns false when no manager is
     * available or a deletion throws; the loop stops at that first failure and channels deleted
     * before it stay deleted.
     */
    public static boolean deleteAllChannels() {
        boolean result = true;
        if (!BuildChecker.isOreoOrLater()) {
            return result;

        }
        NotificationManager notificationManager = getNotificationManager(AppContext.getContext());
        if (notificationManager == null) {
            return false;
        }
        List<NotificationChannel> notificationChannels = notificationManager.getNotificationChannels();
        if (notificationChannels == null || notificationChannels.isEmpty()) {
            return result;

        }
        for (NotificationChannel mNotificationChannel : notificationChannels) {
            try {
                notificationManager.deleteNotificationChannel(mNotificationChannel.getId());
            } catch (Throwable e) {
                result = false;
                Logger.infoWithThrowable("Delete notification channel error!", e);
                break;
            }
        }

        return result;
    }

    /**
     * If the lookup throws, the error is logged and null is returned. The next call tries again
     * because the cache is still empty.
     */
    public static NotificationManager getNotificationManager(Context context) {
        if (cachedManager == null) {
            try {
                cachedManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            } catch (Throwable e) {
                Logger.infoWithThrowable("get Notification manager error", e);
            }
        }
        return cachedManager;
    }
}
