/*
 * Keeps a per-account search index in step with the account's contact, conversation, call-log and
 * group-member data, and answers searches against it. Content goes into the full-text table held
 * in messageStore, which hands back one doc id per record. Those ids are then stored in meta rows
 * in metaStore, linking each doc to its conversation and business item. Most writes follow that
 * order: insert index records, then add or update the matching meta records, with docIds and items
 * paired by array position. Deletes gather rowId/docId pairs from meta rows first, then remove
 * both sides. Lookups fall back from a direct contact or message read to a loading read.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import com.dalveno.library.entry.AlarmEntry;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.MessageEntry;
import com.dalveno.library.entry.NameCardEntry;
import com.dalveno.library.entry.RichUrlEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatIndexManager {

    /**
     * Chat partner as written to the session index; category is 2 for accounts matched by
     * isNumber802Or803 and 1 for all others.
     */
    public static class ChatTarget {
        public String accountId;
        public String displayName;
        public int category;
    }

    /**
     * Contact fields copied from a ContactEntry for indexing; comment is only filled when the
     * remote-comment rule in getMainContactItems holds, except in getContactItem, which always
     * copies customName.
     */
    public static class ContactItem {

        public String accountId;
        public String nickname;
        public String alias;
        public String tag;
        public String comment;
    }
    
    public static class GroupItem {

        public String groupId;
        public String name;
    }

    /**
     * One call-log entry: content is the body of the header message row and timestamp comes from
     * the loaded MessageEntry.
     */
    public static class CallLogItem {

        public String convId;
        public String displayName;
        public String comment;
        public long timestamp;
        public String content;
    }

    /**
     * Message loader and source of the call cache and conversation cache used below.
     */
    final MessageStore entryStore;
    /**
     * Per-session message tables; rebuildHotIndex joins against these through the attached msgdb
     * schema.
     */
    final MessageTableHelper sessionStore;
    /**
     * Meta rows pairing a business item or contact with the doc id of its full-text record; rowId
     * and docId are read back from here before any targeted delete.
     */
    final BusMetaStore metaStore;
    /**
     * Full-text index table; insertIndexes returns doc ids in the same order as the records passed
     * in.
     */
    final SearchIndexTable messageStore;
    /**
     * Connection of the meta cache; the constructor attaches the message database to it, so
     * cross-file joins only work through this handle.
     */
    final SQLiteDatabase database;
    final ContactStore contactCache;

    /**
     * Volatile so the double-checked lock in getInstance never hands out a partly constructed
     * manager.
     */
    volatile static ChatIndexManager instance;

    public static ChatIndexManager getInstance() {
        if (instance == null) {
            synchronized (ChatIndexManager.class) {
                if (instance == null) {
                    instance = new ChatIndexManager();
                }
            }
        }
        return instance;
    }

    /**
     * Drops the cached manager so the next getInstance builds a new one against whatever account
     * UserDataManager then returns; the running one is not closed.
     */
    public static void reset() {
        instance = null;
    }

    /**
     * Store references are captured once here, so a manager stays bound to the account that was
     * active when it was created.
     */
    private ChatIndexManager() {
        messageStore = new SearchIndexTable();
        entryStore = UserDataManager.getChatManager();
        sessionStore = entryStore.getCallCache();
        metaStore = entryStore.getConversationCache();
        database = metaStore.getDatabase();
        // the hot-index join reads the message tables, which live in the account's msg database file
        SQLiteDatabase messages = sessionStore.getDatabase();
        if (database != null && messages != null) {
            // The path is passed as a bound argument, and the alias msgdb must match the prefix
            // used in rebuildHotIndex. Any SQLiteException is swallowed, so an attach that really
            // failed only shows up later as query errors, which rebuildHotIndex catches.
            try {
                database.execSQL("ATTACH DATABASE ? AS msgdb", new Object[] {messages.getPath()});
            } catch (android.database.sqlite.SQLiteException attachedBefore) {
                // an earlier index manager of this account attached it to the same connection
            }
        }
        contactCache = UserDataManager.getContactManager();
    }

    public void removeIndexes(long... docsIds) {
        messageStore.deleteIndexesByDocId(docsIds);
    }

    /**
     * Null or empty input is a no-op reported as success; otherwise the records go to
     * metaStore.addRecords and its result is returned.
     */
    public boolean removeMetaRecords(BusMetaStore.MetaRecord... records) {
        if (records != null && records.length > 0) {
            return metaStore.addRecords(records);
        }
        return true;
    }
    
    /**
     * Synchronized so two rebuilds cannot insert the same messages twice and overwrite each
     * other's doc ids. Each hot conversation is handled in its own try block, so a failing session
     * only loses its own batch and the loop moves on to the next one.
     */
    public synchronized void rebuildHotIndex() {
        if (database == null) {
            return;
        }

        List<String> sessionIds = metaStore.getHotConvIds();
        if (sessionIds == null || sessionIds.isEmpty()) {
            return;
        }

        for (String sessionId : sessionIds) {
            Cursor cursor = null;
            // The message table name is put into the SQL text directly, since table names cannot
            // be bound. Only conv_id is passed as a parameter.
            String tb = sessionStore.getTableNameForSession(sessionId);

            StringBuilder builder = new StringBuilder("SELECT ");
            // Column order is fixed: 0 meta id, 1 type, 2 subtype, 3 body, 4 send time, 5 message
            // id. parseMessageRecord reads by these positions.
            builder.append("meta").append(".").append("_id").append(",")
                   .append("meta").append(".").append("bus_type").append(",")
                   .append("meta").append(".").append("bus_subtype").append(",")
                   .append("msg").append(".").append("body").append(",")
                   .append("msg").append(".").append("stime").append(",")
                   .append("msg").append(".").append("_id");

            builder.append(" FROM ")
                   .append(metaStore.getTableName()).append(" ").append("meta")
                   .append(" INNER JOIN ")
                   .append("msgdb.").append(tb).append(" ").append("msg")
                   .append(" ON ")
                   .append("meta").append(".").append("busitem_id").append(" = ")
                   .append("msg").append(".").append("uuid");

            builder.append(" WHERE ")
                   .append("meta").append(".").append("bus_type").append(" = ")
                   .append(4)
                   .append(" AND ")
                   .append("meta").append(".").append("conv_id")
                   .append(" = ?")
                   .append(" AND ")
                   .append("meta").append(".").append("status")
                   .append(" = ")
                   .append(1);

            try {
                // A null cursor skips just this session. A missing msgdb table or any other SQL
                // error lands in the catch below instead.
                cursor = database.rawQuery(builder.toString(), new String[] {sessionId});
                if (cursor == null) {
                    continue;
                }

                List<SearchIndexTable.IndexRecord> messages = new ArrayList<SearchIndexTable.IndexRecord>();
                List<Long> metaRecords = new ArrayList<Long>();
                // Several meta rows can join to one message. Only the first row per msg._id is
                // kept. For example, rows (meta 10, msg 5), (meta 11, msg 5), (meta 12, msg 6)
                // give metaRecords [10, 12] and two index records.
                Set<Long> ids = new HashSet<Long>();

                long metaId, msgId;
                while (cursor.moveToNext()) {
                    metaId = cursor.getLong(0);
                    msgId = cursor.getLong(5);
                    if (!ids.contains(msgId)) {
                        // A JSON or null error while parsing throws out of the loop before
                        // anything is inserted, so the whole session's batch is dropped, not just
                        // that row.
                        SearchIndexTable.IndexRecord item = parseMessageRecord(cursor);
                        item.convId = sessionId;
                        
                        metaRecords.add(metaId);
                        messages.add(item);
                        
                        ids.add(msgId);
                    }
                }
                
                int size = metaRecords.size();
                if (size > 0) {
                    // Index records are inserted before meta ids are known to updateDocIds.
                    // docIds[i] belongs to messages[i], and therefore to metaRecords[i], because
                    // both lists were filled in the same step.
                    long[] docIds = messageStore.insertIndexes(
                            messages.toArray(new SearchIndexTable.IndexRecord[messages.size()]));
                    
                    long[] metaIds = new long[size];
                    for (int i = 0; i < size; ++i) {
                        metaIds[i] = metaRecords.get(i);
                    }
                    metaStore.updateDocIds(metaIds, docIds);
                }

            } catch (Exception e) {
                // Errors are only logged when DEBUG is on; otherwise the session is skipped
                // silently.
                if (DebugFlags.DEBUG) {
                    FileLogger.infoWithThrowable("query hot index msg error", e);
                }
            } finally {
                // Runs on every path, including continue and exceptions, so no cursor outlives its
                // session.
                AppContext.closeCursor(cursor);
            }
        }
    }
    
    /**
     * Builds one index record from a joined row; the subtype chooses which JSON fields become
     * content and contentExt, and unknown subtypes keep only time and type.
     */
    private SearchIndexTable.IndexRecord parseMessageRecord(Cursor cursor) throws JSONException {
        JSONObject json;
        
        int busType = cursor.getInt(1);
        int busSubtype = cursor.getInt(2);
        String svr = cursor.getString(3);
        long stime = cursor.getLong(4);
        
        SearchIndexTable.IndexRecord item = new SearchIndexTable.IndexRecord();
        item.timeStamp = stime;
        item.type = busType;
        item.subType = busSubtype;
        
        // item.subType starts as the row's subtype; case 4 may overwrite it.
        switch (busSubtype) {
            case 1: {
                item.content = new JSONObject(svr).optString("body");
                break;
            }
            
            // Content is the body text plus the first rich URL's text; contentExt is that URL plus
            // its description. For example, body "hi", text "Title", url "u", desc "d" give
            // content "hi Title" and contentExt "u d". An empty body with a URL text gives content
            // " Title", with a leading space.
            case 2: {
                json = new JSONObject(svr);
                String text = json.optString("body");
                
                StringBuilder body = new StringBuilder();
                if (!TextUtils.isEmpty(text)) {
                    body.append(text);
                }
                
                RichUrlEntry[] urls = RichUrlEntry.parseList(json);
                if (urls != null && urls.length > 0) {
                    RichUrlEntry urlEntry = urls[0];
                    if (!TextUtils.isEmpty(urlEntry.text)) {
                        body.append(" ").append(urlEntry.text);
                    }
                    
                    StringBuilder comment = new StringBuilder(urlEntry.url);
                    if (!TextUtils.isEmpty(urlEntry.desc)) {
                        comment.append(" ").append(urlEntry.desc);
                    }
                    item.contentExt = comment.toString();
                }
                item.content = body.toString();
                break;
            }
            
            // The file name is read from the nested meta object.
            case 3: {
                json = new JSONObject(svr);
                json = json.optJSONObject("meta");
                final String filename = json.optString("filename");
                item.content = filename;
                break;
            }
            
            // The card's hid decides the path. Without it, the card's own name and phone are
            // indexed. With it, the current contact record supplies the nickname and one secondary
            // name.
            case 4: {
                json = new JSONObject(svr);
                NameCardEntry card = NameCardEntry.parseVCard(json.optString("body"));
                if (TextUtils.isEmpty(card.hid)) {
                    item.content = card.contactName;
                    item.contentExt = card.phoneNumber;

                    // a card without an account id is indexed under its own subtype
                    item.subType = 7;

                } else {
                    // Cached read first; the loading read is only tried on a miss. If both miss,
                    // content stays unset.
                    ContactEntry contact = contactCache.getContactDirect(card.hid);
                    if (contact == null) {
                        contact = contactCache.getContact(card.hid);
                    }

                    if (contact != null) {
                        item.content = contact.nickname;
                        if (!TextUtils.isEmpty(contact.alias)) {
                            item.contentExt = contact.alias;

                        } else if (contactCache.isMainContact(contact.account)
                                && !PhoneNumberHelper.isNumber809(contact.account)) {
                            boolean remote = contactCache.hasRemoteComment(contact.account)
                                    || TextUtils.equals(contact.source, "Auto")
                                    || TextUtils.equals(contact.source, "Contact")
                                    || TextUtils.equals(contact.source, "PeerContact");
                            if (remote) {
                                item.contentExt = contact.customName;
                            }
                        }
                    }
                }
                break;
            }
            
            // Both the meta object and its nested location object must be present; name becomes
            // content and address becomes contentExt.
            case 5: {
                json = new JSONObject(svr);
                json = json.optJSONObject("meta");
                json = json.optJSONObject("location");
                final String name = json.optString("name");
                final String address = json.optString("address");
                
                item.content = name;
                item.contentExt = address;
                break;
            }
            
            // The body string is parsed as an alarm, and only its title is indexed.
            case 6: {
                json = new JSONObject(svr);
                final String text = json.optString("body");
                AlarmEntry alarm = AlarmEntry.parse(text);
                
                item.content = alarm.title;
                break;
            }
                
            default:
                break;
        }
        
        return item;
    }

    /**
     * Every peer that has stored chat data, with the signed-in account left out.
     */
    public String[] getAccountIds() {
        return entryStore.listPeersExcluding(new String[] {AccountUtils.getSelfAccountId()});
    }

    /**
     * Returns null for null or empty input. Otherwise it returns the doc ids in list order, which
     * updateChatTargets expects as its docsIds argument.
     */
    public long[] insertChatTargets(List<ChatTarget> list) {
        if (list == null || list.isEmpty()) {
            return null;
        }

        int size = list.size();

        SearchIndexTable.IndexRecord[] records = new SearchIndexTable.IndexRecord[size];

        for (int i = 0; i < size; ++i) {
            records[i] = SearchEntityConverter.newSessionEntry(list.get(i));
        }

        return messageStore.insertIndexes(records);
    }

    /**
     * No null checks here. docsIds must have at least list.size() entries, with docsIds[i] being
     * the doc created for list.get(i).
     */
    public boolean updateChatTargets(List<ChatTarget> list, long[] docsIds) {
        int size = list.size();

        BusMetaStore.MetaRecord[] records = new BusMetaStore.MetaRecord[size];

        for (int i = 0; i < size; ++i) {
            records[i] = SearchEntityConverter.newMessageEntry(list.get(i), docsIds[i]);
        }

        return metaStore.addRecords(records);
    }

    /**
     * First half of the call-log write; its ids are passed to updateCallLogs in the same order.
     */
    public long[] insertCallLogs(List<CallLogItem> list) {
        if (list == null || list.isEmpty()) {
            return null;
        }

        int size = list.size();

        SearchIndexTable.IndexRecord[] records = new SearchIndexTable.IndexRecord[size];

        for (int i = 0; i < size; ++i) {
            records[i] = SearchEntityConverter.newCallLogIndexEntry(list.get(i));
        }

        return messageStore.insertIndexes(records);
    }

    /**
     * docsIds must line up by position with list, as returned by insertCallLogs for the same list.
     */
    public boolean updateCallLogs(List<CallLogItem> list, long[] docsIds) {
        int size = list.size();

        BusMetaStore.MetaRecord[] records = new BusMetaStore.MetaRecord[size];

        for (int i = 0; i < size; ++i) {
            records[i] = SearchEntityConverter.newCallLogMetaEntry(list.get(i), docsIds[i]);
        }

        return metaStore.addRecords(records);
    }

    /**
     * status is written into every record of this batch and should be passed to updateContactItems
     * unchanged.
     */
    public long[] insertContactItems(int status, ContactItem ... items) {
        if (items == null || items.length == 0) {
            return null;
        }

        List<SearchIndexTable.IndexRecord> list = new ArrayList<SearchIndexTable.IndexRecord>();

        for (ContactItem item : items) {
            list.add(SearchEntityConverter.newSessionEntryFromContact(item, status));
        }

        int size = list.size();
        return messageStore.insertIndexes(list.toArray(new SearchIndexTable.IndexRecord[size]));
    }

    /**
     * docsIds[i] must be the doc inserted for list.get(i).
     */
    public boolean updateContactItems(List<ContactItem> list, long[] docsIds, int status) {
        int size = list.size();

        BusMetaStore.MetaRecord[] records = new BusMetaStore.MetaRecord[size];

        for (int i = 0; i < size; ++i) {
            records[i] = SearchEntityConverter.newMessageEntryFromContact(list.get(i), docsIds[i], status);
        }

        return metaStore.addRecords(records);
    }

    /**
     * page counts from 1 and is turned into a row offset, so page 3 with limit 20 skips 40 rows
     * before startId/fwd filtering is applied.
     */
    public List<MessageTableHelper.MessageRow> queryHistory(String sessionId, int page, int limit, long startId, boolean fwd) {
        return sessionStore.queryMessagesAfterId(sessionId, limit, (page - 1) * limit, startId, fwd);
    }

    /**
     * Returns null for no ids. Unlike getActiveChatTargets, it does not filter out system,
     * official or service accounts.
     */
    public List<ChatTarget> buildChatTargets(String ... accountIds) {
        List<ChatTarget> result = null;
        if (accountIds != null && accountIds.length > 0) {
            result = new ArrayList<ChatTarget>();

            for (String accountId : accountIds) {
                result.add(createChatTarget(accountId));
            }
        }

        return result;
    }

    /**
     * Peers from getAccountIds minus system, official and service accounts. Returns null when
     * there are no peers at all, and an empty list when every peer is filtered out.
     */
    public List<ChatTarget> getActiveChatTargets() {
        List<ChatTarget> result = null;

        String[] accountIds = getAccountIds();

        if (accountIds != null && accountIds.length > 0) {
            result = new ArrayList<ChatTarget>();

            for (String accountId : accountIds) {
                if (AccountUtils.isSystemAccount(accountId)
                        || AccountUtils.isOfficialAccount(accountId)
                        || AccountUtils.isServiceAccount(accountId)) {
                    continue;

                } else {
                    result.add(createChatTarget(accountId));
                }
            }
        }

        return result;
    }

    /**
     * Returns null for the same three account kinds that getActiveChatTargets leaves out.
     */
    public ChatTarget getChatTarget(String accountId) {
        if (AccountUtils.isSystemAccount(accountId)
                || AccountUtils.isOfficialAccount(accountId)
                || AccountUtils.isServiceAccount(accountId)) {
            return null;
        }

        return createChatTarget(accountId);
    }

    /**
     * Reserved account kinds get a fixed resource string as their name. Everyone else gets the
     * masked contact name, which is built from the cached contact and may be null.
     */
    private ChatTarget createChatTarget(String accountId) {
        ChatTarget item = new ChatTarget();

        ContactEntry contact = contactCache.getContactDirect(accountId);

        String displayName;
        
        if (AccountUtils.isSystemAccount(accountId)) {
            displayName = AppContext.getContext().getString(R.string.avs);
            
        } else if (AccountUtils.isOfficialAccount(accountId)) {
            displayName = AppContext.getContext().getString(R.string.a3o);
            
        } else if (AccountUtils.isServiceAccount(accountId)) {
            displayName = AppContext.getContext().getString(R.string.aoi);
            
        } else if (AccountUtils.isSupportAccount(accountId)) {
            displayName = AppContext.getContext().getString(R.string.aol);
            
        } else {
            displayName = ContactHelper.maskContactName(accountId, contact);
        }
        
        item.displayName = displayName;
        item.accountId = accountId;

        if (PhoneNumberHelper.isNumber802Or803(accountId)) {
            item.category = 2;
        } else {
            item.category = 1;
        }
        
        return item;
    }

    /**
     * Main-group contacts to index. Four reserved accounts are removed, as are members already in
     * the main list, system accounts and accounts whose contact cannot be loaded.
     */
    public List<ContactItem> getMainContactItems() {
        List<ContactItem> list = new ArrayList<ContactItem>();

        String[] accountIds = contactCache.getGroupAccounts("contact.group.name.main_contact");
        
        // drop the reserved accounts from the list
        String selfAccountId = AccountUtils.getSmartAccountId();
        int idx = ContactHelper.indexOfString(accountIds, selfAccountId);
        accountIds = ContactHelper.removeStringAt(accountIds, idx);
        
        selfAccountId = AccountUtils.getSelfAccountId();
        idx = ContactHelper.indexOfString(accountIds, selfAccountId);
        accountIds = ContactHelper.removeStringAt(accountIds, idx);
        
        selfAccountId = AccountUtils.getVendorAccountId();
        idx = ContactHelper.indexOfString(accountIds, selfAccountId);
        accountIds = ContactHelper.removeStringAt(accountIds, idx);
        
        selfAccountId = AccountUtils.getAssistantAccountId();
        idx = ContactHelper.indexOfString(accountIds, selfAccountId);
        accountIds = ContactHelper.removeStringAt(accountIds, idx);
        
        ContactEntry contact;
        ContactItem item;

        if (accountIds != null && accountIds.length > 0) {
            for (int i = 0; i < accountIds.length; ++i) {
                // Only accounts that isInMainList rejects are turned into items.
                if (!ContactHelper.isInMainList(accountIds[i])) {
                    item = new ContactItem();
                    item.accountId = accountIds[i];

                    if (AccountUtils.isSystemAccount(item.accountId)) {
                        continue;

                    } else {
                        // Here only the loading read is used; the cached getContactDirect is not
                        // tried first.
                        contact = contactCache.getContact(item.accountId);
                    }

                    if (contact == null) {
                        continue;
                    }

                    item.tag = contact.tag;
                    item.nickname = contact.nickname;
                    item.alias = contact.alias;

                    if (contactCache.isMainContact(contact.account)
                            && !PhoneNumberHelper.isNumber809(contact.account)) {
                        boolean remote = contactCache.hasRemoteComment(contact.account)
                                || TextUtils.equals(contact.source, "Auto")
                                || TextUtils.equals(contact.source, "Contact")
                                || TextUtils.equals(contact.source, "PeerContact");
                        if (remote) {
                            item.comment = contact.customName;
                        }
                    }

                    list.add(item);
                }
            }
        }

        return list;
    }

    public String[] getAllConversationIds() {
        return entryStore.getCallLogUuids();
    }

    /**
     * Conversations for which neither contact lookup finds a record. Returns null when there are
     * no conversations, and an empty list when every contact resolves.
     */
    public List<String> getUnknownConversationIds() {
        String[] ids = getAllConversationIds();
        if (ids == null || ids.length == 0) {
            return null;
        }

        List<String> list = new ArrayList<String>();
        ContactEntry entry;
        for (String id : ids) {
            entry = contactCache.getContactDirect(id);
            if (entry == null) {
                entry = contactCache.getContact(id);
            }

            if (entry == null) {
                list.add(id);
            }
        }

        return list;
    }

    /**
     * Builds one item per conversation that has both a contact and a loadable header message.
     * Others are skipped and only logged when DEBUG is on. The start and end lines are always
     * logged.
     */
    public List<CallLogItem> getBusCallLogs(String ... convIds) {
        FileLogger.info("getBusCallLogList start");
        if (convIds == null || convIds.length == 0) {
            return null;
        }
        List<CallLogItem> list = new ArrayList<CallLogItem>();
        for (String convId : convIds) {
            ContactEntry contact = contactCache.getContactDirect(convId);
            if (contact == null) {
                contact = contactCache.getContact(convId);
            }
            if (contact == null) {
                if (DebugFlags.DEBUG) {
                    FileLogger.info("calllog contact can't find,conv:" + convId);
                }
                continue;
            }

            // The header uuid comes from the cache first, then from storage; it keys both the
            // MessageEntry and the session row.
            String uuid = entryStore.getCallHeaderUuid(convId);
            if (TextUtils.isEmpty(uuid)) {
                uuid = entryStore.readCallHeaderUuid(convId);
            }

            MessageEntry defEntry = null;
            if (!TextUtils.isEmpty(uuid)) {
                defEntry = entryStore.loadStoredMessage(uuid);
                if (defEntry == null) {
                    defEntry = entryStore.loadMessage(uuid);
                }
            }

            if (defEntry != null) {
                CallLogItem item = new CallLogItem();

                item.convId = convId;

                // Content comes from the session table while the timestamp comes from the loaded
                // entry, so a missing row leaves content null but keeps the item.
                MessageTableHelper.MessageRow msg = sessionStore.getMessageById(convId, uuid);
                if (msg != null) {
                    item.content = msg.body;
                }

                item.timestamp = defEntry.timestamp;

                String displayName = ContactHelper.maskContactName(convId, contact);
                // The fallback name is used only when masking produces nothing.
                if (TextUtils.isEmpty(displayName)) {
                    displayName = contact.fallbackName;
                }

                item.displayName = displayName;

                if (contactCache.isMainContact(contact.account)
                        && !PhoneNumberHelper.isNumber809(contact.account)) {
                    boolean remote = contactCache.hasRemoteComment(contact.account)
                            || TextUtils.equals(contact.source, "Auto")
                            || TextUtils.equals(contact.source, "Contact")
                            || TextUtils.equals(contact.source, "PeerContact");
                    if (remote) {
                        item.comment = contact.customName;
                    }
                }

                if (DebugFlags.DEBUG) {
                    FileLogger.info("calllog:" + item.displayName);
                }

                list.add(item);
            } else {
                if (DebugFlags.DEBUG) {
                    FileLogger.info("calllog can't find,conv:" + convId);
                }
            }
        }
        FileLogger.info("getBusCallLogList end");
        return list;
    }

    /**
     * Wipes every meta row and the whole full-text table together, so no doc id is left pointing
     * at a deleted index row.
     */
    public void commitPending() {
        metaStore.clearAllMeta();
        messageStore.deleteAllFts();
    }

    public void removeBusMeta(String type, String ... sessionIds) {
        if (sessionIds == null || sessionIds.length == 0) {
            return;
        }
        
        // Meta rows are fetched for the given sessions with the fixed arguments 4 and 0; their row
        // ids and doc ids are then collected pairwise.
        List<BusMetaStore.MetaRecord> list = metaStore.getContactMetaRecords(4, 0, sessionIds);
        int size = list == null ? 0 : list.size();
        
        if (size > 0) {
            long[] metaIds = new long[size];
            long[] docIds = new long[size];

            BusMetaStore.MetaRecord meta;
            for (int i = 0; i < size; ++i) {
                meta = list.get(i);
                metaIds[i] = meta.rowId;
                docIds[i] = meta.docId;
            }
            
            // Meta rows go first and then their index docs; both arrays come from the same
            // records, so each pair is removed together.
            metaStore.deleteRecordsById(metaIds);
            messageStore.deleteIndexesByDocId(docIds);
        }
    }

    /**
     * Deletes a conversation's message docs in pages of 5000 and then its name records. The page
     * count is the ceiling of the max message id over 5000, so 12001 gives (12001 + 4999) / 5000 =
     * 3 pages, and 0 gives none.
     */
    public void removeConversationIndexes(String sessionId) {
        long msgId = metaStore.getConvMaxMsgId(sessionId);
        long totalPages = (msgId + 5000L - 1L) / 5000L;

        List<BusMetaStore.MetaRecord> list;

        for (int i = 1; i <= totalPages; ++i) {
            list = metaStore.getConvMessages(sessionId, i, 5000);
            if (list != null && !list.isEmpty()) {
                int sz = list.size();

                long[] docsIds = new long[sz];
                long[] metaIds = new long[sz];
                
                BusMetaStore.MetaRecord record;
                for (int j = 0; j < sz; ++j) {
                    record = list.get(j);
                    docsIds[j] = record.docId;
                    metaIds[j] = record.rowId;
                }

                // Index docs are removed before their meta rows here, which is the reverse of
                // removeBusMeta.
                messageStore.deleteIndexesByDocId(docsIds);
                metaStore.deleteRecordsById(metaIds);
            }
        }
            
        list = metaStore.getConvNameRecords(sessionId);
        if (list != null && !list.isEmpty()) {
            int sz = list.size();

            long[] docsIds = new long[sz];
            long[] metaIds = new long[sz];
            
            BusMetaStore.MetaRecord record;
            for (int j = 0; j < sz; ++j) {
                record = list.get(j);
                docsIds[j] = record.docId;
                metaIds[j] = record.rowId;
            }

            messageStore.deleteIndexesByDocId(docsIds);
            metaStore.deleteRecordsById(metaIds);
        }
    }

    /**
     * Drops the conversation's contact meta rows and contact index entry by session id, without
     * collecting doc ids first.
     */
    public void deleteConversation(String sessionId) {
        metaStore.deleteContactMeta(sessionId);
        messageStore.deleteContactIndex(sessionId);
    }

    /**
     * Unlike getMainContactItems, this copies customName without the remote-comment check.
     */
    public ContactItem getContactItem(String accountId) {
        ContactEntry contact = contactCache.getContactDirect(accountId);
        if (contact == null) {
            contact = contactCache.getContact(accountId);
        }

        if (contact != null) {
            ContactItem item = new ContactItem();
            item.accountId = accountId;
            item.tag = contact.tag;
            item.nickname = contact.nickname;
            item.alias = contact.alias;
            item.comment = contact.customName;
            return item;
        }

        return null;
    }
    
    /**
     * Returns null when the group or its member list cannot be found. Members that do not resolve
     * are left out, so the array can be shorter than the member list.
     */
    public String[] getMemberNames(String groupId) {
        ContactEntry contact = contactCache.getContactDirect(groupId);
        if (contact == null) {
            contact = contactCache.getContact(groupId);
        }
        
        if (contact == null) {
            return null;
        }
        
        String[] relationTag = contactCache.getGroupMemberArray(groupId);
        if (relationTag == null || relationTag.length == 0) {
            return null;
        }

        ContactEntry member;

        String memberId;

        String memberName;
        int sz = relationTag.length;

        List<String> list = new ArrayList<String>();

        for (int i = 0; i < sz; ++i) {
            memberId = relationTag[i];

            member = contactCache.getContactDirect(memberId);
            if (member == null) {
                member = contactCache.getContact(memberId);
            }

            if (member != null) {
                // The name is masked in the context of the group contact. The alias is appended
                // only if it differs from that name, then the nickname, so "Ann" with alias
                // "Annie" and nickname "A" gives "Ann Annie A".
                memberName = member.getMaskedName(contact);

                StringBuilder builder = new StringBuilder(memberName);

                if (!TextUtils.isEmpty(member.alias)
                        && !memberName.equals(member.alias)) {
                    builder.append(" ").append(member.alias);
                }

                if (!TextUtils.isEmpty(member.nickname)) {
                    builder.append(" ").append(member.nickname);
                }

                list.add(builder.toString());
            }
        }

        return list.toArray(new String[list.size()]);
    }

    /**
     * Converts the members once and reuses the same array for both steps, so docs[i] pairs with
     * the i-th member's records.
     */
    public void insertRecords(List<SearchIndexManager.GroupMembers> list) {

        if (list == null || list.isEmpty()) {
            return;
        }

        SearchIndexManager.GroupMembers[] members = list.toArray(new SearchIndexManager.GroupMembers[list.size()]);

        SearchIndexTable.IndexRecord[] records = SearchEntityConverter.newSessionEntriesFromMembers(members);

        long[] docs = messageStore.insertIndexes(records);

        BusMetaStore.MetaRecord[] msgs = SearchEntityConverter.newMessageEntriesFromMembers(docs, members);

        metaStore.addRecords(msgs);
    }

    /**
     * Requires a non-null list; follows the same insert-then-meta pairing as insertRecords.
     */
    public void insertGroups(List<GroupItem> list) {
        GroupItem[] items = list.toArray(new GroupItem[list.size()]);

        SearchIndexTable.IndexRecord[] records = SearchEntityConverter.newSessionEntriesFromGroups(items);

        long[] docs = messageStore.insertIndexes(records);

        BusMetaStore.MetaRecord[] msgs = SearchEntityConverter.newMessageEntriesFromGroups(docs, items);

        metaStore.addRecords(msgs);
    }

    public void commitAll() {
        messageStore.clearGroupMemberIndex();
        metaStore.clearGroupMemberRecords();
    }

    public void clearPending() {
        messageStore.clearContactIndex();
        metaStore.clearContactRecords();
    }

    public void purgeConversation(String accountId) {
        messageStore.deleteGroupMemberIndex(accountId);
        metaStore.deleteGroupMemberRecord(accountId);
    }

    public void purgeContact(String accountId) {
        messageStore.deleteGroupNameIndex(accountId);
        metaStore.deleteGroupNameRecord(accountId);
    }

    public void compactStores() {
        messageStore.clearCallLogIndex();
        metaStore.clearCallLogMeta();
    }

    /**
     * Each query method passes text, page and limit straight to the matching SearchIndexTable
     * search.
     */
    public List<SearchIndexTable.SearchResult> queryMessages(String text, int page, int limit) {
        return messageStore.searchConvName(text, page, limit);
    }

    public List<SearchIndexTable.SearchResult> queryTextMessages(String text, int page, int limit) {
        return messageStore.searchContact(text, page, limit);
    }

    public List<SearchIndexTable.SearchResult> queryMediaMessages(String text, int page, int limit) {
        return messageStore.searchMessage(text, page, limit);
    }

    public List<SearchIndexTable.SearchResult> queryFileMessages(String text, int page, int limit) {
        return messageStore.searchGroupMember(text, page, limit);
    }

    public List<SearchIndexTable.SearchResult> queryLinkMessages(String text, int page, int limit) {
        return messageStore.searchGroupName(text, page, limit);
    }

    public List<SearchIndexTable.SearchResult> queryVoiceMessages(String text, int page, int limit) {
        return messageStore.searchCallLog(text, page, limit);
    }

    /**
     * Message count for the session relative to maxMsgId, read from the session store.
     */
    public long getSessionLong(String sessionId, long maxMsgId) {
        return sessionStore.countMessagesAfterId(sessionId, maxMsgId);
    }

    /**
     * For each id, clears that conversation's message index entries and then its meta records.
     */
    public void removeConversations(String ... ids) {
        if (ids == null || ids.length == 0) {
            return;
        }

        for (String id : ids) {
            messageStore.deleteConvMsgIndex(id);
            metaStore.deleteConvMsgRecords(id);
        }
    }

    public void resetIndexes() {
        messageStore.clearConvNameIndex();
        metaStore.clearConvNameRecords();
    }
    
    public List<String> listPendingIds() {
        return messageStore.getMsgConvIds();
    }
    
    /**
     * Each lookup is timed with its own mark/log pair. The meta row gives the business item id,
     * which is looked up in stored messages first and then loaded if missing. Returns null when no
     * meta row has this doc id.
     */
    public MessageEntry getMessageByDocId(String convId, long docId) {
        TimeCostLogger.markStart();
        BusMetaStore.MetaRecord record = metaStore.getMetaRecordByDocId(docId);
        TimeCostLogger.logElapsed("getMetaRecordWithDocId,docid:" + docId);
        if (record == null) {
            return null;
        }
        TimeCostLogger.markStart();
        MessageEntry entry = entryStore.loadStoredMessage(record.busItemId);
        TimeCostLogger.logElapsed("peekMessage,uuid:" + record.busItemId);
        if (entry == null) {
            TimeCostLogger.markStart();
            entry = entryStore.loadMessage(record.busItemId);
            TimeCostLogger.logElapsed("loadMessage,uuid:" + record.busItemId);
        }
        
        return entry;
    }

    public BusMetaStore.MetaRecord findMeta(String accountId, String busItemId) {
        return metaStore.getContactMetaRecord(accountId, busItemId);
    }

    public void optimizeStores() {
        metaStore.clearGroupNameRecords();
        messageStore.clearGroupNameIndex();
    }
    
    /**
     * Groups matched by isNumber803 are skipped. Names come from the contact, or else from the
     * display-name helper, and groups with no name at all are left out. Every group id is logged,
     * whatever the DEBUG flag.
     */
    public List<GroupItem> getContactGroups() {
        String[] groups = contactCache.getGroupAccounts("contact.group.name.groups");
        if (groups == null || groups.length == 0) {
            return null;
        }
        
        ContactEntry entry;
        
        List<GroupItem> list = new ArrayList<GroupItem>();
        
        for (String group : groups) {
            FileLogger.info("dbg:--- " + group);
            if (PhoneNumberHelper.isNumber803(group)) {
                continue;
            }
            
            entry = contactCache.getContactDirect(group);
            if (entry == null) {
                entry = contactCache.getContact(group);
            }
            
            String name = null;
            if (entry != null) {
                name = entry.getName();
            }

            if (TextUtils.isEmpty(name)) {
                name = ContactHelper.getContactDisplayNames(group);
            }
            
            if (!TextUtils.isEmpty(name)) {
                GroupItem item = new GroupItem();
                item.groupId = group;
                item.name = name;
                list.add(item);
            }
        }
        
        return list;
    }

    public void removeContact(String contactId) {
        messageStore.deleteCallLogIndexWithConv(contactId);
        metaStore.deleteCallLogMetaByConv(contactId);
    }

    /**
     * For each id, collects the conversation-name meta rows, deletes their index docs, and then
     * deletes the rows.
     */
    public void purgeConversations(String ... ids) {
        if (ids == null || ids.length == 0) {
            return;
        }
        
        for (String id : ids) {
            List<BusMetaStore.MetaRecord> list = metaStore.getConvNameRecords(id);
            if (list != null && !list.isEmpty()) {
                int size = list.size();

                long[] docsIds = new long[size];
                long[] metaIds = new long[size];

                BusMetaStore.MetaRecord record;
                for (int j = 0; j < size; ++j) {
                    record = list.get(j);
                    docsIds[j] = record.docId;
                    metaIds[j] = record.rowId;
                }

                messageStore.deleteIndexesByDocId(docsIds);
                metaStore.deleteRecordsById(metaIds);
            }
        }
        
    }

    /**
     * Creates the meta tables and then the index table; clearMessageIndex and clearMeta drop them
     * again.
     */
    public void saveAll() {
        metaStore.initTables();
        messageStore.createTable();
    }

    public void clearMessageIndex() {
        messageStore.dropTable();
    }

    public void updatePeer(String accountId, String displayName) {
        messageStore.updateGroupName(accountId, displayName);
    }

    public void updateRelation(String property, String displayName) {
        messageStore.updateConvName(property, displayName);
    }

    public void clearMeta() {
        metaStore.dropMetaTable();
    }

    /**
     * Single-group form of getContactGroups without the isNumber803 filter. Returns null when no
     * name can be found.
     */
    public GroupItem getGroupItem(String groupAccountId) {
        ContactEntry entry = contactCache.getContactDirect(groupAccountId);
        if (entry == null) {
            entry = contactCache.getContact(groupAccountId);
        }

        String name = null;
        if (entry != null) {
            name = entry.getName();
        }

        if (TextUtils.isEmpty(name)) {
            name = ContactHelper.getContactDisplayNames(groupAccountId);
        }

        if (!TextUtils.isEmpty(name)) {
            GroupItem item = new GroupItem();
            item.groupId = groupAccountId;
            item.name = name;
            return item;
        }

        return null;
    }

    /**
     * Result of refreshing the given contacts' profiles with the flags true and false.
     */
    public boolean hasContacts(String ... ids) {
        return contactCache.refreshContactProfilesFull(ids, true, false);
    }

}
