/*
 * Builds the records written to the search index and converts search results into FtsSearchEntry
 * rows for display. Each indexed item gets a pair of records: an IndexRecord that holds the
 * searchable text, and a MetaRecord that ties a docId to the same convId with a matching busType.
 * Sessions use type 2, contacts 1, group members 3, call logs 10 and group names 11. The to*Items
 * methods turn SearchResult lists back into entries, and the entry.type they set is the section
 * code the search header switches on. All of them return null for null or empty input.
 */
package ai.evroza.videochat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 将用户需要索引的数据模型数据转换为通用模型
 */
public class SearchEntityConverter {
    // 创建一条会话记录对应的索引数据
    public static SearchIndexTable.IndexRecord newSessionEntry(ChatIndexManager.ChatTarget chatTarget) {
        // The timestamp is the moment of indexing, not a time taken from the conversation. Type 2
        // is the code that toContactItems later turns into ConvItem rows.
        SearchIndexTable.IndexRecord sessionEntry = new SearchIndexTable.IndexRecord();
        sessionEntry.content = chatTarget.displayName;
        sessionEntry.timeStamp = System.currentTimeMillis();
        sessionEntry.type = 2;
        sessionEntry.convId = chatTarget.accountId;
        return sessionEntry;
    }

    /**
     * The metadata partner of newSessionEntry. It links docId to the same accountId under busType
     * 2, and status starts at 0 as it does for every MetaRecord built here.
     */
    public static BusMetaStore.MetaRecord newMessageEntry(ChatIndexManager.ChatTarget chatTarget, long docId) {
        BusMetaStore.MetaRecord entry = new BusMetaStore.MetaRecord();
        entry.docId = docId;
        entry.busType = 2;
        entry.timestamp = System.currentTimeMillis();
        entry.status = 0;
        entry.convId = chatTarget.accountId;
        return entry;
    }

    /**
     * Both fields of a call log are searchable: content goes to content and comment goes to
     * contentExt. The index time is the call's own timestamp rather than now.
     */
    public static SearchIndexTable.IndexRecord newCallLogIndexEntry(ChatIndexManager.CallLogItem callLog) {
        SearchIndexTable.IndexRecord sessionEntry = new SearchIndexTable.IndexRecord();
        sessionEntry.content = callLog.content;
        sessionEntry.contentExt = callLog.comment;
        sessionEntry.timeStamp = callLog.timestamp;
        sessionEntry.type = 10;
        sessionEntry.convId = callLog.convId;
        return sessionEntry;
    }

    /**
     * Uses the call log's timestamp, not the current time, so this record and the one from
     * newCallLogIndexEntry carry the same time.
     */
    public static BusMetaStore.MetaRecord newCallLogMetaEntry(ChatIndexManager.CallLogItem callLog, long docId) {
        BusMetaStore.MetaRecord entry = new BusMetaStore.MetaRecord();
        entry.docId = docId;
        entry.busType = 10;
        entry.timestamp = callLog.timestamp;
        entry.status = 0;
        // Call logs are the only records that set busItemId: the uuid of the thread's call-log
        // header message, which getBusCallLogs has just looked up and cached.
        MessageStore store = UserDataManager.getChatManager();
        // When no chat manager is available, busItemId stays null and the record is still
        // returned.
        entry.busItemId = store == null ? null : store.getCallHeaderUuid(callLog.convId);
        entry.convId = callLog.convId;
        return entry;
    }

    /**
     * The type argument chooses the field pair. Type 1 stores the masked contact name with its
     * tag, and type 2 stores alias with comment. Any other value leaves content and contentExt at
     * IndexRecord's defaults. The type is still kept in subType, which lets toConversationItems
     * route each result back to the right fields.
     */
    public static SearchIndexTable.IndexRecord newSessionEntryFromContact(ChatIndexManager.ContactItem contactItem, int type) {
        SearchIndexTable.IndexRecord sessionEntry = new SearchIndexTable.IndexRecord();
        sessionEntry.convId = contactItem.accountId;
        if(type == 1) {
            // the contact's name as the app shows it (nickname holds its upper-case sort key)
            ContactManager contacts = UserDataManager.getContactManager();
            // When the contact manager is missing, maskContactName receives a null contact.
            sessionEntry.content = ContactHelper.maskContactName(contactItem.accountId,
                    contacts == null ? null : contacts.getContact(contactItem.accountId));
            sessionEntry.contentExt = contactItem.tag;

        }else if(type == 2) {
            sessionEntry.content = contactItem.alias;
            sessionEntry.contentExt = contactItem.comment;
        }
        sessionEntry.timeStamp = System.currentTimeMillis();
        sessionEntry.subType = type;
        sessionEntry.type = 1;
        return sessionEntry;
    }

