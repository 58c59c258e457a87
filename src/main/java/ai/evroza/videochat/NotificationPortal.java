/*
 * Manages one foreground notification id, R.id.b5k, shared by call notifications and an optional
 * permanent status notification. The fields active, connected, showPermanent and
 * callNotificationShown together decide what updateNotification shows. A call notification takes
 * priority while active; otherwise the permanent one appears when enabled and active, and in all
 * other cases the service leaves the foreground. The saved preference is read on a background
 * thread at construction, and the synchronized methods serialize state changes with that first
 * update.
 */
package ai.evroza.videochat;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;

import com.dalveno.svc.DalvenoService;
import com.dalveno.ui.DalvenoSplashActivity;
import com.dalveno.utils.notification.NotificationActionReceiver;
import com.dalveno.utils.notification.NotificationCallAcceptAction;
import com.dalveno.utils.notification.NotificationIncomingCallReceiver;

public class NotificationPortal extends NotificationServiceFactory {
    /**
     * Mirrors the saved preference, though refreshPermanentNotification can force it true without
     * saving.
     */
    boolean showPermanent = false;
    /**
     * True from showCallNotification until onCallEnded; while it is set and active,
     * updateNotification leaves the call notification in place.
     */
    boolean callNotificationShown = false;
    /**
     * Last state given to updateNotification; onStateChanged compares against these to skip
     * redundant redraws.
     */
    boolean active = false;
    boolean connected = false;

    final DalvenoService service;

