package ai.evroza.videochat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.ui.conversation.ConversationActivity;

/**
 * A conversation row of the chats tab: the peer's avatar and name, the preview of the newest
 * message (as the notification shows it), its time and the unread count. The preview is built on
 * the adapter's loader thread. A tap opens the conversation. The chat room list binds its room
 * items (titled with the room's id) to the same row as the room's conversation; a banner with an
 * entry shows its title and a tap runs the banner's action.
 */
public class ConversationViewHolder extends BaseViewHolder implements View.OnClickListener {
    private final WorkerPool throttler;
    private final LoginEntry loginEntry;
    private final MessageStore messageStore;
    private final ContactManager contactManager;
    private final ImageView avatarView;
    private final TextView nameView;
    private final TextView previewView;
    private final TextView timeView;
    private final TextView unreadView;
    private volatile Object boundItem;
    private static final int[] CALL_LOG_TEXTS = {R.string.b6, R.string.b8, R.string.b7, R.string.b5};

    public ConversationViewHolder(Activity host, ConversationListAdapter adapter, WorkerPool throttler, LoginEntry loginEntry,
                                  MessageStore messageStore, ContactManager contactManager, AppSettings appSettings,
                                  ViewGroup parent, int viewType, LayoutInflater inflater, int layoutRes) {
        this(host, throttler, loginEntry, messageStore, contactManager, parent, viewType, inflater, layoutRes);
    }

    public ConversationViewHolder(Activity host, ChatListAdapter adapter, WorkerPool throttler, LoginEntry loginEntry,
                                  MessageStore messageStore, ContactManager contactManager, AppSettings appSettings,
                                  ViewGroup parent, int viewType, LayoutInflater inflater, int layoutRes) {
        this(host, throttler, loginEntry, messageStore, contactManager, parent, viewType, inflater, layoutRes);
    }

    private ConversationViewHolder(Activity host, WorkerPool throttler, LoginEntry loginEntry, MessageStore messageStore,
                                   ContactManager contactManager, ViewGroup parent, int viewType, LayoutInflater inflater,
                                   int layoutRes) {
        super(host, parent, viewType, inflater, layoutRes);
        this.throttler = throttler;
        this.loginEntry = loginEntry;
        this.messageStore = messageStore;
        this.contactManager = contactManager;
        avatarView = (ImageView) itemView.findViewById(R.id.conversation_avatar);
        nameView = (TextView) itemView.findViewById(R.id.conversation_name);
        previewView = (TextView) itemView.findViewById(R.id.conversation_preview);
        timeView = (TextView) itemView.findViewById(R.id.conversation_time);
        unreadView = (TextView) itemView.findViewById(R.id.conversation_unread);
        itemView.setOnClickListener(this);
    }