    /**
     * The metadata partner of newSessionEntryFromContact. busSubtype mirrors the index record's
     * subType, so one contact can have one pair of records per type.
     */
    public static BusMetaStore.MetaRecord newMessageEntryFromContact(ChatIndexManager.ContactItem contactItem, long docId, int type) {
        BusMetaStore.MetaRecord entry = new BusMetaStore.MetaRecord();
        entry.status = 0;
        entry.busType = 1;
        entry.busSubtype = type;
        entry.docId = docId;
        entry.convId = contactItem.accountId;
        entry.timestamp = System.currentTimeMillis();
        return entry;
    }

    /**
     * Builds one type 3 record per GroupMembers, in argument order, so element i belongs to group
     * i. Null or no arguments return null rather than an empty array.
     */
    public static SearchIndexTable.IndexRecord[] newSessionEntriesFromMembers(SearchIndexManager.GroupMembers... groupMemberses) {
        if(groupMemberses == null || groupMemberses.length == 0) {
            return null;
        }

        int size = groupMemberses.length;
        SearchIndexTable.IndexRecord[] sessionEntries = new SearchIndexTable.IndexRecord[size];
        for(int i =0; i < size; i++) {
            SearchIndexManager.GroupMembers groupMembers = groupMemberses[i];
            SearchIndexTable.IndexRecord sessionEntry = new SearchIndexTable.IndexRecord();
            sessionEntry.convId = groupMembers.groupId;
            sessionEntry.type = 3;
            sessionEntry.timeStamp = System.currentTimeMillis();
            // Members are joined into a single searchable string, for example {"ann","bo"} becomes
            // "ann bo ".
            sessionEntry.content = joinStrings(groupMembers.members);
            sessionEntries[i] = sessionEntry;
        }
        return sessionEntries;
    }

    /**
     * Same shape as newSessionEntriesFromMembers, but indexes the group name under type 11.
     */
    public static SearchIndexTable.IndexRecord[] newSessionEntriesFromGroups(ChatIndexManager.GroupItem... groupItems) {
        if(groupItems == null || groupItems.length == 0) {
            return null;
        }

        int size = groupItems.length;
        SearchIndexTable.IndexRecord[] sessionEntries = new SearchIndexTable.IndexRecord[size];
        for(int i =0; i < size; i++) {
            ChatIndexManager.GroupItem groupItem = groupItems[i];
            SearchIndexTable.IndexRecord sessionEntry = new SearchIndexTable.IndexRecord();
            sessionEntry.convId = groupItem.groupId;
            sessionEntry.type = 11;
            sessionEntry.timeStamp = System.currentTimeMillis();
            sessionEntry.content = groupItem.name;
            sessionEntries[i] = sessionEntry;
        }
        return sessionEntries;
    }

    /**
     * Appends a space after every element, trailing one included, so {"a","b"} gives "a b " and an
     * empty array gives "".
     */
    private static String joinStrings(String[] strings) {
        StringBuilder builder = new StringBuilder();
        for(String str: strings) {
            builder.append(str).append(" ");
        }
        return builder.toString();
    }

    /**
     * Pairs docIds[i] with groupMemberses[i]. Empty groups are checked first, then empty docIds;
     * either one returns null. A length mismatch, such as 2 docIds for 3 groups, throws
     * IllegalStateException instead of pairing the records wrongly.
     */
    public static BusMetaStore.MetaRecord[] newMessageEntriesFromMembers(long[] docIds, SearchIndexManager.GroupMembers... groupMemberses) {
        if(groupMemberses == null || groupMemberses.length == 0) {
            return null;
        }

        if(docIds == null || docIds.length == 0) {
            return null;
        }

        if(docIds.length != groupMemberses.length) {
            // 传入参数有问题，需要立即修正
            throw new IllegalStateException("the length of docid is not equal to the length of groupnames models");
        }

        int size = groupMemberses.length;
        BusMetaStore.MetaRecord[] entries = new BusMetaStore.MetaRecord[size];
        for(int i = 0; i < size; i++) {
            SearchIndexManager.GroupMembers groupNames = groupMemberses[i];
            BusMetaStore.MetaRecord entry = new BusMetaStore.MetaRecord();
            entry.busType = 3;
            entry.docId = docIds[i];
            entry.convId = groupNames.groupId;
            entry.status = 0;
            entry.timestamp = System.currentTimeMillis();
            entries[i] = entry;
        }
        return entries;
    }

