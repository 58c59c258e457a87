package ai.evroza.videochat;

import android.content.ContentValues;
import android.text.TextUtils;

import com.dalveno.library.entry.MessageEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps the full-text search index of the logged-in account up to date; FtsEventManager and
 * FtsTaskQueue call it on their queue thread. The index rows live in SearchIndexTable's FTS
 * table, their bookkeeping in the account's BusMetaStore; ChatIndexManager builds the rows.
 * Messages are indexed in two steps: addMessageIndex / syncMsgIndex record them as pending meta
 * rows (bus type 4, status 1), and flushMetaIndex turns the pending rows into index rows.
 */
public class SearchIndexManager {
    static final int BUS_TYPE_MESSAGE = 4;
    static final int STATUS_PENDING = 1;

    /**
     * The members of a group, indexed under the group's conversation.
     */
    public static class GroupMembers {
        public String groupId;
        public String[] members;

        public GroupMembers(String groupId, String[] members) {
            this.groupId = groupId;
            this.members = members;
        }
    }

    private static final SearchIndexManager instance = new SearchIndexManager();

    public static SearchIndexManager getInstance() {
        return instance;
    }

    private static ChatIndexManager index() {
        return ChatIndexManager.getInstance();
    }

    private static FtsSyncPrefs prefs() {
        CachingPreferences store = UserDataManager.userStore();
        return store == null ? null : new FtsSyncPrefs(store);
    }

    /**
     * Marks the index for a full rebuild when force is set; the rebuild runs on the next
     * ACTION_SYNC_INDEX.
     */
    public void refreshIndex(boolean force) {
        openStore();
        FtsSyncPrefs prefs = prefs();
        if (force && prefs != null) {
            prefs.setIndexSynced(false);
        }
    }

    // ------------------------------------------------------------------ the store

    public static void openStore() {
        index().saveAll();
    }

    public static void closeStore() {
        ChatIndexManager.reset();
    }

    /**
     * Creates the index and meta tables when they are missing.
     */
    public static void resetIndex() {
        index().saveAll();
    }

    /**
     * Empties the index and the meta rows.
     */
    public static void clearIndexCache() {
        index().commitPending();
    }

    /**
     * Drops the index and meta tables (they are created again by resetIndex).
     */
    public static void resetAllIndexes() {
        index().clearMessageIndex();
        index().clearMeta();
    }

    public static void resetSyncStatus() {
        FtsSyncPrefs prefs = prefs();
        if (prefs != null) {
            prefs.setIndexSynced(false);
        }
    }

    // ------------------------------------------------------------------ whole rebuilds

    /**
     * Indexes contacts, conversation names, groups, group members and call logs again, after
     * dropping their old rows. Messages keep their rows.
     */
    public static void rebuildAll() {
        ChatIndexManager index = index();
        index.clearPending();
        index.resetIndexes();
        index.optimizeStores();
        index.commitAll();
        index.compactStores();

        List<ChatIndexManager.ContactItem> contacts = index.getMainContactItems();
        if (contacts != null && !contacts.isEmpty()) {
            long[] docs = index.insertContactItems(1, contacts.toArray(new ChatIndexManager.ContactItem[contacts.size()]));
            if (docs != null) {
                index.updateContactItems(contacts, docs, 1);
            }
        }
        indexChatTargets(index.getActiveChatTargets());

        List<ChatIndexManager.GroupItem> groups = index.getContactGroups();
        if (groups != null && !groups.isEmpty()) {
            index.insertGroups(groups);
            List<GroupMembers> members = new ArrayList<GroupMembers>();
            for (ChatIndexManager.GroupItem group : groups) {
                String[] names = index.getMemberNames(group.groupId);
                if (names != null && names.length > 0) {
                    members.add(new GroupMembers(group.groupId, names));
                }
            }
            index.insertRecords(members);
        }
        createCallLogIndex(index.getAllConversationIds());

        FtsSyncPrefs prefs = prefs();
        if (prefs != null) {
            prefs.setIndexSynced(true);
        }
    }

    public static void rebuildAllIndexes() {
        rebuildAll();
    }

    // ------------------------------------------------------------------ conversations

