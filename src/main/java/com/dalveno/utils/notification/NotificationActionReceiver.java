/*
 * Handles the actions fired from the app's notifications: a typed inline reply or a call-back tap.
 * If an intent is flagged as coming from an incoming call, the current call is declined and the
 * call notification cancelled before the action string is examined. A reply goes one of two ways.
 * The friend-request path builds a hyper-text payload and pushes it. The chat path sends a text
 * message, cancels the thread's notification and walks the thread's messages to update their
 * status. When the device is offline or the contact checks fail, the chat path posts a
 * notification instead, built from the user's channel settings. The store, network and
 * notification work runs inside Runnables handed to ThreadHelper.execute.
 */
package com.dalveno.utils.notification;

import ai.evroza.videochat.AppContext;
import ai.evroza.videochat.ActivityStateChecker;
import ai.evroza.videochat.AppSettings;
import ai.evroza.videochat.AudioFocusState;
import ai.evroza.videochat.Broadcasts;
import ai.evroza.videochat.ChannelNotificationBuilder;
import ai.evroza.videochat.ContactStore;
import ai.evroza.videochat.ContextProvider;
import ai.evroza.videochat.IdUtils;
import ai.evroza.videochat.IntentUtils;
import ai.evroza.videochat.Logger;
import ai.evroza.videochat.MessageActions;
import ai.evroza.videochat.NetworkChecker;
import ai.evroza.videochat.NotificationManagers;
import ai.evroza.videochat.PayloadHyperText;
import ai.evroza.videochat.PushDispatcher;
import ai.evroza.videochat.R;
import ai.evroza.videochat.AccountListener;
import ai.evroza.videochat.ServerIndex;
import ai.evroza.videochat.ServiceLocator;
import ai.evroza.videochat.StatsReporter;
import ai.evroza.videochat.ThreadHelper;
import ai.evroza.videochat.ThreadUtils;
import ai.evroza.videochat.ArrayUtils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.HashSetEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.ui.DalvenoCallActivity;
import com.dalveno.ui.DalvenoMainActivity;
import com.dalveno.ui.conversation.ConversationActivity;

import java.util.UUID;

import org.json.JSONException;

