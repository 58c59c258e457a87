/*
 * Groups search hits by category in six lists, any of which may be null; every isEmpty method
 * treats null and an empty list alike, so callers can test a category without a null check.
 */
package ai.evroza.videochat;

import java.util.List;

public class SearchResults {

    public List<FtsSearchEntry> messages;
    public List<FtsSearchEntry> groups;
    public List<FtsSearchEntry> contacts;
    public List<FtsSearchEntry> conversations;
    public List<FtsSearchEntry> callLogs;
    public List<FtsSearchEntry> blacklist;

    public boolean isContactsEmpty() {
        return contacts == null || contacts.isEmpty();
    }

    public boolean isBlacklistEmpty() {
        return blacklist == null || blacklist.isEmpty();
    }

    public boolean isGroupsEmpty() {
        return groups == null || groups.isEmpty();
    }

    public boolean isCallLogsEmpty() {
        return callLogs == null || callLogs.isEmpty();
    }

    public boolean isMessagesEmpty() {
        return messages == null || messages.isEmpty();
    }

    public boolean isConversationsEmpty() {
        return conversations == null || conversations.isEmpty();
    }
}