    private static void indexChatTargets(List<ChatIndexManager.ChatTarget> targets) {
        if (targets == null || targets.isEmpty()) {
            return;
        }
        long[] docs = index().insertChatTargets(targets);
        if (docs != null) {
            index().updateChatTargets(targets, docs);
        }
    }

    /**
     * Drops the conversation-name rows of the conversations.
     */
    public static void removeIndexes(String[] convIds) {
        index().purgeConversations(convIds);
    }

    public static void removeConvIndex(String convId) {
        index().purgeConversations(convId);
    }

    public static void createConvNameIndex(String[] convIds) {
        if (convIds == null || convIds.length == 0) {
            return;
        }
        indexChatTargets(index().buildChatTargets(convIds));
    }

    /**
     * Indexes the names of all conversations again.
     */
    public static void resetConvIndex() {
        index().resetIndexes();
    }

    public static void refreshIndexes() {
        createConvNameIndex(index().getAccountIds());
    }

    public static void updateConvMeta(String convId, String name) {
        index().updateRelation(convId, name);
    }

    /**
     * Drops the message rows of the conversations (a new group starts with none).
     */
    public static void removeConvs(String[] convIds) {
        index().removeConversations(convIds);
    }

    /**
     * Drops the message and name rows of a conversation.
     */
    public static void clearConvIndex(String convId) {
        index().removeConversationIndexes(convId);
    }

    // ------------------------------------------------------------------ messages

    /**
     * The search kind of a message, or 0 for messages that are not searched.
     */
    static int searchKind(int messageType) {
        switch (messageType) {
            case MessageEntry.TYPE_PLAIN:
                return 1;
            case MessageEntry.TYPE_RICH_URL:
                return 2;
            case MessageEntry.TYPE_FILE_META:
                return 3;
            case MessageEntry.TYPE_VCARD:
            case MessageEntry.TYPE_NAMECARD:
                return 4;
            case MessageEntry.TYPE_LOCATION:
                return 5;
            case MessageEntry.TYPE_ALARM:
                return 6;
            default:
                return 0;
        }
    }

    private static BusMetaStore.MetaRecord pendingRecord(String convId, String uuid, int type, long time) {
        int kind = searchKind(type);
        if (kind == 0 || TextUtils.isEmpty(convId) || TextUtils.isEmpty(uuid)) {
            return null;
        }
        BusMetaStore.MetaRecord record = new BusMetaStore.MetaRecord();
        record.convId = convId;
        record.busItemId = uuid;
        record.busType = BUS_TYPE_MESSAGE;
        record.busSubtype = kind;
        record.timestamp = time;
        record.status = STATUS_PENDING;
        return record;
    }

    /**
     * Records newly stored messages (the rows MessageTableHelper broadcast) as pending.
     */
    public static void addMessageIndex(ContentValues[] messages) {
        if (messages == null) {
            return;
        }
        List<BusMetaStore.MetaRecord> records = new ArrayList<BusMetaStore.MetaRecord>();
        for (ContentValues values : messages) {
            Integer type = values.getAsInteger("type");
            Long time = values.getAsLong("stime");
            BusMetaStore.MetaRecord record = pendingRecord(values.getAsString("session"), values.getAsString("uuid"),
                    type == null ? -1 : type, time == null ? 0L : time);
            if (record != null) {
                records.add(record);
            }
        }
        if (!records.isEmpty()) {
            index().removeMetaRecords(records.toArray(new BusMetaStore.MetaRecord[records.size()]));
        }
    }

    /**
     * Records the stored messages of the conversations that are not in the index yet, then
     * indexes them.
     */
    public static void syncMsgIndex(String[] convIds) {
        if (convIds == null) {
            return;
        }
        ChatIndexManager index = index();
        for (String convId : convIds) {
            List<MessageTableHelper.MessageRow> rows = index.sessionStore.queryMessages(convId, 0, Integer.MAX_VALUE, false);
            if (rows == null || rows.isEmpty()) {
                continue;
            }
            List<BusMetaStore.MetaRecord> records = new ArrayList<BusMetaStore.MetaRecord>();
            for (MessageTableHelper.MessageRow row : rows) {
                if (index.findMeta(convId, row.uuid) != null) {
                    continue;
                }
                BusMetaStore.MetaRecord record = pendingRecord(convId, row.uuid, row.type, row.stime);
                if (record != null) {
                    records.add(record);
                }
            }
            if (!records.isEmpty()) {
                index.removeMetaRecords(records.toArray(new BusMetaStore.MetaRecord[records.size()]));
            }
        }
        index.rebuildHotIndex();
    }

