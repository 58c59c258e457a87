package ai.evroza.videochat;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.LruCache;

import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.GroupVerificationEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.library.entry.MessageEntry;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The logged-in account's conversations and messages (the chat manager).
 *
 * Each message is kept under its uuid in the account's key-value store and copied to the
 * MessageTableHelper tables, which the history view and the full-text index read. The messages of
 * a conversation (thread, keyed by MessageEntry.senderId) form a ring: the thread header is the
 * newest message, entry.recipientHid points to the next older message and entry.conversationId
 * to the next newer one; the oldest message points back to the header.
 */
public class MessageStore implements AccountListener {

    public interface MessageEventListener {
        void onMessageAdded(String uuid, MessageEntry entry);

        void onMessageUpdated(String uuid, MessageEntry entry);

        void onMessageDeleted(String uuid, MessageEntry entry);

        void onConvRemoved(String conversationId);
    }

    public interface UnreadListener {
        void onUnreadCountChanged(int count);
    }

    /**
     * Group manager changes (GroupAddManager, GroupRemoveManager, GroupOwnerChange) for the
     * profile pages.
     */
    public interface ContactCallback {
        void onCallEvent(String event, ContactEntry group, LoginEntry login, List<String> users);
    }

    /**
     * Group events that change what the input bar of a group may do.
     */
    public interface ConversationUpdateCountedListener {
        void onConversationUpdateCounted(String eventType, String ownerId,
                LinkedHashMap<String, String> members, String groupId, int groupSize);
    }

    /** Event kinds handed to MessageCallback.onMessage (second argument). */
    static final int EVENT_ADDED = 1;
    static final int EVENT_UPDATED = 2;
    static final int EVENT_DELETED = 3;

    /** Longest side of a decoded thumbnail, in pixels. */
    static final int THUMBNAIL_SIZE = 256;

    private static final String K_MSG = "chat.msg-";
    private static final String K_THREADS = "chat.threads";
    private static final String K_HEADER = "chat.thread.header-";
    private static final String K_COUNT = "chat.thread.count-";
    private static final String K_UNREAD = "chat.thread.unread-";
    private static final String K_DRAFT = "chat.thread.draft-";
    private static final String K_PANEL = "chat.thread.panel-";
    private static final String K_AT = "chat.thread.at-";
    private static final String K_TOP = "chat.thread.top";
    private static final String K_PEER_TIME = "chat.thread.peer-time-";
    private static final String K_CALL_THREADS = "chat.calls";
    private static final String K_CALL_HEADER = "chat.calls.header-";
    private static final String K_CALL_UNREAD = "chat.calls.unread-";
    private static final String K_NOTIFY = "chat.notification.prompted";
    private static final String K_WELCOME = "chat.welcome.resend";
    private static final String K_SEND_COUNT = "chat.send.count";
    private static final String K_SYNC = "chat.sync.pending";

    final Context context;
    final String selfHid;
    final CachingPreferences store;
    final ContactStoreProvider images;
    final MessageTableHelper backup;
    final BusMetaStore metaStore;
    final ImageLoadManager downloads;

    private final Object lock = new Object();
    private final LruCache<String, MessageEntry> cache = new LruCache<String, MessageEntry>(256);
    private long lastSendElapsed = 0L;

    private final CopyOnWriteArrayList<ProgressListener> progressListeners = new CopyOnWriteArrayList<ProgressListener>();
    private final CopyOnWriteArrayList<UnreadListener> unreadListeners = new CopyOnWriteArrayList<UnreadListener>();
    private final CopyOnWriteArrayList<ContactCallback> loginListeners = new CopyOnWriteArrayList<ContactCallback>();
    private final CopyOnWriteArrayList<ConversationUpdateCountedListener> deliveryListeners = new CopyOnWriteArrayList<ConversationUpdateCountedListener>();
    private final CopyOnWriteArrayList<ConversationListener> conversationListeners = new CopyOnWriteArrayList<ConversationListener>();
    private final Map<MessageCallback, Integer> receiptListeners = new LinkedHashMap<MessageCallback, Integer>();
    private final Map<MessageCallback, Integer> callLogCallbacks = new LinkedHashMap<MessageCallback, Integer>();
    private final Map<MessageEventListener, String> messageListeners = new LinkedHashMap<MessageEventListener, String>();

    private final PushDispatcher.PacketHandler eventHandler = new PushDispatcher.PacketHandler() {
        @Override
        public int handlePacket(PushPacket packet, byte[] data) {
            if (!"Event".equals(packet.type)) {
                return -1;
            }
            return dispatchGroupEvent((PayloadEvent) packet);
        }
    };

    private final PushDispatcher.PacketHandler hyperTextHandler = new PushDispatcher.PacketHandler() {
        @Override
        public int handlePacket(PushPacket packet, byte[] data) {
            if (!"HyperText".equals(packet.type)) {
                return -1;
            }
            PayloadHyperText hyperText = (PayloadHyperText) packet;
            if (hyperText.action != null && hyperText.action.intValue() == 6) {
                // friend requests are ContactStore's
                return -1;
            }
            if (!saveHyperText(hyperText, data)) {
                return -1;
            }
            // stored: the copy the service keeps for replay goes, as ContactStore has a friend request's go
            try {
                PushDispatcher.getRemoteService().verify(packet.type, hyperText.uuid, selfHid);
            } catch (Throwable t) {
                Logger.info("unable to drop the kept copy of " + hyperText.uuid);
            }
            return 1;
        }
    };

    MessageStore(Context context, String selfHid, CachingPreferences store, ContactStoreProvider images) {
        this.context = context;
        this.selfHid = selfHid;
        this.store = store;
        this.images = images;
        this.backup = new MessageTableHelper("msg_" + selfHid);
        this.metaStore = new BusMetaStore("meta_" + selfHid);
        this.downloads = new ImageLoadManager(this);
    }

    void load() {
        metaStore.initTables();
        PushDispatcher.addPacketHandler("Event", 5, eventHandler);
        PushDispatcher.addPacketHandler("HyperText", 5, hyperTextHandler);
    }

    void release() {
        PushDispatcher.removePacketHandler("Event", 5, eventHandler);
        PushDispatcher.removePacketHandler("HyperText", 5, hyperTextHandler);
        store.flush();
        cache.evictAll();
    }

    void trimMemory() {
        cache.evictAll();
    }

    public MessageTableHelper getCallCache() {
        return backup;
    }

    public BusMetaStore getConversationCache() {
        return metaStore;
    }

    public MessageTableHelper.MessageRow getBackupHeader(String threadId, String uuid) {
        return backup.getMessageById(threadId, uuid);
    }

    // ------------------------------------------------------------------ string lists in the store

