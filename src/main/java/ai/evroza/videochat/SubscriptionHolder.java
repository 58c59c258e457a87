package ai.evroza.videochat;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.ui.DalvenoMainActivity;
import com.dalveno.ui.conversation.ConversationActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Search-result row for a name match, showing the avatar and the highlighted name. A click opens
 * the matching screen or conversation, then updates unread state and analytics.
 */
public class SubscriptionHolder extends BaseContactViewHolder implements View.OnClickListener {

    FtsItems.NameItem item;

    public ImageView avatarView;
    public TextView nameView;
    public TextView statusView;
    public TextView badgeView;

    public SubscriptionHolder(Activity activity, ChatDataSource chatDataSource, BaseFragment2 fragment, LoginEntry mine, MessageStore messageStore, ContactManager contactManager, AppSettings appSettings, ViewGroup parent, int viewType, LayoutInflater inflater, int resLayout) {
        super(activity, chatDataSource, fragment, mine, messageStore, contactManager, appSettings, parent, viewType, inflater, resLayout);
        avatarView = rootView.findViewById(R.id.ayh);
        nameView = rootView.findViewById(R.id.ayi);
        statusView = rootView.findViewById(R.id.ayk);
        badgeView = rootView.findViewById(R.id.ayj);
        rootView.setOnClickListener(this);
    }

    @Override
    public void bindItem(FtsRecord record, int position) {
        item = (FtsItems.NameItem) record.entry.data;
        loadAvatar(item.contactId, this.avatarView, 0);
        // This row never uses the status line. It is hidden so text from an earlier bind does not
        // show.
        applyVisibility(statusView, View.GONE);
        SpannableStringBuilder nb = SearchTextUtils.highlightKeywordTrimmed(item.name, record.msgId, 18);
        nameView.setText(nb);
    }

    @Override
    public void onClick(View v) {
        Broadcasts.send("fts.action.CLICK_HEADER");
        // A TBH id opens the TBH screen with its id and entry position. A group-notification id
        // opens its own screen, and any other id opens the conversation. A null parse opens
        // nothing.
        if (AccountUtils.isTbhAccount(item.contactId)) {
            UiAction action = UiAction.parse("evbenex://ui/TBHRoot");
            if (action != null) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("tbh_conversation_hid", item.contactId);
                params.put("position", "message_center");
                action.dispatch(activity, params);
            }

        } else if (AccountUtils.isGroupNotificationAccount(item.contactId)) {
            UiAction action = UiAction.parse("evbenex://ui/GroupNotification");
            if (action != null) {
                action.dispatch(activity, null);
            }
        } else {
            ConversationActivity.openConversation(activity, item.contactId);
        }
        // Without an executor the click still navigates, but it clears no unread count and logs
        // nothing.
        if (taskExecutor == null) {
            return;
        }
        taskExecutor.submit(new TaskCallback() {
            @Override
            public void execute() {
                if (AccountUtils.isEvbenexTeamAccount(item.contactId)) {
                    UserDataManager.getUserSettings().setHasEverShowEvbenexTeam(true);
                    messageRepository.clearUnreadCount(item.contactId);
                    // The cast throws unless activity is a DalvenoMainActivity or null.
                    DalvenoMainActivity ui = (DalvenoMainActivity) activity;
                    if (ui != null) {
                        ui.onProgressChanged(messageRepository.sumUnreadCount((String[]) null));
                    }
                } else if (AccountUtils.isGroupNotificationAccount(item.contactId)) {
                    messageRepository.clearUnreadCount(item.contactId);
                    DalvenoMainActivity ui = (DalvenoMainActivity) activity;
                    if (ui != null) {
                        ui.onProgressChanged(messageRepository.sumUnreadCount((String[]) null));
                    }
                }

                if (PhoneNumberHelper.isNumber809Strict(item.contactId)) {
                    String uuid = messageRepository.getHeaderUuid(item.contactId);
                    MessageEntry me = messageRepository.loadStoredMessage(uuid);
                    // A type-17 header is followed once through its conversationId. Analytics are
                    // logged only when a message is found.
                    if (me != null && me.type == 17) {
                        me = messageRepository.loadStoredMessage(me.conversationId);
                    }
                    HashMap<String, String> params = new HashMap<String, String>();
                    if (me != null) {
                        params.put("message_click", PhoneNumberHelper.hidToInternationalNumber(me.senderId)); // sender id
                        params.put("message_entry", me.uuid); //message uuid
                        params.put("type_subscription", String.valueOf(me.mimeType));

                        Analytics.logAlternateEventWithMap(AppContext.getContext(), "subscriptionEvent", params);
                    }

                }
            }
        });
    }
}