    public static void syncAllMsgIndex() {
        syncMsgIndex(index().getAccountIds());
    }

    /**
     * Turns the pending message rows into index rows.
     */
    public static void flushMetaIndex() {
        index().rebuildHotIndex();
    }

    private static void removeMessages(String convId, String[] uuids) {
        if (uuids == null || uuids.length == 0) {
            return;
        }
        ChatIndexManager index = index();
        List<Long> rowIds = new ArrayList<Long>();
        List<Long> docIds = new ArrayList<Long>();
        for (String uuid : uuids) {
            BusMetaStore.MetaRecord record = index.findMeta(convId, uuid);
            if (record != null) {
                rowIds.add(record.rowId);
                if (record.docId > 0) {
                    docIds.add(record.docId);
                }
            }
        }
        if (!docIds.isEmpty()) {
            index.removeIndexes(toArray(docIds));
        }
        if (!rowIds.isEmpty()) {
            index.metaStore.deleteRecordsById(toArray(rowIds));
        }
    }

    private static long[] toArray(List<Long> values) {
        long[] result = new long[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        return result;
    }

    /**
     * Drops withdrawn or eliminated messages from the index.
     */
    public static void addGroupMembers(String convId, String[] uuids) {
        removeMessages(convId, uuids);
    }

    /**
     * Drops deleted messages from the index.
     */
    public static void addContacts(String convId, String[] uuids) {
        removeMessages(convId, uuids);
    }

    /**
     * The message of a search result (the index row docId of the conversation).
     */
    public static MessageEntry getMessage(String convId, long docId) {
        return index().getMessageByDocId(convId, docId);
    }

    // ------------------------------------------------------------------ contacts, groups, call logs

    public static void deleteContactIndex(String contactId) {
        index().deleteConversation(contactId);
    }

    /**
     * Indexes the contact again (e.g. after it left the blacklist).
     */
    public static void refreshContact(String contactId, boolean replace) {
        if (TextUtils.isEmpty(contactId)) {
            return;
        }
        ChatIndexManager index = index();
        ChatIndexManager.ContactItem item = index.getContactItem(contactId);
        if (replace) {
            index.deleteConversation(contactId);
        }
        if (item == null) {
            return;
        }
        long[] docs = index.insertContactItems(1, item);
        if (docs != null) {
            index.updateContactItems(Arrays.asList(item), docs, 1);
        }
    }

    public static void updateContactName(String contactId, String alias) {
        refreshContact(contactId, true);
    }

    public static void updateContactMeta(String groupId, String name) {
        index().updatePeer(groupId, name);
    }

    /**
     * Indexes the members of the group again.
     */
    public static void removeGroup(String groupId) {
        ChatIndexManager index = index();
        index.purgeConversation(groupId);
        String[] names = index.getMemberNames(groupId);
        if (names != null && names.length > 0) {
            List<GroupMembers> members = new ArrayList<GroupMembers>();
            members.add(new GroupMembers(groupId, names));
            index.insertRecords(members);
        }
    }

    /**
     * Drops the name and member rows of a group that was left.
     */
    public static void removeGroupIndex(String groupId) {
        index().purgeContact(groupId);
        index().purgeConversation(groupId);
    }

    /**
     * Drops the call-log rows of a conversation.
     */
    public static void removeContactIndex(String convId) {
        index().removeContact(convId);
    }

    public static void createCallLogIndex(String[] convIds) {
        if (convIds == null || convIds.length == 0) {
            return;
        }
        List<ChatIndexManager.CallLogItem> logs = index().getBusCallLogs(convIds);
        if (logs == null || logs.isEmpty()) {
            return;
        }
        long[] docs = index().insertCallLogs(logs);
        if (docs != null) {
            index().updateCallLogs(logs, docs);
        }
    }
}
