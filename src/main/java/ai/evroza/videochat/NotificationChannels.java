package ai.evroza.videochat;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.util.List;

/**
 * Creates and removes the app's notification channels. A channel's id is its base id followed by
 * its sound, vibration and importance, the same scheme ChannelNotificationBuilder looks them up by,
 * because those settings can't change once a channel exists.
 */
public class NotificationChannels {

    private static final String[] BASE_IDS = {
            "Calls", "Friends_Request", "Groups", "Friends_Recommendations", "Messages",
            "Notification", "Permanent_Notifications"
    };

    private NotificationChannels() {
    }

    public static void createDefaultChannels(Context context) {
        if (context == null || !BuildChecker.isAtLeastOreo()) {
            return;
        }
        for (String baseId : BASE_IDS) {
            boolean important = "Calls".equals(baseId) || "Messages".equals(baseId) || "Groups".equals(baseId);
            createCustomChannel(context, baseId, true, true, null, important);
        }
    }

    public static void deleteChannelsByPrefix(String prefix) {
        if (TextUtils.isEmpty(prefix) || !BuildChecker.isAtLeastOreo()) {
            return;
        }
        deleteChannels(prefix);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static void deleteChannels(String prefix) {
        NotificationManager manager = getManager(AppContext.getContext());
        if (manager == null) {
            return;
        }
        List<NotificationChannel> channels = manager.getNotificationChannels();
        if (channels == null) {
            return;
        }
        for (NotificationChannel channel : channels) {
            String id = channel.getId();
            if (id.equals(prefix) || id.startsWith(prefix + "&")) {
                manager.deleteNotificationChannel(id);
            }
        }
    }

    public static void createCustomChannel(Context context, String baseId, boolean vibrate, boolean sound,
                                           String soundUri, boolean important) {
        if (context == null || !BuildChecker.isAtLeastOreo()) {
            return;
        }
        createChannel(context, baseId, vibrate, sound, soundUri, important);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static void createChannel(Context context, String baseId, boolean vibrate, boolean sound,
                                      String soundUri, boolean important) {
        NotificationManager manager = getManager(context);
        if (manager == null) {
            return;
        }
        int importance = important ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT;
        Uri uri = !TextUtils.isEmpty(soundUri) ? Uri.parse(soundUri)
                : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String id;
        if (!sound && !vibrate) {
            id = baseId + "&silent&" + importance;
        } else if (!vibrate) {
            id = baseId + "&" + uri + "&vibrate&" + importance;
        } else if (!sound) {
            id = baseId + "&sound&" + importance;
        } else {
            id = baseId + "&" + uri + "&" + importance;
        }
        NotificationChannel channel = new NotificationChannel(id,
                ChannelNotificationBuilder.channelName(baseId, context), importance);
        channel.enableVibration(vibrate);
        if (sound) {
            channel.setSound(uri, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        } else {
            channel.setSound(null, null);
        }
        manager.createNotificationChannel(channel);
    }

    private static NotificationManager getManager(Context context) {
        if (context == null) {
            return null;
        }
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