    /**
     * Same pairing rules as newMessageEntriesFromMembers, but for group names under busType 11.
     * Here the groups are passed as a plain array instead of varargs.
     */
    public static BusMetaStore.MetaRecord[] newMessageEntriesFromGroups(long[] docIds, ChatIndexManager.GroupItem[] groupItems) {
        if(groupItems == null || groupItems.length == 0) {
            return null;
        }

        if(docIds == null || docIds.length == 0) {
            return null;
        }

        if(docIds.length != groupItems.length) {
            // 传入参数有问题，需要立即修正
            throw new IllegalStateException("the length of docid is not equal to the length of groupnames models");
        }

        int size = groupItems.length;
        BusMetaStore.MetaRecord[] entries = new BusMetaStore.MetaRecord[size];
        for(int i = 0; i < size; i++) {
            ChatIndexManager.GroupItem groupItem = groupItems[i];
            BusMetaStore.MetaRecord entry = new BusMetaStore.MetaRecord();
            entry.busType = 11;
            entry.docId = docIds[i];
            entry.convId = groupItem.groupId;
            entry.status = 0;
            entry.timestamp = System.currentTimeMillis();
            entries[i] = entry;
        }
        return entries;
    }

    /**
     * Maps session results one to one into ConvItem rows of type 2. The match offsets travel as
     * tags so the UI can highlight the hit.
     */
    public static List<FtsSearchEntry> toContactItems(List<SearchIndexTable.SearchResult> results) {
        if(results == null || results.isEmpty()) {
            return null;
        }
        int size = results.size();
        List<FtsSearchEntry> entries = new ArrayList<>(size);
        // 将结果转换为FtsSearchEntry对象
        for(SearchIndexTable.SearchResult result: results) {
            FtsSearchEntry entry = new FtsSearchEntry();
            FtsSearchEntry.ConvItem data = new FtsSearchEntry.ConvItem();
            data.contactId = result.convId;
            data.tags = result.offsets;
            data.convName = result.content;
            data.timestamp = result.timeStamp;
            entry.data = data;
            entry.type = 2;

            entries.add(entry);
        }

        return entries;
    }

    /**
     * Merges several hits for the same conversation into one ContactItem row of type 1. A contact
     * indexed under both subTypes therefore shows once.
     */
    public static List<FtsSearchEntry> toConversationItems(List<SearchIndexTable.SearchResult> results) {

        if(results == null || results.isEmpty()) {
            return null;
        }
        int size = results.size();
        // 将按照contactId分组
        Map<String, List<SearchIndexTable.SearchResult>> matchGroups = new LinkedHashMap<>();
        // LinkedHashMap keeps the groups in the order each convId first appears. For results A1,
        // B1, A2 the output is A (merging A1 and A2) followed by B.
        for(SearchIndexTable.SearchResult result: results) {
            // 将结果归组
            List<SearchIndexTable.SearchResult> match = matchGroups.get(result.convId);
            if(match == null) {
                match = new ArrayList<>();
            }
            match.add(result);
            matchGroups.put(result.convId, match);
        }

        // 完成后，将每一组的数据转为会话对象
        List<FtsSearchEntry> entries = new ArrayList<>();

        Set<String> keys = matchGroups.keySet();
        for(String key: keys) {
            FtsSearchEntry entry = new FtsSearchEntry();
            entry.type = 1;
            FtsSearchEntry.ContactItem contact = new FtsSearchEntry.ContactItem();

            List<SearchIndexTable.SearchResult> matches = matchGroups.get(key);
            // Later results in a group overwrite contactId and timestamp, so the last hit's
            // timestamp wins.
            for(SearchIndexTable.SearchResult match: matches) {

                // 对于同一个id的各个属性应该是固定的
                contact.contactId = match.convId;
                contact.timestamp = match.timeStamp;

                // 获取不同个字段值
                if(match.subType == 1) {
                    contact.tags = match.offsets;
                    contact.alias = match.content;
                    contact.nickname = match.contentExt;

                }else {
                    contact.legacyTags = match.offsets;
                    contact.remark = match.content;
                    contact.note = match.contentExt;
                }
            }
            entry.data = contact;
            entries.add(entry);
        }
        return entries;
    }