public class NotificationActionReceiver extends BroadcastReceiver
{
	/**
	 * Both a null intent and a null bundle from IntentUtils.getBundle stop everything, including
	 * the call dismissal. Otherwise the dismissal runs before the action branch, so a reply typed
	 * on an incoming-call notification also declines the call. An empty or unrecognised action
	 * does nothing further.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent == null)
		{
			Logger.error("[Notification] intent is null, do not reply");
			return;
		}
		Bundle bundle = IntentUtils.getBundle(intent);
		if (bundle == null)
		{
			return;
		}

		String action = intent.getAction();
		boolean fromCall = intent.getBooleanExtra("extra.incoming.call.reply", false);
		boolean fromRequest = intent.getBooleanExtra("extra.new.request.reply", false);
		String threadID = intent.getStringExtra("message_thread");

		if (fromCall)
		{
			dismissCallNotification(context);
		}
		
		if (TextUtils.isEmpty(action)) {
			
		} else if (action.equals("ai.evroza.videochat.ACTION_REPLY")) {
			// the typed reply comes as the notification's RemoteInput result
			Bundle input = RemoteInput.getResultsFromIntent(intent);
			CharSequence reply = input == null ? null : input.getCharSequence("KEY_REPLY");
			// Whitespace-only input counts as empty: "  " trims to length 0, so the user sees a
			// centered long toast and nothing is sent.
			if (reply == null || reply.toString().trim().length() == 0)
			{
				Logger.error("[Notification] reply msg is empty, do not reply");
				Toast toast = Toast.makeText(context, R.string.t7, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				
				return;
			}

			// An empty thread ID is only logged; the reply still continues to whichever path
			// follows.
			if (TextUtils.isEmpty(threadID))
			{
				Logger.error("[Notification] threadID is empty, do not reply");
			}
			
			// The request flag, not the action, decides between the friend-request payload and a
			// normal chat message.
			if (fromRequest)
			{
				replyToFriendRequest(context, threadID, reply.toString());
			}
			else 
				sendNotificationReply(threadID, reply.toString());
		} else if (action.equals("ai.evroza.videochat.ACTION_CALL_BACK")) {
			// The activity returned by openCallActivity is passed on as is; redirectToConversation
			// drops it if it is null or finishing.
			Activity callActivity = DalvenoMainActivity.openCallActivity();
			
			redirectToConversation(callActivity, threadID);
		}
	}
	
	/**
	 * Runs its whole body on a ThreadHelper thread, so it may block. The checks run in order:
	 * login, own hid, contact store, contact, network, then the visibility rules. Each failure
	 * before the network check returns silently, and later failures post a notification instead of
	 * sending.
	 */
	private void sendNotificationReply(final String threadID_, final String replyMsg_)
	{
		ThreadHelper.execute(new Runnable() {
			public void run()
			{
				LoginEntry loginEntry = ServiceLocator.getAccountManager().getLoginEntry();
				if (loginEntry == null)
				{
					Logger.error("[Notification] not login, do not reply");
					return;
				}
				
				String selfHID = loginEntry.hid; 
				// The login entry's server time becomes the outgoing message's timestamp.
				long seqNum = loginEntry.getServerTime();
				
				if (TextUtils.isEmpty(selfHID))
				{
					Logger.error("[Notification] can not get selfHID, do not reply");
					return;
				}
				
				ContactStore contactManager = ServiceLocator.getContactManager();
				if (contactManager == null)
				{
					return;
				}

				ContactEntry contactEntry = contactManager.getContact(threadID_);
				if (contactEntry == null)
				{
					return;
				}
				
				if (!NetworkChecker.isConnected())
				{
					// Offline, isNewRequest is false, so the posted notification always uses the
					// R.string.aap text.
					showMissedCallNotification(loginEntry, contactManager, threadID_, false);
					
					return;
				}
				
				// Sending continues only when the contact is not visible to the login, is allowed,
				// and is not in the secondary list. Every other combination posts a notification
				// with isNewRequest true, whose text depends on the contact's state.
				if(!(!ArrayUtils.isVisibleToLogin(contactEntry,loginEntry)&&ArrayUtils.isContactAllowed(threadID_)&&!ArrayUtils.isInSecondaryList(threadID_))) {
					showMissedCallNotification(loginEntry, contactManager, threadID_, true);
					return;
				}

				// The message is keyed to the conversation by putting the thread ID in senderId,
				// with the user's own hid as senderHid. Type and subType are both 5 and direction
				// is 1.
				MessageEntry message = new MessageEntry();
				message.uuid = UUID.randomUUID().toString();
				message.type = 5;
				message.mimeType = "text/plain";
				message.senderHid = selfHID ;
				message.timestamp = seqNum;
				message.direction = 1;
				message.subType = 5;
				message.senderId = threadID_;
				message.body = replyMsg_;
				
				MessageActions.getInstance().sendMessage(message);

				// Clears the thread's pending notification, which is identified by the id R.id.b5a
				// together with the thread ID as tag.
				NotificationManagers.cancelNotification(R.id.b5a, threadID_);

				// Threads flagged by isSpecialAccount only have their unread count cleared; no
				// status walk is done for them.
				boolean isGroupChat = ContactStore.isSpecialAccount(threadID_);
				AccountListener chatManager = ServiceLocator.getChatManager();
				if (isGroupChat)
				{
					Logger.info("[Notification] groupMsg, do not send receipt");
					if (chatManager != null)
						chatManager.clearUnreadCount(threadID_);

					return;
				}
				
				
				if (chatManager != null)
				{
					// The unread count bounds the walk below, and onUpdateStatusCount counts the
					// status updates it makes.
					int conversationSize = chatManager.getUnreadCount(threadID_);
					int onUpdateStatusCount = 0;
					String headerUUID = chatManager.getHeaderUuid(threadID_);
					if (TextUtils.isEmpty(headerUUID))
					{
						Logger.error("[Notification] can not get header, do not send receipt");
						return;
					}
					// Walk the messages from the header, sending the receipts not yet reported
					MessageEntry messageEntry = chatManager.loadMessage(headerUUID);
					// Each message's recipientHid is used as the uuid of the next one to load. The
					// walk stops when that link returns to the header, when loadMessage yields
					// null, or when onUpdateStatusCount / 2 reaches the unread count. Example:
					// with 3 unread it stops after 6 updates. With 0 unread it stops after the
					// first message, since 0 / 2 >= 0.
					while (messageEntry != null) {
						// Only direction-5 messages without the eliminate flag are touched. A
						// sendEndTime of -1 triggers status 2. A deliverEndTime of -1 triggers
						// status 8, but only when bit 8 of flags is set.
						if (messageEntry.direction == 5 && !messageEntry.hasEliminateFlag) {
							if (messageEntry.sendEndTime == -1) {
								chatManager.updateConversationStatus(messageEntry.senderId, messageEntry.uuid, 2);
								onUpdateStatusCount ++;
							}
							if (messageEntry.deliverEndTime == -1) {
								
								if ((messageEntry.flags & 8L) == 8L)
								{
									chatManager.updateConversationStatus(messageEntry.senderId, messageEntry.uuid, 8);
									onUpdateStatusCount ++;
								}
							}
						}
						if(headerUUID.equals(messageEntry.recipientHid) || onUpdateStatusCount / 2 >= conversationSize)
							break;
						messageEntry = chatManager.loadMessage(messageEntry.recipientHid);
					}
					// Not reached when the header uuid is empty, so in that case the unread count
					// stays as it was.
					chatManager.clearUnreadCount(threadID_);
				}
			}
		});
	}

