package ai.evroza.videochat;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.ui.DalvenoMainActivity;
import com.dalveno.ui.conversation.ConversationActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Search-result row for a conversation match. It shows the highlighted conversation name and, when
 * it differs, the contact's own name on the status line.
 */
public class TbhHolder extends BaseContactViewHolder implements View.OnClickListener {

    FtsItems.ConvItem item;

    public ImageView avatarView;
    public TextView nameView;
    public TextView statusView;
    public TextView badgeView;

    public TbhHolder(Activity activity, ChatDataSource chatDataSource, BaseFragment2 fragment, LoginEntry mine, MessageStore messageStore, ContactManager contactManager, AppSettings appSettings, ViewGroup parent, int viewType, LayoutInflater inflater, int resLayout) {
        super(activity, chatDataSource, fragment, mine, messageStore, contactManager, appSettings, parent, viewType, inflater, resLayout);
        avatarView = rootView.findViewById(R.id.ayh);
        nameView = rootView.findViewById(R.id.ayi);
        statusView = rootView.findViewById(R.id.ayk);
        badgeView = rootView.findViewById(R.id.ayj);
        rootView.setOnClickListener(this);
    }

    @Override
    public void bindItem(FtsRecord record, int position) {
        item = (FtsItems.ConvItem) record.entry.data;
        // Marks which contact this bind is for. The worker in bindStatus compares against it
        // before showing a fetched name.
        statusView.setTag(item.contactId);
        loadAvatar(item.contactId, avatarView, 0);

        // Hidden up front. bindStatus reveals it only when a differing name is found.
        applyVisibility(statusView, View.GONE);
        SpannableStringBuilder nb = SearchTextUtils.highlightKeyword(item.convName, record.msgId);
        nameView.setText(nb);

        bindStatus(statusView, item);
    }

    // shows the contact's own name when it differs from the conversation name
    private void bindStatus(final TextView view, final FtsItems.ConvItem item) {
        // Resolved on the calling thread, so the worker only formats with it.
        final String editNameTemplate = this.activity.getResources().getString(R.string.a1l);
        ContactEntry entry = this.contactCache.getContactDirect(item.contactId);
        if (entry == null) {
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    final ContactEntry latest = contactCache.getContact(item.contactId);
                    // Unknown contact: the status line stays hidden.
                    if (latest == null) {
                        return;
                    }
                    if (lifecycleState.isActivityFinished()) {
                        return;
                    }
                    if (!item.contactId.equals(view.getTag())) {
                        return;
                    }
                    // item.convName must be non-null, because equals is called on it. Equal names
                    // need no status line.
                    if (item.convName.equals(latest.name)) {
                        return;
                    }
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (!item.contactId.equals(view.getTag())) {
                                return;
                            }
                            view.setText(String.format(editNameTemplate, latest.name));
                            applyVisibility(view, View.VISIBLE);
                        }
                    });
                }
            });
        } else if (!item.convName.equals(entry.name)) {
            view.setText(String.format(editNameTemplate, entry.name));
            applyVisibility(view, View.VISIBLE);
        } else {
            applyVisibility(view, View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        Broadcasts.send("fts.action.CLICK_HEADER");
        // Assumes bindItem has run, because item is used without a null check. If parse returns
        // null, the first two branches open nothing.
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
            ConversationActivity.openConversation(lifecycleState.getActivity(), item.contactId);
        }
        // Unread bookkeeping and analytics run off the main thread. They are skipped entirely when
        // there is no executor.
        if (taskExecutor == null) {
            return;
        }
        taskExecutor.submit(new TaskCallback() {
            @Override
            public void execute() {
                if (AccountUtils.isEvbenexTeamAccount(item.contactId)) {
                    UserDataManager.getUserSettings().setHasEverShowEvbenexTeam(true);
                    messageRepository.clearUnreadCount(item.contactId);
                    // activity must be a DalvenoMainActivity or null. The null check does not cover
                    // other types, which throw on the cast.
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
                    // A type-17 header is replaced by the message whose uuid is its
                    // conversationId, one hop only. If that lookup yields null, nothing is logged.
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