    @Override
    public void bind(Object item, int position) {
        if (item instanceof MainBannerItem && ((MainBannerItem) item).bannerEntry == null) {
            // the chat room list's item: its title is the room's id, and the room is its conversation
            item = ((MainBannerItem) item).title;
        }
        boundItem = item;
        previewView.setText("");
        timeView.setText("");
        unreadView.setVisibility(View.GONE);
        avatarView.setImageBitmap(null);
        if (item instanceof MainBannerItem) {
            MainBannerItem banner = (MainBannerItem) item;
            nameView.setText(banner.title != null ? banner.title : "");
            return;
        }
        if (!(item instanceof String)) {
            nameView.setText("");
            return;
        }
        final String threadId = (String) item;
        ContactEntry contact = contactManager != null ? contactManager.getContact(threadId) : null;
        // a thread without a contact (a meeting room's) is named as the call page names its peer
        nameView.setText(contact != null ? contact.getMaskedDisplayName() : IdUtils.toDisplayId(threadId));
        if (messageStore == null || contactManager == null || loginEntry == null) {
            return;
        }
        throttler.execute(new Runnable() {
            @Override
            public void run() {
                final int unread = messageStore.getUnreadCount(threadId);
                String headerUuid = messageStore.getHeaderUuid(threadId);
                MessageEntry newest = TextUtils.isEmpty(headerUuid) ? null : messageStore.loadMessage(headerUuid);
                // a call record reads as the call lists word it (types 1 to 4); the notification's preview has no case for it
                final String preview = TextUtils.isEmpty(headerUuid) ? null
                        : newest != null && newest.isCallLog() ? host.getString(CALL_LOG_TEXTS[newest.type - 1])
                        : SessionNotifier.buildMessagePreview(threadId, headerUuid, messageStore, host,
                                contactManager, 0, loginEntry, false);
                final long time = newest != null ? newest.timestamp : -1;
                final Bitmap avatar = contactManager.getRadiusThumb(threadId);
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (!threadId.equals(boundItem)) {
                            return;
                        }
                        previewView.setText(preview != null ? preview : "");
                        timeView.setText(time > 0 ? TimestampFormatter.formatTimestamp(time) : "");
                        if (unread > 0) {
                            unreadView.setText(unread > 99 ? "99+" : String.valueOf(unread));
                            unreadView.setVisibility(View.VISIBLE);
                        }
                        avatarView.setImageBitmap(avatar);
                    }
                });
            }
        });
    }

    /** The list shown again (ChatRoomListFragment2.onStart): the row drawn again, its count as stored now. */
    @Override
    public void onStart() {
        Object item = boundItem;
        if (item != null) {
            bind(item, 0);
        }
    }

    @Override
    public void onClick(View v) {
        Object item = boundItem;
        if (item instanceof String && AccountUtils.isGroupNotificationAccount((String) item)) {
            UiAction action = UiAction.parse("evbenex://ui/GroupNotification");
            if (action != null) {
                action.dispatch(host, null);
            }
            // opened, the notices are read: the thread's count is cleared and the row drawn without it, as GroupHolder does
            final String threadId = (String) item;
            if (messageStore != null) {
                throttler.execute(new Runnable() {
                    @Override
                    public void run() {
                        messageStore.clearUnreadCount(threadId);
                        ThreadHelper.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (threadId.equals(boundItem)) {
                                    unreadView.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                });
            }
        } else if (item instanceof String) {
            ConversationActivity.openConversation(host, (String) item);
        } else if (item instanceof MainBannerItem) {
            MainBannerItem banner = (MainBannerItem) item;
            if (banner.clickable && banner.bannerEntry != null) {
                UiAction action = UiAction.parse(banner.bannerEntry.action);
                if (action != null) {
                    action.perform(host);
                }
            }
        }
    }

    /**
     * The text of a group event message (type 9) as the user with userId reads it; "" for events
     * that have no text of their own.
     */
    public static String groupEventText(ContactManager cm, Context context, MessageEntry entry, String userId) {
        if (entry == null || entry.groupEvent == null) {
            return "";
        }
        MessageEntry.GroupEventEntry event = entry.groupEvent;
        String type = event.eventType;
        String text = null;
        if ("GroupAddVerify".equals(type) || "GroupAddReply".equals(type)) {
            if (event.verificationEntry != null) {
                text = GroupMessageTextHelper.verificationTextForUser(context, cm, event.verificationEntry, userId);
            }
        } else if ("GroupOwnerChange".equals(type)) {
            text = GroupMessageTextHelper.groupOwnerChangeText(cm, entry, userId);
        } else if ("MsgDonate".equals(type)) {
            text = GroupMessageTextHelper.donateText(context, cm, entry, userId);
        } else if ("updateContract".equals(type)) {
            if (!TextUtils.isEmpty(event.status) && !TextUtils.isEmpty(event.operatorHid)
                    && !TextUtils.isEmpty(event.sellerAccount) && userId != null) {
                text = ArbitrationChecker.getShortStatusText(event.status, userId.equals(event.operatorHid),
                        event.sellerAccount.equals(event.operatorHid), context);
            }
        } else if ("updateArbitration".equals(type)) {
            text = ArbitrationChecker.getMessageText(context, entry, userId, "");
        } else if ("matchGroup".equals(type)) {
            text = ArbitrationChecker.getArbitrationText(context, entry, userId, "");
        }
        return text != null ? text : "";
    }
}
