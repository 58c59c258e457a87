package ai.evroza.videochat;

import android.text.TextUtils;

import com.dalveno.library.entry.AlarmEntry;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The signed-in user's reminders (AlarmEntry), kept in a store by id.
 */
public class CalendarAlarmManager {

    private static final String KEY_IDS = "calendar.alarm.ids";
    private static final String KEY_PREFIX = "calendar.alarm-";

    private final CachingPreferences store;

    public CalendarAlarmManager(CachingPreferences store) {
        this.store = store;
    }

    public static CalendarAlarmManager getInstance() {
        return UserDataManager.getCalendarAlarmManager();
    }

    private LinkedHashSet<String> ids() {
        String joined = store.getString(KEY_IDS, "");
        LinkedHashSet<String> ids = new LinkedHashSet<String>();
        if (!TextUtils.isEmpty(joined)) {
            ids.addAll(Arrays.asList(joined.split("\n")));
        }
        return ids;
    }

    public synchronized AlarmEntry getAlarm(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        return (AlarmEntry) store.get(KEY_PREFIX + id, (Externalizable) null);
    }

    public AlarmEntry getAlarmById(String id) {
        return getAlarm(id);
    }

    public AlarmEntry findAlarm(String id) {
        return getAlarm(id);
    }

    public synchronized boolean updateAlarm(AlarmEntry alarm) {
        if (alarm == null || TextUtils.isEmpty(alarm.id)) {
            return false;
        }
        LinkedHashSet<String> ids = ids();
        if (ids.add(alarm.id)) {
            store.putString(KEY_IDS, TextUtils.join("\n", ids));
        }
        return store.put(KEY_PREFIX + alarm.id, alarm);
    }

    public boolean saveAlarm(AlarmEntry alarm) {
        return updateAlarm(alarm);
    }

    public boolean save(AlarmEntry alarm) {
        return updateAlarm(alarm);
    }

    public AlarmEntry getEntry(String id) {
        return getAlarm(id);
    }

    public boolean saveEntry(AlarmEntry alarm) {
        return updateAlarm(alarm);
    }

    public boolean removeAlarm(String id) {
        return deleteAlarm(id);
    }

    public boolean deleteEntry(String id) {
        return deleteAlarm(id);
    }

    public synchronized boolean deleteAlarm(String id) {
        LinkedHashSet<String> ids = ids();
        if (ids.remove(id)) {
            store.putString(KEY_IDS, TextUtils.join("\n", ids));
        }
        return store.remove(KEY_PREFIX + id);
    }

    /** The enabled reminders whose time has come. */
    public synchronized List<AlarmEntry> queryDueAlarms(long now) {
        List<AlarmEntry> due = new ArrayList<AlarmEntry>();
        for (String id : ids()) {
            AlarmEntry alarm = getAlarm(id);
            if (alarm != null && alarm.enabled && alarm.time > 0 && alarm.time <= now) {
                due.add(alarm);
            }
        }
        return due;
    }
}