	/**
	 * An empty thread ID returns before anything is scheduled. Inside the runnable, a null or
	 * finishing activity, or a failed ActivityStateChecker.checkCallReady, stops the call.
	 * Otherwise AudioFocusState.startCall runs with the thread ID.
	 */
	private void redirectToConversation(final Activity activity_, final String threadID_)
	{
		if (TextUtils.isEmpty(threadID_))
		{
			return;
		}
		ThreadHelper.execute(new Runnable() {
			public void run()
			{
				if (activity_ == null || activity_.isFinishing())
					return;
				
				if (!ActivityStateChecker.checkCallReady(activity_))
				{
					return;
				}
				
				AudioFocusState.startCall(activity_, threadID_);
			} // run
		});
	}
	
	
	/**
	 * The call activity instance is read on the receiver's thread before scheduling, so the
	 * runnable acts on the instance that existed when the broadcast arrived. With no instance, or
	 * one that is finishing, the call notification R.id.b5k stays up. Otherwise the notification
	 * is cancelled first and then declineCall runs.
	 */
	private void dismissCallNotification(final Context context_)
	{
		final DalvenoCallActivity callActivity = DalvenoCallActivity.getInstance();
		ThreadHelper.execute(new Runnable() {
			public void run()
			{
				if (callActivity == null || callActivity.isFinishing())
				{
					return;
				}
				
				NotificationManager manager = NotificationManagers.getNotificationManager(context_);
				if (manager != null) {
					manager.cancel(R.id.b5k);
				}
				callActivity.declineCall();
			}
		});
	}

	
	private void replyToFriendRequest(final Context context, final String toContact_, final String msg_)
	{
		ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                // Login recovery makes at most one silent retry: loginSilently runs only if the
                // entry is missing or invalid, and a second invalid read logs and gives up.
                StatsReporter.peekInstance().loginWithoutRelogin();

                LoginEntry loginEntry = ServiceLocator.getAccountManager().getLoginEntry();
                if (loginEntry == null || !loginEntry.isValid()) {
                    StatsReporter.peekInstance().loginSilently();

                    loginEntry = ServiceLocator.getAccountManager().getLoginEntry();
                    if (loginEntry == null || !loginEntry.isValid()) {
                        Logger.info("relogin failed");
                        return;
                    }
                }

                ContactEntry selfContact = ServiceLocator.getAccountManager().getSelfContact();
                if (selfContact == null) {
                    return;
                }

                ContactStore contactStore = ServiceLocator.getContactManager();
                if (contactStore == null) {
                    return;
                }

                // Both ends are converted with IdUtils.hidToInternationalNumber. Action 6 and
                // addContactRequest false mark this as a reply rather than a new request.
                PayloadHyperText friendRequestPayload = new PayloadHyperText();
                friendRequestPayload.from = IdUtils.hidToInternationalNumber(loginEntry.hid);
                friendRequestPayload.to = IdUtils.hidToInternationalNumber(toContact_);
                friendRequestPayload.action = 6;
                friendRequestPayload.ctime = System.currentTimeMillis();
                // 60 * 60 * 24 * 60 = 5,184,000, the number of seconds in 60 days.
                friendRequestPayload.lifetime = 60 * 60 * 24 * 60L; // in 60 days
                friendRequestPayload.uuid = UUID.randomUUID().toString();
                friendRequestPayload.mimeType = "text/plain";
                friendRequestPayload.body3 = msg_;
                friendRequestPayload.addContactRequest = false;
                friendRequestPayload.senderName = selfContact.nickname;

                // payloadText must be filled before serialize is called. A JSONException returns
                // silently, so nothing is sent and the request notification stays.
                try {
                    friendRequestPayload.payloadText = friendRequestPayload.toJsonString();
                } catch (JSONException e) {
                    return;
                }
                ;

                // The packet goes out on channel 3. The reply text is stored on the contact only
                // if the send reports success, but notification R.id.b5e is cancelled and the
                // broadcast sent either way.
                boolean isSuccess = PushDispatcher.sendPacketWithCallback(3, friendRequestPayload.serialize(), null, friendRequestPayload.uuid, null);
                if (isSuccess) {
                    contactStore.setContactRequest(toContact_, msg_);
                }
                NotificationManager manager = NotificationManagers.getNotificationManager(context);
                if (manager != null) {
                    manager.cancel(R.id.b5e);
                }

                // The list refresh touches views, so it is posted to the main thread. It happens
                // only when the current page is a live ConversationActivity.
                ThreadHelper.postToMain(new Runnable() {
                    public void run() {
                        Activity activity = ContextProvider.getCurrentPage();
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }

                        if (activity instanceof ConversationActivity) {
                            ConversationActivity conversationActivity = (ConversationActivity) activity;
                            conversationActivity.messageList.refresh();
                        }
                    }
                });
                
