package ai.evroza.videochat;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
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
 * Search-result row for a group match. It shows the group name and avatar, plus the names of
 * members that contain the query.
 */
public class GroupHolder extends BaseContactViewHolder implements View.OnClickListener {

    FtsItems.AliasItem item;

    public ImageView avatarView;
    public TextView nameView;
    public TextView membersView;
    public TextView badgeView;

    public GroupHolder(Activity activity, ChatDataSource chatDataSource, BaseFragment2 fragment, LoginEntry mine, MessageStore messageStore, ContactManager contactManager, AppSettings appSettings, ViewGroup parent, int viewType, LayoutInflater inflater, int resLayout) {
        super(activity, chatDataSource, fragment, mine, messageStore, contactManager, appSettings, parent, viewType, inflater, resLayout);
        avatarView = rootView.findViewById(R.id.ayh);
        nameView = rootView.findViewById(R.id.ayi);
        membersView = rootView.findViewById(R.id.ayk);
        badgeView = rootView.findViewById(R.id.ayj);
        rootView.setOnClickListener(this);
    }

    @Override
    public void bindItem(final FtsRecord record, int position) {
        item = (FtsItems.AliasItem) record.entry.data;
        final FtsItems.AliasItem boundItem = item;
        loadAvatarAndName(item.contactId);
        // Hidden until the worker finds at least one matching member, so a reused row does not
        // keep earlier members.
        applyVisibility(membersView, View.GONE);
        // The member lookup may call getContact once per member, so it runs off the main thread.
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                final String groupMembersName = buildMemberNames(record.msgId);
                if (TextUtils.isEmpty(groupMembersName)) {
                    return;
                }
                // Highlighting runs before the label is inserted, so the label is never
                // highlighted. 18 is passed as the trim argument.
                final SpannableStringBuilder nb = SearchTextUtils.highlightKeywordTrimmed(groupMembersName, record.msgId, 18);
                nb.insert(0, "Members: ");
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // A result for a row rebound to another item is dropped.
                        if (item != boundItem) {
                            return;
                        }
                        applyVisibility(membersView, View.VISIBLE);
                        membersView.setText(nb);
                    }
                });
            }
        });
    }

    // collects the names of the group members that contain the query
    private String buildMemberNames(String query) {
        // The group entry is only handed to getMaskedName. It may still be null after both
        // lookups.
        ContactEntry groupName = this.contactCache.getContactDirect(item.contactId);
        if (groupName == null) {
            groupName = contactCache.getContact(item.contactId);
        }
        String[] groupMembers = contactCache.getGroupMemberArray(item.contactId);
        // No members known: returns an empty string, and the caller leaves the line hidden.
        if (groupMembers == null || groupMembers.length == 0) {
            return "";
        }
        int member_num = groupMembers.length;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < member_num; i++) {
            String memberId = groupMembers[i];
            // Cache first, then a blocking fetch. Members found by neither are skipped.
            ContactEntry e = contactCache.getContactDirect(memberId);
            if (e == null) {
                e = contactCache.getContact(memberId);
            }
            if (e == null) {
                continue;
            }
            // Preference per member is masked name, then custom name, then real name. Only the
            // first of these that contains the query is added, so each member appears at most
            // once.
            String memberDisplayName = TextUtils.isEmpty(e.getMaskedName(groupName)) ? null : e.getMaskedName(groupName);
            String memberRealName = TextUtils.isEmpty(e.name) ? null : e.name;
            String memberDefineName = TextUtils.isEmpty(e.customName) ? null : e.customName;

            // Matching is case-insensitive via toLowerCase in the default locale. query must be
            // non-null, and an empty query matches every member that has any name.
            String strTemp = query.toLowerCase();
            if (memberDisplayName != null && memberDisplayName.toLowerCase().contains(strTemp)) {
                sb.append(memberDisplayName);
                sb.append(", ");
                continue;
            }
            if (memberDefineName != null && memberDefineName.toLowerCase().contains(strTemp)) {
                sb.append(memberDefineName);
                sb.append(", ");
            } else if (memberRealName != null && memberRealName.toLowerCase().contains(strTemp)) {
                sb.append(memberRealName);
                sb.append(", ");
                continue;
            }
        }
        if (TextUtils.isEmpty(sb.toString())) return "";

        // Removes the last comma but keeps the space after it. "Ann, Bob, " (length 10) loses
        // index 8 and becomes "Ann, Bob ".
        sb.deleteCharAt(sb.length() - 2);

        return sb.toString();
    }

    @Override
    public void onClick(View v) {
        Broadcasts.send("fts.action.CLICK_HEADER");
        // item is used without a null check, so a click is expected only after bindItem. If parse
        // returns null, the first two branches open nothing.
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
                    // activity must be a DalvenoMainActivity or null. Any other type throws on the
                    // cast.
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

    /**
     * Sets the avatar first, then the name from the cache, or from a worker fetch that is applied
     * on the main thread.
     */
    private void loadAvatarAndName(final String contactId) {
        loadAvatar(contactId, avatarView, 0);
        // One-element array so the anonymous Runnable can read the lookup result through a final
        // local.
        final ContactEntry[] entryHolder = new ContactEntry[1];
        entryHolder[0] = contactCache.getContactDirect(contactId);
        if (entryHolder[0] != null) {
            String displayStr = ArrayUtils.maskContactName(contactId, entryHolder[0]);
            nameView.setText(displayStr);
        }

        if (entryHolder[0] == null) {

            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    ContactEntry entryUpdated = null;
                    if (entryHolder[0] == null) {
                        entryUpdated = contactCache.getContact(contactId);
                    }
                    final ContactEntry entry = entryUpdated;
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (lifecycleState.isActivityFinished()) {
                                return;
                            }
                            // Relies on avatarView carrying the current contact id as its tag. A
                            // result for a row rebound to another contact is dropped.
                            if (!contactId.equals(avatarView.getTag())) {
                                return;
                            }
                            if (entry != null) {
                                nameView.setText(entry.getMaskedDisplayName());
                            }
                        }
                    });
                }
            });
        }
    }
}
