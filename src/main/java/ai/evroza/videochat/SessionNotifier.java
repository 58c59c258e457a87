/*
 * Builds and posts Android notifications for new messages, missed calls, conversations, new
 * friends, friend requests and friend recommendations. Each public notify method first checks
 * foreground state, screen lock, silent hours or the open screen to decide whether to post at all
 * and whether to add an in-app vibration. It then hands off to a private post method that picks a
 * channel name, applies vibration, ringtone and priority from the user settings, fills a
 * ChannelNotificationBuilder and passes it to NotificationManagers.showNotification. Message text
 * comes from buildMessagePreview, which walks a thread's message chain back from its header entry.
 * State shared across calls is the static lastNotifyTime throttle, a lazily created time
 * formatter, and tag sets kept in global preferences for message, conversation and missed-call
 * notifications.
 */
package ai.evroza.videochat;

import android.support.v4.app.RemoteInput;
import android.support.v4.app.NotificationCompat;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.dalveno.data.entry.ClientBindEntry;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.GroupOwnerChangeEntry;
import com.dalveno.library.entry.GroupVerificationEntry;
import com.dalveno.library.entry.HashSetEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.ui.DalvenoCallActivity;
import com.dalveno.ui.DalvenoContainerActivity;
import com.dalveno.ui.DalvenoMainActivity;
import com.dalveno.ui.conversation.ConversationActivity;
import com.dalveno.utils.notification.NotificationAcceptAction;
import com.dalveno.utils.notification.NotificationActionReceiver;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Stack;
import java.util.TimeZone;

/**
 * Send notifications to user.
 */
public class SessionNotifier {

    /**
     * Uptime in milliseconds of the last message notification allowed to keep its sound and
     * vibration flags. postMessageNotification reads it and moves it forward, so alerts for
     * messages arriving close together are spaced at least 500 ms apart. The starting value of -1
     * lets the first check pass once uptime is above 499 ms.
     */
    static long lastNotifyTime = -1L;

    /**
     * Decides whether the in-app vibration should fire for one settings key such as
     * "Notification", "Groups", "Messages", "Friends_Request" or "Friends_Recommendations". It
     * returns false in silent ringer mode or when no user settings are loaded; otherwise it
     * returns that key's vibration setting. Because ensureNonUiThread is called first, any caller
     * that reaches this method must be running off the UI thread.
     */
    private static boolean isChannelEnabled(String type) {
        ThreadUtils.ensureNonUiThread();
        // Silent ringer mode wins over every per-key setting, so nothing vibrates in-app while the
        // phone is set to silent.
        if (isSilentMode()) {
            return false;
        } else {
            AppSettings settings = ServiceLocator.getUserSettings();
            // A missing settings object counts as disabled rather than enabled.
            return settings != null ? settings.isVibraNotifyEnabled(type) : false;
        }
    }
    
    /**
     * Entry point for newly added friends. The foreground check only decides whether to add the
     * in-app vibration. The notification itself is posted on both paths, so a backgrounded app or
     * a locked screen gets the same notification without the extra buzz. After posting, an open
     * profile screen for one of these accounts is asked to recheck its friend state.
     */
    public static void notifyNewFriends(String... newFriends) {
        // Returning on null or empty input also keeps newFriends[0] within range in
        // showNewFriendsNotification.
        if (newFriends == null || newFriends.length == 0) {
            return;
        }
        Context context = AppContext.getContext();
        // The app must be on top of the task stack and the screen must be unlocked before the
        // immediate vibration is added; the channel check then applies the silent-mode rule as
        // well.
        if (PackageHelper.isTopApp(context, PackageHelper.getPackageName()) && !PackageHelper.isScreenLocked()) {
            if (isChannelEnabled("Notification")) {
                NotificationManagers.vibrate2();
            }
            showNewFriendsNotification(context, newFriends);
        } else {
            showNewFriendsNotification(context, newFriends);
        }
        
        // Runs after the notification has been posted, whichever branch was taken.
        clearIfCurrentChat(newFriends);
    }
    
    /**
     * The text is based on the first account only. One new friend gives a single notification
     * naming that contact; more than one gives a summary that names the first contact and passes
     * the total as a string, for example "3" for three accounts. If the first account has no
     * contact entry, nothing is posted. The "Auto" source branch builds the same text and also
     * logs the count.
     */
    private static void showNewFriendsNotification(Context context, String[] newFriends) {
        // This analytics event is logged before any check, so it fires even when no notification
        // ends up being posted.
        Analytics.logEventWithParam(AppContext.getContext(), "friends_recommend", "add_fri_notification", "default");
        ContactManager cm = ServiceLocator.getContactManager();
        // Only the first account is looked up; the other accounts add to the count but are never
        // resolved to contacts.
        ContactEntry entry = cm.getContact(newFriends[0]);
        
        if (newFriends != null && newFriends.length > 0) {
            FileLogger.info("newFriends.length:" + newFriends.length);
            for (int i = 0; i < newFriends.length; i++) {
                FileLogger.info("friends:" + newFriends[i]);
            }
        }
        
        // Without a contact entry for the first account, none of the branches below runs.
        if (entry != null) {
            if ("Auto".equals(entry.source)) {
                int newFriendCount = newFriends != null ? newFriends.length : 0;
                FileLogger.info("newFriendCount:" + newFriendCount);
                // A count of exactly 1 picks the single-friend text with g7; any count above 1
                // falls to the summary text with g0 and the count.
                if (newFriendCount == 1) {
                    String name = entry.getMaskedDisplayName();
                    final String title = context.getString(R.string.g1);
                    final String msgContent = context.getString(R.string.g7, name);
                    
                    postSingleNewFriend(entry.account, context, title, msgContent);
                } else if (newFriendCount > 1) {
                    String name = entry.getMaskedDisplayName();
                    final String title = context.getString(R.string.g1);
                    final String msgContent = context.getString(R.string.g0, name,
                            String.valueOf(newFriendCount));

                    postNewFriendsSummary(context, title, msgContent);
                }
            } else {
                // Same text and posting as the "Auto" branch above, without the count log line.
                int newFriendCount = newFriends != null ? newFriends.length : 0;
                if (newFriendCount == 1) {
                    String name = entry.getMaskedDisplayName();
                    final String title = context.getString(R.string.g1);
                    final String msgContent = context.getString(R.string.g7, name);

                    postSingleNewFriend(entry.account, context, title, msgContent);
                } else if (newFriendCount > 1) {
                    String name = entry.getMaskedDisplayName();
                    final String title = context.getString(R.string.g1);
                    final String msgContent = context.getString(R.string.g0, name,
                            String.valueOf(newFriendCount));

                    postNewFriendsSummary(context, title, msgContent);
                }
            }
        }
    }
    
    /**
     * Checks whether the profile screen currently showing belongs to one of the new friends. The
     * loop stops at the first match. If there is a match, checkFriendAdded is posted to the main
     * thread instead of being called on the caller's thread.
     */
    private static void clearIfCurrentChat(String[] newFriends) {
        final ProfileFragment profile = ProfileFragment.getInstance();
        // No profile instance, or one whose activity is gone, means there is nothing to refresh.
        if (profile == null || profile.isActivityGone()) {
            return;
        }
        
        final String profileAccount = profile.getAccount();
        // A profile without an account can never match, so the scan is skipped.
        if (TextUtils.isEmpty(profileAccount)) {
            return;
        }
        
        boolean isProfileAccountChanged = false;
        // A null array gives a count of 0, so the loop body never runs.
        int count = newFriends != null ? newFriends.length : 0;
        for (int i = 0; i < count && !isProfileAccountChanged; ++i) {
            if (profileAccount.equals(newFriends[i])) {
                isProfileAccountChanged = true;
            }
        }
        
        if (isProfileAccountChanged) {
            // The fragment reference is captured as final so the Runnable can use it once it runs
            // on the main thread.
            ThreadDispatcher.postToMain(new Runnable() {
                @Override
                public void run() {
                    profile.checkFriendAdded();
                }
            });
        }
    }
    
    /**
     * Posts the notification for exactly one new friend under id b5c. Tapping it opens the main
     * activity, with extras naming the contact. Sound, vibration and priority come from the user
     * settings using the shared channel rules below.
     */
    private static void postSingleNewFriend(String account ,Context context,
            String title, String msgContent) {
        FileLogger.info("send new friends single");
        Intent intent = new Intent(context, DalvenoMainActivity.class);

        // The main activity reads these three extras to route the tap to the new contact,
        // identified by contact_hid.
        intent.putExtra("from", "new_contact");
        intent.putExtra("evbenex_arrive_notify_type", "evbenex_arrive_notify_type-new-friend");
        intent.putExtra("contact_hid", account);

        // PendingIntent identity ignores extras. This intent therefore resolves to the same
        // PendingIntent as the other request-code-0 intents in this class that target the main
        // activity with no action, and FLAG_UPDATE_CURRENT keeps the extras of whichever of them
        // was built most recently.
        PendingIntent contentIntent = PendingIntent.getActivity(context, /*requestCode*/0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        
        // Cancels the multi-friend summary, which postNewFriendsSummary posts under b5b. The
        // summary cancels b5c in turn, so the single and summary notifications replace each other
        // instead of stacking.
        NotificationManagers.cancelNotificationById(R.id.b5b);
        ChannelNotificationBuilder builder = null;
        boolean muted = false;
        AppSettings config = null;
        int priority = Notification.PRIORITY_MAX;
        // When usesNotificationChannels is true, only the builder's vibrate and sound flag fields
        // are set, and the channel is "Friends_Request". Otherwise the "Messages" settings are
        // applied directly through pattern, ringtone and priority.
        if (DeviceInfo.usesNotificationChannels()) {
            builder = ChannelNotificationBuilder.create("Friends_Request");
            config = ServiceLocator.getUserSettings();
            if (config != null) {
                // Vibration here follows the "Notification" settings key even though the channel
                // is named "Friends_Request".
                builder.vibrate = config.isVibraNotifyEnabled("Notification");
                builder.sound = config.isEnabledAudioNotify();
            }
        } else {
            builder = ChannelNotificationBuilder.create("Messages");
            config = ServiceLocator.getUserSettings();
            if (config != null) {
                boolean vibraEnable = config.isVibraNotifyEnabled("Messages");
                boolean soundAudioNotifyEnabled = config.isEnabledAudioNotify();
                // The ringtone string follows one rule throughout this class. "none" becomes a
                // null Uri, which means no sound. An empty or null string falls back to the system
                // default notification sound. Any other value is parsed as a Uri.
                String customRingtone = config.getMessageCustomRingtone();
                Uri customRingtoneUri;
                if (!TextUtils.isEmpty(customRingtone)) {
                    customRingtoneUri = "none".equals(customRingtone)
                            ? null : Uri.parse(customRingtone);
                } else {
                    customRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }
                builder.vibrate = vibraEnable;
                builder.sound = soundAudioNotifyEnabled;
                // soundUri receives the raw setting string, not the parsed Uri, so "none" or an
                // empty value is passed through as it is.
                builder.soundUri = customRingtone;

                // ChannelNotificationBuilder.vibratePattern is used when vibration is on; a null
                // pattern clears vibration.
                if (vibraEnable) {
                    builder.setVibrate(ChannelNotificationBuilder.vibratePattern);
                } else {
                    builder.setVibrate((long[]) null);
                }
                if (soundAudioNotifyEnabled) {
                    builder.setSound(customRingtoneUri, AudioManager.STREAM_NOTIFICATION);
                } else {
                    builder.setSound((Uri) null);
                }
                // Muted means vibration is off and the ringtone is explicitly "none". Turning
                // audio off only through isEnabledAudioNotify does not count. For example,
                // vibration off with an empty ringtone is not muted, because empty falls back to
                // the default sound.
                muted = !vibraEnable && "none".equals(customRingtone);

                // PRIORITY_MAX when the message channel priority setting is on, PRIORITY_DEFAULT
                // otherwise. With channels, or with no settings, it stays at PRIORITY_MAX.
                priority = config.isMessageChannelPriority() ? Notification.PRIORITY_MAX : Notification.PRIORITY_DEFAULT;
            }
        }

        builder.setContentTitle((CharSequence) title);
        builder.setContentText((CharSequence) msgContent);
        // The sub text repeats the body text.
        builder.setSubText((CharSequence) msgContent);
        builder.setShowWhen(true);
        builder.setWhen(System.currentTimeMillis());
        // Before Android O, a muted notification also has its defaults field set to the value 10.
        // From O onward this call is skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (muted) {
                builder.setDefaults(10);
            }
        }
        builder.setPriority(priority);
        builder.setContentIntent(contentIntent);