    private String[] readList(String key) {
        String joined = store.getString(key, "");
        if (TextUtils.isEmpty(joined)) {
            return new String[0];
        }
        return joined.split("\n");
    }

    private void writeList(String key, List<String> items) {
        if (items.isEmpty()) {
            store.remove(key);
        } else {
            store.putString(key, TextUtils.join("\n", items));
        }
    }

    private void moveToFront(String key, String item) {
        ArrayList<String> items = new ArrayList<String>(Arrays.asList(readList(key)));
        items.remove(item);
        items.add(0, item);
        writeList(key, items);
    }

    private void removeFromList(String key, String item) {
        ArrayList<String> items = new ArrayList<String>(Arrays.asList(readList(key)));
        if (items.remove(item)) {
            writeList(key, items);
        }
    }

    private static boolean contains(String[] items, String item) {
        if (items == null) {
            return false;
        }
        for (String each : items) {
            if (each != null && each.equals(item)) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ single messages

    /**
     * The message from the memory cache or, failing that, from the store.
     */
    public MessageEntry loadMessage(String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            return null;
        }
        MessageEntry entry = cache.get(uuid);
        if (entry != null) {
            return entry;
        }
        return loadStoredMessage(uuid);
    }

    /**
     * The message as stored, read again from the store.
     */
    public MessageEntry loadStoredMessage(String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            return null;
        }
        Object stored = store.getObject(K_MSG + uuid, (Externalizable) null);
        if (!(stored instanceof MessageEntry)) {
            return null;
        }
        MessageEntry entry = (MessageEntry) stored;
        cache.put(uuid, entry);
        return entry;
    }

    public MessageEntry getMessage(String uuid) {
        return loadMessage(uuid);
    }

    public MessageEntry getCachedMessage(String uuid) {
        return TextUtils.isEmpty(uuid) ? null : cache.get(uuid);
    }

    private void writeMessage(MessageEntry entry) {
        store.putObject(K_MSG + entry.uuid, entry);
        cache.put(entry.uuid, entry);
    }

    /**
     * A message that is shown in a conversation: no receipt, command or withdraw packet, and
     * not one that has been withdrawn.
     */
    public boolean isDisplayable(MessageEntry entry) {
        if (entry == null) {
            return false;
        }
        if (entry.type == MessageEntry.TYPE_RECEIPT || entry.type == MessageEntry.TYPE_CMD
                || entry.type == MessageEntry.TYPE_WITHDRAW || entry.type == MessageEntry.TYPE_UNKNOWN) {
            return false;
        }
        return (entry.receiptTime & MessageEntry.RECEIPT_WITHDRAW) == 0;
    }

    // ------------------------------------------------------------------ adding, changing, removing

    public boolean saveMessage(String threadId, MessageEntry entry) {
        return addMessage(threadId, entry);
    }

    /**
     * Adds the message as the newest of its thread; a message whose uuid is known is updated.
     */
    public boolean addMessage(String threadId, MessageEntry entry) {
        if (entry == null || TextUtils.isEmpty(threadId)) {
            return false;
        }
        if (TextUtils.isEmpty(entry.uuid)) {
            entry.uuid = java.util.UUID.randomUUID().toString();
        }
        entry.senderId = threadId;
        if (entry.timestamp <= 0) {
            entry.timestamp = System.currentTimeMillis();
        }
        boolean started;
        synchronized (lock) {
            if (loadStoredMessage(entry.uuid) != null) {
                return updateMessage(entry);
            }
            String headerUuid = store.getString(K_HEADER + threadId, null);
            MessageEntry header = TextUtils.isEmpty(headerUuid) ? null : loadMessage(headerUuid);
            started = header == null;
            if (header == null) {
                entry.recipientHid = entry.uuid;
                entry.conversationId = entry.uuid;
                store.putInt(K_COUNT + threadId, 1);
            } else {
                MessageEntry oldest = header.uuid.equals(header.conversationId) ? header : loadMessage(header.conversationId);
                if (oldest == null) {
                    oldest = header;
                }
                entry.recipientHid = header.uuid;
                entry.conversationId = oldest.uuid;
                header.conversationId = entry.uuid;
                oldest.recipientHid = entry.uuid;
                writeMessage(header);
                if (oldest != header) {
                    writeMessage(oldest);
                }
                store.putInt(K_COUNT + threadId, store.getInt(K_COUNT + threadId, 0) + 1);
            }
            writeMessage(entry);
            store.putString(K_HEADER + threadId, entry.uuid);
            moveToFront(K_THREADS, threadId);
            if (!isOwn(entry) && isDisplayable(entry)) {
                if ((entry.receiptTime & MessageEntry.RECEIPT_READ) == 0) {
                    store.putInt(K_UNREAD + threadId, store.getInt(K_UNREAD + threadId, 0) + 1);
                }
                store.putLong(K_PEER_TIME + threadId, entry.timestamp);
                if (mentionsSelf(entry)) {
                    store.putString(K_AT + threadId, entry.uuid);
                }
            }
            if (entry.isCallLog()) {
                store.putString(K_CALL_HEADER + threadId, entry.uuid);
                moveToFront(K_CALL_THREADS, threadId);
                if (!isOwn(entry) && entry.duration <= 0) {
                    store.putInt(K_CALL_UNREAD + threadId, store.getInt(K_CALL_UNREAD + threadId, 0) + 1);
                }
            }
        }
        backup.addMessages(entry);
        if (started) {
            // a conversation that starts now gets its name in the search index (after its message's
            // ACTION_ADD_MESSAGES, so handleNewConvs finds the message recorded already)
            FtsEventManager.sendNewConvs(threadId);
        }
        dispatchMessage(EVENT_ADDED, threadId, entry);
        if (!isOwn(entry)) {
            notifyUnreadChanged();
        }
        return true;
    }

    /**
     * The user's own message: received as sent from another of his devices (isOutgoing), or sent from here,
     * which the senders store with direction 5 and his hid as the sender (as SessionNotifier tells his own).
     * A call's log keeps the call's app id in direction and the peer as sender: the caller is callLog.senderHid.
     */
    private boolean isOwn(MessageEntry entry) {
        if (entry.isCallLog()) {
            return selfHid.equals(entry.callLog.senderHid);
        }
        return entry.isOutgoing() || selfHid.equals(entry.senderHid);
    }