    public NotificationPortal(DalvenoService service) {
        this.service = service;

        new PriorityThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failure reading settings is treated as the permanent notification being
                    // disabled.
                    showPermanent = DataLoader.getSettings().isPermanentEnabled();
                } catch (Throwable t) {
                    showPermanent = false;
                }
                synchronized (NotificationPortal.this) {
                    updateNotification(active, connected);
                }
            }
        }).start();
    }

    @Override
    public void onCallEnded() {
        callNotificationShown = false;
        // Leaves the foreground first, then updateNotification may bring the permanent
        // notification back into the same slot.
        service.stopForegroundCompat(R.id.b5k);

        updateNotification(active, connected);
    }

    /**
     * Nothing happens unless the intent carries a non-empty "intent.extra.peer_hid". A null intent
     * leaves that value empty and returns too, so the flags added below always have an intent to
     * act on.
     */
    @Override
    public void showCallNotification(String hid, String peerHid,String nick, Intent intent) {
        String peerHidRecall = "";
        int action = -1;
        if (intent != null) {
            peerHidRecall = intent.getStringExtra("intent.extra.peer_hid");
            action = intent.getIntExtra("intent.extra.call.action.id", -1);
        }
        if (TextUtils.isEmpty(peerHidRecall)) {
            return;
        }
        ChannelNotificationBuilder builder = ChannelNotificationBuilder.create("Calls");
        callNotificationShown = true;

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // FLAG_CANCEL_CURRENT discards any earlier matching pending intent, so the extras of this
        // call intent are the ones delivered.
        PendingIntent contentIntent = PendingIntent.getActivity(
                service,
                1,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        // Action ids 21002 and 21004 get minimum priority and no action buttons; every other id,
        // including -1 when the extra is missing, gets maximum priority.
        if (action != 21002 && action != 21004) {
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
        } else {
            builder.setPriority(NotificationCompat.PRIORITY_MIN);
        }
        builder.setOngoing(true);
        builder.setTicker(hid);
        builder.setContentTitle(peerHid);
        builder.setContentText(nick);
        builder.setContentIntent(contentIntent);
        builder.setWhen(0L);
        builder.setOnlyAlertOnce(true);
        builder.sound = false;
        builder.vibrate = false;
        builder.setShowWhen(true);
        int yellow = AppContext.get().getResources().getColor(R.color.jc);
        builder.setColor(yellow);

        // Reply, accept and decline buttons are added only on Android N and later, where inline
        // replies through RemoteInput are supported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && action != 21002 && action != 21004) {
            Intent replyIntent = new Intent(AppContext.get(), NotificationActionReceiver.class);
            replyIntent.setAction("ai.evroza.videochat.ACTION_REPLY");
            replyIntent.putExtra("message_thread", peerHidRecall);
            replyIntent.putExtra("extra.incoming.call.reply", true);

            // The peer id's hashCode is the request code for all three broadcasts, which stay
            // separate pending intents because their target classes and actions differ.
            // FLAG_UPDATE_CURRENT keeps the reply's thread extra current.
            PendingIntent replyPendingIntent = PendingIntent.getBroadcast(AppContext.get(), peerHidRecall.hashCode(), replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The typed reply is delivered to the receiver under the "KEY_REPLY" key.
            RemoteInput remoteInput = new RemoteInput.Builder("KEY_REPLY")
                    .build();

            NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(
                    R.drawable.agu, AppContext.get().getResources().getString(R.string.aaq), replyPendingIntent)
                    .addRemoteInput(remoteInput)
                    .setAllowGeneratedReplies(true)
                    .build();

            builder.addAction(replyAction);

            Intent acceptIntent = new Intent(AppContext.get(), NotificationCallAcceptAction.class);
            acceptIntent.setAction("ai.evroza.videochat.ACTION_INCOMING_CALL_ACCEPT");
            PendingIntent acceptPendingIntent = PendingIntent.getBroadcast(AppContext.get(), peerHidRecall.hashCode(), acceptIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            String accept = AppContext.get().getResources().getString(R.string.aam);
            NotificationCompat.Action.Builder builder3 = new NotificationCompat.Action.Builder(0, accept, acceptPendingIntent);
            builder.addAction(builder3.build());

            Intent declineIntent = new Intent(AppContext.get(), NotificationIncomingCallReceiver.class);
            declineIntent.setAction("ai.evroza.videochat.ACTION_INCOMING_CALL_DISMISS");
            PendingIntent declinePendingIntent = PendingIntent.getBroadcast(AppContext.get(), peerHidRecall.hashCode(), declineIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            String decline = AppContext.get().getResources().getString(R.string.aan);
            NotificationCompat.Action.Builder builder4 = new NotificationCompat.Action.Builder(0, decline, declinePendingIntent);
            builder.addAction(builder4.build());
        }

        // Using the shared id replaces the permanent notification for as long as the call lasts.
        service.startForegroundCompat(R.id.b5k, builder.build());
    }

    /**
     * Redraws only when active or connected differs from the last stored state; otherwise it just
     * logs.
     */
    @Override
    public synchronized void onStateChanged(boolean active, boolean connected) {
        if (this.active != active || this.connected != connected) {
            updateNotification(active, connected);
        } else {
            FileLogger.info("svc state not changed: active=" + active + ", connected=" + connected);
        }
    }

    synchronized void updateNotification(boolean active, boolean connected) {
        this.active = active;
        this.connected = connected;

        // The empty branch keeps an ongoing call notification from being overwritten by the
        // permanent one.
        if (callNotificationShown && active) {

        } else {
            FileLogger.info("active: " + active + ", connected: " + connected + ", show: " + showPermanent);

            if (showPermanent && active) {
                ChannelNotificationBuilder builder = ChannelNotificationBuilder.create("Permanent_Notifications");

                // Only the title depends on connectivity; the body text is the same in both
                // states.
                int textId = 0;
                if (connected) {
                    textId = R.string.b94;
                } else {
                    textId = R.string.b95;
                }

                Intent intent = new Intent(service, DalvenoSplashActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                // The activity reads this flag to skip the splash screen when opened from the
                // notification.
                intent.putExtra("dalveno.extra.skip_splash_screen", true);

                PendingIntent contentIntent = PendingIntent.getActivity(service, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                CharSequence title = AppContext.get().getText(textId);
                CharSequence text = AppContext.get().getText(R.string.alo);
                // Minimum priority on Jelly Bean and later keeps the status notification low in
                // the shade.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    builder.setPriority(Notification.PRIORITY_MIN);
                }
                builder.setContentTitle(title);
                builder.setContentText(text);
                builder.setContentIntent(contentIntent);
                builder.setWhen(0L);
                builder.sound = false;
                builder.vibrate = false;

                int yellow = AppContext.get().getResources().getColor(R.color.jc);
                builder.setColor(yellow);

                // If building the notification or entering the foreground throws, the service
                // leaves the foreground instead.
                try {
                    builder.setShowWhen(true);
                    service.startForegroundCompat(R.id.b5k, builder.build());
                } catch (Exception e1) {
                    service.stopForegroundCompat(R.id.b5k);
                }
            } else {
                service.stopForegroundCompat(R.id.b5k);
            }
        }
    }

    @Override
    public void setPermanentShown(boolean show) {
        // The choice is persisted, so a later unforced refreshPermanentNotification reads it back.
        showPermanent = show;
        DataLoader.getSettings().setPermanentEnabled(show);

        updateNotification(active, connected);
    }

    public void refreshPermanentNotification(boolean caseForced) {
        // Forcing applies only on devices that are not legacy. The forced value is not saved, so
        // the next unforced refresh returns to the saved setting.
        if (caseForced && !DeviceInfo.isLegacyDevice()) {
            showPermanent = true;
        } else {
            showPermanent = DataLoader.getSettings().isPermanentEnabled();
        }

        updateNotification(active, connected);
    }

    public boolean isPermanentShown() {
        return showPermanent;
    }
}
