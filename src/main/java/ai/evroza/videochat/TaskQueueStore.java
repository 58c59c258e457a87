/*
 * Keeps seven named queues of keys in Preferences, each as a '|'-joined key list under the queue
 * name plus one value per key under the queue name followed by the key. Save methods move a key to
 * the end of its queue and write both the list and the value, while get methods read only the
 * value. List and remove methods work on the in-memory copy that loadQueue reads from Preferences
 * the first time a queue is used. QueueEntry values are tab-separated records parsed back by its
 * private constructor, and the instance lock held by the public methods guards the two cache maps.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import com.dalveno.library.entry.ContactEntry;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashSet;

public class TaskQueueStore {

    /**
     * Queue codes; queueKey maps each to its Preferences key, and any other code makes the calling
     * method fail early.
     */
    private static final int QUEUE_ADD_NEW = 1;
    private static final int QUEUE_ADD_RECOMMENDATION = 2;
    private static final int QUEUE_ADD_ACTIVE = 3;
    private static final int QUEUE_UPDATE_COMMENT_NAME = 4;
    private static final int QUEUE_REQUEST_ADD = 5;
    private static final int QUEUE_GROUP_ADD_NEW = 6;
    private static final int QUEUE_GROUP_ADD_LIST = 7;

    private final Preferences store;
    /**
     * Per queue name, the stored list text and the same keys as an ordered set; loadQueue fills
     * both together and every change edits both.
     */
    private final HashMap<String, StringBuilder> queueBuilders;
    private final HashMap<String, LinkedHashSet<String>> queueSets;

    TaskQueueStore(Preferences preferences) {
        queueBuilders = new HashMap<>();
        queueSets = new HashMap<>();
        this.store = preferences;
    }

    public synchronized boolean saveNewEntry(TaskQueueStore.QueueEntry entry) {
        return putEntry(entry, QUEUE_ADD_NEW);
    }

    public synchronized boolean saveRecommendEntry(TaskQueueStore.QueueEntry entry) {
        return putEntry(entry, QUEUE_ADD_RECOMMENDATION);
    }

    public synchronized boolean saveActiveEntry(TaskQueueStore.QueueEntry entry) {
        return putEntry(entry, QUEUE_ADD_ACTIVE);
    }

    public synchronized boolean saveRequestEntry(TaskQueueStore.QueueEntry entry) {
        return putEntry(entry, QUEUE_REQUEST_ADD);
    }

    /**
     * The comment-name queue holds a plain string value per key, not a QueueEntry record; an empty
     * key or value is refused.
     */
    public synchronized boolean saveCommentName(String key, String value) {
        if(TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return false;
        }
        return putValue(key, value, QUEUE_UPDATE_COMMENT_NAME);
    }
    /**
     * Group queues store the key as its own value.
     */
    public synchronized boolean saveGroupNew(String key) {
        if(TextUtils.isEmpty(key)) {
            return false;
        }
        return putValue(key, key, QUEUE_GROUP_ADD_NEW);
    }
    public synchronized boolean saveGroupList(String key) {
        if(TextUtils.isEmpty(key)) {
            return false;
        }
        return putValue(key, key, QUEUE_GROUP_ADD_LIST);
    }


    /**
     * Entries with an empty key are refused; the value written is the tab-separated toString form.
     */
    private synchronized boolean putEntry(TaskQueueStore.QueueEntry entry, int queue) {
        if(entry == null || !entry.isValid()) {
            return false;
        }
        return putValue(entry.key, entry.toString(), queue);
    }

    /**
     * Not synchronized itself; every shown caller holds the instance lock. Remove-then-add moves
     * an existing key to the end, so keys [a, b] become [b, a] when a is saved again. Only the
     * value write decides the return value.
     */
    private boolean putValue(String key, String value, int queue) {
        String queueName = queueKey(queue);
        if(TextUtils.isEmpty(queueName)) {
            return false;
        }

        loadQueue(queueName);
        LinkedHashSet<String> keySet = queueSets.get(queueName);
        StringBuilder queueBuilder = queueBuilders.get(queueName);

        keySet.remove(key);
        keySet.add(key);

        QueueIndexUtils.removeItemFromBuilder(queueBuilder, key);
        QueueIndexUtils.appendUnique(queueBuilder, key);

        store.put(queueName, (Serializable) queueBuilder.toString());
        return store.put(queueName + key, (Serializable) value);
    }

    public synchronized TaskQueueStore.QueueEntry getNewEntry(String key) {
        return getEntry(key, QUEUE_ADD_NEW);
    }

    public synchronized TaskQueueStore.QueueEntry getRecommendEntry(String key) {
        return getEntry(key, QUEUE_ADD_RECOMMENDATION);
    }

    public synchronized TaskQueueStore.QueueEntry getActiveEntry(String key) {
        return getEntry(key, QUEUE_ADD_ACTIVE);
    }
    /**
     * Reads the stored value directly without loading the queue list.
     */
    public synchronized String getCommentName(String key) {
        if(TextUtils.isEmpty(key)) {
            return null;
        }
        String queueName = queueKey(QUEUE_UPDATE_COMMENT_NAME);
        if(TextUtils.isEmpty(queueName)) {
            return null;
        }
        return (String) store.get(queueName + key, (Serializable) null);
    }
    public synchronized TaskQueueStore.QueueEntry getRequestEntry(String key) {
        return getEntry(key, QUEUE_REQUEST_ADD);
    }

    private synchronized TaskQueueStore.QueueEntry getEntry(String key, int queue) {
        if(TextUtils.isEmpty(key)) {
            return null;
        }

        String queueName = queueKey(queue);
        if(TextUtils.isEmpty(queueName)) {
            return null;
        }

        String str = (String) store.get(queueName + key, (Serializable) null);
        if(TextUtils.isEmpty(str)) {
            return null;
        }

        // A record that fails to parse is deleted from Preferences and reported as absent.
        try {
            return new TaskQueueStore.QueueEntry(str);
        } catch (Throwable e) {
            store.remove(queueName + key);
            return null;
        }
    }

    public synchronized String[] listNewIds() {
        return listIds(QUEUE_ADD_NEW);
    }

    public synchronized String[] listRecommendIds() {
        return listIds(QUEUE_ADD_RECOMMENDATION);
    }

    public synchronized String[] listActiveIds() {
        return listIds(QUEUE_ADD_ACTIVE);
    }

    public synchronized String[] listCommentNameIds() {
        return listIds(QUEUE_UPDATE_COMMENT_NAME);
    }
    public synchronized String[] listGroupNewIds() {
        return listIds(QUEUE_GROUP_ADD_NEW);
    }

    public synchronized String[] listRequestIds() {
        return listIds(QUEUE_REQUEST_ADD);
    }

    /**
     * Returns the keys in list order as a new array; null only for an unknown queue code.
     */
    private synchronized String[] listIds(int queue) {
        String queueName = queueKey(queue);
        if(TextUtils.isEmpty(queueName)) {
            return null;
        }

        loadQueue(queueName);
        LinkedHashSet<String> keySet = queueSets.get(queueName);

        String[] ids = new String[keySet.size()];
        return keySet.toArray(ids);
    }

    public synchronized boolean removeNewEntry(String key) {
        return removeEntry(key, QUEUE_ADD_NEW);
    }

    public synchronized boolean removeRecommendEntry(String key) {
        return removeEntry(key, QUEUE_ADD_RECOMMENDATION);
    }

    public synchronized boolean removeActiveEntry(String key) {
        return removeEntry(key, QUEUE_ADD_ACTIVE);
    }
    public synchronized boolean removeCommentName(String key) {
        return removeEntry(key, QUEUE_UPDATE_COMMENT_NAME);
    }
    public synchronized boolean removeGroupNew(String key) {
        return removeEntry(key, QUEUE_GROUP_ADD_NEW);
    }

    public synchronized boolean removeRequestEntry(String key) {
        return removeEntry(key, QUEUE_REQUEST_ADD);
    }

    /**
     * Only keys in the cached set are removed, from list and value alike; the result is that of
     * the value removal, and false for an empty or absent key.
     */
    private synchronized boolean removeEntry(String key, int queue) {
        if(TextUtils.isEmpty(key)) {
            return false;
        }
        String queueName = queueKey(queue);
        if(TextUtils.isEmpty(queueName)) {
            return false;
        } else {
            loadQueue(queueName);
            LinkedHashSet<String> keySet = queueSets.get(queueName);
            if(keySet.contains(key)) {
                StringBuilder queueBuilder = queueBuilders.get(queueName);
                QueueIndexUtils.removeItemFromBuilder(queueBuilder, key);
                store.put(queueName, (Serializable) queueBuilder.toString());
                keySet.remove(key);
                return store.remove(queueName + key);
            } else {
                return false;
            }
        }
    }

    // Loads the '|'-separated id list of a queue into memory once.
    private synchronized void loadQueue(String queueName) {
        // Once cached, a queue is never re-read from Preferences, so the in-memory copy is what
        // later saves and removals edit.
        if(queueBuilders.containsKey(queueName)) {
            return;
        }

        StringBuilder queueBuilder = new StringBuilder();
        LinkedHashSet<String> components = new LinkedHashSet<>();

        String queue = (String) store.get(queueName, (Serializable) null);
        String[] index = null;
        if(!TextUtils.isEmpty(queue)) {
            // Text "a|b|c" yields keys a, b and c; the builder keeps the text exactly as stored.
            index = queue.split("\\|");
        }

        if(index != null && index.length > 0) {
            for(int idx = 0; idx < index.length; ++idx) {
                components.add(index[idx]);
            }
            queueBuilder.append(queue);
        }

        queueBuilders.put(queueName, queueBuilder);
        queueSets.put(queueName, components);
    }

    /**
     * Unknown codes give null, which each caller turns into false or null.
     */
    private String queueKey(int queue) {
        switch(queue) {
            case QUEUE_ADD_NEW:
                return "task_queue_add_new";
            case QUEUE_ADD_RECOMMENDATION:
                return "task_queue_add_recm";
            case QUEUE_ADD_ACTIVE:
                return "task_queue_add_active";
            case QUEUE_UPDATE_COMMENT_NAME:
                return "task_queue_update_comment_name";
            case QUEUE_REQUEST_ADD:
                return "task_queue_request_add";
            case QUEUE_GROUP_ADD_NEW:
                return "task_queue_group_add_new";
            case QUEUE_GROUP_ADD_LIST:
                return "task_queue_group_add_list";
        }
        return null;
    }

    /**
     * A record of key, display name, three info strings, a count and a state, stored as one
     * tab-separated line; fields must not contain tabs, or the parsed positions shift.
     */
    public static final class QueueEntry {

        public String key;
        public String displayName = "";
        public String info1 = "";
        public String info2 = "";
        public String info3 = "";
        public int count = 0;
        public int state = -1;

        /**
         * Reads seven tab-separated parts; too few parts or a non-numeric count or state throws,
         * which getEntry catches. A numeric source is turned into a name by
         * ContactEntry.sourceName, and other text is kept. For "id1\t2\ta\t\t\t0\t-1" the key is
         * id1, the name comes from source 2, info1 is a, info2 and info3 are empty, count is 0 and
         * state is -1.
         */
        private QueueEntry(String serialized) {
            String[] parts = serialized.split(String.valueOf('\t'));
            this.key = parts[0];
            String source = parts[1];

            try {
                this.displayName = ContactEntry.sourceName(Integer.parseInt(source));
            } catch (Throwable e) {
                this.displayName = source;
            }

            this.info1 = parts[2];
            this.info2 = parts[3];
            this.info3 = parts[4];
            this.count = Integer.valueOf(parts[5]);
            this.state = Integer.valueOf(parts[6]);
        }

        public QueueEntry() {
        }

        @Override
        public String toString() {
            // Empty info fields are written as empty text, so the record keeps its seven
            // positions.
            return this.key + '\t'
                    + this.displayName + '\t'
                    + (TextUtils.isEmpty(this.info1) ? "" : this.info1) + '\t'
                    + (TextUtils.isEmpty(this.info2) ? "" : this.info2) + '\t'
                    + (TextUtils.isEmpty(this.info3) ? "" : this.info3) + '\t'
                    + this.count + '\t'
                    + this.state;
        }

        /**
         * Only the key is checked; the other fields may be empty.
         */
        public boolean isValid() {
            return !TextUtils.isEmpty(this.key);
        }
    }

}
