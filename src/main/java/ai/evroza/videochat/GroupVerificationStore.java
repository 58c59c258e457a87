/*
 * Keeps a per-group, newest-first history of two kinds of messages: unscoped verification entries,
 * listed by bare message id and stored under a verification key, and scoped notification entries,
 * listed as scope + "$$$" + id and stored under a notification key. getEntryList is the single
 * access point for the list and migrates it from an older list key on first read. Add and remove
 * paths rewrite the list and payload keys under the instance monitor and notify registered
 * listeners when asked to. Static helpers apply the same operations to the logged-in user's store,
 * using that user's hid as the group id.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import com.dalveno.library.entry.ArrayListEntry;
import com.dalveno.library.entry.LoginEntry;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.List;

public class GroupVerificationStore {

    /**
     * Receives the message id, one of the ACTION_ constants and, for additions, the built holder;
     * removals pass null.
     */
    public interface Listener {
        void onEntryChanged(String messageId, int action, ExternalizableHolder entry);
    }

    /**
     * Action codes passed to Listener.onEntryChanged; this class sends only ADD and REMOVE.
     */
    public static int ACTION_ADD = 1;
    public static int ACTION_REMOVE = 2;
    public static int ACTION_UPDATE = 3;

    final CachingPreferences store;
    List<Listener> listeners = new ArrayList<>();

    public GroupVerificationStore(CachingPreferences store) {
        this.store = store;
    }

    /**
     * Reads the pre-migration list key and is called only from getEntryList. Returns null for an
     * empty group id, otherwise the stored list or a new empty one.
     */
    private ArrayListEntry<String> getVerificationList(String groupId) {
        if (TextUtils.isEmpty(groupId)) {
            return null;
        }
        String historyKey = "key.group.verification.list_PREFIX-" + groupId;
        return (ArrayListEntry<String>) store.getObject(historyKey, new ArrayListEntry<String>());
    }

    //
    //============================= access & change data =============================
    //
    public static void removeForCurrentUser(String scope, String messageId, boolean immediate) {
        ThreadUtils.ensureNonUiThread();
        LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
        GroupVerificationStore groupNotificationManager = UserDataManager.getGroupNotificationManager();
        if(loginEntry == null || !loginEntry.isLoggedIn() || groupNotificationManager == null) {
            return;
        }
        groupNotificationManager.removeEntry(scope, messageId, loginEntry.hid, immediate);
    }

    public synchronized void removeEntry(String scope, String messageId, String groupId, boolean immediate) {
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(messageId)) {
            return;
        }

        ArrayListEntry<String> messageIds = getEntryList(groupId);
        // Scoped entries are listed as scope$$$messageId, so scope "s1" and id "m7" give
        // "s1$$$m7"; unscoped ones are listed by the bare id.
        String key = TextUtils.isEmpty(scope) ? messageId : scope + "$$$" + messageId;
        boolean remove = messageIds.contains(key);
        if (remove) {
            // Every copy is removed, since addEntry can prepend the same scoped key more than
            // once.
            while (messageIds.contains(key)) {
                messageIds.remove(key);
            }
            store.putObject("key.group.notification.list_PREFIX-" + groupId, messageIds);
        }
        // The payload is deleted whether or not the id was listed.
        if(TextUtils.isEmpty(scope)) {
            store.remove("key.group.verification_PREFIX-" + messageId);
        } else {
            store.remove("key.group.notification_PREFIX-" + messageId);
        }
        // Listeners hear only about entries that were actually listed, and only when immediate is
        // true.
        if(immediate && remove) {
            for (Listener listener : listeners) {
                listener.onEntryChanged(messageId, ACTION_REMOVE, null);
            }
        }
    }

    public static void addForCurrentUser(Externalizable content, String scope, String messageId, boolean immediate) {
        ThreadUtils.ensureNonUiThread();
        LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
        GroupVerificationStore groupNotificationManager = UserDataManager.getGroupNotificationManager();
        if(loginEntry == null || !loginEntry.isLoggedIn() || groupNotificationManager == null) {
            return;
        }
        groupNotificationManager.addEntry(content, scope, messageId, loginEntry.hid, immediate);
    }

    /**
     * Prepends the message as the newest entry, stores its payload and flushes before notifying.
     * Null content or an empty message id is ignored.
     */
    public synchronized void addEntry(Externalizable content, String scope, String messageId, String groupId, boolean immediate) {
        if(content == null || TextUtils.isEmpty(messageId)) {
            return;
        }
        ExternalizableHolder entry = new ExternalizableHolder();
        entry.name = scope;
        entry.tag = messageId;
        entry.payload = content;

        String historyKey = "key.group.notification.list_PREFIX-" + groupId;
        ArrayListEntry<String> historyList = getEntryList(groupId);
        // Unscoped ids are moved to the front if already present, so each appears once; scoped
        // keys are prepended without that check and can repeat.
        if(TextUtils.isEmpty(scope)) {
            if(historyList.contains(messageId)) {
                historyList.remove(messageId);
            }
            historyList.prepend(messageId);
        } else {
            String key = scope + "$$$" + messageId;
            historyList.prepend(key);
        }
        store.putObject(historyKey, historyList);
        if(TextUtils.isEmpty(scope)) {
            store.putObject("key.group.verification_PREFIX-" + messageId, content);
        } else {
            store.putObject("key.group.notification_PREFIX-" + messageId, content);
        }
        // The flush runs before listeners are called, so the write is persisted before anyone is
        // told about it.
        store.flush();
        if (immediate) {
            for (Listener listener : listeners) {
                listener.onEntryChanged(entry.tag, ACTION_ADD, entry);
            }
        }
    }

    /**
     * Returns the newest entry of the given group, or null when the shared store is unavailable.
     */
    public static ExternalizableHolder getCurrentEntry(String groupId) {
        GroupVerificationStore groupNotificationManager = UserDataManager.getGroupNotificationManager();
        if(groupNotificationManager == null) {
            return null;
        }
        return groupNotificationManager.getEntry(groupId, null);
    }

    /**
     * Only the newest list item is used; it is split at the first "$$$" into scope and id, and an
     * item without the marker gets the empty scope.
     */
    public ExternalizableHolder getEntry(String groupId, String name) {
        if (TextUtils.isEmpty(groupId)) {
            return null;
        }
        ArrayListEntry<String> messageIds = getEntryList(groupId);
        if (messageIds != null && messageIds.size() > 0) {
            String messageId = messageIds.get(0);
            String scope = "";
            if(messageId.contains("$$$")) {
                int ix = messageId.indexOf("$$$");
                scope = messageId.substring(0, ix);
                messageId = messageId.substring(ix + 3);
            }
            return buildEntry(messageId, scope);
        }
        return null;
    }

    /**
     * Returns a holder even when no payload is stored, with payload left null; null comes back
     * only for an empty message id or a null scope.
     */
    public ExternalizableHolder buildEntry(String messageId, String scope) {
        if (TextUtils.isEmpty(messageId) || scope == null) {
            return null;
        }
        ExternalizableHolder entry = new ExternalizableHolder();
        entry.tag = messageId;
        entry.name = scope;
        if(TextUtils.isEmpty(scope)) {
            entry.payload = store.getObject("key.group.verification_PREFIX-" + messageId, (Externalizable) null);
        } else {
            entry.payload = store.getObject("key.group.notification_PREFIX-" + messageId, (Externalizable) null);
        }
        return entry;
    }

    /**
     * The current list key wins when it has items. Otherwise the old list, if non-empty, is copied
     * to the new key, the old key deleted and the store flushed; the old list, possibly a fresh
     * empty one, is returned either way. Empty group ids give null.
     */
    public ArrayListEntry<String> getEntryList(String groupId) {
        if(TextUtils.isEmpty(groupId)) {
            return null;
        }

        String oldKey = "key.group.verification.list_PREFIX-" + groupId;
        String newKey = "key.group.notification.list_PREFIX-" + groupId;

        ArrayListEntry<String> messageIds = (ArrayListEntry<String>)store.getObject(newKey, new ArrayListEntry<String>());
        if(messageIds.size() > 0) {
            return messageIds;
        }

        ArrayListEntry<String> oldList = getVerificationList(groupId);
        if(oldList.size() > 0) {
            store.putObject(newKey, oldList);
            store.remove(oldKey);
            store.flush();
        }
        return oldList;
    }

    public static void clearForCurrentUser() {
        ThreadUtils.ensureNonUiThread();
        LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
        GroupVerificationStore groupNotificationManager = UserDataManager.getGroupNotificationManager();
        if(loginEntry == null || !loginEntry.isLoggedIn() || groupNotificationManager == null) {
            return;
        }
        groupNotificationManager.clearEntries(loginEntry.hid);
    }

    /**
     * Deletes each listed payload, choosing the key kind by the "$$$" marker, then deletes the
     * list key itself.
     */
    public synchronized void clearEntries(String groupId) {
        if (TextUtils.isEmpty(groupId)) {
            return;
        }

        String key = "key.group.notification.list_PREFIX-" + groupId;
        ArrayListEntry<String> messageIds = getEntryList(groupId); // compatible old data
        if(messageIds != null) {
            for (String messageId : messageIds) {
                if (messageId.contains("$$$")) {
                    int ix = messageId.indexOf("$$$");
                    messageId = messageId.substring(ix + 3);
                    store.remove("key.group.notification_PREFIX-" + messageId);
                } else {
                    store.remove("key.group.verification_PREFIX-" + messageId);
                }
            }
        }
        store.remove(key);
    }

    /**
     * Builds holders newest first; an item buildEntry rejects is handed to removeEntry without
     * notifying listeners. Returns null for an empty group id.
     */
    public List<ExternalizableHolder> getAllEntries(String groupId) {
        if (TextUtils.isEmpty(groupId)) {
            return null;
        }
        ArrayListEntry<String> messageIds = getEntryList(groupId);
        List<ExternalizableHolder> entries = new ArrayList<>();
        for (String messageId: messageIds) {
            String scope = "";
            if(messageId.contains("$$$")) {
                int ix = messageId.indexOf("$$$");
                scope = messageId.substring(0, ix);
                messageId = messageId.substring(ix + 3);
            }
            ExternalizableHolder entry = buildEntry(messageId, scope);
            if(entry != null) {
                entries.add(entry);
            } else {
                removeEntry(scope, messageId, groupId, false);
            }
        }
        return entries;
    }

    //
    //============================= monitor =============================
    //
    public synchronized void addListener(Listener listener) {
        // Null and already-registered listeners are ignored, so each listener is notified once per
        // event.
        if (listener == null || listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }

    public synchronized void removeListener(Listener listener) {
        if (listener == null || !listeners.contains(listener)) {
            return;
        }
        listeners.remove(listener);
    }

    //
    //============================= lifecycle =============================
    //
    public void onStart() {
        // nothing
    }

    public void onStop() {
        // nothing
    }
}