                // Carries the reply text so any receiver of this action can update its display.
                Intent intent = new Intent();
    			intent.setAction("action.friend.request.reply.change");
    			intent.putExtra("extra.friend.request.reply.msg",msg_);
    			Broadcasts.send(intent);
    			
            }
        });
	}
	
	/**
	 * Called from sendNotificationReply's background runnable, which ensureNonUiThread requires.
	 * Nothing is posted when the login, store, contact or own contact is missing, or when no
	 * content text applies.
	 */
	private void showMissedCallNotification(LoginEntry loginEntry, ContactStore contactStore, String threadID, boolean isNewRequest)
	{
		if (loginEntry == null)
		{
			return;
		}
		
		if (contactStore == null)
		{
			return;
		}
		
		ContactEntry contact = contactStore.getContact(threadID);
		if (contact == null)
		{
			return;
		}
		
		ContactEntry selfContact = ServiceLocator.getAccountManager().getSelfContact();
		if (selfContact == null)
		{
			return;
		}

		String notificationTitle = contact.getMaskedDisplayName();
		String notificationContent = "";
		
		
		ThreadUtils.ensureNonUiThread();
        Context context = AppContext.get();
        Intent intent = new Intent(context, DalvenoMainActivity.class);
        intent.putExtra("from", "missed_call");
        intent.putExtra("message_thread", threadID);
        // Using the thread ID's hash as request code gives each thread its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the extras when the same thread posts again.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, threadID.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        int priority = Notification.PRIORITY_MAX;
        ChannelNotificationBuilder builder;
        boolean shouldExceedNotifyLimit = false;
        // Special accounts use the "Groups" channel and its group ringtone and priority settings;
        // all other threads use "Messages". Without settings the builder keeps its defaults, and
        // priority stays PRIORITY_MAX.
        if (ContactStore.isSpecialAccount(threadID)) {
        	builder = ChannelNotificationBuilder.create("Groups");
        	AppSettings settings = ServiceLocator.getUserSettings();
			if (settings != null) {
				boolean vibrate = settings.isVibraNotifyEnabled("Groups");
				boolean audioEnabled = settings.isEnabledAudioNotify();
				String ringtone = settings.getGroupCustomRingtone();
				// Audio off gives null. An empty ringtone gives the default notification sound.
				// "none" gives null, and any other value is parsed as a Uri. Example: audio on
				// with ringtone "" plays the system default.
				Uri ringUri = audioEnabled ? TextUtils.isEmpty(ringtone) ? 
						RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : 
						"none".equals(ringtone) ? null : Uri.parse(ringtone) : null;

				builder.vibrate = vibrate;
				builder.sound = audioEnabled;
				builder.soundUri = ringtone;
				if (vibrate) {
					builder.setVibratePattern(ChannelNotificationBuilder.vibratePattern);
				} else {
					builder.setVibratePattern((long[]) null);
				}
				
				if (audioEnabled) {
					builder.setSound(ringUri, AudioManager.STREAM_NOTIFICATION);
				} else {
					builder.setSound((Uri) null);
				}
				// True only when vibration is off and the ringtone is "none"; it is used later
				// only below Android O, to set the badge number to 10.
				shouldExceedNotifyLimit = !vibrate && "none".equals(ringtone);
				priority = settings.isGroupChannelPriority() ? Notification.PRIORITY_MAX : Notification.PRIORITY_DEFAULT;
			}
        } else {
        	builder = ChannelNotificationBuilder.create("Messages");
        	AppSettings settings = ServiceLocator.getUserSettings();
        	if (settings != null) {
				boolean vibrate = settings.isVibraNotifyEnabled("Messages");
				boolean audioEnabled = settings.isEnabledAudioNotify();
				String ringtone = settings.getMessageCustomRingtone();
				Uri ringUri = audioEnabled ? TextUtils.isEmpty(ringtone) ?
						RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
						: "none".equals(ringtone) ? null : Uri.parse(ringtone) : null;
				
				builder.vibrate = vibrate;
				builder.sound = audioEnabled;
				builder.soundUri = ringtone;
				if (vibrate) {
					builder.setVibratePattern(ChannelNotificationBuilder.vibratePattern);
				} else {
					builder.setVibratePattern((long[]) null);
				}
				if (audioEnabled) {
					builder.setSound(ringUri, AudioManager.STREAM_NOTIFICATION);
				} else {
					builder.setSound((Uri) null);
				}
				shouldExceedNotifyLimit = !vibrate && "none".equals(ringtone);
				priority = settings.isMessageChannelPriority() ? Notification.PRIORITY_MAX : Notification.PRIORITY_DEFAULT;
        	}
        }
        
        // A non-request uses R.string.aap. For special accounts: not in the groups list gives b3p;
        // otherwise, if the contact is visible, blocked gives a46 and unblocked gives i0 with a
        // formatted date. For other threads: not a main contact gives b63, and being in the
        // secondary list gives ajd. Any remaining case leaves the text empty and nothing is shown.
        if (!isNewRequest)
        {
        	notificationContent = AppContext.get().getResources().getString(R.string.aap);
        }
        else {
        	if (ContactStore.isSpecialAccount(threadID))
			{
				if (!contactStore.isInGroupsList(threadID)) 
				{
					notificationContent = AppContext.get().getResources().getString(R.string.b3p);
				} else if(ArrayUtils.isVisibleToLogin(contact, loginEntry)){
					if (ArrayUtils.isBlockedContact(contact)) {
						notificationContent = AppContext.get().getResources().getString(R.string.a46);
					} else {
						String sentDate = ArrayUtils.formatTimestamp(AppContext.get(), contact, selfContact.account);
						notificationContent = AppContext.get().getResources().getString(R.string.i0, sentDate);
					}
				}
			}
        	else if(!contactStore.isMainContact(threadID)) {
        		notificationContent = AppContext.get().getResources().getString(R.string.b63);
        	}else if(ArrayUtils.isInSecondaryList(threadID)){
        		notificationContent = AppContext.get().getResources().getString(R.string.ajd);
        	}
        }
		
		if (TextUtils.isEmpty(notificationContent))
		{
			return;
		}
		
		builder.setContentTitle(notificationTitle);
		builder.setContentText(notificationContent);
		builder.setSubText(notificationContent);
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        if (shouldExceedNotifyLimit && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        	builder.setNumber(10);
        }
        builder.setPriority(priority);
        builder.setContentIntent(pendingIntent);
        // The tag (the thread ID) and the id R.id.b5i together identify this notification, so a
        // later one for the same thread replaces it.
        builder.tag = threadID;
        builder.notificationId = R.id.b5i;
        builder.setCategory(Notification.CATEGORY_MESSAGE);
        builder.setOnlyAlertOnce(true);
        builder.setHideRightIcon(true);
        
        builder.setColor(AppContext.get().getResources().getColor(R.color.jc));
        
        // The tag is added to the global config's tag set while holding that set's lock. A null
        // set is replaced by a new one, which is then stored back.
        HashSetEntry<String> senderTags = null;
        ServerIndex globalConfig = ServiceLocator.getGlobalConfig();
        if (globalConfig != null) {
        	senderTags = globalConfig.getSendMsgFailNotificationTags();
        	if (senderTags == null) {
        		senderTags = new HashSetEntry<String>();
        	}
        	synchronized (senderTags) {
        		senderTags.add(builder.tag);
        	}
        	globalConfig.setSendMsgFailNotificationTags(senderTags);
        }

        NotificationManagers.showNotification(builder);

		// The thread's regular notification (R.id.b5a) is removed once this one is shown.
		NotificationManagers.cancelNotification(R.id.b5a, threadID);
	}
}