    private boolean mentionsSelf(MessageEntry entry) {
        if (entry.mentions == null || TextUtils.isEmpty(selfHid)) {
            return false;
        }
        for (MessageEntry.MentionEntry mention : entry.mentions) {
            if (mention != null && selfHid.equals(mention.hid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the changed message; its place in the thread stays as stored.
     */
    public boolean updateMessage(MessageEntry entry) {
        if (entry == null || TextUtils.isEmpty(entry.uuid)) {
            return false;
        }
        synchronized (lock) {
            MessageEntry stored = loadStoredMessage(entry.uuid);
            if (stored == null) {
                return false;
            }
            entry.recipientHid = stored.recipientHid;
            entry.conversationId = stored.conversationId;
            if (TextUtils.isEmpty(entry.senderId)) {
                entry.senderId = stored.senderId;
            }
            writeMessage(entry);
        }
        backup.deleteSessionMessages(entry.senderId, entry.uuid);
        backup.addMessages(entry);
        dispatchMessage(EVENT_UPDATED, entry.senderId, entry);
        return true;
    }

    public boolean deleteMessage(String threadId, String uuid) {
        MessageEntry entry;
        synchronized (lock) {
            entry = loadMessage(uuid);
            if (entry == null) {
                return false;
            }
            unlink(threadId, entry);
            store.remove(K_MSG + uuid);
            cache.remove(uuid);
            if (uuid.equals(store.getString(K_AT + threadId, null))) {
                store.remove(K_AT + threadId);
            }
            if (uuid.equals(store.getString(K_CALL_HEADER + threadId, null))) {
                store.remove(K_CALL_HEADER + threadId);
                String older = findOlder(threadId, entry, true);
                if (older != null) {
                    store.putString(K_CALL_HEADER + threadId, older);
                } else {
                    removeFromList(K_CALL_THREADS, threadId);
                }
            }
        }
        backup.deleteSessionMessages(threadId, uuid);
        removeBitmap(0, entry);
        removeBitmap(1, entry);
        removeBitmap(7, entry);
        removeBitmap(8, entry);
        dispatchMessage(EVENT_DELETED, threadId, entry);
        return true;
    }

    /**
     * The uuid of the next older message (optionally only call logs), or null.
     */
    private String findOlder(String threadId, MessageEntry from, boolean callLogsOnly) {
        String headerUuid = store.getString(K_HEADER + threadId, null);
        MessageEntry current = from;
        int guard = store.getInt(K_COUNT + threadId, 0) + 1;
        while (current != null && guard-- > 0) {
            if (TextUtils.isEmpty(current.recipientHid) || current.recipientHid.equals(headerUuid)
                    || current.recipientHid.equals(from.uuid)) {
                return null;
            }
            current = loadMessage(current.recipientHid);
            if (current != null && (!callLogsOnly || current.isCallLog())) {
                return current.uuid;
            }
        }
        return null;
    }

    private void unlink(String threadId, MessageEntry entry) {
        String headerUuid = store.getString(K_HEADER + threadId, null);
        boolean alone = entry.uuid.equals(entry.recipientHid) || TextUtils.isEmpty(entry.recipientHid);
        if (alone) {
            if (entry.uuid.equals(headerUuid)) {
                store.remove(K_HEADER + threadId);
            }
            store.putInt(K_COUNT + threadId, 0);
            return;
        }
        MessageEntry older = loadMessage(entry.recipientHid);
        MessageEntry newer = loadMessage(entry.conversationId);
        if (older != null && newer != null) {
            newer.recipientHid = older.uuid;
            older.conversationId = newer.uuid;
            writeMessage(newer);
            if (newer != older) {
                writeMessage(older);
            }
        }
        if (entry.uuid.equals(headerUuid)) {
            if (older != null) {
                store.putString(K_HEADER + threadId, older.uuid);
            } else {
                store.remove(K_HEADER + threadId);
            }
        }
        store.putInt(K_COUNT + threadId, Math.max(0, store.getInt(K_COUNT + threadId, 1) - 1));
    }

    /**
     * Removes the message from the server's view of the thread as well: a withdraw packet is sent
     * to the peer and the local copy is marked withdrawn.
     */
    public boolean withdrawMessage(String threadId, String uuid) {
        MessageEntry entry = loadMessage(uuid);
        if (entry == null) {
            return false;
        }
        entry.receiptTime |= MessageEntry.RECEIPT_WITHDRAW;
        entry.recallTime = System.currentTimeMillis();
        entry.hasEliminateFlag = true;
        boolean updated = updateMessage(entry);
        // the packet goes out as built, under its id "withdraw|" + uuid, whose push result MessageSender applies
        org.json.JSONObject body = entry.buildWithdrawMessage(entry.recallTime);
        return updated && body != null
                && MessageSender.getInstance().sendInternal(body.optString("uuid"), threadId, selfHid, body.toString());
    }

    public void updateLatestMessage(String threadId, String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            store.remove(K_HEADER + threadId);
        } else {
            store.putString(K_HEADER + threadId, uuid);
        }
    }

    public String getLatestMessageUuid(String threadId) {
        return store.getString(K_HEADER + threadId, "");
    }

    public String getHeaderUuid(String threadId) {
        return store.getString(K_HEADER + threadId, null);
    }

    public String getLastMessageId(String threadId) {
        return getHeaderUuid(threadId);
    }

    public String findLatestMessageUuid(String threadId) {
        return getHeaderUuid(threadId);
    }

    public int getHistoryNoSeenCount(String threadId) {
        return store.getInt(K_COUNT + threadId, 0);
    }

    public int getMessageCount(String threadId) {
        return getHistoryNoSeenCount(threadId);
    }

    public void setMessageCount(String threadId, int count) {
        store.putInt(K_COUNT + threadId, count);
    }

    public boolean hasConversation(String threadId) {
        return !TextUtils.isEmpty(getHeaderUuid(threadId));
    }

    /**
     * Makes the newest message of the thread that still loads its header again, after the stored
     * header was lost.
     */
    public void recoverThreadHeader(String threadId) {
        synchronized (lock) {
            List<MessageTableHelper.MessageRow> rows = backup.queryMessages(threadId, 0, Integer.MAX_VALUE, false);
            store.remove(K_HEADER + threadId);
            store.putInt(K_COUNT + threadId, 0);
            if (rows == null) {
                return;
            }
            for (MessageTableHelper.MessageRow row : rows) {
                store.remove(K_MSG + row.uuid);
                cache.remove(row.uuid);
            }
            backup.deleteSession(threadId);
            for (MessageTableHelper.MessageRow row : rows) {
                MessageEntry entry = MessageEntry.fromJsonString(row.body);
                if (entry != null) {
                    entry.senderId = threadId;
                    addMessage(threadId, entry);
                }
            }
        }
    }

    /**
     * Drops a message whose links are broken from the thread and rebuilds the ring.
     */
    public void recoverNode(String threadId, String uuid) {
        store.remove(K_MSG + uuid);
        cache.remove(uuid);
        backup.deleteSessionMessages(threadId, uuid);
        recoverThreadHeader(threadId);
    }

    /**
     * The messages of the thread, newest first, walking the ring from the header.
     */
    List<MessageEntry> listThread(String threadId, int limit) {
        ArrayList<MessageEntry> result = new ArrayList<MessageEntry>();
        String headerUuid = getHeaderUuid(threadId);
        if (TextUtils.isEmpty(headerUuid)) {
            return result;
        }
        HashSet<String> seen = new HashSet<String>();
        MessageEntry current = loadMessage(headerUuid);
        while (current != null && seen.add(current.uuid) && result.size() < limit) {
            result.add(current);
            if (TextUtils.isEmpty(current.recipientHid) || current.recipientHid.equals(headerUuid)) {
                break;
            }
            current = loadMessage(current.recipientHid);
        }
        return result;
    }

    /**
     * The next older message of the same thread whose type is one of types.
     */
    public MessageEntry findPreviousMessage(String uuid, boolean sameThread, int[] types) {
        MessageEntry current = loadMessage(uuid);
        if (current == null) {
            return null;
        }
        String threadId = current.senderId;
        String headerUuid = getHeaderUuid(threadId);
        HashSet<String> seen = new HashSet<String>();
        seen.add(current.uuid);
        while (!TextUtils.isEmpty(current.recipientHid) && !current.recipientHid.equals(headerUuid)) {
            current = loadMessage(current.recipientHid);
            if (current == null || !seen.add(current.uuid)) {
                return null;
            }
            if (sameThread && !threadId.equals(current.senderId)) {
                return null;
            }
            if (isType(current, types) && isDisplayable(current)) {
                return current;
            }
        }
        return null;
    }

    /**
     * The next newer message of the same thread whose type is one of types.
     */
    public MessageEntry findNextMessage(String uuid, boolean sameThread, int... types) {
        MessageEntry current = loadMessage(uuid);
        if (current == null) {
            return null;
        }
        String threadId = current.senderId;
        String headerUuid = getHeaderUuid(threadId);
        HashSet<String> seen = new HashSet<String>();
        seen.add(current.uuid);
        while (!current.uuid.equals(headerUuid) && !TextUtils.isEmpty(current.conversationId)) {
            current = loadMessage(current.conversationId);
            if (current == null || !seen.add(current.uuid)) {
                return null;
            }
            if (sameThread && !threadId.equals(current.senderId)) {
                return null;
            }
            if (isType(current, types) && isDisplayable(current)) {
                return current;
            }
        }
        return null;
    }

    private static boolean isType(MessageEntry entry, int[] types) {
        if (types == null || types.length == 0) {
            return true;
        }
        for (int type : types) {
            if (entry.type == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * The sender's messages of the last two days in the thread (withdraw of the recent messages).
     */
    public List<MessageEntry> listRecentFromSender(String senderHid, String threadId) {
        ArrayList<MessageEntry> result = new ArrayList<MessageEntry>();
        long since = System.currentTimeMillis() - 172800000L;
        for (MessageEntry entry : listThread(threadId, Integer.MAX_VALUE)) {
            if (entry.timestamp < since) {
                break;
            }
            if (senderHid != null && senderHid.equals(entry.senderHid) && isDisplayable(entry)) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * Sets the receipt bits of a message (delivered, shown, read ...).
     */
    public boolean updateConversationStatus(String threadId, String uuid, int receipt) {
        MessageEntry entry = loadMessage(uuid);
        if (entry == null) {
            return false;
        }
        if ((entry.receiptTime & receipt) == receipt) {
            return true;
        }
        entry.receiptTime |= receipt;
        return updateMessage(entry);
    }

    /**
     * Sets a receipt bit and remembers the tag sent with it (e.g. the link of a forwarded page).
     */
    public boolean markReceipted(String threadId, String uuid, int receipt, String tag) {
        MessageEntry entry = loadMessage(uuid);
        if (entry == null) {
            return false;
        }
        entry.receiptTime |= receipt;
        if (!TextUtils.isEmpty(tag)) {
            if (entry.extraProperties == null) {
                entry.extraProperties = new HashMap<String, String>();
            }
            entry.extraProperties.put("receipt-" + receipt, tag);
        }
        return updateMessage(entry);
    }

    public boolean sendMessage(String threadId, MessageEntry entry) {
        entry.senderId = threadId;
        if (!addMessage(threadId, entry)) {
            return false;
        }
        MessageActions.getInstance().sendMessage(entry);
        return true;
    }

    /**
     * Stores a chat message that came in over the push channel.
     */
    public boolean saveHyperText(PayloadHyperText packet, byte[] data) {
        if (packet == null || TextUtils.isEmpty(packet.uuid)) {
            return false;
        }
        String from = PhoneNumberHelper.internationalNumberToHid(packet.from);
        String to = PhoneNumberHelper.internationalNumberToHid(packet.to);
        boolean outgoing = selfHid.equals(from);
        // a one-to-one message to another account is not this account's (ContactStore.handleHyperText)
        if (!outgoing && !selfHid.equals(to) && !PhoneNumberHelper.isNumber802Or803(to)) {
            return false;
        }
        // a group or chat-room message belongs to the group's thread
        String threadId = PhoneNumberHelper.isNumber802Or803(to) || outgoing ? to : from;
        if (TextUtils.isEmpty(threadId)) {
            return false;
        }
        if (loadStoredMessage(packet.uuid) != null) {
            return true;
        }
        // "m" is the sender's MessageEntry.toJson (MessageSender); its "body" is the text itself
        MessageEntry entry = MessageEntry.fromJson(packet.body);
        if (entry == null) {
            entry = new MessageEntry();
            entry.body = packet.payloadText == null ? "" : packet.payloadText;
        }
        entry.uuid = packet.uuid;
        entry.mimeType = TextUtils.isEmpty(packet.mimeType) ? "text/plain" : packet.mimeType;
        if (entry.type == MessageEntry.TYPE_UNKNOWN) {
            entry.type = MessageEntry.getTypeForMime(entry.mimeType);
        }
        entry.senderHid = from;
        entry.direction = outgoing ? 1 : 2;
        // as MessageSender stores an alarm: 2 the user's own, 5 another's
        entry.subType = outgoing ? 2 : 5;
        entry.timestamp = packet.stime > 0 ? packet.stime : System.currentTimeMillis();
        if (entry.type == MessageEntry.TYPE_WALLET_DEPOSIT_CHANGE) {
            TransactionUiHelper.notifyDepositChange(entry);
        }
        if (entry.type == MessageEntry.TYPE_ELIMINATE && entry.eliminate != null) {
            // a withdrawal (uc/group/eliminatemsg): each named message is kept as the note of who
            // withdrew it (hasEliminate: ChatTitleCell), and the conversation shows it in its place
            for (String uuid : entry.eliminate.wildcards) {
                MessageEntry withdrawn = loadMessage(uuid);
                if (withdrawn != null) {
                    withdrawn.hasEliminate = true;
                    withdrawn.eliminate = entry.eliminate;
                    updateMessage(withdrawn);
                }
            }
            return true;
        }
        if (entry.type == MessageEntry.TYPE_WITHDRAW && entry.extraData != null) {
            // the peer withdrew his message (withdrawMessage): marked as his own copy is, a note takes its place
            MessageEntry withdrawn = loadMessage((String) entry.extraData.get("uuid"));
            if (withdrawn != null) {
                withdrawn.receiptTime |= MessageEntry.RECEIPT_WITHDRAW;
                withdrawn.recallTime = System.currentTimeMillis();
                withdrawn.hasEliminateFlag = true;
                updateMessage(withdrawn);
                BroadcastHelper.send(new android.content.Intent("yc.msg.EVENT_BATCH_ELIMINATE").putExtra("hid", threadId));
            }
            return true;
        }
        if (entry.alarm != null) {
            // a reminder set on the chat: kept and booked as MessageSender.sendAlarmMessage keeps one
            // (sender in title, chat in remark), where ReminderCell and the due check find it
            CalendarAlarmManager alarms = UserDataManager.getCalendarAlarmManager();
            com.dalveno.library.entry.AlarmEntry old = alarms.findAlarm(entry.alarm.id);
            if (old != null) {
                entry.alarm.enabled = old.enabled;
                entry.alarm.calendarName = old.calendarName;
                entry.alarm.calendarKey = old.calendarKey;
            }
            entry.alarm.title = from;
            entry.alarm.remark = threadId;
            alarms.saveAlarm(entry.alarm);
            AlarmEventManager.handleReminderChange(entry.alarm);
        }
        if (entry.voice != null && data != null) {
            // the voice note's audio comes as the packet's extra (MessageSender's payload), kept where the cell plays it
            putPictureRange(entry, data, 0, data.length);
        }
        if (!addMessage(threadId, entry)) {
            return false;
        }
        if (!outgoing && isDisplayable(entry)) {
            SessionNotifier.notifyNewMessage(threadId, getUnreadCount(threadId));
        }
        return true;
    }

    // ------------------------------------------------------------------ conversations

    /**
     * The conversations, most recent first, without those in exclude.
     */
    public String[] listPeersExcluding(String[] exclude) {
        ArrayList<String> result = new ArrayList<String>();
        for (String threadId : readList(K_THREADS)) {
            if (!contains(exclude, threadId)) {
                result.add(threadId);
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * The conversations with chat rooms (the room list's), most recent first.
     */
    public String[] listContactConversations() {
        ArrayList<String> result = new ArrayList<String>();
        for (String threadId : readList(K_THREADS)) {
            if (IdUtils.isRoomHid(threadId)) {
                result.add(threadId);
            }
        }
        return result.toArray(new String[result.size()]);
    }

    public ArrayList<String> getTopConversations() {
        return new ArrayList<String>(Arrays.asList(readList(K_TOP)));
    }

    public boolean isTopChat(String threadId) {
        return contains(readList(K_TOP), threadId);
    }

    public void setTopChat(String threadId) {
        moveToFront(K_TOP, threadId);
    }

    public void removeTopChat(String threadId) {
        removeFromList(K_TOP, threadId);
    }

    public boolean deleteConversation(String threadId) {
        if (TextUtils.isEmpty(threadId)) {
            return false;
        }
        synchronized (lock) {
            for (MessageEntry entry : listThread(threadId, Integer.MAX_VALUE)) {
                store.remove(K_MSG + entry.uuid);
                cache.remove(entry.uuid);
            }
            store.remove(K_HEADER + threadId);
            store.remove(K_COUNT + threadId);
            store.remove(K_UNREAD + threadId);
            store.remove(K_AT + threadId);
            store.remove(K_DRAFT + threadId);
            store.remove(K_PANEL + threadId);
            store.remove(K_CALL_HEADER + threadId);
            store.remove(K_CALL_UNREAD + threadId);
            removeFromList(K_THREADS, threadId);
            removeFromList(K_CALL_THREADS, threadId);
            removeFromList(K_TOP, threadId);
        }
        backup.deleteSession(threadId);
        for (MessageEventListener listener : messageListenersOf(threadId)) {
            listener.onConvRemoved(threadId);
        }
        notifyUnreadChanged();
        return true;
    }

    /**
     * Drops the messages of a conversation (a chat room that was left before entering it).
     */
    public boolean clearMessages(String threadId) {
        return deleteConversation(threadId);
    }

    public void clearAllConversations() {
        for (String threadId : readList(K_THREADS)) {
            deleteConversation(threadId);
        }
        store.remove(K_THREADS);
        store.remove(K_CALL_THREADS);
        store.remove(K_TOP);
    }

    public String getDraft(String threadId) {
        return store.getString(K_DRAFT + threadId, "");
    }

    public void saveDraft(String threadId, String draft) {
        if (TextUtils.isEmpty(draft)) {
            store.remove(K_DRAFT + threadId);
        } else {
            store.putString(K_DRAFT + threadId, draft);
        }
    }

    public int getLastPanel(String threadId) {
        return store.getInt(K_PANEL + threadId, 0);
    }

    public void setLastPanel(String threadId, int panel) {
        store.putInt(K_PANEL + threadId, panel);
    }

    public boolean hasAtMessage(String threadId) {
        return !TextUtils.isEmpty(getAtMessageUuid(threadId));
    }

    public String getAtMessageUuid(String threadId) {
        return store.getString(K_AT + threadId, null);
    }

    public void clearAtMessage(String threadId) {
        store.remove(K_AT + threadId);
    }

    /**
     * When the peer was last heard from (time of the newest message received in the thread).
     */
    public long getPeerOnlineTime(String threadId) {
        return store.getLong(K_PEER_TIME + threadId, 0L);
    }

    /**
     * Whether the user was already told that the system's notifications for the app are off
     * (MainConversationFragment sets it when it prompts); false until then.
     */
    public boolean isNotificationEnabled() {
        return store.getBoolean(K_NOTIFY, false);
    }

    public boolean isNotificationEnabled(MessageEntry entry) {
        if (entry == null) {
            return false;
        }
        return !entry.isOutgoing() && isDisplayable(entry);
    }

    public void setNotificationEnabled(boolean enabled) {
        store.putBoolean(K_NOTIFY, enabled);
    }

    public boolean needsResendWelcome() {
        return store.getBoolean(K_WELCOME, false);
    }

    public void setNeedsResendWelcome(boolean resend) {
        store.putBoolean(K_WELCOME, resend);
    }

    /**
     * Puts the welcome message of the team account at the top of its thread again.
     */
    public void resendWelcome(String teamHid) {
        MessageEntry welcome = new MessageEntry();
        welcome.uuid = java.util.UUID.randomUUID().toString();
        welcome.type = MessageEntry.TYPE_PLAIN;
        welcome.mimeType = "text/plain";
        welcome.direction = 2;
        welcome.senderHid = teamHid;
        welcome.body = context.getString(R.string.data_welcome_message);
        welcome.timestamp = System.currentTimeMillis();
        addMessage(teamHid, welcome);
    }

    public boolean needsSync() {
        return store.getBoolean(K_SYNC, false);
    }

    public long getLastSendElapsed() {
        return lastSendElapsed;
    }

    public void setLastSendElapsed(long elapsed) {
        lastSendElapsed = elapsed;
    }

    public int getSendMsgCount() {
        return store.getInt(K_SEND_COUNT, 0);
    }

    public void setSendMsgCount(int count) {
        store.putInt(K_SEND_COUNT, count);
    }

    /**
     * Records that a video tar file (key) is used by the message uuid, so the file is kept
     * while a message shows it.
     */
    public void addMediaReference(int type, String mimeType, String key, String uuid) {
        String refKey = "chat.media-" + type + "-" + key;
        ArrayList<String> refs = new ArrayList<String>(Arrays.asList(readList(refKey)));
        if (!refs.contains(uuid)) {
            refs.add(uuid);
            writeList(refKey, refs);
        }
    }

    public void removeMediaReference(int type, String mimeType, String key, String uuid) {
        removeFromList("chat.media-" + type + "-" + key, uuid);
    }

    // ------------------------------------------------------------------ unread counts

    public int getUnreadCount(String threadId) {
        return store.getInt(K_UNREAD + threadId, 0);
    }

    public int getThreadUnreadCount(String threadId) {
        return getUnreadCount(threadId);
    }

    /**
     * The unread messages of all conversations but those in exclude.
     */
    public int getUnreadCount(String[] exclude) {
        return sumUnreadCount(exclude);
    }

    public int sumUnreadCount(String[] exclude) {
        int sum = 0;
        for (String threadId : readList(K_THREADS)) {
            if (!contains(exclude, threadId)) {
                sum += getUnreadCount(threadId);
            }
        }
        return sum;
    }

    public String[] getUnreadThreads(String[] exclude) {
        ArrayList<String> result = new ArrayList<String>();
        for (String threadId : readList(K_THREADS)) {
            if (!contains(exclude, threadId) && getUnreadCount(threadId) > 0) {
                result.add(threadId);
            }
        }
        return result.toArray(new String[result.size()]);
    }

    public void clearUnreadCount(String threadId) {
        if (getUnreadCount(threadId) == 0) {
            return;
        }
        store.remove(K_UNREAD + threadId);
        notifyUnreadChanged();
        // the conversation list draws the thread's row again, without its count
        for (ConversationListener listener : conversationListeners) {
            listener.onConversationChanged("Unread", null, null, threadId);
        }
    }

    public void clearUnread(String threadId) {
        clearUnreadCount(threadId);
    }

    public void markConversationRead(String threadId) {
        clearUnreadCount(threadId);
        clearAtMessage(threadId);
    }

    // ------------------------------------------------------------------ call logs

    /**
     * The conversations with call logs, most recent call first.
     */
    public String[] getCallLogUuids() {
        return readList(K_CALL_THREADS);
    }

    public String getCallHeaderUuid(String threadId) {
        return store.getString(K_CALL_HEADER + threadId, null);
    }

    /**
     * Looks the newest call log of the thread up in the messages themselves, and remembers it.
     */
    public String readCallHeaderUuid(String threadId) {
        for (MessageEntry entry : listThread(threadId, Integer.MAX_VALUE)) {
            if (entry.isCallLog()) {
                store.putString(K_CALL_HEADER + threadId, entry.uuid);
                return entry.uuid;
            }
        }
        return null;
    }

    public void setCallHeaderUuid(String threadId, String uuid) {
        store.putString(K_CALL_HEADER + threadId, uuid);
    }

    /**
     * The call logs with the peer, newest first.
     */
    public List<MessageEntry> listCallLogs(String threadId) {
        ArrayList<MessageEntry> result = new ArrayList<MessageEntry>();
        for (MessageEntry entry : listThread(threadId, Integer.MAX_VALUE)) {
            if (entry.isCallLog()) {
                result.add(entry);
            }
        }
        return result;
    }

    public boolean deleteCallLogEntry(String threadId, String uuid) {
        return deleteMessage(threadId, uuid);
    }

    public void deleteCallLogs(String threadId) {
        for (MessageEntry entry : listCallLogs(threadId)) {
            deleteMessage(threadId, entry.uuid);
        }
        store.remove(K_CALL_HEADER + threadId);
        store.remove(K_CALL_UNREAD + threadId);
        removeFromList(K_CALL_THREADS, threadId);
    }

    public int getUnreadCallCount() {
        return sumUnreadCalls();
    }

    public int sumUnreadCalls() {
        int sum = 0;
        for (String threadId : readList(K_CALL_THREADS)) {
            sum += store.getInt(K_CALL_UNREAD + threadId, 0);
        }
        return sum;
    }

    public void clearAllCallUnread() {
        for (String threadId : readList(K_CALL_THREADS)) {
            store.remove(K_CALL_UNREAD + threadId);
        }
        notifyUnreadChanged();
    }

    // ------------------------------------------------------------------ images

    private static String imageKey(int type, MessageEntry entry) {
        return "msg-" + type + "-" + entry.uuid;
    }

    private static String urlKey(String url) {
        return "url-" + DigestUtil.sha1Utf8(url);
    }

    public Bitmap getBitmap(int type, MessageEntry entry) {
        return entry == null ? null : images.getBitmap(imageKey(type, entry));
    }

    public Bitmap getBitmapFromCache(int type, MessageEntry entry) {
        return entry == null ? null : images.getMemoryBitmap(imageKey(type, entry));
    }

    public Bitmap getCachedImage(int type, MessageEntry entry) {
        return getBitmapFromCache(type, entry);
    }

    public Bitmap getCachedThumbnail(int type, MessageEntry entry) {
        return getBitmapFromCache(type, entry);
    }

    public Bitmap loadImage(int type, MessageEntry entry) {
        return getBitmap(type, entry);
    }

    public Bitmap decodeThumbnail(int type, MessageEntry entry) {
        return entry == null ? null : images.loadSampledBitmap(imageKey(type, entry), false, THUMBNAIL_SIZE);
    }

    public Bitmap getBitmapScaled(int type, MessageEntry entry, int size) {
        return entry == null ? null : images.loadSampledBitmap(imageKey(type, entry), false, size);
    }

    public boolean hasBitmap(int type, MessageEntry entry) {
        return entry != null && images.contains(imageKey(type, entry));
    }

    public boolean hasImage(int type, MessageEntry entry) {
        return hasBitmap(type, entry);
    }

    public byte[] getBitmapBytes(int type, MessageEntry entry) {
        return entry == null ? null : images.getBytes(imageKey(type, entry));
    }

    public boolean putBitmap(int type, MessageEntry entry, byte[] data) {
        if (entry == null || data == null) {
            return false;
        }
        return images.putBytes(imageKey(type, entry), data, 0, data.length);
    }

    public boolean saveImage(int type, MessageEntry entry, byte[] data) {
        return putBitmap(type, entry, data);
    }

    public boolean putBitmapRange(int type, MessageEntry entry, byte[] data, int offset, int length) {
        if (entry == null || data == null) {
            return false;
        }
        return images.putBytes(imageKey(type, entry), data, offset, length);
    }

    /**
     * Stores the payload readPicture reads (a voice note's recorded audio): no image, so not through
     * putBytes, which refuses anything that isn't one.
     */
    public boolean putPictureRange(MessageEntry entry, byte[] data, int offset, int length) {
        if (entry == null || data == null) {
            return false;
        }
        return images.putStream(imageKey(0, entry), new java.io.ByteArrayInputStream(data, offset, length));
    }

    /**
     * Copies the stored payload of the message (the recorded audio of a voice note) into buffer
     * and returns its length, or 0 when there is none or it does not fit.
     */
    public int readPicture(MessageEntry entry, byte[] buffer) {
        byte[] data = getBitmapBytes(0, entry);
        if (data == null || buffer == null || data.length > buffer.length) {
            return 0;
        }
        System.arraycopy(data, 0, buffer, 0, data.length);
        return data.length;
    }

    public boolean removeBitmap(int type, MessageEntry entry) {
        return entry != null && images.remove(imageKey(type, entry));
    }

    public Bitmap getUrlBitmap(String url) {
        return TextUtils.isEmpty(url) ? null : images.getBitmap(urlKey(url));
    }

    public Bitmap getUrlBitmapFallback(String url) {
        return TextUtils.isEmpty(url) ? null : images.getMemoryBitmap(urlKey(url));
    }

    public boolean putUrlBitmap(String url, byte[] data) {
        if (TextUtils.isEmpty(url) || data == null) {
            return false;
        }
        return images.putBytes(urlKey(url), data, 0, data.length);
    }

    // ------------------------------------------------------------------ image downloads

    public void startDownload(String uuid, String threadId, ImageDownloadTask.ImageLoadListener listener, MessageEntry entry) {
        downloads.load(uuid, imageKey(0, entry), listener, entry);
    }

    public void cancelDownload(String uuid, ImageLoadTask.LoadDoneCallback callback) {
        downloads.cancelTask(uuid, callback);
    }

    public boolean isDownloadActive(String uuid) {
        return downloads.isLoading(uuid);
    }

    public void removeListener(ImageDownloadTask.ImageLoadListener listener) {
        downloads.removeListenerFromAll(listener);
    }

    public void removeDownloadListener(ImageDownloadTask.ImageLoadListener listener) {
        downloads.removeListenerFromAll(listener);
    }

    // ------------------------------------------------------------------ listeners

    public void addProgressListener(ProgressListener listener) {
        progressListeners.addIfAbsent(listener);
    }

    public void removeProgressListener(ProgressListener listener) {
        progressListeners.remove(listener);
    }

    public void addUnreadListener(ProgressListener listener) {
        addProgressListener(listener);
    }

    public void removeUnreadListener(ProgressListener listener) {
        removeProgressListener(listener);
    }

    public void addListener(UnreadListener listener) {
        unreadListeners.addIfAbsent(listener);
    }

    public void removeListener(UnreadListener listener) {
        unreadListeners.remove(listener);
    }

    private void notifyUnreadChanged() {
        int count = sumUnreadCount(null);
        for (ProgressListener listener : progressListeners) {
            listener.onProgressChanged(count);
        }
        for (UnreadListener listener : unreadListeners) {
            listener.onUnreadCountChanged(count);
        }
    }

    public void addLoginListener(ContactCallback listener) {
        loginListeners.addIfAbsent(listener);
    }

    public void removeLoginListener(ContactCallback listener) {
        loginListeners.remove(listener);
    }

    public void addDeliveryListener(ConversationUpdateCountedListener listener) {
        deliveryListeners.addIfAbsent(listener);
    }

    public void removeDeliveryListener(ConversationUpdateCountedListener listener) {
        deliveryListeners.remove(listener);
    }

    public void addMessageListener(ConversationListener listener) {
        conversationListeners.addIfAbsent(listener);
    }

    public void removeMessageListener(ConversationListener listener) {
        conversationListeners.remove(listener);
    }

    /**
     * Listens to the messages of one conversation.
     */
    public void addMessageListener(String threadId, MessageEventListener listener) {
        synchronized (messageListeners) {
            messageListeners.put(listener, threadId);
        }
    }

    public void removeMessageListener(MessageEventListener listener) {
        synchronized (messageListeners) {
            messageListeners.remove(listener);
        }
    }

    /**
     * A listener that shows the conversation right now, or null.
     */
    public MessageEventListener getMessageListener(String threadId) {
        List<MessageEventListener> listeners = messageListenersOf(threadId);
        return listeners.isEmpty() ? null : listeners.get(0);
    }

    private List<MessageEventListener> messageListenersOf(String threadId) {
        ArrayList<MessageEventListener> result = new ArrayList<MessageEventListener>();
        synchronized (messageListeners) {
            for (Map.Entry<MessageEventListener, String> each : messageListeners.entrySet()) {
                if (each.getValue() != null && each.getValue().equals(threadId)) {
                    result.add(each.getKey());
                }
            }
        }
        return result;
    }

    /**
     * Registers a listener for message events; flags: 1 added, 2 changed, 4 removed. Flags of
     * repeated calls add up.
     */
    public void addReceiptFlag(MessageCallback listener, int flags) {
        synchronized (receiptListeners) {
            Integer old = receiptListeners.get(listener);
            receiptListeners.put(listener, old == null ? flags : (old | flags));
        }
    }

    public void removeReceiptListener(MessageCallback listener) {
        synchronized (receiptListeners) {
            receiptListeners.remove(listener);
        }
    }

    /**
     * Registers a listener for call-log events, with the same flags as addReceiptFlag.
     */
    public void addCallback(MessageCallback listener, int flags) {
        synchronized (callLogCallbacks) {
            Integer old = callLogCallbacks.get(listener);
            callLogCallbacks.put(listener, old == null ? flags : (old | flags));
        }
    }

    public void removeCallback(MessageCallback listener) {
        synchronized (callLogCallbacks) {
            callLogCallbacks.remove(listener);
        }
    }

    /**
     * Tells the listeners: onMessage(flag of the event, event, thread, message).
     */
    private void dispatchMessage(final int event, final String threadId, final MessageEntry entry) {
        final int flag = 1 << (event - 1);
        ArrayList<MessageCallback> targets = new ArrayList<MessageCallback>();
        synchronized (receiptListeners) {
            for (Map.Entry<MessageCallback, Integer> each : receiptListeners.entrySet()) {
                if ((each.getValue() & flag) != 0) {
                    targets.add(each.getKey());
                }
            }
        }
        if (entry.isCallLog()) {
            synchronized (callLogCallbacks) {
                for (Map.Entry<MessageCallback, Integer> each : callLogCallbacks.entrySet()) {
                    if ((each.getValue() & flag) != 0 && !targets.contains(each.getKey())) {
                        targets.add(each.getKey());
                    }
                }
            }
        }
        for (MessageCallback target : targets) {
            target.onMessage(flag, event, threadId, entry);
        }
        for (MessageEventListener listener : messageListenersOf(threadId)) {
            // ConversationAdapter takes the conversation's id, and removes in onMessageUpdated, updates in onMessageDeleted
            if (event == EVENT_ADDED) {
                listener.onMessageAdded(threadId, entry);
            } else if (event == EVENT_UPDATED) {
                listener.onMessageDeleted(threadId, entry);
            } else {
                listener.onMessageUpdated(threadId, entry);
            }
        }
        // the conversation list shows each thread's latest message
        for (ConversationListener listener : conversationListeners) {
            listener.onConversationChanged("Message", entry.uuid, null, threadId);
        }
    }

    /**
     * Hands group manager and ban events to the pages that show the group; keeps join requests and their answers,
     * and arbitration results.
     */
    private int dispatchGroupEvent(PayloadEvent event) {
        String name = event.eventName;
        if ("GroupAddVerify".equals(name) || "GroupAddReply".equals(name)) {
            return saveVerification(event);
        }
        if ("updateArbitration".equals(name)) {
            return saveArbitration(event);
        }
        if (!"GroupAddManager".equals(name) && !"GroupRemoveManager".equals(name)
                && !"GroupOwnerChange".equals(name) && !"GroupMemberBannedMsg".equals(name)
                && !"GroupBannedSwitch".equals(name)) {
            return -1;
        }
        String groupHid = PhoneNumberHelper.internationalNumberToHid(event.from);
        ContactManager contacts = UserDataManager.getContactManager();
        ContactEntry group = contacts == null ? null : contacts.getContact(groupHid);
        LoginEntry login = UserDataManager.getAccountManager().getLoginEntry();
        List<String> users = event.users == null ? new ArrayList<String>() : event.users;
        LinkedHashMap<String, String> members = new LinkedHashMap<String, String>();
        for (String user : users) {
            members.put(user, "");
        }
        String ownerId = users.isEmpty() ? "" : users.get(0);
        if (!"GroupMemberBannedMsg".equals(name) && !"GroupBannedSwitch".equals(name)) {
            for (ContactCallback listener : loginListeners) {
                listener.onCallEvent(name, group, login, users);
            }
            for (ConversationListener listener : conversationListeners) {
                listener.onConversationChanged(name, event.uuid, members, groupHid);
            }
        }
        int groupSize = contacts == null ? 0 : contacts.countGroupMembers(groupHid);
        for (ConversationUpdateCountedListener listener : deliveryListeners) {
            listener.onConversationUpdateCounted(name, ownerId, members, groupHid, groupSize);
        }
        return 1;
    }

    /**
     * An arbitrator's decision on the user's contract or OTC deal (updateArbitration, from the other party): kept as
     * a notice in the chat with him, which is notified; its chat line, the Chats row and the open contract or deal
     * page read it.
     */
    private int saveArbitration(PayloadEvent event) {
        String thread = PhoneNumberHelper.internationalNumberToHid(event.from);
        MessageEntry entry = eventNotice(event, thread);
        MessageEntry.GroupEventEntry decided = entry.groupEvent;
        decided.action = event.eventAction;
        decided.status = event.arbitrationState;
        decided.contractId = decided.contractToken = event.contractToken;
        decided.extra = decided.appealToken = event.token;
        decided.state = event.contractState;
        decided.firstPartyPeerId = decided.partyA = PhoneNumberHelper.formatHid(event.fromHid);
        decided.partyB = PhoneNumberHelper.formatHid(event.toHid);
        if (addMessage(thread, entry)) {
            SessionNotifier.notifyNewMessage(thread, getUnreadCount(thread));
        }
        return 1;
    }

    /** An event kept as an incoming notice (type 9, subtype 5) in the thread. */
    private static MessageEntry eventNotice(PayloadEvent event, String thread) {
        MessageEntry entry = new MessageEntry();
        entry.uuid = event.uuid;
        entry.type = 9;
        entry.direction = 2;
        entry.subType = 5;
        entry.senderHid = thread;
        entry.groupEvent.eventType = event.eventName;
        return entry;
    }

    /**
     * A join request to a group the user manages (GroupAddVerify) or the answer to a request (GroupAddReply),
     * its info the request itself: kept in the user's group-notice list and as a notice in the group-notice
     * thread, which is notified.
     */
    private int saveVerification(PayloadEvent event) {
        GroupVerificationEntry verification = GroupVerificationEntry.fromJson(event.info);
        if (verification == null || TextUtils.isEmpty(verification.id)) {
            return 1;
        }
        GroupVerificationStore.addForCurrentUser(verification, "", verification.id, true);
        String thread = AccountUtils.getGroupNotificationHid();
        ContactManager contacts = UserDataManager.getContactManager();
        if (contacts != null && contacts.getContact(thread) == null) {
            // the notification names the thread's contact, kept as the system contacts are
            ContactEntry notices = new ContactEntry();
            notices.setAccountId(thread);
            notices.name = AppContext.getContext().getString(R.string.a3o);
            notices.source = "System";
            contacts.saveContact(notices, false);
        }
        MessageEntry entry = eventNotice(event, thread);
        entry.groupEvent.groupId = verification.gid;
        entry.groupEvent.verificationEntry = verification;
        if (addMessage(thread, entry)) {
            SessionNotifier.notifyNewMessage(thread, getUnreadCount(thread));
        }
        return 1;
    }
}
