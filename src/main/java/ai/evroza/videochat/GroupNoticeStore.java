/*
 * Persists each group's notices as an ordered id list under a per-group key, with every notice
 * object stored separately under a key built only from its id. Methods that change an id list read
 * it, change it and write it back inside one lock so concurrent updates do not lose ids; reads and
 * the single-value setters do not take the lock. Index 0 is treated as the latest notice, so
 * prepending and move-to-top set the order. Last-popup and block entries are independent single
 * values per group.
 */
package ai.evroza.videochat;

import com.dalveno.library.entry.ArrayListEntry;
import com.dalveno.library.entry.GroupNoticeEntry;

import java.io.Externalizable;
import java.util.LinkedList;
import java.util.List;

public class GroupNoticeStore {
    /**
     * Guards the read-modify-write cycles of the id lists.
     */
    private final Object lock = new Object();
    final CachingPreferences store;

    public GroupNoticeStore(CachingPreferences store) {
        this.store = store;
    }

    /**
     * An absent list comes back as a fresh empty default, giving null; a listed id whose notice
     * object is missing also gives null.
     */
    public GroupNoticeEntry getLatestNotice(String groupId) {
        ArrayListEntry<String> noticeIds = (ArrayListEntry<String>) store.getObject("key.group.notice.list_PREFIX-" + groupId, new ArrayListEntry<String>());
        if (noticeIds.size() > 0) {
            String noticeId = noticeIds.get(0);
            return (GroupNoticeEntry) store.getObject("key.group.notice_PREFIX-" + noticeId, (Externalizable) null);
        }
        return null;
    }

    public GroupNoticeEntry getLastPopupEntry(String groupId) {
        return (GroupNoticeEntry) store.getObject("key.group.last.popup.entry_PREFIX-" + groupId, (Externalizable) null);
    }

    public void setLastPopupEntry(String groupId, GroupNoticeEntry entry) {
        store.putObject("key.group.last.popup.entry_PREFIX-" + groupId, entry);
    }

    public GroupNoticeEntry getBlockEntry(String groupId) {
        return (GroupNoticeEntry) store.getObject("key.group.notice.block.entry_PREFIX-" + groupId, (Externalizable) null);
    }

    public void setBlockEntry(String groupId, GroupNoticeEntry entry) {
        store.putObject("key.group.notice.block.entry_PREFIX-" + groupId, entry);
    }

    /**
     * Replaces the group's notices: stored notice objects for the old ids are deleted first, then
     * the new notices are written in the given order and the list is overwritten.
     */
    public void saveNotices(String groupId, List<GroupNoticeEntry> notices) {
        ArrayListEntry<String> noticeIds = new ArrayListEntry<>();
        synchronized (lock) {
            clearNotices(groupId);
            for (GroupNoticeEntry notice : notices) {
                noticeIds.add(notice.id);
                store.putObject("key.group.notice_PREFIX-" + notice.id, notice);
            }
            store.putObject("key.group.notice.list_PREFIX-" + groupId, noticeIds);
        }
    }

    /**
     * Only removes notice objects; the list key stays until the caller overwrites it. Called only
     * from saveNotices, inside the lock.
     */
    private void clearNotices(String groupId) {
        ArrayListEntry<String> noticeIds = (ArrayListEntry<String>) store.getObject("key.group.notice.list_PREFIX-" + groupId, new ArrayListEntry<String>());
        for (String noticeId : noticeIds) {
            store.remove("key.group.notice_PREFIX-" + noticeId);
        }
    }

    /**
     * Ids whose notice object is missing are skipped, so the result can be shorter than the id
     * list.
     */
    public List<GroupNoticeEntry> getNotices(String groupId) {
        List<GroupNoticeEntry> notices = new LinkedList<>();
        ArrayListEntry<String> noticeIds = (ArrayListEntry<String>) store.getObject("key.group.notice.list_PREFIX-" + groupId, new ArrayListEntry<String>());
        for (String noticeId : noticeIds) {
            GroupNoticeEntry notice = (GroupNoticeEntry) store.getObject("key.group.notice_PREFIX-" + noticeId, (Externalizable) null);
            if (notice != null) {
                notices.add(notice);
            }
        }
        return notices;
    }

    /**
     * Appends after existing ids without checking for duplicates, so re-adding an id lists it
     * twice; null or empty input returns before taking the lock.
     */
    public void addNotices(String groupId, List<GroupNoticeEntry> notices) {
        if (notices == null || notices.size() <= 0) {
            return;
        }
        synchronized (lock) {
            ArrayListEntry<String> noticeIds = (ArrayListEntry<String>) store.getObject("key.group.notice.list_PREFIX-" + groupId, new ArrayListEntry<String>());
            for (GroupNoticeEntry notice : notices) {
                noticeIds.add(notice.id);
                store.putObject("key.group.notice_PREFIX-" + notice.id, notice);
            }
            store.putObject("key.group.notice.list_PREFIX-" + groupId, noticeIds);
        }
    }

    /**
     * Prepends so the entry becomes the latest notice; an id already listed is not removed first.
     */
    public void addNoticeFirst(String groupId, GroupNoticeEntry entry) {
        if (entry == null) {
            return;
        }
        synchronized (lock) {
            store.putObject("key.group.notice_PREFIX-" + entry.id, entry);
            ArrayListEntry<String> noticeIds = (ArrayListEntry<String>) store.getObject("key.group.notice.list_PREFIX-" + groupId, new ArrayListEntry<String>());
            noticeIds.add(0, entry.id);
            store.putObject("key.group.notice.list_PREFIX-" + groupId, noticeIds);
        }
    }

    /**
     * Deletes the notice object by id even if the id was not in this group's list.
     */
    public void removeNotice(String groupId, GroupNoticeEntry entry) {
        synchronized (lock) {
            ArrayListEntry<String> noticeIds = (ArrayListEntry<String>) store.getObject("key.group.notice.list_PREFIX-" + groupId, new ArrayListEntry<String>());
            noticeIds.remove(entry.id);
            store.remove("key.group.notice_PREFIX-" + entry.id);
            store.putObject("key.group.notice.list_PREFIX-" + groupId, noticeIds);
        }
    }

    /**
     * Removing before inserting at 0 keeps the id listed once when it was present and adds it when
     * it was not; the entry object is rewritten too.
     */
    public void moveNoticeToTop(String groupId, GroupNoticeEntry entry) {
        synchronized (lock) {
            ArrayListEntry<String> noticeIds = (ArrayListEntry<String>) store.getObject("key.group.notice.list_PREFIX-" + groupId, new ArrayListEntry<String>());
            noticeIds.remove(entry.id);
            noticeIds.add(0, entry.id);
            store.putObject("key.group.notice_PREFIX-" + entry.id, entry);
            store.putObject("key.group.notice.list_PREFIX-" + groupId, noticeIds);
        }
    }

    //
    //============================= lifecycle =============================
    //
    public void onStart() {
    }

    public void onStop() {
    }
}
