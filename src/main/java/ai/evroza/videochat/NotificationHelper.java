package ai.evroza.videochat;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dalveno.data.entry.AlarmEvent;
import com.dalveno.data.entry.SilentRemindEntry;
import com.dalveno.ui.DalvenoMainActivity;

/**
 * NotificationManagers under the name most callers use, with the friend notifications of
 * SessionNotifier and the simple titled notifications.
 */
public class NotificationHelper extends NotificationManagers {

    public static void notifyNewFriends(String[] hids) {
        SessionNotifier.notifyNewFriends(hids);
    }

    public static void notifyFriendRecommend(String title, String[] accounts) {
        SessionNotifier.notifyFriendRecommend(title, accounts);
    }

    public static void notifyFriendRequest(String title, String[] requests) {
        SessionNotifier.notifyFriendRequest(title, requests);
    }

    /** Posts a plain notification in the general channel; it goes away when tapped. */
    public static void showNotificationWithTag(String tag, int id, String title, String text, String ticker,
                                               PendingIntent intent) {
        ChannelNotificationBuilder builder = ChannelNotificationBuilder.create("Notification");
        builder.tag = tag;
        builder.notificationId = id;
        builder.title = title;
        builder.contentText = text;
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setTicker(ticker);
        builder.setContentIntent(intent);
        builder.setAutoCancel(true);
        showNotification(builder);
    }

    /** Reminds the user to write again once the silent period since the last sent message is over. */
    public static void handleSilentRemindAlarm(AlarmEvent event) {
        ServerIndex index = UserDataManager.getServerIndex();
        SilentRemindEntry entry = index == null ? null : index.getSilentRemindEntry();
        if (entry == null || entry.remindTime <= 0 || System.currentTimeMillis() < entry.remindTime) {
            return;
        }
        Context context = AppContext.getContext();
        Intent main = new Intent(context, DalvenoMainActivity.class);
        main.putExtra("from", "silent_remind");
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(context, R.string.silent_remind_title, main,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title = context.getString(R.string.silent_remind_title);
        String text = context.getString(R.string.silent_remind_text);
        showNotificationWithTag("silent_remind", R.string.silent_remind_title, title, text, text, pi);
        entry.remindTime = -1L;
        index.setSilentRemindEntry(entry);
    }
}
