/*
 * Creates and removes Android notification channels whose ids encode the channel type, sound,
 * vibration and importance, so each distinct combination of settings gets its own channel.
 * createDefaultChannels seeds seven fixed types through createChannel. createChannel skips any
 * type whose display name already has a channel, and records the defaults it applied in
 * UserPreferences. createCustomChannel builds a channel from explicit sound, vibration and
 * priority choices without checking for an existing one, and deleteChannelsByPrefix removes
 * channels by id prefix. Below Android O nothing is created or deleted.
 */
package ai.evroza.videochat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.List;

public class ChannelRegistry {
    /**
     * Must run off the UI thread, which ThreadUtils checks first. All descriptions are empty, and
     * every type uses IMPORTANCE_HIGH except Permanent_Notifications, which uses
     * IMPORTANCE_DEFAULT.
     */
    public static void createDefaultChannels(Context context) {
        ThreadUtils.ensureNonUiThread();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(context, "Messages", "", NotificationManager.IMPORTANCE_HIGH);
            createChannel(context, "Groups", "", NotificationManager.IMPORTANCE_HIGH);
            createChannel(context, "Calls", "", NotificationManager.IMPORTANCE_HIGH);
            createChannel(context, "Notification", "", NotificationManager.IMPORTANCE_HIGH);
            createChannel(context, "Friends_Request", "", NotificationManager.IMPORTANCE_HIGH);
            createChannel(context, "Friends_Recommendations", "", NotificationManager.IMPORTANCE_HIGH);
            createChannel(context, "Permanent_Notifications", "", NotificationManager.IMPORTANCE_DEFAULT);

        }

    }

    /**
     * Returns the new channel id, or null below Android O, when no NotificationManager is
     * available, or when a channel with the same display name already exists. The id has the form
     * type&defaultNotificationUri&importance; for example Messages at IMPORTANCE_HIGH (4) gives
     * "Messages&", then the default notification URI, then "&4".
     */
    public static String createChannel(Context context,
                                       String channelType,
                                       String channelDescription,
                                       int channelImportance
                                       ) {
        String id = null;
        String channelName = ChannelNotificationBuilder.channelName(channelType, context);
        // This format matches the ids createCustomChannel builds when audio and vibration are both
        // on and no custom ringtone is given.
        id = channelType + "&" + RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) + "&" + channelImportance;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int channelImportanceFromString = channelImportance;
            NotificationManager mNotificationManager = NotificationManagers.getNotificationManager(AppContext.getContext());
            if (mNotificationManager == null){
                return null;
            }
            boolean hasChannel = false;
            List<NotificationChannel> notificationChannels = mNotificationManager.getNotificationChannels();
            for (NotificationChannel mNotificationChannel : notificationChannels) {
                // Matching is by display name, not id, so an existing channel of this type with
                // other sound or importance settings still counts as present and nothing new is
                // made. An empty name never matches, so in that case a channel is always created.
                if (!TextUtils.isEmpty(channelName) && channelName.equals(mNotificationChannel.getName())) {
                    hasChannel = true;
                    break;
                }
            }
            if (hasChannel) {
                return null;
            }
            // String form of the default notification URI, stored below as the custom ringtone for
            // Messages and Groups.
            String tt = Settings.System.DEFAULT_NOTIFICATION_URI.toString();
            UserPreferences userPreferences = ServiceLocator.getUserSettings();
            AudioAttributes attributes = new AudioAttributes.Builder()
                                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                                    .build();
            final NotificationChannel adminChannel = new NotificationChannel(id, channelName, channelImportanceFromString);
            adminChannel.setDescription(channelDescription);
            adminChannel.enableVibration(true);
            adminChannel.setVibrationPattern(ChannelNotificationBuilder.vibratePattern);
            adminChannel.setLockscreenVisibility(1);
            adminChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI,attributes);

            // Preferences are written only when a channel is actually created, so they start out
            // matching it: vibration and audio on, plus the default ringtone and priority true for
            // Messages and Groups.
            if (userPreferences != null){
                userPreferences.setVibraNotifyEnabled(channelType, true);
                userPreferences.setEnabledAudioNotify(true);
                if ("Messages".equals(channelType)) {
                    userPreferences.setMessageCustomRingtone(tt);
                    userPreferences.setMessageChannelPriority(true);
                }else if ("Groups".equals(channelType)) {
                    userPreferences.setGroupCustomRingtone(tt);
                    userPreferences.setGroupChannelPriority(true);
                }
            }

            NotificationManager mNotificationManager1 = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            mNotificationManager1.createNotificationChannel(adminChannel);
            return id;
        }
        return null;
    }

    /**
     * Priority true maps to IMPORTANCE_HIGH and false to IMPORTANCE_DEFAULT. No existence check is
     * made, and the platform keeps a channel's sound and vibration fixed once it is created, so
     * reusing an existing id changes nothing but the name.
     */
    public static void createCustomChannel(Context context,
                                           String channelType,
                                           boolean innerNotifyEnabled,
                                           boolean enabledAudioNotify,
                                           String groupCustomRingtone,
                                           boolean channelPriority){
        String channelName = ChannelNotificationBuilder.channelName(channelType, context);
        int channelImportanceFromString = channelPriority ? NotificationManager.IMPORTANCE_HIGH:NotificationManager.IMPORTANCE_DEFAULT;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = null;
            // The id encodes the choice. Audio and vibration together give
            // type&ringtone&importance, audio alone gives type&ringtone&vibrate&importance,
            // vibration alone gives type&sound&importance, and neither gives
            // type&silent&importance. The ringtone is groupCustomRingtone, or the default
            // notification URI when that is empty; for example Groups with both on, no ringtone
            // and priority true gives "Groups&", then the default URI, then "&4".
            if (enabledAudioNotify || innerNotifyEnabled) {
                //正常的声音和震动
                id = !innerNotifyEnabled ?
                                            channelType + "&" + (!TextUtils.isEmpty(groupCustomRingtone) ? groupCustomRingtone : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))  + "&vibrate&" + channelImportanceFromString
                                            :!enabledAudioNotify? channelType + "&sound&" + channelImportanceFromString
                                            : channelType + "&" + (!TextUtils.isEmpty(groupCustomRingtone) ? groupCustomRingtone : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)) + "&" + channelImportanceFromString;
            } else {
                //静音
                id = channelType + "&silent&" + channelImportanceFromString;
            }
            NotificationChannel adminChannel = new NotificationChannel(id, channelName, channelImportanceFromString);
            AudioAttributes attributes = new AudioAttributes.Builder()
                                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                                    .build();
            // With audio on, a non-empty ringtone is parsed as a URI, "none" removes the sound,
            // and an empty one leaves the platform's default channel sound in place. With audio
            // off the sound is always removed.
            if (enabledAudioNotify) {
                if (!TextUtils.isEmpty(groupCustomRingtone)) {
                    if (!"none".equals(groupCustomRingtone)) {
                        adminChannel.setSound(Uri.parse(groupCustomRingtone),attributes);
                    } else {
                        adminChannel.setSound(null,attributes);
                    }
                }
            } else {
                adminChannel.setSound(null,attributes);
            }
            if (innerNotifyEnabled) {
                //自定义震动
                adminChannel.enableVibration(true);
                adminChannel.setVibrationPattern(ChannelNotificationBuilder.vibratePattern);
            } else {
                adminChannel.enableVibration(false);
                adminChannel.setVibrationPattern(null);
            }
            adminChannel.setLockscreenVisibility(1);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(adminChannel);

        }
    }

    /**
     * Since ids here begin with the channel type and "&", a prefix such as "Groups&" removes every
     * variant of one type. Returns true below Android O, when there are no channels, or when all
     * deletions succeed. Returns false when no manager is available or a deletion throws; in that
     * case the loop stops and earlier deletions remain.
     */
    public static boolean deleteChannelsByPrefix(String prefix) {
        boolean result = true;
        if (!BuildChecker.isOreoOrLater()) {
            return result;
        }
        NotificationManager notificationManager = NotificationManagers.getNotificationManager(AppContext.getContext());
        if (notificationManager == null) {
            return false;
        }
        List<NotificationChannel> notificationChannels = notificationManager.getNotificationChannels();
        if (notificationChannels == null || notificationChannels.isEmpty()) {
            return result;
        }
        for (NotificationChannel mNotificationChannel : notificationChannels) {
            try {
                String group = mNotificationChannel.getId();
                if (!TextUtils.isEmpty(group)) {
                    if (group.startsWith(prefix)) {
                        notificationManager.deleteNotificationChannel(group);
                    }
                }
            } catch (Throwable e) {
                result = false;
                break;
            }
        }
        return result;
    }

}
