package ai.evroza.videochat;

import android.content.Context;
import android.text.TextUtils;

import com.dalveno.data.entry.AttentionEntry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Keeps the per-friend reminder ("attention") settings: which friends are followed, whether their
 * birthday is notified and the weekly call reminder. Entries are kept in memory by account and
 * written to their own settings file on flush.
 */
public class AttentionManager {

    private static final String KEY_ENTRIES = "attention.entries";
    private static volatile AttentionManager instance;

    private final KeyValueStore2 store;
    private final LinkedHashMap<String, AttentionEntry> entries = new LinkedHashMap<>();
    private boolean loaded = false;

    public AttentionManager(Context context) {
        store = new KeyValueStore2(context, "attention");
    }

    public static AttentionManager getInstance() {
        if (instance == null) {
            synchronized (AttentionManager.class) {
                if (instance == null) {
                    instance = new AttentionManager(AppContext.get());
                }
            }
        }
        return instance;
    }

    @SuppressWarnings("unchecked")
    private synchronized void ensureLoaded() {
        if (loaded) {
            return;
        }
        loaded = true;
        Serializable saved = store.getSerializable(KEY_ENTRIES, null);
        if (saved instanceof ArrayList) {
            for (Object o : (ArrayList<Object>) saved) {
                if (o instanceof AttentionEntry && !TextUtils.isEmpty(((AttentionEntry) o).account)) {
                    entries.put(((AttentionEntry) o).account, (AttentionEntry) o);
                }
            }
        }
    }

    /**
     * Drops the cached entries so the next read comes from the stored file again.
     */
    public synchronized void refreshAttention() {
        entries.clear();
        loaded = false;
        ensureLoaded();
    }

    public synchronized boolean hasAttention(String account) {
        if (TextUtils.isEmpty(account)) {
            return false;
        }
        ensureLoaded();
        AttentionEntry e = entries.get(account);
        return e != null && e.enabled;
    }

    /**
     * The stored entry itself, or null; callers that edit it should work on a copy.
     */
    public synchronized AttentionEntry load(String account) {
        ensureLoaded();
        return account == null ? null : entries.get(account);
    }

    public synchronized void save(AttentionEntry entry) {
        if (entry == null || TextUtils.isEmpty(entry.account)) {
            return;
        }
        ensureLoaded();
        entries.put(entry.account, AttentionEntry.copy(entry));
    }

    public void saveEntry(AttentionEntry entry) {
        save(entry);
    }

    public synchronized void remove(String account) {
        ensureLoaded();
        if (account != null && entries.remove(account) != null) {
            flush();
        }
    }

    public void removeAttention(String account) {
        remove(account);
    }

    public synchronized void flush() {
        ensureLoaded();
        store.putSerializable(KEY_ENTRIES, new ArrayList<>(entries.values()));
    }

    public void flushChanges() {
        flush();
    }

    /**
     * Every followed friend, in the order they were added.
     */
    public synchronized CircularDeque<AttentionEntry> getEntries() {
        ensureLoaded();
        CircularDeque<AttentionEntry> out = new CircularDeque<>();
        for (AttentionEntry e : entries.values()) {
            if (e.enabled) {
                out.add(e);
            }
        }
        return out;
    }

    public synchronized CircularDeque<AttentionEntry> getBirthdayEntries() {
        ensureLoaded();
        CircularDeque<AttentionEntry> out = new CircularDeque<>();
        for (AttentionEntry e : entries.values()) {
            if (e.enabled && e.notify) {
                out.add(e);
            }
        }
        return out;
    }

    public synchronized CircularDeque<AttentionEntry> getCallRemindEntries() {
        ensureLoaded();
        CircularDeque<AttentionEntry> out = new CircularDeque<>();
        for (AttentionEntry e : entries.values()) {
            if (e.enabled && e.scheduleEnabled && e.time != null) {
                out.add(e);
            }
        }
        return out;
    }

    /**
     * Reports once a day how many friends have reminders set.
     */
    public void reportDailyCount() {
        int count = getEntries().size();
        Analytics.logEventWithParam(AppContext.get(), "attention", "attention_count", String.valueOf(count));
    }
}
