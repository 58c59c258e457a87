package ai.evroza.videochat;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.dalveno.data.entry.AlarmEvent;
import com.dalveno.data.entry.AttentionEntry;
import com.dalveno.library.entry.LoginEntry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;

/**
 * Keeps the per-friend reminder ("attention") settings: which friends are followed, whether their
 * birthday is notified and the weekly call reminder. Entries are kept in memory by account and
 * written to their own settings file on flush.
 */
public class AttentionManager {

    private static final String KEY_ENTRIES = "attention.entries";
    private static final String KEY_BIRTHDAY_ALARM = "attention.birthday.alarm";
    private static volatile AttentionManager instance;

    private final CachingPreferences store;
    private final LinkedHashMap<String, AttentionEntry> entries = new LinkedHashMap<>();
    private boolean loaded = false;

    public AttentionManager(Context context) {
        store = new CachingPreferences(context, "attention");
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
        scheduleReminders();
    }

    /**
     * Books the alarm events that post the reminders (AlarmEventManager types 10 and 11): the
     * birthday check at 10:00 each day (at once on the first booking within 10:00 to 22:59) and the
     * call reminder at the next weekday and time one is set for.
     */
    private void scheduleReminders() {
        AlarmEventManager alarms = UserDataManager.getAlarmEventManager();
        AccountManager2 accounts = UserDataManager.getAccountManager();
        LoginEntry login = accounts == null ? null : accounts.getLoginEntry();
        if (alarms == null || login == null || login.hid == null) {
            return;
        }
        long now = System.currentTimeMillis();
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(now);
        day.set(Calendar.HOUR_OF_DAY, 10);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long birthday = -1;
        if (!getBirthdayEntries().isEmpty()) {
            long booked = store.getLong(KEY_BIRTHDAY_ALARM, 0L);
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            birthday = booked == 0 && hour >= 10 && hour <= 22 ? now
                    : day.getTimeInMillis() > now ? day.getTimeInMillis() : day.getTimeInMillis() + DateUtils.DAY_IN_MILLIS;
        }
        long call = -1;
        CircularDeque<AttentionEntry> reminders = getCallRemindEntries();
        for (int i = 0; i < reminders.size(); i++) {
            AttentionEntry e = reminders.get(i);
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(now);
            at.set(Calendar.DAY_OF_WEEK, e.time.weekday);
            at.set(Calendar.HOUR_OF_DAY, e.time.hour);
            at.set(Calendar.MINUTE, e.time.minute);
            at.set(Calendar.SECOND, 0);
            at.set(Calendar.MILLISECOND, 0);
            while (at.getTimeInMillis() <= now) {
                at.add(Calendar.DAY_OF_MONTH, 7);
            }
            if (call < 0 || at.getTimeInMillis() < call) {
                call = at.getTimeInMillis();
            }
        }
        if (birthday > 0) {
            store.putLong(KEY_BIRTHDAY_ALARM, birthday);
        }
        book(alarms, login, "attention_birthday", 10, birthday);
        book(alarms, login, "attention_call_remind", 11, call);
    }

    private static void book(AlarmEventManager alarms, LoginEntry login, String id, int type, long time) {
        alarms.removeUserEvent(login, id);
        if (time > 0) {
            alarms.addUserEvent(login, AlarmEvent.create(id, type, time, null));
        }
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