        // Must differ from b5b so that the cancel at the top of postNewFriendsSummary removes only
        // this single-friend notification.
        builder.notificationId = R.id.b5c;
        builder.setAutoCancel(true);
        NotificationManagers.showNotification(builder);
    }
    
    /**
     * Same channel, ringtone and priority setup as postSingleNewFriend. The differences are that
     * the intent carries only the "from" extra, that the single-friend notification at b5c is
     * cancelled first, and that this one is posted under b5b.
     */
    private static void postNewFriendsSummary(Context context,
            String title, String msgContent) {
        
        FileLogger.info("send new friends impl");
        Intent intent = new Intent(context, DalvenoMainActivity.class);

        intent.putExtra("from", "new_contact");
        
        // Shares its PendingIntent with the other request-code-0 intents to the main activity, as
        // in postSingleNewFriend. Because this intent sets only "from", other extras already on
        // that shared PendingIntent are replaced.
        PendingIntent contentIntent = PendingIntent.getActivity(context, /*requestCode*/0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        
        // Clears the single-friend notification so that only the summary remains visible.
        NotificationManagers.cancelNotificationById(R.id.b5c);
        ChannelNotificationBuilder builder = null;
        AppSettings config = null;
        int priority = Notification.PRIORITY_MAX;
        boolean muted = false;
        if (DeviceInfo.usesNotificationChannels()) {
            builder = ChannelNotificationBuilder.create("Friends_Request");
            config = ServiceLocator.getUserSettings();
            if (config != null) {
                builder.vibrate = config.isVibraNotifyEnabled("Notification");
                builder.sound = config.isEnabledAudioNotify();
            }
        } else {
            builder = ChannelNotificationBuilder.create("Messages");
            config = ServiceLocator.getUserSettings();
            if (config != null) {
                boolean vibraEnable = config.isVibraNotifyEnabled("Messages");
                boolean soundAudioNotifyEnabled = config.isEnabledAudioNotify();
                String customRingtone = config.getMessageCustomRingtone();
                Uri customRingtoneUri;
                if (!TextUtils.isEmpty(customRingtone)) {
                    customRingtoneUri = "none".equals(customRingtone)
                            ? null : Uri.parse(customRingtone);
                } else {
                    customRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }
                builder.vibrate = vibraEnable;
                builder.sound = soundAudioNotifyEnabled;
                builder.soundUri = customRingtone;

                if (vibraEnable) {
                    builder.setVibrate(ChannelNotificationBuilder.vibratePattern);
                } else {
                    builder.setVibrate((long[]) null);
                }
                if (soundAudioNotifyEnabled) {
                    builder.setSound(customRingtoneUri, AudioManager.STREAM_NOTIFICATION);
                } else {
                    builder.setSound((Uri) null);
                }
                // The same muted rule as postSingleNewFriend: vibration off and ringtone "none".
                muted = !vibraEnable && "none".equals(customRingtone);

                priority = config.isMessageChannelPriority() ? Notification.PRIORITY_MAX : Notification.PRIORITY_DEFAULT;
            }
        }

        builder.setContentTitle((CharSequence) title);
        builder.setContentText((CharSequence) msgContent);
        builder.setSubText((CharSequence) msgContent);
        builder.setShowWhen(true);
        builder.setWhen(System.currentTimeMillis());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (muted) {
                builder.setDefaults(10);
            }
        }
        builder.setPriority(priority);
        builder.setContentIntent(contentIntent);

        // Posting under b5b replaces any earlier summary, so repeated batches update one
        // notification.
        builder.notificationId = R.id.b5b;
        builder.setAutoCancel(true);
        NotificationManagers.showNotification(builder);
    }
    
    /**
     * Posts the notification that opens the client bind screen.
     * @param builder notification builder to fill in
     * @param priority priority of the notification
     * @param isMute whether the notification is posted without sound and vibration
     */
    public static void postContainerNotification(ChannelNotificationBuilder builder, int priority ,boolean isMute) {
        // Unlike the other post methods, the caller supplies the builder, so the channel, sound
        // and vibration are whatever the caller set on it. This method only fills in the text, the
        // intent, the id and auto-cancel.
        Context context = AppContext.getContext();
        
        Bundle args = new Bundle();
        // These arguments are passed to the client bind fragment through the container activity's
        // fragment intent.
        args.putInt("present_flags", 2);
        
        Intent intent = DalvenoContainerActivity.buildFragmentIntent((Context) null, ClientBindFragment.class, args,
                2);
        
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once, so the first tap uses it up.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);
        
        String title = context.getResources().getString(R.string.b5d);
        String tickerMsg = context.getResources().getString(R.string.b5c);
        
        builder.setContentTitle((CharSequence) title);
        builder.setContentText((CharSequence) tickerMsg);
        builder.setSubText((CharSequence) tickerMsg);
        builder.setShowWhen(true);
        builder.setWhen(System.currentTimeMillis());
        // isMute only takes effect before Android O, through the same defaults value 10 used
        // elsewhere.
        if (isMute) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                builder.setDefaults(10);
            }
        }
        builder.setPriority(priority);
        builder.setContentIntent(pendingIntent);
        
        // All container notifications use id b5f and no tag, so each new one replaces the previous
        // one.
        builder.notificationId = R.id.b5f;
        builder.setAutoCancel(true);
        NotificationManagers.showNotification(builder);
    }
    
    /**
     * Decides whether a thread with unread messages gets a notification. It returns early when the
     * thread is empty, when the count is not positive, when an active client binding with notify
     * set exists, or when a pinned thread fails the mention rules. When a call page is showing,
     * the app is in the background or the screen is locked, it posts directly. When the app is in
     * the foreground, it posts only if a message arrived and the thread is not both silenced and
     * in night hours, adding an in-app vibration when the channel allows it.
     */
    public static void notifyNewMessage(final String messageThread, final int unviewedCount) {
        
        // Zero or negative unread counts never produce a notification.
        if (TextUtils.isEmpty(messageThread) || unviewedCount <= 0) {
            return;
        }

        CallManager voipRef = ServiceLocator.getCallRuntimeManager();
        if (voipRef != null) {
            ClientBindEntry bindEntry = voipRef.loadClientBind();
            // A client binding whose state is "Binded", "Online" or "Acceptted", with isNotify
            // set, suppresses every message notification from this method.
            if (bindEntry != null
                    && ("Binded".equals(bindEntry.state)
                        || "Online".equals(bindEntry.state)
                        || "Acceptted".equals(bindEntry.state))
                    && bindEntry.isNotify) {
                return;
            }
        }
        
        final MessageStore msgRef = ServiceLocator.getChatManager();
        ContactManager cmRef = ServiceLocator.getContactManager();
        
        MessageEntry lastEntry = null;
        ContactEntry contact = cmRef.getContact(messageThread);
        // A pinned thread only continues when it is a group account by isNumber802Or803, the store
        // reports an @ message, the resolved latest entry has mentions, and the stored @ message
        // uuid is empty or equal to the header uuid.
        if (contact != null && contact.pinned) {
            // Only group threads whose latest message mentions the user go on
            if (!PhoneNumberHelper.isNumber802Or803(contact.account)
                    || !msgRef.hasAtMessage(contact.account)) {
                return;
            }
            // An empty header uuid means the thread has no messages to describe, so nothing is
            // posted.
            String headerUuid = msgRef.getHeaderUuid(messageThread);
            if (TextUtils.isEmpty(headerUuid)) {
                return;
            }
            lastEntry = msgRef.loadMessage(headerUuid);
            // Walks from the header entry past entries of type 17, following each one's
            // recipientHid to the entry before it. Coming back to the header uuid means the chain
            // looped, and the result becomes null. buildMessagePreview and postMessageNotification
            // repeat this walk.
            while (lastEntry != null
                    && lastEntry.type == 17) {
                String preUuid = lastEntry.recipientHid;
                if (headerUuid.equals(preUuid)) {
                    lastEntry = null;
                    break;
                }
                lastEntry = msgRef.loadMessage(preUuid);
            }
            if (lastEntry == null) {
                return;
            }
            if (!lastEntry.hasMentions()) {
                return;
            }
            String atUuid = msgRef.getAtMessageUuid(messageThread);
            // A stored @ message that is not the newest entry means the mention is older, so the
            // pinned thread stays quiet.
            if (!TextUtils.isEmpty(atUuid) && !atUuid.equals(headerUuid)) {
                return;
            }
        }

        // The main activity reference, when present, is used to decide foreground state and,
        // further down, the selected tab.
        DalvenoMainActivity mainActivity = DalvenoMainActivity.openCallActivity();
        DalvenoCallActivity callActivity = DalvenoCallActivity.getInstance();
        // The call page counts as showing only when it exists, is not finishing and reports itself
        // resumed.
        boolean callPageShowing = (callActivity != null
                && !callActivity.isFinishing()
                && callActivity.isPageResumed());

        // The message counts as arrived when no message listener is registered for this thread.
        // When a listener is registered, the store's needsSync result decides instead.
        boolean isMessageArrived = (msgRef != null && msgRef.getMessageListener(messageThread) == null);
        if (!isMessageArrived && msgRef != null) {
            isMessageArrived = msgRef.needsSync();
        }

        final Context context = AppContext.getContext();

        // The app is on top if the main activity reports foreground or the package is the top
        // task. Either is enough.
        boolean isAppOnTop = (mainActivity != null && mainActivity.isForeground())
                || PackageHelper.isTopApp(context, PackageHelper.getPackageName());

        // The diagnostic line is written only when DebugFlags is on, because it queries top-app
        // and lock state a second time.
        if (DebugFlags.enabled) {
            FileLogger.info("New message arrive. package on top : " + isAppOnTop +
                    " ,mainActivity is forground : " + (mainActivity != null && mainActivity.isForeground()) +
                    " ,main activity is null : " + (mainActivity == null) +
                    " , package task top : " + PackageHelper.isTopApp(context, PackageHelper.getPackageName()) +
                    " ,screen off : " + PackageHelper.isScreenLocked() +
                    " ,call page showing : " + callPageShowing);
        }

        // The background, locked and call-page cases post at once and skip the arrival and night
        // rules here. postMessageNotification still applies the night rule to its sound and
        // vibration flags.
        if (callPageShowing || !isAppOnTop || PackageHelper.isScreenLocked()) {
            postMessageNotification(messageThread, unviewedCount,
                    context, callPageShowing);
            return;
        }

        // A thread is skipped only when it is silenced and it is night hours. For example, a
        // silenced thread at 03:00 is skipped, the same thread at 09:00 is notified, and a thread
        // that is not silenced is notified at 03:00.
        if (isMessageArrived && (!isSilenced(messageThread) || !isNightHours())) {
            // Group threads, by isNumber802Or803, check the "Groups" vibration key; all others
            // check "Messages".
            if (isChannelEnabled(PhoneNumberHelper.isNumber802Or803(messageThread) ? "Groups" : "Messages")) {
                // The vibration happens before the chain is resolved, so it still fires when the
                // checks below return without posting.
                NotificationManagers.vibrate2();
                String headerUuid = msgRef.getHeaderUuid(messageThread);
                // An empty header, or a chain that resolves to nothing, ends the foreground path
                // here, so no notification is posted even though the vibration already ran.
                if (TextUtils.isEmpty(headerUuid)) {
                    return;
                }
                MessageEntry entry = msgRef.loadMessage(headerUuid);
                while (entry != null
                        && entry.type == 17) {
                    String preUuid = entry.recipientHid;
                    if (headerUuid.equals(preUuid)) {
                        entry = null;
                        break;
                    }
                    entry = msgRef.loadMessage(preUuid);
                }
                if (entry == null) {
                    return;
                }
                // For threads matching isNumber809Strict, a subscription analytics event records
                // the number, the entry uuid and the mime type.
                if (PhoneNumberHelper.isNumber809Strict(messageThread)) {
                    HashMap map = new HashMap<>();
                    map.put("message_show", PhoneNumberHelper.hidToInternationalNumber(messageThread));
                    map.put("message_entry", entry.uuid);
                    map.put("type_subscription", entry.mimeType);
                    Analytics.logEventWithMap(AppContext.getContext(), "subscriptionEvent", map);
                }
            }

            // Both branches make the same call, so the result does not depend on which tab is
            // selected.
            if (mainActivity != null && mainActivity.isForeground()
                    && mainActivity.getTabController() != null
                    && mainActivity.getTabController().getSelectedPosition() == 0) {
                postMessageNotification(messageThread, unviewedCount,
                        context, callPageShowing);
            } else {
                postMessageNotification(messageThread, unviewedCount,
                        context, callPageShowing);
            }
        }
    }

    /**
     * Night hours are 00:00 through 07:59 in the device's default time zone, as read by
     * Calendar.getInstance. For example, 07:59 returns true and 08:00 returns false.
     */
    private static boolean isNightHours() {
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        return (hour >= 0 && hour < 8);
    }

    /**
     * Delegates to AccountUtils. This class combines it with isNightHours, so a silenced thread is
     * only held back at night.
     */
    private static boolean isSilenced(String peerHid) {
        return AccountUtils.isSilenced(peerHid);
    }

    // Call-log lines name the caller, whose hid the call log carries.
    private static String callerName(ContactManager cmRef, MessageEntry entry) {
        // A caller with no contact entry gives an empty name rather than null.
        ContactEntry caller = cmRef.getContact(entry.callLog.callerHid);
        return caller != null ? caller.getMaskedDisplayName() : "";
    }

    /**
     * Builds the one-line text for a message entry. It starts from headerUuid, skips type-17
     * entries, and resolves references. It may add an unread-count prefix and a group sender or
     * mention prefix, then appends text chosen by the entry's event flags or type. It returns null
     * when there is no entry, for a FriendApply event, or for contract and arbitration events that
     * yield no text. For accounts matched by isTbhAccount, the whole result is swapped for a fixed
     * string. When isTypeShow is true, the count and sender-name prefixes are left out.
     */
    public static String buildMessagePreview(final String messageThread,
            final String headerUuid, final MessageStore msgRef,
            final Context context, final ContactManager cmRef,
            final int unviewedCount, final LoginEntry loginEntry, final boolean isTypeShow) {
        // A null result tells postMessageNotification to post nothing.
        if (TextUtils.isEmpty(headerUuid)) {
            return null;
        }
        MessageEntry lastEntry = msgRef.loadMessage(headerUuid);
        while (lastEntry != null
                && lastEntry.type == 17) {
            String preUuid = lastEntry.recipientHid;
            if (headerUuid.equals(preUuid)) {
                lastEntry = null;
                break;
            }
            lastEntry = msgRef.loadMessage(preUuid);
        }
        if (lastEntry == null) {
            return null;
        }
        // References are resolved after the type-17 walk, so every later check reads the resolved
        // entry.
        lastEntry = RichUrlMessageUtils.resolveReferences(lastEntry);

        String messagePreview = "";
        // The lowest bit of flags must be set, and the store must still return a bitmap for slot 9
        // of this entry, before the entry counts as having a thumbnail.
        boolean hasBitmap = ((lastEntry.flags & (long)1) == (long)1
                && msgRef.getBitmap(9, lastEntry) != null);
        // Mention handling applies only to special accounts from ContactManager, and only when the
        // entry has mentions.
        boolean needShowMentionMessage = (ContactManager.isSpecialAccount(messageThread)
                && lastEntry.hasMentions());
        
        // A count prefix is added when more than one message is unread, there is no thumbnail and
        // isTypeShow is false. For example, 4 unread messages without a bitmap add b5t formatted
        // with "4".
        if (unviewedCount > 1 && !hasBitmap) {
            if (!isTypeShow) {
                messagePreview += context.getString(R.string.b5t,
                        String.valueOf(unviewedCount));
            }
        }

        // For special accounts the sender's name is chosen in this order: the sender contact's
        // customName, then the group's remark for the sender, then the sender's masked display
        // name, and finally an empty string.
        if (ContactManager.isSpecialAccount(messageThread) && cmRef != null) {
            ContactEntry groupEntry = cmRef.getContact(messageThread);
            ContactEntry fromContact = cmRef.getContact(lastEntry.senderHid);
            String groupName = (fromContact == null ? "" : fromContact.customName);
            if (groupEntry != null && TextUtils.isEmpty(groupName)) {
                if (groupEntry.remarkMap != null) {
                    groupName = groupEntry.remarkMap.get(lastEntry.senderHid);
                }
            }
            
            if (TextUtils.isEmpty(groupName)) {
                groupName = fromContact == null ? "" : fromContact.getMaskedDisplayName();
            }
            // The user is counted as mentioned when a mention's hid equals the logged-in hid or
            // the thread id itself. The loop stops at the first match.
            boolean atMeFlag = false;
            if (needShowMentionMessage
                    && lastEntry.mentions != null) {
                for (MessageEntry.MentionEntry mentionEntry : lastEntry.mentions) {
                    if (mentionEntry != null
                            && mentionEntry.hid != null
                            && (mentionEntry.hid.equals(loginEntry.hid) || mentionEntry.hid.equals(messageThread))) {
                        atMeFlag = true;
                        break;
                    }
                }
            }
            // set notification preview message
            if (atMeFlag) {
                messagePreview += AppContext.getContext().getString(R.string.a3n);
            } else if (!isTypeShow) {
                if (!TextUtils.isEmpty(groupName)) {
                    groupName += ":";
                }
                messagePreview += groupName;
            }
        }

        // Entries with hasEliminateFlag or hasEliminate get their text from the notice and title
        // cells, and the type switch is skipped.
        if (lastEntry.hasEliminateFlag) {
            messagePreview += NoticeMessageCell.buildTipText(context, cmRef.getContact(lastEntry.senderHid),
                    loginEntry.hid, messageThread);
        } else if (lastEntry.hasEliminate) {
            // Without eliminate details, describeParties is called with null contacts, so only the
            // hids and the flag shape the text.
            if (lastEntry.eliminate != null) {
                messagePreview += ChatTitleCell.describeParties(context,
                        cmRef.getContact(lastEntry.eliminate.handlerHid), cmRef.getContact(lastEntry.eliminate.targetHid),
                        loginEntry.hid, lastEntry.hasEliminate, messageThread);
            } else {
                messagePreview += ChatTitleCell.describeParties(context, null, null, loginEntry.hid,
                        lastEntry.hasEliminate, messageThread);
            }
        } else {

            FileLogger.info("[ntf] type:" + lastEntry.type);
            // Each case appends type-specific text to whatever prefix was built above. Cases 37
            // and 38 assign instead of appending, so they drop that prefix. Types without a case
            // use the default at the end.
            switch (lastEntry.type) {
                case 4: {
                    messagePreview += context.getString(R.string.aae);
                    break;
                }
                case 5: {
                    // The raw message body is appended unchanged.
                    messagePreview += lastEntry.body;
                    break;
                }
                case 6: {
                    // The same type uses apk when a thumbnail exists and b5u otherwise.
                    if (hasBitmap) {
                        messagePreview += context.getString(R.string.apk);
                    } else {
                        messagePreview += context.getString(R.string.b5u);
                    }
                    break;
                }
                case 8: {
                    messagePreview += context.getString(R.string.b5s);
                    break;
                }
                case 9: {
                    // FriendApply events return null and are never shown as message notifications.
                    // Event types not listed here append nothing, which can leave only the prefix
                    // or an empty string; an empty result makes postMessageNotification post
                    // nothing.
                    if ("FriendApply".equals(lastEntry.groupEvent.eventType)) {
                        return null;
                    } else if ("GroupAddVerify".equals(lastEntry.groupEvent.eventType)
                            || "GroupAddReply".equals(lastEntry.groupEvent.eventType)) {
                        GroupVerificationEntry verEntry = lastEntry.groupEvent.verificationEntry;
                        if (verEntry != null) {
                            // Nothing is appended when the verification entry is missing.
                            messagePreview += GroupMessageTextHelper.verificationTextForUser(AppContext.getContext(),
                                    cmRef, verEntry, loginEntry.hid);
                        }
                    } else if ("GroupOwnerChange".equals(lastEntry.groupEvent.eventType))
                    {
                        GroupOwnerChangeEntry detailEntry = lastEntry.groupEvent.ownerChange;
                        if (detailEntry != null) {
                            // Wraps the owner change in a holder named "GroupOwnerChange", tagged
                            // with the group id, because groupNoticeText takes a holder rather
                            // than the raw entry.
                            ExternalizableHolder holder = new ExternalizableHolder();
                            holder.name = "GroupOwnerChange";
                            holder.tag = detailEntry.gid;
                            holder.payload = detailEntry;
                            
                            messagePreview += GroupMessageTextHelper.groupNoticeText(AppContext.getContext(),
                                    cmRef, holder, loginEntry.hid);
                        }
                    } else if ("MsgDonate".equals(lastEntry.groupEvent.eventType)) {
                        messagePreview += GroupMessageTextHelper.donateText(AppContext.getContext(),
                                cmRef, lastEntry, loginEntry.hid);
                    } else if ("updateContract".equals(lastEntry.groupEvent.eventType)) {
                        if (lastEntry != null && lastEntry.groupEvent != null) {
                            // The event's status field is read as createHid. If any of the four
                            // ids is empty, or if no status text comes back, the method returns
                            // null, so no notification is posted.
                            String createHid = lastEntry.groupEvent.status;
                            String buyerHid = lastEntry.groupEvent.buyerAccount;
                            String sellerHid = lastEntry.groupEvent.sellerAccount;
                            String operateHid = lastEntry.groupEvent.operatorHid;
                            if (TextUtils.isEmpty(createHid)
                                    || TextUtils.isEmpty(buyerHid)
                                    || TextUtils.isEmpty(operateHid)
                                    || TextUtils.isEmpty(sellerHid)) {
                                return null;
                            }
                            // The user counts as the buyer when they are the operator. The third
                            // argument tells whether the seller is the operator.
                            boolean isBuyer = loginEntry.hid.equals(operateHid);
                            String text = ArbitrationChecker.getShortStatusText(
                                    createHid, isBuyer, sellerHid.equals(operateHid),
                                    AppContext.getContext());
                            if (TextUtils.isEmpty(text)) {
                                return null;
                            }
                            messagePreview += text;
                        }
                    } else if ("updateArbitration".equals(lastEntry.groupEvent.eventType)) {
                        String text = ArbitrationChecker.getMessageText(AppContext.getContext(), lastEntry,
                                loginEntry.hid, "");
                        // An empty arbitration text makes the whole preview null, not just an
                        // empty suffix.
                        if (!TextUtils.isEmpty(text)) {
                            messagePreview += text;
                        } else {
                            return null;
                        }
                    } else if ("matchGroup".equals(lastEntry.groupEvent.eventType)) {
                        String text = ArbitrationChecker.getArbitrationText(AppContext.getContext(), lastEntry,
                                loginEntry.hid, "");
                        if (!TextUtils.isEmpty(text)) {
                            messagePreview += text;
                        } else {
                            return null;
                        }
                    }
                    break;
                }
                case 10: {
                    messagePreview += context.getString(R.string.b5v);
                    break;
                }
                case 11: {
                    // With more than one rich URL, the first URL's text is shown on its own. With
                    // exactly one, k_ is placed before it. With none, only k_ is shown.
                    messagePreview += lastEntry.hasRichUrls()
                            ? (lastEntry.richUrls.length > 1
                                ? lastEntry.richUrls[0].text
                                : context.getString(R.string.k_) + lastEntry.richUrls[0].text)
                            : context.getString(R.string.k_);
                    break;
                }
                case 12: {
                    // The nickname from the vCard follows the b7j label directly, with no
                    // separator.
                    messagePreview += context.getString(R.string.b7j) + lastEntry.vCard.nickname;
                    break;
                }
                case 13: {
                    messagePreview += lastEntry.informer.title;
                    break;
                }
                case 14: {
                    // The body is preferred. An empty body falls back to the abstract's title, or
                    // to an empty string when there is no abstract.
                    messagePreview += TextUtils.isEmpty(lastEntry.body)
                            ? (lastEntry.textAbstract == null
                                ? "" : lastEntry.textAbstract.title)
                            : lastEntry.body;
                    break;
                }
                case 15: {
                    messagePreview += context.getString(R.string.k9);
                    break;
                }
                case 20: {
                    // The duration is formatted by DateTimeUtils after a space. A missing voice
                    // part formats 0.
                    messagePreview += context.getString(R.string.ka) +
                            " " + DateTimeUtils.formatDuration(lastEntry.voice != null ? lastEntry.voice.duration : 0L);
                    break;
                }
                case 22: {
                    // Works like the voice case but uses the video duration and the a8v label.
                    messagePreview += AppContext.getContext().getString(R.string.a8v) +
                            " " + DateTimeUtils.formatDuration(lastEntry.video != null ? lastEntry.video.duration : 0L);
                    break;
                }
                case 23: {
                    // Takes the title of the first news item whose title is not empty and appends
                    // it after k_. An entry without news appends k_ alone.
                    int size = 0;
                    String placeName = "";
                    if (lastEntry.news != null) {
                        size = lastEntry.news.news.size();
                        for (int i = 0 ; i < size; i++) {
                            placeName = lastEntry.news.news.get(i).title;
                            if (TextUtils.isEmpty(placeName)) {
                                continue;
                            } else {
                                break;
                            }
                        }
                    }
                    messagePreview += context.getString(R.string.k_) + placeName;
                    break;
                }
                case 24: {
                    messagePreview += "[" + context.getString(R.string.b64) + "]";
                    break;
                }
                case 26: {
                    messagePreview += "[" + AppContext.getContext().getResources().getString(R.string.a63) + "]";
                    break;
                }
                case 27: {
                    // The same describeParties call as the hasEliminate branch above, reached here
                    // through the entry type instead of the flags.
                    if(lastEntry.eliminate != null) {
                        ContactEntry keyContact = cmRef.getContact(lastEntry.eliminate.handlerHid);
                        ContactEntry valueContact = cmRef.getContact(lastEntry.eliminate.targetHid);
                        messagePreview += ChatTitleCell.describeParties(
                                context, keyContact, valueContact, loginEntry.hid,
                                lastEntry.hasEliminate, messageThread);
                    } else {
                        messagePreview += ChatTitleCell.describeParties(
                                context, null, null, loginEntry.hid,
                                lastEntry.hasEliminate, messageThread);
                    }
                    break;
                }
                case 28: {
                    // Builds "[" + message + " " + alc + "]" + type. For example, message "A1" and
                    // type "done" give "[A1 <alc text>]done".
                    String contractId = lastEntry.redPackage.message;
                    String contractIdName = AppContext.getContext().getString(R.string.alc);
                    String status = lastEntry.redPackage.type;
                    messagePreview += "[" + contractId + " " + contractIdName + "]" + status;
                    break;
                }
                case 29: {
                    // Without a wallet manager, this type appends nothing. The amount is formatted
                    // with the coin's precision and 6 as the second argument, or left empty when
                    // the precision is unknown. The a6p text is used when the user sent the
                    // transfer, a6o otherwise.
                    YeeWalletManager walletManager = ServiceLocator.getWalletManager();
                    if (walletManager != null) {
                        boolean isSelf = loginEntry.hid.equals(lastEntry.senderHid);
                        Integer precision = walletManager.getCoinPrecision(lastEntry.transfer.currency);
                        String price = precision != null
                                ? DecimalUtils.formatScaledDecimal(lastEntry.transfer.amount, 6, precision)
                                : "";
                        String info = AppContext.getContext().getString(isSelf
                                ? R.string.a6p
                                : R.string.a6o);
                        String prefix = AppContext.getContext().getString(R.string.att);
                        String suffix = lastEntry.transfer.currency;
                        messagePreview += "[" + prefix + "]" + info + " " + price + " " + suffix;
                    }
                    break;
                }
                case 30: {
                    // The informer content is appended only when an informer exists; the a0q label
                    // is always appended.
                    messagePreview += AppContext.getContext().getString(R.string.a0q);
                    if (lastEntry.informer != null) {
                        messagePreview += lastEntry.informer.content;
                    }
                    break;
                }
                case 31: {
                    // The action text is the subject if there is one. Otherwise it comes from the
                    // transaction title resource, where -1 means none, and then falls back to the
                    // receive or sent strings. The sign is " -" only for "sent". For example,
                    // action "Pay", sent, amount "1.5", currency "COIN" give "Pay  -1.5 COIN" with
                    // two spaces.
                    YeeWalletManager walletManager = ServiceLocator.getWalletManager();
                    if (walletManager != null && lastEntry.walletBalanceChange != null) {
                        Integer precision = walletManager.getCoinPrecision(lastEntry.walletBalanceChange.currency);
                        String amount = "";
                        if (precision != null) {
                            // Formatted with 8 as the second argument. An unknown precision leaves
                            // the amount empty while the rest of the line is still built.
                            amount = DecimalUtils.formatScaledDecimal(lastEntry.walletBalanceChange.amount, 8, precision);
                        }

                        String action = "";
                        if (!TextUtils.isEmpty(lastEntry.walletBalanceChange.subject)) {
                            action = lastEntry.walletBalanceChange.subject;
                        } else {
                            int transType = TransactionUiHelper.getTransactionTitleRes
                                    (lastEntry.walletBalanceChange.type, lastEntry.walletBalanceChange.action);
                            if (transType != -1) {
                                action = AppContext.getContext().getString(transType);
                            } else if ("receive".equals(lastEntry.walletBalanceChange.action)) {
                                action = AppContext.getContext().getString(R.string.aou, "");
                            } else if ("sent".equals(lastEntry.walletBalanceChange.action)) {
                                action = AppContext.getContext().getString(R.string.aov, "");
                            }
                        }
                        String sign = "sent".equals(lastEntry.walletBalanceChange.action)
                                ? " -"
                                : " +";
                        String info = action + " " + sign + amount + " " + lastEntry.walletBalanceChange.currency;
                        messagePreview += info;
                    }
                    break;
                }
                case 32: {
                    // Only the direction text is shown: a6n when the user sent it, a6m otherwise,
                    // inside an atv label.
                    if (ServiceLocator.getWalletManager() != null) {
                        boolean isSelf = loginEntry.hid.equals(lastEntry.senderHid);
                        String info = AppContext.getContext().getString(isSelf
                                ? R.string.a6n
                                : R.string.a6m);
                        String prefix = AppContext.getContext().getString(R.string.atv);
                        messagePreview += "[" + prefix + "]" + info;
                    }
                    break;
                }
                case 33: {
                    YeeWalletManager walletManager = ServiceLocator.getWalletManager();
                    // The amount is formatted with the coin precision passed as both scale
                    // arguments and is left empty when the precision is unknown.
                    if (walletManager != null) {
                        loginEntry.hid.equals(lastEntry.senderHid);
                        Integer precision = walletManager.getCoinPrecision(lastEntry.arbitrate.currency);
                        String amount = precision != null
                                ? DecimalUtils.formatScaledDecimal(lastEntry.arbitrate.amount, precision, precision)
                                : "";
                        String prefix = AppContext.getContext().getString(R.string.vc);
                        String coin = lastEntry.arbitrate.currency;
                        messagePreview += "[" + prefix + "] " + amount + " " + coin;
                    }
                    break;
                }
                case 35:
                case 36: {
                    // All four contract fields must be non-empty, or nothing is appended. The user
                    // counts as the buyer when they triggered the change, and the change counts as
                    // a withdrawal when the trigger is also the creator.
                    if (lastEntry.otcContract != null) {
                        String orderId = lastEntry.otcContract.name;
                        String status = lastEntry.otcContract.state;
                        String csHid = lastEntry.otcContract.createHid;
                        String operatorHid = lastEntry.otcContract.trigger;
                        if (!TextUtils.isEmpty(orderId)
                                && !TextUtils.isEmpty(status)
                                && !TextUtils.isEmpty(csHid)
                                && !TextUtils.isEmpty(operatorHid)) {
                            boolean isBuyer = loginEntry.hid.equals(operatorHid);
                            boolean isWithdraw = operatorHid.equals(csHid);
                            String txt = OrderStatusHelper.getStatusText(status, isBuyer, isWithdraw,
                                    orderId, AppContext.getContext());
                            String otcPrefix = AppContext.getContext().getString(R.string.add);
                            messagePreview += otcPrefix + txt;
                        }
                    }
                    break;
                }
                case 37: {
                    Context appContext = AppContext.getContext();

                    // Assigns instead of appending, so any count or sender prefix built above is
                    // discarded for this type.
                    messagePreview = appContext.getString(R.string.add);

                    if (lastEntry.otcOrder != null) {
                        String tags = "";
                        // A dropReason of 1 or 2 picks a format string. Any other value leaves the
                        // format string empty, so String.format adds nothing and only the add
                        // label remains.
                        if (1 == lastEntry.otcOrder.dropReason) {
                            tags = appContext.getString(R.string.af4);
                        } else if (2 == lastEntry.otcOrder.dropReason) {
                            tags = appContext.getString(R.string.af5);
                        }

                        String coinType = "";
                        // Only "OTC_BUY" and "OTC_SELL" get a coin type label; other types leave
                        // it empty inside the formatted text.
                        if ("OTC_BUY".equals(lastEntry.otcOrder.type)) {
                            coinType = appContext.getString(R.string.abk);
                        } else if ("OTC_SELL".equals(lastEntry.otcOrder.type)) {
                            coinType = appContext.getString(R.string.ah_);
                        }
                        messagePreview += String.format(tags,
                                lastEntry.otcOrder.currency + " " + coinType + " " + lastEntry.otcOrder.symbol);
                    }
                    break;
                }
                case 38: {
                    Context appContext = AppContext.getContext();
                    // Like case 37, this replaces the prefix and shows a fixed pair of strings.
                    messagePreview = appContext.getString(R.string.add) + appContext.getString(R.string.vh);
                    break;
                }
                default: {
                    // Unknown types use the aae text for content messages and b7k for everything
                    // else.
                    if (lastEntry.isContentMessage()) {
                        messagePreview += context.getString(R.string.aae);
                    } else {
                        messagePreview += context.getString(R.string.b7k);
                    }
                    break;
                }
            }
        }

        // tbh channel threads show a fixed text
        if (AccountUtils.isTbhAccount(messageThread)) {
            // The built preview decides which fixed string replaces it. "boy" is checked before
            // "girl", so a preview containing both words picks ans, and one containing neither
            // picks anu.
            int messageType = messagePreview.contains("boy") ? R.string.ans : (messagePreview.contains("girl") ? R.string.ant : R.string.anu);
            messagePreview = AppContext.getContext().getString(messageType);
        }
        return messagePreview;
    }

    /**
     * Posts or replaces the status-bar notification for one thread. It stacks up to six preview
     * lines for MessagingStyle on Android N and later, picks the channel and ringtone by thread
     * kind, and adds a thumbnail layout, a large icon and a quick-reply action when their
     * conditions hold. The 500 ms throttle and the night rule are applied to the sound flags.
     * Thumbnail notifications rotate through 20 tags; other notifications use the thread as their
     * tag and record it in the missed-notification tag set.
     */
    private static void postMessageNotification(final String messageThread,
            final int unviewedCount, final Context context, final boolean isCallActivity) {

        // Any missing manager, a logged-out account, or an unknown contact ends the method before
        // anything is built.
        ContactManager cmRef = ServiceLocator.getContactManager();
        if (cmRef == null) {
            return;
        }

        UserProfileManager profileRef = ServiceLocator.getAccountManager();
        if (profileRef == null) {
            return;
        }
        
        LoginEntry loginEntry = profileRef.getLoginEntry();
        if (loginEntry == null || !loginEntry.isLoggedIn()) {
            return;
        }

        final ContactEntry contact = cmRef.getContact(messageThread);
        if (contact == null) {
            return;
        }

        final MessageStore msgRef = ServiceLocator.getChatManager();
        if (msgRef == null) {
            return;
        }

        // Lines are pushed newest first and popped later, so MessagingStyle receives them oldest
        // first.
        final Stack<MessageLine> msgInfo = new Stack<MessageLine>();
        // MessagingStyle lines and the reply action are only used on Android N and later.
        final boolean isSupportMuti = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        String lastMessageTitledText = "";
        
        // Both flags turn false when the header entry has type 9. noType then routes the
        // notification to the "Notification" channel on channel devices, and isAdvise removes the
        // quick-reply action.
        boolean noType = true;
        boolean isAdvise = true;
        if (msgRef != null) {
            int count = unviewedCount;
            String headerUuid = msgRef.getHeaderUuid(messageThread);
            // isSupportMuti is passed as isTypeShow, so on N and later the preview has no count or
            // sender-name prefix; the count goes into the title and the sender goes into each
            // MessagingStyle line.
            lastMessageTitledText = buildMessagePreview(messageThread, headerUuid,
                    msgRef, context, cmRef, count, loginEntry, isSupportMuti);

            if (TextUtils.isEmpty(lastMessageTitledText)) {
                return;
            }

            String userName = "";
            // Loaded straight from the header uuid without the type-17 walk, so the first line's
            // timestamp and sender come from the raw header entry, while its text comes from the
            // walked entry.
            MessageEntry fistMessage = msgRef.loadMessage(headerUuid);
            if (fistMessage.type == 9) {
                isAdvise = false;
                noType = false;
            }
            if (cmRef != null) {
                // Type 4 entries take the sender name from the call log's caller; all others use
                // the sender's masked display name.
                if (fistMessage != null && fistMessage.type == 4) {
                    userName = callerName(cmRef, fistMessage);
                } else {
                    ContactEntry tempContact = cmRef.getContact(fistMessage.senderHid);
                    if (tempContact != null) {
                        userName = tempContact.getMaskedDisplayName();
                    }
                }
            }
            String preUuid = fistMessage.recipientHid;
            MessageEntry nextMessage = null;
            nextMessage = msgRef.loadMessage(preUuid);
            int index = 1;
            // newCount limits the earlier lines to the other unread messages. For example, 3
            // unread allow at most 2 earlier lines.
            int newCount = count - 1;
            msgInfo.push(new MessageLine(lastMessageTitledText, fistMessage.timestamp, userName));
            // Earlier messages for the messaging style, at most five in all
            while (nextMessage != null && newCount > 0
                    && isSupportMuti && !headerUuid.equals(preUuid) && index <= 5) {
                // index starts at 1 and the loop runs while it is at most 5, so up to five earlier
                // lines join the first one, six in all. The walk also stops when it comes back to
                // the header uuid, when no entry is found, or when a preview comes back empty.
                index++;
                userName = "";
                if (cmRef != null) {
                    if (nextMessage != null && nextMessage.type == 4) {
                        userName = callerName(cmRef, nextMessage);
                    } else {
                        ContactEntry tempContact = cmRef.getContact(nextMessage.senderHid);
                        if (tempContact != null) {
                            userName = tempContact.getMaskedDisplayName();
                        }
                    }
                }
                // Each earlier entry's preview is built from its own uuid. Because isTypeShow is
                // true here, the count passed in adds no prefix.
                String messageContent = buildMessagePreview(messageThread, nextMessage.uuid,
                        msgRef, context, cmRef, count, loginEntry, isSupportMuti);
                if (TextUtils.isEmpty(messageContent)) {
                    break;
                }
                msgInfo.push(new MessageLine(messageContent, nextMessage.timestamp, userName));
                preUuid = nextMessage.recipientHid;
                nextMessage = msgRef.loadMessage(preUuid);
                newCount--;
            }
        }
        // The header is resolved again with the type-17 walk. Its result supplies the intent
        // extras, the thumbnail, the large-icon sender and the reply target.
        String headerUuid = msgRef.getHeaderUuid(messageThread);
        if (TextUtils.isEmpty(headerUuid)) {
            return;
        }
        MessageEntry lastEntry = msgRef.loadMessage(headerUuid);
        while (lastEntry != null
                && lastEntry.type == 17) {
            String preUuid = lastEntry.recipientHid;
            if (headerUuid.equals(preUuid)) {
                lastEntry = null;
                break;
            }
            lastEntry = msgRef.loadMessage(preUuid);
        }
        if (lastEntry == null) {
            return;
        }
        lastEntry = RichUrlMessageUtils.resolveReferences(lastEntry);

        final boolean hasBitmap;
        final Bitmap bitmapForNotification;
        // The thumbnail is fetched only when the lowest flag bit is set. The bitmap is removed
        // from the store after a thumbnail notification is posted.
        if ((lastEntry.flags & (long)1) == (long)1) {
            bitmapForNotification = msgRef.getBitmap(9, lastEntry);
            hasBitmap = (bitmapForNotification != null);
        } else {
            hasBitmap = false;
            bitmapForNotification = null;
        }

        ChannelNotificationBuilder builder = null;
        int priority = Notification.PRIORITY_MAX;
        boolean muted = false;
        AppSettings config = ServiceLocator.getUserSettings();
        // The "Notification" channel is used only for type-9 headers on channel devices.
        // Everything else is split into "Groups" for isNumber802Or803 threads and "Messages" for
        // the rest, each with its own ringtone and priority setting.
        if (!noType && DeviceInfo.usesNotificationChannels()) {
            builder = ChannelNotificationBuilder.create("Notification");
            if (config != null) {
                boolean isVibrate = config.isVibraNotifyEnabled("Notification");
                boolean hasSound = config.isEnabledAudioNotify();

                builder.vibrate = isVibrate;
                builder.sound = hasSound;
                if (isVibrate) {
                    builder.setVibrate(ChannelNotificationBuilder.vibratePattern);
                } else {
                    builder.setVibrate((long[]) null);
                }
                if (hasSound) {
                    // This path always uses the system default notification sound and ignores the
                    // custom ringtone setting.
                    builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, AudioManager.STREAM_NOTIFICATION);
                } else {
                    builder.setSound((Uri) null);
                }
            }
        } else {
            if (PhoneNumberHelper.isNumber802Or803(messageThread)) {
                // is group
                builder = ChannelNotificationBuilder.create("Groups");
                if (config != null) {
                    boolean isVibraEnabled = config.isVibraNotifyEnabled("Groups");
                    // While the call page is showing, sound is turned off for group and message
                    // notifications; vibration still follows its setting.
                    boolean isAudioNotifyEnabled = !isCallActivity && config.isEnabledAudioNotify();
                    String customRingtone = config.getGroupCustomRingtone();
                    Uri customRingtoneUri;
                    if (!TextUtils.isEmpty(customRingtone)) {
                        customRingtoneUri = "none".equals(customRingtone)
                                ? null : Uri.parse(customRingtone);
                    } else {
                        customRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    }
                    builder.vibrate = isVibraEnabled;
                    builder.sound = isAudioNotifyEnabled;
                    builder.soundUri = customRingtone;

                    if (isVibraEnabled) {
                        builder.setVibrate(ChannelNotificationBuilder.vibratePattern);
                    } else {
                        builder.setVibrate((long[]) null);
                    }
                    if (isAudioNotifyEnabled) {
                        builder.setSound(customRingtoneUri, AudioManager.STREAM_NOTIFICATION);
                    } else {
                        builder.setSound((Uri) null);
                    }
                    muted = !isVibraEnabled && "none".equals(customRingtone);

                    // The group priority comes from its own setting, separate from the message
                    // channel priority.
                    priority = config.isGroupChannelPriority() ? Notification.PRIORITY_MAX : Notification.PRIORITY_DEFAULT;
                }
            } else {
                // common type
                builder = ChannelNotificationBuilder.create("Messages");
                if (config != null) {
                    boolean isVibraEnabled = config.isVibraNotifyEnabled("Messages");
                    boolean isAudioNotifyEnabled = !isCallActivity && config.isEnabledAudioNotify();
                    String customRingtone = config.getMessageCustomRingtone();
                    Uri customRingtoneUri;
                    if (!TextUtils.isEmpty(customRingtone)) {
                        customRingtoneUri = "none".equals(customRingtone)
                                ? null : Uri.parse(customRingtone);
                    } else {
                        customRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    }

                    builder.vibrate = isVibraEnabled;
                    builder.sound = isAudioNotifyEnabled;
                    builder.soundUri = customRingtone;

                    if (isVibraEnabled) {
                        builder.setVibrate(ChannelNotificationBuilder.vibratePattern);
                    } else {
                        builder.setVibrate((long[]) null);
                    }
                    if (isAudioNotifyEnabled) {
                        builder.setSound(customRingtoneUri, AudioManager.STREAM_NOTIFICATION);
                    } else {
                        builder.setSound((Uri) null);
                    }
                    muted = !isVibraEnabled && "none".equals(customRingtone);
                    priority = config.isMessageChannelPriority() ? Notification.PRIORITY_MAX : Notification.PRIORITY_DEFAULT;
                }
            }
        }
        
        builder.style = 4;

        // The title defaults to the thread contact's masked name. tbh threads and the group
        // notification account replace it with fixed strings.
        String title = contact.getMaskedDisplayName();

        Intent intent = new Intent(context, DalvenoMainActivity.class);

        // These extras let the main activity open the thread and, for thumbnail notifications, the
        // item by its uuid and mime type.
        intent.putExtra("from", "missed_call");
        intent.putExtra("message_thread", messageThread);
        intent.putExtra("dalveno.extra.notify_has_thumb", hasBitmap);
        intent.putExtra("dalveno.extra.notify_item_uuid", lastEntry.uuid);
        intent.putExtra("dalveno.extra.notify_item_mime_type", lastEntry.mimeType);

        if (AccountUtils.isTbhAccount(messageThread)) {
            builder.setContentTitle((CharSequence) AppContext.getContext().getString(R.string.aoi));
            title = AppContext.getContext().getString(R.string.aoi);
            Analytics.logNetworkEventWithParam("tbh",
                    "notification_show", "1");

        } else if (AccountUtils.isGroupNotificationAccount(messageThread)) {
            title = AppContext.getContext().getString(R.string.a3o);
            // Group notification threads change the "from" extra so the tap is routed differently
            // from ordinary threads.
            intent.putExtra("from", "group_notification");
        }
        String displayTitle;
        if (isSupportMuti) {
            // On N and later the title gets a count suffix: ab_ when more than one message is
            // unread, ab9 for exactly one. Older versions show the plain title.
            if (unviewedCount > 1) {
                displayTitle = title + AppContext.getContext().getString(R.string.ab_,
                        String.valueOf(unviewedCount));
            } else {
                displayTitle = title + AppContext.getContext().getString(R.string.ab9,
                        String.valueOf(unviewedCount));
            }
        } else {
            displayTitle = title;
        }
        // The thread's hash code as request code gives each thread its own PendingIntent.
        // FLAG_ONE_SHOT lets it be sent once.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                messageThread.hashCode(),
                intent, PendingIntent.FLAG_ONE_SHOT);
        builder.setContentTitle((CharSequence) displayTitle);
        builder.setContentText((CharSequence) lastMessageTitledText);
        // The sub text pairs the plain title, without the count, with the preview.
        builder.setSubText((CharSequence) (title + ": " + lastMessageTitledText));
        builder.setNumber(unviewedCount);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (muted) {
                builder.setDefaults(10);
            }
        }

        builder.setPriority(priority);
        builder.setCategory("msg");
        builder.setShowWhen(true);
        builder.setWhen(System.currentTimeMillis());
        // Popping empties the stack, oldest line first; the conversation title repeats the display
        // title.
        if (isSupportMuti) {
            NotificationCompat.MessagingStyle messagingStyle = new NotificationCompat.MessagingStyle("");
            MessageLine m = null;
            while (!msgInfo.empty()) {
                m = msgInfo.pop();
                messagingStyle.addMessage(m.getText(), m.getTime(), m.getSender());
            }
            messagingStyle.setConversationTitle(displayTitle);
            builder.setStyle(messagingStyle);
        }

        Bitmap thumb = null;

        // The large icon is the sender's rounded thumbnail, shown only where DeviceInfo allows
        // large icons.
        if (DeviceInfo.showsLargeIcon()) {
            thumb = cmRef.getRadiusThumb(lastEntry.senderId);
            builder.setLargeIcon(thumb);
        }

        // With a thumbnail, the pq layout is filled with the image, title, preview and HH:mm time,
        // plus the sender thumbnail when one exists, and replaces the standard content.
        if (hasBitmap) {
            RemoteViews customerView = new RemoteViews(context.getPackageName(), R.layout.pq);
            customerView.setImageViewBitmap(R.id.a1z, bitmapForNotification);
            customerView.setTextViewText(R.id.amr, displayTitle);
            customerView.setTextViewText(R.id.ake, lastMessageTitledText);
            customerView.setTextViewText(R.id.amk, formatTime(System.currentTimeMillis()));

            if (thumb != null) {
                customerView.setImageViewBitmap(R.id.aiv, thumb);
            }
            builder.setContent(customerView);
            Analytics.logEvent(context, "ae_thum_notify_show");
        }

        builder.setColorized(true);
        builder.setContentIntent(contentIntent);
        //app color
        builder.setColor(AppContext.getContext().getResources().getColor(R.color.jc));
        // Both contact checks on the sender feed the reply-action condition below.
        boolean contactAllowed = ContactHelper.isContactAllowed(lastEntry.senderId);
        boolean second = ContactHelper.isInSecondaryList(lastEntry.senderId);

        // quick reply action
        if (!ContactHelper.isVisibleToLogin(contact, loginEntry)
                && isSupportMuti && isAdvise && contactAllowed && !second) {
            // Replies go to NotificationActionReceiver as a broadcast carrying the same extras as
            // the tap intent. The typed text arrives under the RemoteInput key "KEY_REPLY".
            Intent replyIntent = new Intent(context, NotificationActionReceiver.class);
            replyIntent.setAction("ai.evroza.videochat.ACTION_REPLY");
            replyIntent.putExtra("from", "missed_call");
            replyIntent.putExtra("message_thread", messageThread);
            replyIntent.putExtra("dalveno.extra.notify_has_thumb", hasBitmap);
            replyIntent.putExtra("dalveno.extra.notify_item_uuid", lastEntry.uuid);
            replyIntent.putExtra("dalveno.extra.notify_item_mime_type", lastEntry.mimeType);

            // Uses the same hash-code request code as the tap intent. The two stay separate
            // PendingIntents because one is a broadcast to the receiver and the other an activity
            // intent.
            PendingIntent replyPendIntent = PendingIntent.getBroadcast(AppContext.getContext(), messageThread.hashCode(),
                    replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            RemoteInput remoteInput = new RemoteInput.Builder("KEY_REPLY").build();
            builder.addAction(new NotificationCompat.Action.Builder(R.drawable.agu,
                    AppContext.getContext().getResources().getString(R.string.aaq),
                    replyPendIntent).addRemoteInput(remoteInput).setAllowGeneratedReplies(true).build());
        }

        // Thumbnail notifications are not auto-cancelled. Everything else is dismissed on tap.
        if (!hasBitmap) {
            builder.setAutoCancel(true);
        }

        // Sound and vibration at most once every 500 ms, never for silenced threads at night
        long currentTime = SystemClock.uptimeMillis();
        // For example, if the last loud alert was at uptime 10000 ms, a post at 10300 ms loses its
        // sound and vibration flags and leaves lastNotifyTime at 10000, so a post at 10600 ms
        // alerts again. A silenced thread at night always loses both flags.
        if (currentTime - lastNotifyTime > 500
                && (!isSilenced(messageThread) || !isNightHours())) {
            lastNotifyTime = currentTime;
        } else {
            // Only the builder's flag fields are cleared. The sound and vibration pattern set
            // earlier on the builder stay in place.
            builder.sound = false;
            builder.vibrate = false;
        }
        if (hasBitmap) {
            int lastTag = ServiceLocator.getGlobalConfig().getThumbnailNotificationLastTag();
            // Tags rotate 1 through 20: a stored tag of 20 wraps to 1, any other stored tag goes
            // up by one. For example, 7 becomes 8. Up to 20 thumbnail notifications can therefore
            // coexist under id b5l before an older one is replaced.
            int thisTag = lastTag >= 20 ? 1 : lastTag + 1;

            builder.tag = String.valueOf(thisTag);
            builder.notificationId = R.id.b5l;
            NotificationManagers.showNotification(builder);

            // The new tag is saved only after posting, so the next thumbnail notification
            // continues the rotation.
            ServiceLocator.getGlobalConfig().setThumbnailNotificationLastTag(thisTag);
            msgRef.removeBitmap(9, lastEntry);
        } else {
            // Using the thread as the tag under id b5a means each thread has at most one such
            // notification. postConversationNotification and notifyMissedCall use the same id with
            // their own tags.
            builder.tag = messageThread;
            builder.notificationId = R.id.b5a;
            AppPreferences globalPrefs = ServiceLocator.getGlobalConfig();
            if (globalPrefs != null) {
                HashSetEntry<String> missedNofiTags = globalPrefs.getMissedNotificationTags();
                if (missedNofiTags == null) {
                    missedNofiTags = new HashSetEntry<String>();
                }
                // The tag set is read, changed under its own lock and written back. A missing set
                // starts empty.
                synchronized (missedNofiTags) {
                    missedNofiTags.add(builder.tag);
                }
                globalPrefs.setMissedNotificationTags(missedNofiTags);
            }
            NotificationManagers.showNotification(builder);
        }

        // Subscription threads log a show event with the number, entry uuid and mime type once the
        // notification is posted.
        if (PhoneNumberHelper.isNumber809Strict(contact.account)) {
            HashMap map = new HashMap<>();
            map.put("notification_show", PhoneNumberHelper.hidToInternationalNumber(contact.account));
            map.put("message_entry", lastEntry.uuid);
            map.put("type_subscription", String.valueOf(lastEntry.mimeType));
            Analytics.logEventWithMap(AppContext.getContext(), "subscriptionEvent", map);
        }
    }
    
    /**
     * Created on first use and reused. Access goes through the synchronized formatTime, because
     * SimpleDateFormat keeps mutable state.
     */
    private static SimpleDateFormat dateFormat;
    /**
     * Formats a timestamp as 24-hour HH:mm. For example, 13:05 local time gives "13:05".
     */
    private static synchronized String formatTime(long timestampMs) {
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("HH:mm");
        }
        // The zone is set on every call, so a device time-zone change is picked up without
        // recreating the formatter.
        dateFormat.setTimeZone(TimeZone.getDefault());
        return dateFormat.format(new Date(timestampMs));
    }
    
    /**
     * Posts one notification per requesting account, adding an in-app vibration when the app is in
     * the foreground and the "Friends_Request" key allows it. Afterwards, an open profile screen
     * is refreshed when it shows the first requester; later requesters do not trigger a refresh.
     */
    public static void notifyFriendRequest(String title, String... friendApplyRequests) {
        if (friendApplyRequests == null || friendApplyRequests.length == 0) {
            return;
        }
        
        Context context = AppContext.getContext();
        if (PackageHelper.isTopApp(context, PackageHelper.getPackageName()) && !PackageHelper.isScreenLocked()) {
            // The foreground vibration follows the "Friends_Request" key; the notification is
            // posted on both branches.
            if (isChannelEnabled("Friends_Request")) {
                NotificationManagers.vibrate2();
            }
            postFriendApplyNotifications(context, title, friendApplyRequests);
        } else {
            postFriendApplyNotifications(context, title, friendApplyRequests);
        }
        ProfileFragment fragment = ProfileFragment.getInstance();
        if (fragment != null && !fragment.isActivityGone()) {
            String account = fragment.getAccount();
            // Only the first requester is compared with the open profile. The array is non-empty
            // at this point because of the guard at the top.
            if (friendApplyRequests[0].equals(account)) {
                fragment.refresh();
            }
        }
    }
    
    /**
     * Loops over the requesters, skipping any without a contact entry, and posts each one with a
     * title built from its name and the shared apply text as the body.
     */
    private static void postFriendApplyNotifications(Context context, String applyText, String... friendApplyRequests) {
        if (friendApplyRequests == null || friendApplyRequests.length == 0) {
            return;
        }

        for (String account : friendApplyRequests) {
            ContactEntry contact = ServiceLocator.getContactManager().getContact(account);
            if (contact != null) {
                String contactName = contact.getMaskedDisplayName();
                // Names longer than 12 characters are cut to their first 8 characters plus "...".
                // For example, a 13-character name becomes 11 characters, while a 12-character
                // name is kept whole.
                if (contactName.length() > 12) {
                    String tmp = contactName.substring(0, 8);
                    contactName = tmp + "...";
                }
                String title = context.getString(R.string.ga, contactName);
                // A null or empty apply text gives an empty body rather than null.
                String msg = TextUtils.isEmpty(applyText) ? "" : applyText;
                postFriendApplyNotification(context, title, msg, account, contact);
            }
        }
    }
    
    /**
     * Posts one friend request under id b5e. On Android N and later it adds a reply action, and an
     * accept action when the contact's addSource is 1. The channel, sound and priority rules match
     * the other post methods, except that the "Friends_Request" vibration key is used on channel
     * devices.
     */
    private static void postFriendApplyNotification(Context context, String title, String msg,
            String account, ContactEntry contact) {
        int addSource = contact.addSource;
        Intent intent = new Intent(context, DalvenoMainActivity.class);
        intent.putExtra("from", "new_contact");
        // This request-code-0 intent shares its PendingIntent with the other main-activity intents
        // in this class, as described for postSingleNewFriend.
        intent.putExtra("evbenex_arrive_notify_type", "evbenex_arrive_notify_type-friend-apply");
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        ChannelNotificationBuilder builder = null;
        boolean muted = false;
        int priority = Notification.PRIORITY_MAX;
        if (DeviceInfo.usesNotificationChannels()) {
            builder = ChannelNotificationBuilder.create("Friends_Request");
            AppSettings config = ServiceLocator.getUserSettings();
            if (config != null) {
                builder.vibrate = config.isVibraNotifyEnabled("Friends_Request");
                builder.sound = config.isEnabledAudioNotify();
            }
        } else {
            builder = ChannelNotificationBuilder.create("Messages");
            AppSettings config = ServiceLocator.getUserSettings();
            if (config != null) {
                boolean vibraEnable = config.isVibraNotifyEnabled("Messages");
                boolean soundAudioNotifyEnabled = config.isEnabledAudioNotify();
                String customRingtone = config.getMessageCustomRingtone();
                Uri customRingtoneUri;
                if (!TextUtils.isEmpty(customRingtone)) {
                    customRingtoneUri = "none".equals(customRingtone)
                            ? null : Uri.parse(customRingtone);
                } else {
                    customRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }
                builder.vibrate = vibraEnable;
                builder.sound = soundAudioNotifyEnabled;
                builder.soundUri = customRingtone;

                if (vibraEnable) {
                    builder.setVibrate(ChannelNotificationBuilder.vibratePattern);
                } else {
                    builder.setVibrate((long[]) null);
                }
                if (soundAudioNotifyEnabled) {
                    builder.setSound(customRingtoneUri, AudioManager.STREAM_NOTIFICATION);
                } else {
                    builder.setSound((Uri) null);
                }
                muted = !vibraEnable && "none".equals(customRingtone);

                priority =  config.isMessageChannelPriority() ? Notification.PRIORITY_MAX : Notification.PRIORITY_DEFAULT;
            }
        }

        builder.setContentTitle((CharSequence) title);
        builder.setContentText((CharSequence) msg);
        builder.setSubText((CharSequence) msg);
        builder.setShowWhen(true);
        builder.setWhen(System.currentTimeMillis());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (muted) {
                builder.setDefaults(10);
            }
        }
        builder.setPriority(priority);
        builder.setContentIntent(contentIntent);

        // Every friend request uses the same id, so requests posted in one batch do not add
        // separate notification ids.
        builder.notificationId = R.id.b5e;
        builder.setAutoCancel(true);

        builder.setColor(AppContext.getContext().getResources().getColor(R.color.jc));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Intent replyIntent = new Intent(context, NotificationActionReceiver.class);
            replyIntent.setAction("ai.evroza.videochat.ACTION_REPLY");
            replyIntent.putExtra("message_thread", account);
            // The reply extra marks the reply as answering a friend request, and the requester's
            // account goes in as the thread.
            replyIntent.putExtra("extra.new.request.reply", true);

            // The request code is the account's hash code, so each requester gets its own reply
            // PendingIntent.
            PendingIntent replyPendIntent = PendingIntent.getBroadcast(AppContext.getContext(), account.hashCode(),
                    replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            RemoteInput remoteInput = new RemoteInput.Builder("KEY_REPLY").build();
            builder.addAction(new NotificationCompat.Action.Builder(R.drawable.agu,
                    AppContext.getContext().getResources().getString(R.string.aaq),
                    replyPendIntent).addRemoteInput(remoteInput).setAllowGeneratedReplies(true).build());

            // The accept action uses its own receiver class and action, so it remains a separate
            // PendingIntent from the reply even though both use the same request code.
            if (addSource == 1) {
                Intent acceptIntent = new Intent(context, NotificationAcceptAction.class);
                acceptIntent.setAction("ai.evroza.videochat.ACTION_FRIENDS_REQUEST_ACCEPT");
                acceptIntent.putExtra("extra.friends.request.account", account);

                PendingIntent acceptPendIntent = PendingIntent.getBroadcast(
                        AppContext.getContext(), account.hashCode(), acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(0, context.getResources().getString(R.string.aam), acceptPendIntent);
            }
        }
        NotificationManagers.showNotification(builder);
        // Logged after posting, with "pop_up", separate from the "default" event logged for new
        // friends.
        Analytics.logEventWithParam(AppContext.getContext(), "friends_recommend",
                "add_fri_notification", "pop_up");
    }
    
    /**
     * Posts a recommendation notification for the given accounts, adding an in-app vibration in
     * the foreground when "Friends_Recommendations" allows it. friendsNumber must hold at least
     * one account; the guard returns on null or empty input.
     */
    public static void notifyFriendRecommend(String title, String... friendsNumber) {
        if (friendsNumber == null || friendsNumber.length == 0) {
            return;
        }
        
        Context context = AppContext.getContext();
        if (PackageHelper.isTopApp(context, PackageHelper.getPackageName()) && !PackageHelper.isScreenLocked()) {
            if (isChannelEnabled("Friends_Recommendations")) {
                NotificationManagers.vibrate2();
            }
            // Both branches post the same way; only the vibration depends on the foreground check.
            postFriendRecommendNotifications(context, friendsNumber, title); 
        } else {
            postFriendRecommendNotifications(context, friendsNumber, title);
        }
    }
    
    private static void postFriendRecommendNotifications(Context context, String[] friendsNumber, String friendTitle) {
        int friendsCount = friendsNumber != null ? friendsNumber.length : 0;
        String addType = "";
        final ContactManager cmRef = ServiceLocator.getContactManager();
        // Only the first account is looked up, and its source picks the text below. A missing
        // contact posts nothing.
        ContactEntry addFriendToPopupNotify = cmRef.getContact(friendsNumber[0]);
        if (friendsCount > 0 && addFriendToPopupNotify != null) {
            addType = addFriendToPopupNotify.source;
        }

        if (addFriendToPopupNotify != null) {
            // For "FriendRecommend" sources, title is read as the recommender's account, and the
            // text names the recommender instead of the recommended friend.
            if (addType.equals("FriendRecommend")) {
                String recommenderName = "";
                if (!TextUtils.isEmpty(friendTitle)) {
                    ContactEntry recommender = cmRef.getContact(friendTitle);
                    if (recommender != null) {
                        recommenderName = recommender.getMaskedDisplayName();
                        // The same 12-to-8 truncation as friend requests. An unknown recommender
                        // leaves the name empty.
                        if (!TextUtils.isEmpty(recommenderName) && recommenderName.length() > 12) {
                            String tmp = recommenderName.substring(0, 8);
                            recommenderName = tmp + "...";
                        }
                    }
                }
                String title = context.getString(R.string.gb);
                String msg = context.getString(R.string.gw, recommenderName);
                postFriendRecommendNotification(context, title, msg, addType);
            } else {
                // Other sources use the first friend's name: g3 for one friend, g2 with the count
                // for several. For example, 2 accounts pass "2".
                if (friendsCount == 1) {
                    String name = addFriendToPopupNotify.getMaskedDisplayName();
                    String title = context.getString(R.string.g4);
                    String msg = context.getString(R.string.g3, name);
                    postFriendRecommendNotification(context, title, msg, addType);
                } else if (friendsCount > 1) {
                    String name = addFriendToPopupNotify.getMaskedDisplayName();
                    String title = context.getString(R.string.g4);
                    String msg = context.getString(R.string.g2, name, String.valueOf(friendsCount));
                    postFriendRecommendNotification(context, title, msg, addType);
                }
            }
        }
    }
    
    /**
     * Posts under id b5d with the source passed on as an intent extra. On channel devices it uses
     * the "Friends_Recommendations" channel and vibration key, otherwise the "Messages" settings.
     */
    private static void postFriendRecommendNotification(Context context, String title, String msg, String addType) {
        Intent intent = new Intent(context, DalvenoMainActivity.class);

        intent.putExtra("from", "new_contact");
        intent.putExtra("evbenex_arrive_notify_type", "evbenex_arrive_notify_type-new-recommend");
        // The main activity receives the source type so it can open the matching recommendation
        // view.
        intent.putExtra("evbenex_arrive_notify_add_type", addType);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        ChannelNotificationBuilder builder = null;
        boolean muted = false;
        int priority = Notification.PRIORITY_MAX;
        if (DeviceInfo.usesNotificationChannels()) {
            builder = ChannelNotificationBuilder.create("Friends_Recommendations");
            AppSettings settings = ServiceLocator.getUserSettings();
            if (settings != null) {
                builder.vibrate = settings.isVibraNotifyEnabled("Friends_Recommendations");
                builder.sound = settings.isEnabledAudioNotify();
            }
        } else {
            builder = ChannelNotificationBuilder.create("Messages");
            AppSettings config = ServiceLocator.getUserSettings();
            if (config != null) {
                boolean vibraEnable = config.isVibraNotifyEnabled("Messages");
                boolean soundAudioNotifyEnabled = config.isEnabledAudioNotify();
                String customRingtone = config.getMessageCustomRingtone();
                Uri customRingtoneUri;
                if (!TextUtils.isEmpty(customRingtone)) {
                    customRingtoneUri = "none".equals(customRingtone)
                            ? null : Uri.parse(customRingtone);
                } else {
                    customRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }
                builder.vibrate = vibraEnable;
                builder.sound = soundAudioNotifyEnabled;
                builder.soundUri = customRingtone;

                if (vibraEnable) {
                    builder.setVibrate(ChannelNotificationBuilder.vibratePattern);
                } else {
                    builder.setVibrate((long[]) null);
                }
                if (soundAudioNotifyEnabled) {
                    builder.setSound(customRingtoneUri, AudioManager.STREAM_NOTIFICATION);
                } else {
                    builder.setSound((Uri) null);
                }
                muted = !vibraEnable && "none".equals(customRingtone);

                priority = config.isMessageChannelPriority() ? Notification.PRIORITY_MAX : Notification.PRIORITY_DEFAULT;
            }
        }

        builder.setContentTitle((CharSequence) title);
        builder.setContentText((CharSequence) msg);
        builder.setSubText((CharSequence) msg);
        builder.setShowWhen(true);
        builder.setWhen(System.currentTimeMillis());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (muted) {
                builder.setDefaults(10);
            }
        }
        builder.setPriority(priority);
        builder.setContentIntent(contentIntent);

        builder.notificationId = R.id.b5d;
        builder.setAutoCancel(true);
        NotificationManagers.showNotification(builder);

        if (DebugFlags.enabled) {
            FileLogger.info("Recommend notification. Add type : " + addType);
        }
        // Only "Contact" and "PeerContact" sources log analytics; other sources log nothing here.
        if ("Contact".equals(addType)) {
            Analytics.logEventWithParam(AppContext.getContext(), "ycNotification",
                                        "ycNotifyAddFriend", "ycShowOneWayRecomNotify");
        } else if ("PeerContact".equals(addType)) {
            Analytics.logEventWithParam(AppContext.getContext(), "ycNotification",
                                        "ycNotifyAddFriend", "ycShowOppRecomNotify");
        }

    }
    
    /**
     * Posts a notification for a conversation id. The contact lookup and posting are wrapped in a
     * Runnable passed to ThreadDispatcher.execute, so they do not run inline on the caller's
     * thread. An unknown contact posts nothing.
     */
    public static void notifyConversation(final String conversationId, final int reason) {
        if (TextUtils.isEmpty(conversationId)) {
            return;
        }

        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                ContactManager cmRef = ServiceLocator.getContactManager();
                ContactEntry contact = cmRef.getContact(conversationId);
                if (contact == null) {
                    return;
                }

                final Context context = AppContext.getContext();
                // The body is b7q formatted with the contact's masked name; reason is passed
                // through unchanged.
                postConversationNotification(context, cmRef, context.getString(R.string.b7r),
                        context.getString(R.string.b7q, contact.getMaskedDisplayName()), conversationId, reason);
            }
        });
    }

    /**
     * Posts a conversation notification on the "Messages" channel under id b5a, tagged with the
     * conversation id. For Android N and later it adds reply and call-back actions unless reason
     * is 10003 or 10004. It records the tag in the missed-notification set. Reason 10006 clears
     * the builder's sound and vibration flags.
     */
    private static void postConversationNotification(Context context, ContactManager cmRef, String title,
            String msgContent, String conversationId, int reason) {
        Intent intent = new Intent(context, ConversationActivity.class);

        intent.putExtra("extra_conversation_id", conversationId);

        // Opens the conversation screen directly. Request code 0 with FLAG_ONE_SHOT means the
        // PendingIntent can be sent only once.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);
        ChannelNotificationBuilder builder = null;
        // Always uses the "Messages" channel, whether or not the device uses notification
        // channels.
        builder = ChannelNotificationBuilder.create("Messages");
        int priority = Notification.PRIORITY_MAX;
        boolean muted = false;
        boolean isShowReply = true;
        AppSettings config = ServiceLocator.getUserSettings();
        if (config != null) {
            boolean vibraEnable = config.isVibraNotifyEnabled("Messages");
            boolean soundAudioNotifyEnabled = config.isEnabledAudioNotify();
            String customRingtone = config.getMessageCustomRingtone();
            Uri customRingtoneUri;
            if (!TextUtils.isEmpty(customRingtone)) {
                customRingtoneUri = "none".equals(customRingtone)
                        ? null : Uri.parse(customRingtone);
            } else {
                customRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }

            // reason 10006 is posted without ring and vibration
            if (reason == 10006) {
                // Only the flag fields are cleared. setVibrate and setSound below still follow the
                // user settings.
                builder.vibrate = false;
                builder.sound = false;
            } else {
                builder.vibrate = vibraEnable;
                builder.sound = soundAudioNotifyEnabled;
                builder.soundUri = customRingtone;
            }
            if (vibraEnable) {
                builder.setVibrate(ChannelNotificationBuilder.vibratePattern);
            } else {
                builder.setVibrate((long[]) null);
            }
            if (soundAudioNotifyEnabled) {
                builder.setSound(customRingtoneUri, AudioManager.STREAM_NOTIFICATION);
            } else {
                builder.setSound((Uri) null);
            }
            muted = !vibraEnable && "none".equals(customRingtone);

            // Reasons 10006 and 10007 keep the actions, 10003 and 10004 remove them, and any other
            // reason keeps the default of true. With no settings loaded, the actions are shown.
            if ((reason == 10006
                    || reason == 10007)) {
                isShowReply = true;
            } else if (reason == 10003
                    || reason == 10004) {
                isShowReply = false;
            }
            priority = config.isMessageChannelPriority() ? Notification.PRIORITY_MAX : Notification.PRIORITY_DEFAULT;
        }

        FileLogger.info("[ntf] reason:" + reason + ",isShowAction:" + isShowReply + ",priority:" + priority);
        builder.setContentTitle((CharSequence) title);
        builder.setContentText((CharSequence) msgContent);
        builder.setSubText((CharSequence) msgContent);
        builder.setShowWhen(true);
        builder.setWhen(System.currentTimeMillis());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (muted) {
                builder.setDefaults(10);
            }
        }
        builder.setPriority(priority);
        builder.setContentIntent(contentIntent);
        builder.setCategory("msg");
        // Shares id b5a with postMessageNotification. With the conversation id as the tag, a
        // message notification for the same thread is replaced by this one.
        builder.tag = conversationId;
        builder.notificationId = R.id.b5a;
        if (DeviceInfo.showsLargeIcon()) {
            Bitmap thumb = cmRef.getRadiusThumb(conversationId);
            builder.setLargeIcon(thumb);
        }
        builder.setColorized(true);

        builder.setAutoCancel(true);
        builder.setColor(AppContext.getContext().getResources().getColor(R.color.jc));
        // The reply broadcast and the call-back activity intent use the same hash-code request
        // code but stay separate PendingIntents because their targets differ.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isShowReply) {
            Intent replyIntent = new Intent(context, NotificationActionReceiver.class);
            replyIntent.setAction("ai.evroza.videochat.ACTION_REPLY");
            replyIntent.putExtra("message_thread", conversationId);

            PendingIntent replyPendIntent = PendingIntent.getBroadcast(AppContext.getContext(), conversationId.hashCode(),
                    replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            RemoteInput remoteInput = new RemoteInput.Builder("KEY_REPLY").build();
            builder.addAction(new NotificationCompat.Action.Builder(R.drawable.agu, AppContext.getContext().getResources().getString(R.string.aaq), replyPendIntent)
                                      .addRemoteInput(remoteInput).setAllowGeneratedReplies(true).build());

            Intent callbackIntent = new Intent(context, DalvenoMainActivity.class);
            // The call-back action opens the main activity with "miss_call_back" and the
            // conversation as the thread.
            callbackIntent.putExtra("from", "miss_call_back");
            callbackIntent.putExtra("message_thread", conversationId);
            PendingIntent callbackPendIntent = PendingIntent.getActivity(AppContext.getContext(),
                conversationId.hashCode(), callbackIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(0, context.getResources().getString(R.string.aao), callbackPendIntent);
        }
        // The conversation tag joins the same missed-notification tag set that
        // postMessageNotification writes to.
        AppPreferences prefs = ServiceLocator.getGlobalConfig();
        if (prefs != null) {
            HashSetEntry<String> missedNofiTags = prefs.getMissedNotificationTags();
            if (missedNofiTags == null) {
                missedNofiTags = new HashSetEntry<String>();
            }
            synchronized (missedNofiTags) {
                missedNofiTags.add(builder.tag);
            }
            prefs.setMissedNotificationTags(missedNofiTags);
        }

        NotificationManagers.showNotification(builder);
    }

    /**
     * Posts a notification whose tag, request code, id, intent and PendingIntent flags all come
     * from the caller, while the channel, sound and priority follow the same settings rules as the
     * other post methods. Must be called off the UI thread.
     */
    public static void postCustomNotification(String tag, int reqCode, int notificationId, Intent intent, String title,
            String subText, String content, int pendInttentFlag) {
        ThreadUtils.ensureNonUiThread();

        ChannelNotificationBuilder builder = null;

        // The caller's reqCode and flags decide whether this PendingIntent is shared with or
        // replaces another one that has an equal intent.
        PendingIntent contentIntent = PendingIntent.getActivity(AppContext.getContext(), reqCode, intent,
                pendInttentFlag);
        boolean muted = false;
        int priority = Notification.PRIORITY_MAX;
        if (DeviceInfo.usesNotificationChannels()) {
            // On channel devices the "Notification" channel and vibration key are used; otherwise
            // the "Messages" settings.
            builder = ChannelNotificationBuilder.create("Notification");
            AppSettings config = ServiceLocator.getUserSettings();
            if (config != null) {
                builder.vibrate = config.isVibraNotifyEnabled("Notification");
                builder.sound = config.isEnabledAudioNotify();
            }
        } else {
            builder = ChannelNotificationBuilder.create("Messages");
            AppSettings config = ServiceLocator.getUserSettings();
            if (config != null) {
                boolean vibraEnable = config.isVibraNotifyEnabled("Messages");
                boolean soundAudioNotifyEnabled = config.isEnabledAudioNotify();
                String customRingtone = config.getMessageCustomRingtone();
                Uri customRingtoneUri;
                if (!TextUtils.isEmpty(customRingtone)) {
                    customRingtoneUri = "none".equals(customRingtone)
                            ? null : Uri.parse(customRingtone);
                } else {
                    customRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }
                builder.vibrate = vibraEnable;
                builder.sound = soundAudioNotifyEnabled;
                builder.soundUri = customRingtone;

                if (vibraEnable) {
                    builder.setVibrate(ChannelNotificationBuilder.vibratePattern);
                } else {
                    builder.setVibrate((long[]) null);
                }
                if (soundAudioNotifyEnabled) {
                    builder.setSound(customRingtoneUri, AudioManager.STREAM_NOTIFICATION);
                } else {
                    builder.setSound((Uri) null);
                }
                muted = !vibraEnable && "none".equals(customRingtone);

                priority = config.isMessageChannelPriority() ? Notification.PRIORITY_MAX : Notification.PRIORITY_DEFAULT;
            }
        }

        builder.setContentTitle((CharSequence) title);
        builder.setContentText((CharSequence) content);
        builder.setSubText((CharSequence) subText);
        builder.setShowWhen(true);
        builder.setWhen(System.currentTimeMillis());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (muted) {
                builder.setDefaults(10);
            }
        }
        builder.setPriority(priority);
        builder.setContentIntent(contentIntent);
        // A tag and id equal to an existing notification's replace it.
        builder.tag = tag;
        builder.notificationId = notificationId;
        builder.setColorized(true);
        builder.setAutoCancel(true);
        NotificationManagers.showNotification(builder);
    }
    
    /**
     * Posts a notification with a custom layout showing a thumbnail.
     */
    public static void postRemoteCustomNotification(String tag, int reqCode, int notifyId, Intent intent, String appName,
            String title, String content, Bitmap thumb, boolean hideIcon, boolean vibra, boolean audio,  int pendInttentFlag) {
        // Like postCustomNotification, but the content is a custom layout with a thumbnail, an app
        // name and an HH:mm time, and the notification is not auto-cancelled. vibra and audio only
        // choose the layout; the actual sound and vibration still come from the user settings.
        // Must be called off the UI thread.
        ThreadUtils.ensureNonUiThread();

        Context context = AppContext.getContext();
        RemoteViews customerView = null;

        // The pr layout is used only when both vibra and audio are true; every other combination
        // uses pq.
        if (vibra && audio) {
            customerView = new RemoteViews(context.getPackageName(), R.layout.pr);
        } else {
            customerView = new RemoteViews(context.getPackageName(), R.layout.pq);
        }
        
        customerView.setImageViewBitmap(R.id.a1z, thumb);
        customerView.setTextViewText(R.id.amr, appName);
        customerView.setTextViewText(R.id.ake, content);
        // hideIcon removes the aiv view entirely.
        if (hideIcon) {
            customerView.setViewVisibility(R.id.aiv, View.GONE);
        }

        customerView.setTextViewText(R.id.amk, formatTime(System.currentTimeMillis()));
        
        ChannelNotificationBuilder builder = null;
        PendingIntent contentIntent = PendingIntent.getActivity(context, reqCode,
                intent, pendInttentFlag);
        boolean muted = false;
        int priority = Notification.PRIORITY_MAX;
        if (DeviceInfo.usesNotificationChannels()) {
            builder = ChannelNotificationBuilder.create("Notification");
            AppSettings config = ServiceLocator.getUserSettings();
            if (config != null) {
                builder.vibrate = config.isVibraNotifyEnabled("Notification");
                builder.sound = config.isEnabledAudioNotify();
            }
        } else {
            builder = ChannelNotificationBuilder.create("Messages");
            AppSettings config = ServiceLocator.getUserSettings();
            if (config != null) {
                boolean vibraEnable = config.isVibraNotifyEnabled("Messages");
                boolean soundAudioNotifyEnabled = config.isEnabledAudioNotify();
                String customRingtone = config.getMessageCustomRingtone();
                Uri customRingtoneUri;
                if (!TextUtils.isEmpty(customRingtone)) {
                    customRingtoneUri = "none".equals(customRingtone)
                            ? null : Uri.parse(customRingtone);
                } else {
                    customRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }
                builder.vibrate = vibraEnable;
                builder.sound = soundAudioNotifyEnabled;
                builder.soundUri = customRingtone;

                if (vibraEnable) {
                    builder.setVibrate(ChannelNotificationBuilder.vibratePattern);
                } else {
                    builder.setVibrate((long[]) null);
                }
                if (soundAudioNotifyEnabled) {
                    builder.setSound(customRingtoneUri, AudioManager.STREAM_NOTIFICATION);
                } else {
                    builder.setSound((Uri) null);
                }
                muted = !vibraEnable && "none".equals(customRingtone);

                priority = config.isMessageChannelPriority() ? Notification.PRIORITY_MAX : Notification.PRIORITY_DEFAULT;
            }
        }

        builder.setContentTitle((CharSequence) appName);
        builder.setContentText((CharSequence) content);
        // In the standard content, appName is the title and title becomes the sub text.
        builder.setSubText((CharSequence) title);
        builder.setShowWhen(true);
        builder.setWhen(System.currentTimeMillis());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (muted) {
                builder.setDefaults(10);
            }
        }
        builder.setPriority(priority);

        builder.setContentIntent(contentIntent);
        // The custom view replaces the standard content.
        builder.setContent(customerView);
        builder.setColorized(true);

        builder.tag = tag;
        builder.notificationId = notifyId;
        NotificationManagers.showNotification(builder);
    }

    /**
     * Reports true only in silent ringer mode. Vibrate mode and an unavailable AudioManager both
     * return false.
     */
    private static boolean isSilentMode() {
        Context context = AppContext.getContext();
        AudioManager mAudio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (mAudio == null) {
            return false;
        }
        return mAudio.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
    }

    /**
     * Posts a missed-call notification for one caller. It is skipped when the caller has no
     * contact entry, there is no login or profile, or the conversation with this caller is open
     * and connected. Groups use the "Groups" settings. The notification replaces any message
     * notification for the same thread and records its tag in the send-failure tag set. Must be
     * called off the UI thread.
     */
    public static void notifyMissedCall(String callerAccount) {
        ThreadUtils.ensureNonUiThread();

        if (TextUtils.isEmpty(callerAccount)) {
            return;
        }

        // The account manager is not null-checked here. A null login entry returns, and so does a
        // null profile further down.
        UserProfileManager profileRef = ServiceLocator.getAccountManager();

        LoginEntry loginEntry = profileRef.getLoginEntry();
        if (loginEntry == null) {
            return;
        }

        ContactManager cmRef = ServiceLocator.getContactManager();
        if (cmRef == null) {
            return;
        }

        ContactEntry contact = cmRef.getContact(callerAccount);
        if (contact == null) {
            return;
        }

        if (ServiceLocator.getAccountManager().getProfile() == null) {
            return;
        }

        // The conversation counts as current only when its activity exists, is not finishing, is
        // connected and has this caller's id.
        ConversationActivity convActivity = ConversationActivity.makeWindowTransparent();
        boolean isOnCurrentConversation = convActivity != null
                && !convActivity.isFinishing()
                && convActivity.isConnected()
                && callerAccount.equals(convActivity.mConversationId);

        if (isOnCurrentConversation) {
            return;
        }

        String title = contact.getMaskedDisplayName();
        Context context = AppContext.getContext();
        Intent intent = new Intent(context, DalvenoMainActivity.class);

        intent.putExtra("from", "missed_call");
        intent.putExtra("message_thread", callerAccount);
        // Uses the caller's hash code with FLAG_UPDATE_CURRENT, so a repeat missed call from the
        // same caller updates the extras of the existing PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, callerAccount.hashCode(), intent,
                               PendingIntent.FLAG_UPDATE_CURRENT);
        
        ChannelNotificationBuilder builder = null;
        boolean muted = false;
        int priority = Notification.PRIORITY_MAX;
        // Special accounts use the group ringtone, vibration and priority settings; everyone else
        // uses the message settings.
        boolean isGroup = ContactManager.isSpecialAccount(callerAccount);
        if (isGroup) {
            builder = ChannelNotificationBuilder.create("Groups");
            AppSettings config = ServiceLocator.getUserSettings();
            if (config != null) {
                boolean isVibraOn = config.isVibraNotifyEnabled("Groups");
                boolean isAudioNotifyOn = config.isEnabledAudioNotify();
                String customRingtone = config.getGroupCustomRingtone();
                Uri customRingtoneUri;
                if (!TextUtils.isEmpty(customRingtone)) {
                    customRingtoneUri = "none".equals(customRingtone)
                            ? null : Uri.parse(customRingtone);
                } else {
                    customRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }
                builder.vibrate = isVibraOn;
                builder.sound = isAudioNotifyOn;
                builder.soundUri = customRingtone;

                if (isVibraOn) {
                    builder.setVibrate(ChannelNotificationBuilder.vibratePattern);
                } else {
                    builder.setVibrate((long[]) null);
                }
                if (isAudioNotifyOn) {
                    builder.setSound(customRingtoneUri, AudioManager.STREAM_NOTIFICATION);
                } else {
                    builder.setSound((Uri) null);
                }
                muted = !isVibraOn && "none".equals(customRingtone);

                priority = config.isGroupChannelPriority() ? Notification.PRIORITY_MAX : Notification.PRIORITY_DEFAULT;
            }
        } else {
            builder = ChannelNotificationBuilder.create("Messages");
            AppSettings config = ServiceLocator.getUserSettings();
            if (config != null) {
                boolean vibraEnable = config.isVibraNotifyEnabled("Messages");
                boolean soundAudioNotifyEnabled = config.isEnabledAudioNotify();
                String customRingtone = config.getMessageCustomRingtone();
                Uri customRingtoneUri;
                if (!TextUtils.isEmpty(customRingtone)) {
                    customRingtoneUri = "none".equals(customRingtone)
                            ? null : Uri.parse(customRingtone);
                } else {
                    customRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }
                builder.vibrate = vibraEnable;
                builder.sound = soundAudioNotifyEnabled;
                builder.soundUri = customRingtone;

                if (vibraEnable) {
                    builder.setVibrate(ChannelNotificationBuilder.vibratePattern);
                } else {
                    builder.setVibrate((long[]) null);
                }
                if (soundAudioNotifyEnabled) {
                    builder.setSound(customRingtoneUri, AudioManager.STREAM_NOTIFICATION);
                } else {
                    builder.setSound((Uri) null);
                }
                muted = !vibraEnable && "none".equals(customRingtone);

                priority = config.isMessageChannelPriority() ? Notification.PRIORITY_MAX : Notification.PRIORITY_DEFAULT;
            }
        }

        // The body is a fixed aap string for every caller; the caller appears only in the title.
        final String msgContent = AppContext.getContext().getResources().getString(R.string.aap);
        
        builder.setContentTitle((CharSequence) title);
        builder.setContentText((CharSequence) msgContent);
        builder.setSubText((CharSequence) msgContent);
        builder.setShowWhen(true);
        builder.setWhen(System.currentTimeMillis());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (muted) {
                builder.setDefaults(10);
            }
        }
        builder.setPriority(priority);
        builder.setContentIntent(contentIntent);
        // Tag and id b5i make one missed-call notification per caller; a later call from the same
        // caller replaces it.
        builder.tag = callerAccount;
        builder.notificationId = R.id.b5i;
        builder.setCategory("msg");
        builder.setColorized(true);
        builder.setAutoCancel(true);
        builder.setColor(AppContext.getContext().getResources().getColor(R.color.jc));
        AppPreferences prefs = ServiceLocator.getGlobalConfig();
        if (prefs != null) {
            // The tag goes into the send-message-failure tag set, not the missed-notification set
            // used by message and conversation notifications.
            HashSetEntry<String> missedNofiTags = prefs.getSendMsgFailNotificationTags();
            if (missedNofiTags == null) {
                missedNofiTags = new HashSetEntry<String>();
            }
            synchronized (missedNofiTags) {
                missedNofiTags.add(builder.tag);
            }
            prefs.setSendMsgFailNotificationTags(missedNofiTags);
        }

        NotificationManagers.showNotification(builder);
        // Removes the message notification for this caller, which uses id b5a with the caller as
        // its tag, so only the missed-call notification remains for the thread.
        NotificationManagers.cancelNotification(R.id.b5a, callerAccount);
    }
}