    /**
     * Builds MessageItem rows of type 10. The index content becomes the title and contentExt
     * becomes the body, which is the layout newCallLogIndexEntry writes.
     */
    public static List<FtsSearchEntry> toNotificationItems(List<SearchIndexTable.SearchResult> results) {
        if(results == null || results.isEmpty()) {
            return null;
        }
        int size = results.size();
        List<FtsSearchEntry> entries = new ArrayList<>(size);
        // 将结果转换为FtsSearchEntry对象
        for(SearchIndexTable.SearchResult result: results) {
            FtsSearchEntry entry = new FtsSearchEntry();
            FtsSearchEntry.MessageItem data = new FtsSearchEntry.MessageItem();
            data.title = result.content;
            data.contactId = result.convId;
            data.tags = result.offsets;
            data.timestamp = result.timeStamp;
            data.content = result.contentExt;
            entry.data = data;

            // 将docId传递过去
            data.id = result.docId;
            entry.type = 10;

            entries.add(entry);
        }

        return entries;
    }

    /**
     * Builds GroupItem rows of type 4. memberCount takes subType, and SearchMessageViewHolder
     * reads it as the content kind that picks the display prefix and the highlight path. groupId
     * and groupName carry content and contentExt.
     */
    public static List<FtsSearchEntry> toRichItems(List<SearchIndexTable.SearchResult> results) {
        if(results == null || results.isEmpty()) {
            return null;
        }
        int size = results.size();
        List<FtsSearchEntry> entries = new ArrayList<>(size);
        // 将结果转换为FtsSearchEntry对象
        for(SearchIndexTable.SearchResult result: results) {
            FtsSearchEntry entry = new FtsSearchEntry();
            FtsSearchEntry.GroupItem data = new FtsSearchEntry.GroupItem();

            data.contactId = result.convId;
            data.tags = result.offsets;

            data.groupId = result.content;

            data.groupName = result.contentExt;
            data.memberCount = result.subType;
            data.timestamp = result.timeStamp;

            // 将docId传递过去
            data.id = result.docId;
            entry.data = data;
            entry.type = 4;

            entries.add(entry);
        }

        return entries;
    }

    /**
     * Builds AliasItem rows of type 3, taking only content, convId, offsets and time from each
     * result.
     */
    public static List<FtsSearchEntry> toFileItems(List<SearchIndexTable.SearchResult> results) {
        if(results == null || results.isEmpty()) {
            return null;
        }
        int size = results.size();
        List<FtsSearchEntry> entries = new ArrayList<>(size);

        // 将结果转换为FtsSearchEntry对象
        for(SearchIndexTable.SearchResult result: results) {
            FtsSearchEntry entry = new FtsSearchEntry();
            FtsSearchEntry.AliasItem data = new FtsSearchEntry.AliasItem();
            data.tags = result.offsets;
            data.alias = result.content;
            data.contactId = result.convId;
            data.timestamp = result.timeStamp;
            entry.type = 3;
            entry.data = data;
            entries.add(entry);
        }
        return entries;
    }

    /**
     * Builds NameItem rows of type 11, the same code newSessionEntriesFromGroups uses when
     * indexing group names.
     */
    public static List<FtsSearchEntry> toOtherItems(List<SearchIndexTable.SearchResult> results) {
        if(results == null || results.isEmpty()) {
            return null;
        }
        int size = results.size();
        List<FtsSearchEntry> entries = new ArrayList<>(size);

        // 将结果转换为FtsSearchEntry对象
        for(SearchIndexTable.SearchResult result: results) {
            FtsSearchEntry entry = new FtsSearchEntry();
            FtsSearchEntry.NameItem data = new FtsSearchEntry.NameItem();
            data.tags = result.offsets;
            data.name = result.content;
            data.contactId = result.convId;
            data.timestamp = result.timeStamp;
            entry.type = 11;
            entry.data = data;

            entries.add(entry);
        }
        return entries;
    }
}
