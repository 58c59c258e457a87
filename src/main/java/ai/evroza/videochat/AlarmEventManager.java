/*
 * Keeps a queue of timed alarm events in a key-value store, arms a single system AlarmManager
 * broadcast for the earliest pending one, and routes each due event by its integer type to a
 * handler. Event ids are kept in ascending trigger-time order in two places: a pipe-joined string
 * under one store key and an in-memory list. Each event object is stored under its own key derived
 * from its id. Ids are namespaced as global or per-user by prefixing them with the login hid, and
 * a due event is delivered only when it is global or belongs to the current login. Handlers such
 * as app-usage reporting, relation refresh and guide messages queue their own next event through
 * the same add methods, so they form repeating chains.
 */
package ai.evroza.videochat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.dalveno.data.entry.AlarmEvent;
import com.dalveno.data.entry.AppUsedReportEntry;
import com.dalveno.data.entry.AttentionEntry;
import com.dalveno.data.entry.GuideConfigItem;
import com.dalveno.library.entry.AlarmEntry;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoMainActivity;

import java.io.Externalizable;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The queue is only changed inside synchronized methods. The private helpers scheduleEvent,
 * removeEvent, getEvent and updateSystemAlarm take no lock of their own, so they must only be
 * called while the instance lock is held.
 */
public class AlarmEventManager {

    /**
     * Static lock shared by every instance. It only guards the read-then-create of the relation
     * alarm uid in scheduleFofCheck, so two concurrent callers cannot both create one.
     */
    private static final Object LOCK = new Object();

    public static final String EVENT_ID_PREFIX = "event_prefix";
    /**
     * Global ids are this prefix joined directly to the caller's id with no separator; for example
     * "abc" becomes "event_prefix-globalabc".
     */
    public static final String GLOBAL_EVENT_PREFIX = EVENT_ID_PREFIX + "-global";
    /**
     * User ids are this prefix, a "-", the login hid and the caller's id; for example hid "42" and
     * id "r1" give "event_user_prefix-42r1". The hid part lets dispatch skip events of other
     * logins.
     */
    public static final String USER_EVENT_PREFIX = "event_user_prefix";

    /**
     * Store key of the pipe-joined id list.
     */
    public static final String LIST_EVENT_ID = "key.alarm_event-";
    /**
     * Each event object is stored under this prefix, a "-" and its full namespaced id.
     */
    public static final String EVENT_ID_PREFIX_IN_STORE = "key.obj.alarm_event_prefix";

    private CachingPreferences store = null;
    // 事件 id 按触发时间排序，以 | 分隔后持久化
    private String eventListText = "";
    /**
     * In-memory copy of the ids in eventListText, in the same order. The dispatch loops stop at
     * the first event that is not yet due, which is only correct because this order is ascending
     * by time.
     */
    private List<String> eventIds = new ArrayList<>();

    /**
     * Epoch milliseconds the system alarm is armed for, or -1 while none has been chosen.
     * updateSystemAlarm does nothing while it is negative.
     */
    private long nextAlarmTime = -1;
    /**
     * loaded and lastLoginEntry let refreshForLogin run one due-event pass on its first call, and
     * again whenever the login object changes, compared by reference.
     */
    private boolean loaded = false;

    private Object lastLoginEntry = null;

    /**
     * Construction reads nothing from the store; loadEvents fills the queue.
     */
    public AlarmEventManager(CachingPreferences kvStore) {
        this.store = kvStore;
    }

    /**
     * Any exception escaping loadEventList is logged here and not rethrown to the caller.
     */
    public void loadEvents() {
        try {
            loadEventList();
        } catch (Exception e) {
            FileLogger.errorWithThrowable("Load alarm event error.", e);
        }
    }

    private synchronized void loadEventList() {
        Serializable obj = null;
        try {
            // A failing read is only logged and leaves obj null, which the next check treats like
            // a missing list.
            obj = store.get(LIST_EVENT_ID, (Serializable) null);
        } catch (Exception e) {
            FileLogger.infoWithThrowable("failed to load event list: ", e);
        }
        // A missing or non-String list is deleted from the store, and the in-memory queue is left
        // as it was, so nothing is dispatched.
        if (obj == null || !(obj instanceof String)) {
            FileLogger.info("failed to load event list: " + obj);
            store.remove(LIST_EVENT_ID);
            return;
        }
        String temp = (String) obj;
        // split takes a regex, so the pipe is escaped. Trailing empty pieces are dropped by split
        // and empty inner ones are skipped below; for example "a||b|" yields the ids a and b.
        String[] values = temp.split("\\|");
        if (values == null || values.length == 0) {
            return;
        }
        // The text is kept exactly as read, including any empty pieces, while eventIds holds only
        // the non-empty ids.
        eventListText = temp;
        eventIds.clear();
        for (String v : values) {
            if (TextUtils.isEmpty(v)) {
                continue;
            }
            eventIds.add(v);
        }
        // Due events are delivered on a ThreadDispatcher thread after loading. dispatchDueEvents
        // is synchronized, so it waits until this method has released the lock.
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                dispatchDueEvents();
            }
        });
    }

    /**
     * 将到时时间的事件全部取出来处理掉。
     */
    private synchronized void dispatchDueEvents() {
        // The login entry is looked up on the first id and retried on later ids while it is still
        // null. Without one, only global events are delivered.
        LoginEntry loginEntry = null;
        // Iterates over a copy because removeEvent changes eventIds during the loop.
        for (String id : new ArrayList<>(eventIds)) {
            if (loginEntry == null) {
                UserProfileManager userProfileManager = UserDataManager.getAccountManager();
                if(userProfileManager != null) loginEntry = userProfileManager.getLoginEntry();
            }
            AlarmEvent event = getEvent(id);
            // An id whose stored object is gone is dropped from the list.
            if (event == null) {
                removeEvent(id);
                continue;
            }
            // A due event that belongs to another login is neither removed nor delivered; it stays
            // queued until that login is current.
            if (System.currentTimeMillis() >= event.time) {
                // 全局id或传递过来的参数里面有当前登录id
                if(event.id.startsWith(GLOBAL_EVENT_PREFIX)
                || (loginEntry != null && event.id.startsWith(USER_EVENT_PREFIX + "-" + loginEntry.hid))) {
                    // Removing before dispatching matters. A handler that requeues under the same
                    // id on this thread, such as refreshFofData through scheduleFofCheck, would
                    // otherwise find the id still listed and keep the old position. Its new event
                    // would then be deleted by this removal.
                    removeEvent(event.id);
                    dispatchEvent(event.type, event);
                }
            } else {
                // Only the first future event matters because the list is time-ordered.
                // nextAlarmTime moves earlier or is set when unset: with nextAlarmTime 5000, an
                // event at 3000 sets it to 3000, while with 2000 it stays 2000.
                if (nextAlarmTime > event.time) {
                    nextAlarmTime = event.time;
                } else if (nextAlarmTime == -1) {
                    nextAlarmTime = event.time;
                }
                break;
            }
        }
        // Called even when no future event was found; it re-arms with the current nextAlarmTime
        // unless that is still -1.
        updateSystemAlarm();
    }

    /**
     * Runs a due-event pass on the first call, and whenever the login object differs by reference
     * from the last one, so user events queued for a newly current login get delivered. The lock
     * makes the check and the update of lastLoginEntry a single step.
     */
    public synchronized void refreshForLogin() {
        LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();
        if(loginEntry != lastLoginEntry || !loaded) {
            dispatchDueEvents();
            lastLoginEntry = loginEntry;
            loaded = true;
        }
    }

    /**
     * Returns null for ids not in the in-memory list, even when an object is stored under the key,
     * so callers see only queued events.
     */
    private AlarmEvent getEvent(String eventID) {
        if (eventIds.contains(eventID)) {
            return (AlarmEvent) store.get(EVENT_ID_PREFIX_IN_STORE + "-" + eventID, (Externalizable) null);
        } else {
            return null;
        }
    }

    /**
     * Needs a login with a hid and an event with a non-empty id. Otherwise nothing is queued and
     * the failure is only logged in debug builds.
     */
    public synchronized void addUserEvent(LoginEntry loginEntry, AlarmEvent event) {
        if (loginEntry == null || loginEntry.hid == null || event == null) {
            if (DebugFlags.enabled) {
                FileLogger.error("Add user event failed!");
            }
            return;
        }
        if (TextUtils.isEmpty(event.id)) {
            if (DebugFlags.enabled) {
                FileLogger.error("Illegal event id : " + event.id);
            }
            return;
        }
        // The caller's event object is changed in place. Prefixing is skipped when the id already
        // carries this login's prefix, so passing back a full id from the queue does not double
        // it.
        if (!event.id.startsWith(USER_EVENT_PREFIX + "-" + loginEntry.hid)) {
            event.id = USER_EVENT_PREFIX + "-" + loginEntry.hid + event.id;
        }
        scheduleEvent(event);
    }

    public synchronized void addGlobalEvent(AlarmEvent event) {
        if (event == null) {
            if (DebugFlags.enabled) {
                FileLogger.error("Add global event failed!");
            }
            return;
        }
        if (TextUtils.isEmpty(event.id)) {
            if (DebugFlags.enabled) {
                FileLogger.error("Illegal event id : " + event.id);
            }
            return;
        }
        // Same rule for global ids: an id that already starts with the global prefix is kept as
        // is.
        if (!event.id.startsWith(GLOBAL_EVENT_PREFIX)) {
            event.id = GLOBAL_EVENT_PREFIX + event.id;
        }
        scheduleEvent(event);
    }

    /**
     * Runs under the caller's lock. An event whose time has already passed is dispatched at once
     * and never stored, and removeEvent then drops any earlier queued copy under the same id.
     */
    private void scheduleEvent(AlarmEvent event) {
        if (DebugFlags.enabled) {
            FileLogger.info("Add event : " + event.type + " ,time = " +
                    DateTimeUtils.formatDateTimeWithSeconds(event.time) + " ,id : " + event.id);
        }
        long severTime = System.currentTimeMillis();

        if (severTime >= event.time) {
            dispatchEvent(event.type, event);
            removeEvent(event.id);
        } else {
            // 更新系统的定时器
            if (nextAlarmTime > event.time) {
                // nextAlarmTime is replaced in three cases: the new event is earlier, none is set,
                // or the armed time has already passed. For example, at 10:00 with the alarm at
                // 09:00, a new event at 11:00 becomes the armed time. In each case the system
                // alarm is re-armed at once.
                nextAlarmTime = event.time;
                updateSystemAlarm();
            } else if (nextAlarmTime == -1) {
                nextAlarmTime = event.time;
                updateSystemAlarm();
            } else if (severTime > nextAlarmTime) {
                nextAlarmTime = event.time;
                updateSystemAlarm();
            }

            // An id that is already queued keeps its list position; only its stored object is
            // overwritten below, with the new time.
            if (!eventIds.contains(event.id)) {
                int temp_len = eventIds.size();
                if (temp_len == 0) {
                    eventListText = EventListUtil.appendItem(eventListText,event.id);
                    eventIds.add(event.id);
                } else {
                    // Finds the first queued event that fires strictly later and inserts before
                    // it, so equal times keep arrival order. For example, times 100 and 300 plus a
                    // new 200 give index 1. Ids whose object is missing are passed over.
                    boolean found = false;
                    for(int i=0; i<temp_len; i++) {
                        String preId = eventIds.get(i);
                        AlarmEvent preEvent = getEvent(preId);
                        if(preEvent != null &&preEvent.time > event.time) {
                            StringBuilder sb = new StringBuilder(eventListText);
                            sb = EventListUtil.insertBefore(sb,event.id,preId);
                            eventListText = sb.toString();
                            // Text and list get the same insert, so their orders stay equal.
                            eventIds.add(i,event.id);
                            found = true;
                            break;
                        }
                    }
                    // No later event exists, so the id goes at the end.
                    if(!found) {
                        eventListText = EventListUtil.appendItem(eventListText, event.id);
                        eventIds.add(event.id);
                    }
                }
                // The id list is written back only when it changed.
                store.put(LIST_EVENT_ID, (Serializable) eventListText);
            }


            // The event object is written for new and already queued ids alike.
            store.put(EVENT_ID_PREFIX_IN_STORE + "-" + event.id, event);
        }
    }

    /**
     * The id is prefixed as in addGlobalEvent. The armed system alarm is left alone; when it
     * fires, the pass simply no longer finds this id.
     */
    public synchronized void removeGlobalEvent(String eventID) {
        if (TextUtils.isEmpty(eventID)) {
            return;
        }
        if (!eventID.startsWith(GLOBAL_EVENT_PREFIX)) {
            eventID = GLOBAL_EVENT_PREFIX + eventID;
        }
        removeEvent(eventID);
    }

    /**
     * Accepts a bare or already prefixed id. Returns null without a login hid, and for ids that
     * are not queued.
     */
    public synchronized AlarmEvent getUserEvent(LoginEntry loginEntry, String eventID) {
        if (loginEntry == null || loginEntry.hid == null || TextUtils.isEmpty(eventID)) {
            return null;
        }
        if (eventID.startsWith(USER_EVENT_PREFIX + "-" + loginEntry.hid)) {
            return getEvent(eventID);
        } else {
            return getEvent(USER_EVENT_PREFIX + "-" + loginEntry.hid + eventID);
        }
    }

    /**
     * Same prefix handling as getUserEvent; without a login hid nothing is removed, and the
     * failure is only logged in debug builds.
     */
    public synchronized void removeUserEvent(LoginEntry loginEntry, String eventID) {
        if (loginEntry == null || loginEntry.hid == null || TextUtils.isEmpty(eventID)) {
            if (DebugFlags.enabled) {
                FileLogger.error("Remove user event failed!");
            }
            return;
        }
        if (eventID.startsWith(USER_EVENT_PREFIX + "-" + loginEntry.hid)) {
            removeEvent(eventID);
        } else {
            removeEvent(USER_EVENT_PREFIX + "-" + loginEntry.hid + eventID);
        }
    }

    /**
     * Does nothing for ids that are not queued. Otherwise it updates the text, the list and the
     * stored list, and deletes the event object, without touching nextAlarmTime or the system
     * alarm.
     */
    private void removeEvent(String id) {
        if (eventIds.contains(id)) {
            eventListText = EventListUtil.removeItem(eventListText,id);
            // remove with a String argument removes by value, the first equal id, not by index.
            eventIds.remove(id);
            store.put(LIST_EVENT_ID, (Serializable) eventListText);
            store.remove(EVENT_ID_PREFIX_IN_STORE + "-" + id);
        }
    }

    /**
     * Same pass as dispatchDueEvents, except events count as due against the given time instead of
     * the clock, and each id is logged in debug builds.
     */
    public synchronized void dispatchEventsAt(long time) {
        LoginEntry loginEntry = null;
        for (String id : new ArrayList<>(eventIds)) {
            if (loginEntry == null) {
                UserProfileManager userProfileManager = UserDataManager.getAccountManager();
                if(userProfileManager != null) loginEntry = userProfileManager.getLoginEntry();
            }
            AlarmEvent event = getEvent(id);
            if (DebugFlags.enabled) {
                FileLogger.info("Alarm event. ID = " + id + " ,event = " + event
                        + " ,next alarm time : " + DateTimeUtils.formatDateTimeWithSeconds(nextAlarmTime)
                        + " ,event id : " + ((event == null) ? "null" : event.id));
            }
            if (event == null) {
                removeEvent(id);
                continue;
            }
            // Delivery uses the same global-or-current-login filter as dispatchDueEvents; other
            // due events stay queued.
            if (time >= event.time) {
                if(event.id.startsWith(AlarmEventManager.GLOBAL_EVENT_PREFIX)
                || (loginEntry != null && event.id.startsWith(AlarmEventManager.USER_EVENT_PREFIX + "-" + loginEntry.hid))) {
                    removeEvent(event.id);
                    dispatchEvent(event.type, event);
                }
            } else {
                if (nextAlarmTime > event.time) {
                    nextAlarmTime = event.time;
                } else if (time >= nextAlarmTime) {
                    nextAlarmTime = event.time;
                }
                break;
            }
        }
        // Re-arms only when the chosen time lies after time. When no future event remains,
        // nextAlarmTime keeps its past value and no new alarm is set.
        if (nextAlarmTime > time) {
            updateSystemAlarm();
        }
    }

    /**
     * Every call builds the same broadcast, with the same action, package and request code 1, so
     * the PendingIntent matches the previous one. cancel drops any earlier alarm and set arms the
     * new one, so at most one system alarm exists for the whole queue.
     */
    private void updateSystemAlarm() {
        if (nextAlarmTime < 0) {
            return;
        }
        Context context = AppContext.getContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent();
        intent.setAction("dalveno.actions.ACTION_ALARM_EVENT");
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the app even when it is in the
        // stopped state, and setPackage limits delivery to this package.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setPackage(context.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            alarmManager.cancel(pi);
        } catch (Exception e) {
            FileLogger.errorWithThrowable("Cancel alarm error!", e);
        }
        try {
            if (DebugFlags.enabled) {
                FileLogger.info("Set system alarm = " + DateTimeUtils.formatDateTimeWithSeconds(nextAlarmTime));
            }
            // RTC_WAKEUP takes wall-clock milliseconds and wakes the device. On API 19 and later
            // set is inexact, so delivery may come somewhat later. Failures are logged, not
            // thrown.
            alarmManager.set(AlarmManager.RTC_WAKEUP, nextAlarmTime, pi);
        } catch (Exception e) {
            FileLogger.errorWithThrowable("Set alarm error!", e);
        }
    }

    /**
     * Types 1, 3, 6, 15 and 18 call their handler directly on the current thread while the lock is
     * held; the other listed types hand work to ThreadDispatcher. A type without a case is
     * ignored.
     */
    private synchronized void dispatchEvent(int eventType, final AlarmEvent event) {
        if (DebugFlags.enabled) {
            FileLogger.info("Alarm event dispatch : " + eventType + " ,event id : " + ((event == null) ? "null" : event.id));
        }
        switch (eventType) {
            case 1:
                handleReminderAlarm(event);
                break;
            case 3:
                handleBusinessMessage(event);
                break;
            case 6:
                runScheduledTask(event);
                break;
            case 14:
                notifyEventListener(event);
                break;
            case 13:
                reportAppUsed();
                break;
            case 10:
                notifyBirthdays();
                break;
            case 11:
                notifyCallReminders();
                break;
            case 15:
                refreshFofData(event);
                break;
            case 9:
                ThreadDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        NotificationHelper.handleSilentRemindAlarm(event);
                    }
                });
                break;
            case 16:
                handleYcTeamGuideAlarm(event);
                break;
            case 17:
                handleLocalNotiGuideAlarm(event);
                break;
            case 18:
                SignUpNotifier.showSignUpNotification(event);
                break;
        }
    }

    /**
     * The listener is fetched on the background thread. If UserDataManager.getSbManager() returns
     * null, the event is dropped.
     */
    private void notifyEventListener(final AlarmEvent event) {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                AlarmListener alarmListener = UserDataManager.getSbManager();
                if (alarmListener != null) {
                    alarmListener.onAlarm(event);
                }
            }
        });
    }

    /**
     * Static, and its work runs on a ThreadDispatcher thread. It logs usage milestones once each,
     * at 5 and 10 minutes and 1, 12 and 24 hours after the first recorded start. It does this by
     * chaining global type-13 events that dispatch back here.
     */
    public static void reportAppUsed() {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                AppPreferences appPreferences = UserDataManager.getGlobalConfig();
                AlarmEventManager alarmEventManager = UserDataManager.getAlarmEventManager();
                if(appPreferences == null || alarmEventManager == null) {
                    return;
                }
                AppUsedReportEntry reportEntry = appPreferences.getAppUsedReportEntry();
                // -1 means no follow-up event.
                long next_time = -1;
                // Once the entry is completed, it is only saved again.
                if(reportEntry.completed) {
                    //app has complete collecting data, nothing to report
                } else {
                    // These fit in int; the largest, 86,400,000, is far below Integer.MAX_VALUE.
                    final int MIN5 = 5 * 60 * 1000;
                    final int MIN10 = 10 * 60 * 1000;
                    final int HOUR1 = 60 * 60 * 1000;
                    final int HOUR12 = 12 * 60 * 60 * 1000;
                    final int HOUR24 = 24 * 60 * 60 * 1000;
                    // First call: records the start, creates the alarm id and queues the first
                    // check five minutes out.
                    if(reportEntry.startTime < 0) {
                        reportEntry.startTime = System.currentTimeMillis();
                        reportEntry.alarmId = UUID.randomUUID().toString();
                        AlarmEvent event = new AlarmEvent();
                        event.id = reportEntry.alarmId;
                        event.type = 13;
                        event.time = System.currentTimeMillis() + MIN5;
                        alarmEventManager.addGlobalEvent(event);
                    } else {
                        Context context = AppContext.getContext();
                        // Elapsed time since the first recorded start, not time spent in the app.
                        long usedTime = System.currentTimeMillis() - reportEntry.startTime;
                        // The checks run in order with no else, so one late call can pass several
                        // levels, and next_time ends as the target of the last level reached. For
                        // example, usedTime of 70 minutes at level 0 logs used_5min, used_10min
                        // and used_1hour, sets level 3 and sets next_time to start plus 12 hours.
                        if(reportEntry.reportLevel < 1 && usedTime >= MIN5) {
                            Analytics.logEvent(context, "used_5min");
                            reportEntry.reportLevel = 1;
                            next_time = reportEntry.startTime + MIN10;
                            if(DebugFlags.enabled) {
                                FileLogger.info("AppUsedReport report 5MIN");
                            }
                        }
                        if(reportEntry.reportLevel < 2 && usedTime >= MIN10) {
                            Analytics.logEvent(context, "used_10min");
                            reportEntry.reportLevel = 2;
                            next_time = reportEntry.startTime + HOUR1;
                            if(DebugFlags.enabled) {
                                FileLogger.info("AppUsedReport report 10MIN");
                            }
                        }
                        if(reportEntry.reportLevel < 3 && usedTime >= HOUR1) {
                            Analytics.logEvent(context, "used_1hour");
                            reportEntry.reportLevel = 3;
                            next_time = reportEntry.startTime + HOUR12;
                            if(DebugFlags.enabled) {
                                FileLogger.info("AppUsedReport report 1HOUR");
                            }
                        }
                        if(reportEntry.reportLevel < 4 && usedTime >= HOUR12) {
                            Analytics.logEvent(context, "used_12hour");
                            reportEntry.reportLevel = 4;
                            next_time = reportEntry.startTime + HOUR24;
                            if(DebugFlags.enabled) {
                                FileLogger.info("AppUsedReport report 12HOUR");
                            }
                        }
                        if(reportEntry.reportLevel < 5 && usedTime >= HOUR24) {
                            Analytics.logEvent(context, "used_24hour");
                            reportEntry.reportLevel = 5;
                            next_time = -1;
                            if(DebugFlags.enabled) {
                                FileLogger.info("AppUsedReport report 24HOUR");
                            }
                        }
                        if(reportEntry.reportLevel >= 5) {
                            reportEntry.completed = true;
                        } else {
                            // When no level was passed on this call, next_time stays -1 and no
                            // event is queued.
                            if(next_time > 0) {
                                // Reusing alarmId keeps one global id for the whole chain, so each
                                // follow-up uses the same store key.
                                if(TextUtils.isEmpty(reportEntry.alarmId)) {
                                    reportEntry.alarmId = UUID.randomUUID().toString();
                                }
                                AlarmEvent event = new AlarmEvent();
                                event.id = reportEntry.alarmId;
                                event.type = 13;
                                event.time = next_time;
                                alarmEventManager.addGlobalEvent(event);

                                if(DebugFlags.enabled) {
                                    FileLogger.info("AppUsedReport next event : "
                                            + DateTimeUtils.formatDateTimeWithSeconds(event.time));
                                }
                            }
                        }
                    }
                }
                // Saved on every path past the null check, including after completion.
                appPreferences.setAppUsedReportEntry(reportEntry);
            }
        });
    }

    /**
     * Work runs on a ThreadDispatcher thread. Each attention entry is notified when its contact's
     * birthday falls on today's month and day, ignoring the year, at most once per calendar day.
     */
    private void notifyBirthdays() {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                AttentionManager attentionManager = UserDataManager.getAttentionManager();
                ContactManager contactManager = UserDataManager.getContactManager();
                if(attentionManager == null || contactManager == null) {
                    return;
                }
                Context context = AppContext.getContext();
                Calendar calendar = Calendar.getInstance();
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);

                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                // Only between 10:00 and 22:59; outside that window only flushChanges runs.
                if(hour >= 10 && hour <= 22) {
                    CircularDeque<AttentionEntry> entries = attentionManager.getBirthdayEntries();
                    // month and day were read before the calendar is moved to local midnight and
                    // then reused for each birthday.
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);

                    long begin = calendar.getTimeInMillis();
                    long end = begin + DateUtils.DAY_IN_MILLIS;
                    for(int i=0; i<entries.size(); i++) {
                        AttentionEntry entry = entries.get(i);
                        // An entry qualifies when its last notify time lies outside today's window
                        // from begin to end; for example, a notification at 11:00 today blocks a
                        // second one at 15:00.
                        if(entry.lastBirthdayNotifyTime < begin || entry.lastBirthdayNotifyTime > end) {
                            ContactEntry contactEntry = contactManager.getContact(entry.account);
                            if(contactEntry != null && contactEntry.birthday != 0L) {
                                calendar.setTimeInMillis(contactEntry.birthday);
                                int month_temp = calendar.get(Calendar.MONTH);
                                int day_temp = calendar.get(Calendar.DAY_OF_MONTH);
                                // Contacts with a birthday of 0 were already skipped above.
                                if (month_temp == month && day_temp == day) {
                                    String title = context.getString(R.string.aac);
                                    // birthday cake emoji
                                    String gift = new String(Character.toChars(0x1F382));
                                    String msg = gift + context.getString(R.string.a1e,contactEntry.getMaskedDisplayName());

                                    Intent intentBR = new Intent(context, DalvenoMainActivity.class);
                                    intentBR.putExtra("from", "attention_birthday");
                                    intentBR.putExtra("message_thread", contactEntry.account);
                                    // The account's hashCode is the request code and the account
                                    // is the notification tag, so each contact gets its own
                                    // PendingIntent.
                                    PendingIntent pi = PendingIntent.getActivity(context, contactEntry.account.hashCode(), intentBR, PendingIntent.FLAG_UPDATE_CURRENT);
                                    NotificationHelper.showNotificationWithTag(contactEntry.account, R.id.axj, title, msg, msg, pi);

                                    entry.lastBirthdayNotifyTime = System.currentTimeMillis();
                                    attentionManager.saveEntry(entry);
                                    Analytics.logEventWithParam(AppContext.getContext(), "ycNotification", "ycNotifyPullActive",
                                            "npcBirthdayAttentionNotify");
                                }
                            }
                        }
                    }
                }
                // Changes saved through saveEntry are flushed once, after the loop.
                attentionManager.flushChanges();
            }
        });
    }

    /**
     * Same once-per-day rule as notifyBirthdays, but for call reminders tied to a weekday and a
     * time of day, with no 10:00 to 22:59 window.
     */
    private void notifyCallReminders() {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                AttentionManager attentionManager = UserDataManager.getAttentionManager();
                ContactManager contactManager = UserDataManager.getContactManager();
                if(attentionManager == null || contactManager == null) {
                    return;
                }
                Context context = AppContext.getContext();
                CircularDeque<AttentionEntry> allEntries = attentionManager.getCallRemindEntries();
                Calendar calendar = Calendar.getInstance();
                int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int min = calendar.get(Calendar.MINUTE);

                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                long begin = calendar.getTimeInMillis();
                long end = begin + DateUtils.DAY_IN_MILLIS;
                for(int i=0; i<allEntries.size(); i++) {
                    AttentionEntry entry = allEntries.get(i);
                    if(entry.lastCallRemindTime < begin || entry.lastCallRemindTime > end) {
                        // DAY_OF_WEEK uses the Calendar constants, Sunday = 1 through Saturday =
                        // 7, so entry.time.weekday must use the same numbering.
                        if(entry.time.weekday == weekDay) {
                            // Fires once the reminder's time has been reached today: for 14:30, a
                            // pass at 14:29 skips and one at 15:05 notifies.
                            if(hour > entry.time.hour || (hour == entry.time.hour && min >= entry.time.minute)) {
                                ContactEntry contactEntry = contactManager.getContact(entry.account);
                                if(contactEntry != null) {
                                    String title = context.getString(R.string.aad);
                                    String msg = context.getString(R.string.a1f,contactEntry.getMaskedDisplayName());

                                    Intent intentBR = new Intent(context, DalvenoMainActivity.class);
                                    intentBR.putExtra("from", "attention_call_remind");
                                    intentBR.putExtra("message_thread", contactEntry.account);
                                    PendingIntent pi = PendingIntent.getActivity(context, contactEntry.account.hashCode(), intentBR, PendingIntent.FLAG_UPDATE_CURRENT);
                                    NotificationHelper.showNotificationWithTag(contactEntry.account, R.id.axk, title, msg, msg, pi);

                                    entry.lastCallRemindTime = System.currentTimeMillis();
                                    attentionManager.saveEntry(entry);
                                    Analytics.logEventWithParam(AppContext.getContext(), "ycNotification", "ycNotifyPullActive",
                                            "npcCallAttentionNotify");
                                }
                            }
                        }
                    }
                }
                attentionManager.flushChanges();
            }
        });
    }

    private void runScheduledTask(AlarmEvent event) {
        SubscriptionHelper.onAlarmEvent(event);
    }

    // Business message 处理
    private void handleBusinessMessage(AlarmEvent event) {
        // Needs the stored intent. Its message ID, its need-send flag (true when absent) and all
        // its extras go to the business queue.
        if(event == null || event.intent == null) {
            return;
        }
        BusinessMessages.joinBusinessQueueWithExtras(
                event.intent.getStringExtra("evbenex.business_msg_ID"),
                event.intent.getBooleanExtra("evbenex.business_msg_need_send", true),
                event.intent.getExtras());
    }

    // 刷新fof数据，并预约下一次刷新
    private void refreshFofData(AlarmEvent event) {
        // The next refresh is queued before fetching starts. When dispatched from the queue loops,
        // the firing event was already removed, so the reused id is inserted again at its new
        // time.
        UserProfileManager userProfileManager = UserDataManager.getAccountManager();
        if(userProfileManager != null) {
            scheduleFofCheck(userProfileManager.getLoginEntry());
        }
        RecommendManager fofManager = UserDataManager.getRecommendManager();
        if(fofManager != null) {
            FileLogger.info("start to refresh fof data");
            fofManager.fetchRelations();
        }
    }

    /**
     * Looks up the reminder named by the intent's "ID" extra. A deleted reminder is purged; any
     * other is published and then judged by how late it fired.
     */
    private void handleReminderAlarm(AlarmEvent event) {
        if(event == null || event.intent == null) {
            return;
        }
        String reminderId = event.intent.getStringExtra("ID");
        if(!TextUtils.isEmpty(reminderId)) {
            CalendarAlarmManager alarmManager = UserDataManager.getCalendarAlarmManager();
            if (alarmManager != null) {
                AlarmEntry entry = alarmManager.getEntry(reminderId);
                if(entry != null) {
                    if(!"REMINDER_DELETED".equals(entry.state)) {
                        publishReminder(reminderId);

                        final int MINUTE30 = 30*60*1000;
                        // Anything up to 30 minutes after the reminder time, or before it, counts
                        // as on time. For example, time 12:00 fired at 12:20 gives 20 minutes and
                        // is shown, while at 12:45 the reminder is disabled instead.
                        if(System.currentTimeMillis() - entry.time <= MINUTE30) {
                            // The reminder check is only scheduled when AppInfo reports the app as
                            // on top.
                            if (AppInfo.isTopApp(AppContext.getContext(), AppInfo.getPackageName2())) {
                                ContextProvider.scheduleReminderCheck();
                            }
                            Analytics.logEventWithParam(AppContext.getContext(), "evbenexReminder", "showReminderDialog", "evbenex");
                        } else {
                            // The entry is read again after publishReminder, then disabled and
                            // saved.
                            entry = alarmManager.getEntry(reminderId);
                            entry.enabled = false;
                            alarmManager.saveEntry(entry);
                            Analytics.logEventWithParam(AppContext.getContext(), "evbenexReminder", "cancelReminderDialog", "evbenex");
                        }
                    } else {
                        alarmManager.deleteEntry(reminderId);
                    }
                }
            }
        }
    }

    /**
     * Static synchronized, so it locks the class, not the manager instance. Reminders already
     * deleted or already in REMINDER_ALARM state are skipped. Otherwise a copy with state
     * REMINDER_ALARM and the original fields is sent as JSON, and the stored entry itself is not
     * changed here.
     */
    public static synchronized void publishReminder(String reminderId) {
        CalendarAlarmManager alarmManager = UserDataManager.getCalendarAlarmManager();
        if(alarmManager != null) {
            AlarmEntry entry = alarmManager.getEntry(reminderId);
            if(entry != null) {
                if(!"REMINDER_DELETED".equals(entry.state)
                        && !"REMINDER_ALARM".equals(entry.state)) {
                    MessageSender messageSender = MessageSender.getInstance();

                    AlarmEntry doodle = new AlarmEntry();
                    doodle.time = entry.time;
                    doodle.state = "REMINDER_ALARM";
                    doodle.id = entry.id;
                    doodle.title = entry.title;
                    doodle.body = entry.body;
                    doodle.creatorTimeZone = entry.creatorTimeZone;
                    doodle.timeZoneOffset = entry.timeZoneOffset;
                    // title holds the sender and remark the conversation (see BusinessMessages.sendAlarm).
                    messageSender.sendAlarmMessage(entry.remark, entry.title, doodle.toJson().toString(), entry.time);
                }
            }
        }
    }

    /**
     * A created reminder becomes a type-1 user event keyed by the reminder id, with the id also in
     * the intent's "ID" extra, which handleReminderAlarm reads. A deleted one is removed under the
     * same id, and other states are ignored.
     */
    public static synchronized void handleReminderChange(AlarmEntry entry) {
        if (entry == null) {
            return;
        }
        LoginEntry loginEntry = UserDataManager.getAccountManager().getLoginEntry();

        if ("REMINDER_CREATED".equals(entry.state)) {
            Intent intent = new Intent();
            intent.putExtra("ID", entry.id);
            AlarmEvent event = AlarmEvent.create(entry.id,1,entry.time,intent);
            UserDataManager.getAlarmEventManager().addUserEvent(loginEntry, event);
        } else if ("REMINDER_DELETED".equals(entry.state)) {
            UserDataManager.getAlarmEventManager().removeUserEvent(loginEntry, entry.id);
        }
    }

    /**
     * Keeps at most one pending type-7 check per settings object. Its id lives in the settings,
     * and a new event one day out is created only when no id is stored.
     */
    public static synchronized void scheduleEnchantmentCheck(LoginEntry entry, boolean cancelPrevious) {
        AppSettings appSettings = UserDataManager.getUserSettings();
        if (appSettings == null) {
            return;
        }
        String nextCheckTimeAlarmId = appSettings.getCheckEnchantmentSigninAlarmId();
        // With cancelPrevious, the stored id's event is removed and the id cleared, which forces a
        // new one below.
        if (cancelPrevious && !TextUtils.isEmpty(nextCheckTimeAlarmId)) {
            UserDataManager.getAlarmEventManager().removeUserEvent(entry, nextCheckTimeAlarmId);
            nextCheckTimeAlarmId = "";
            appSettings.setCheckEnchantmentSigninAlarmId(nextCheckTimeAlarmId);
            if (DebugFlags.enabled) {
                FileLogger.info("Enchantment: Reset enchantment signin time, cancelPrevious:" + cancelPrevious);
            }
        }

        if (TextUtils.isEmpty(nextCheckTimeAlarmId)) {
            nextCheckTimeAlarmId = UUID.randomUUID().toString();
            final long MILLONS_OF_DAY = 24 * 60 * 60 * 1000;
            AlarmEventManager alarmEventManager = UserDataManager.getAlarmEventManager();
            if (alarmEventManager != null && entry != null && entry.isReady()) {
                AlarmEvent alarmEvent = new AlarmEvent();
                alarmEvent.type = 7;
                alarmEvent.time = System.currentTimeMillis() + MILLONS_OF_DAY;
                alarmEvent.id = nextCheckTimeAlarmId;
                // The id is stored only when an event was handed to addUserEvent, so without a
                // ready login nothing is recorded and the next call tries again.
                alarmEventManager.addUserEvent(entry, alarmEvent);
                appSettings.setCheckEnchantmentSigninAlarmId(nextCheckTimeAlarmId);

                if (DebugFlags.enabled) {
                    FileLogger.info("Enchantment: Next check enchantment signin time : "
                            + DateTimeUtils.formatDateTimeWithSeconds(alarmEvent.time) + ", cancelPrevious: " + cancelPrevious);
                }
            }
        }
    }

    /**
     * Queues the next type-15 relation refresh for this login under one reused uid. Each call
     * therefore overwrites the stored event rather than adding a second id.
     */
    public static void scheduleFofCheck(LoginEntry entry) {
        if (entry == null) {
            FileLogger.error("no login user for relation alarm");
            return;
        }
        AppSettings appSettings = UserDataManager.getUserSettings();
        if (appSettings != null) {
            AlarmEventManager manager = UserDataManager.getAlarmEventManager();
            String nextTimeAlarmId = null;
            boolean isToday = false;
            // The null check and the creation of the uid happen under LOCK, so only one caller
            // sees isToday true.
            synchronized (LOCK) {
                nextTimeAlarmId = appSettings.getRelationAlarmUid();
                if (nextTimeAlarmId == null) {
                    isToday = true;
                    nextTimeAlarmId = UUID.randomUUID().toString();
                    appSettings.setRelationAlarmUid(nextTimeAlarmId);

                }
            }
            long nextTime = 0;
            // The first schedule adds a random offset in [0, 54,000,000) ms, up to 15 hours, to
            // 25,200,000 ms (07:00). The time therefore lands between 07:00 and just before 22:00
            // on the day three days ahead.
            if (isToday) {
                // 首次预约时在三天后的 7 点到 22 点之间随机取一个时间
                nextTime = new Random().nextInt(18 * 3 * 1000 * 1000) + 7 * 3600000;
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                // The calendar is lenient, so adding 3 to DAY_OF_YEAR rolls into the next year;
                // for example, December 30 becomes January 2.
                calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + 3);
                nextTime += calendar.getTime().getTime();
            } else {
                // Later schedules fall exactly three days from now, at the current time of day.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + 3);
                nextTime = calendar.getTime().getTime();
            }
            AlarmEvent alarmEvent = new AlarmEvent();
            alarmEvent.type = 15;
            alarmEvent.time = nextTime;
            FileLogger.info("Pull fof next time: " + DateTimeUtils.formatDateTimeWithSeconds(alarmEvent.time) + " current time: " +  DateTimeUtils.formatDateTimeWithSeconds(System.currentTimeMillis()));
            alarmEvent.id = nextTimeAlarmId;
            manager.addUserEvent(entry, alarmEvent);
        }
    }

    /**
     * Must run off the UI thread. Each funId has its own fixed event id, so the removal below plus
     * the add replace any earlier alarm; without a login both calls return without effect.
     */
    public static void scheduleYcTeamGuide(GuideConfigItem item) {
        FileLogger.info("jdoe:add guide alarm InYCTeam_config:"+item);
        ThreadUtils.ensureNonUiThread();
        if (item == null || TextUtils.isEmpty(item.funId)) return;
        UserProfileManager userProfileManager = UserDataManager.getAccountManager();
        LoginEntry loginEntry = null;
        if(userProfileManager != null) {
            loginEntry = userProfileManager.getLoginEntry();
        }
        AlarmEventManager manager = UserDataManager.getAlarmEventManager();
        String eventId = "guide_alarm_".concat("yc_guide_ycteam_local_msg").concat(item.funId);
        manager.removeUserEvent(loginEntry, eventId); // 每次在schedule新的之前先把老的仍掉,避免产生多个定时器
        long displayTime = GuideUtils.randomTimeBetween(item.timeStart, item.timeEnd);
        Intent intent = new Intent();
        // The item's toString goes into the "config" extra and is parsed back with JSONObject in
        // handleYcTeamGuideAlarm, so it must produce JSON that GuideConfigItem.fromJson accepts.
        intent.putExtra("config",item.toString());
        FileLogger.info("jdoe:guide in ycteam time:"+ DateTimeUtils.formatDateTimeWithSeconds(displayTime));
        manager.addUserEvent(loginEntry, AlarmEvent.create(eventId, 16,displayTime,intent));
    }

    /**
     * Work runs on a ThreadDispatcher thread and rebuilds the item from the "config" extra. The
     * guide message is sent only when the time window, enter code and function support checks all
     * pass. The next one is queued while shouldShowGuide still allows it, so the chain ends once
     * it does not.
     */
    private void handleYcTeamGuideAlarm(final AlarmEvent event) {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                Intent intent = event.intent;
                if(intent == null) {
                    return;
                }
                String configString = intent.getStringExtra("config");
                if (TextUtils.isEmpty(configString)) return;
                try {
                    JSONObject jsonObject = new JSONObject(configString);
                    GuideConfigItem item = GuideConfigItem.fromJson(jsonObject);
                    if(item != null && GuideUtils.shouldShowGuide("yc_guide_ycteam_local_msg", item)) {
                        if(GuideUtils.isInAllowedTime(item) // 在指定时间段内
                                && GuideUtils.isEnterCodeMatched(item.funId, item.haveEntered) // enter的code 为指定的或全部
                                && GuideUtils.isFunctionSupported(item.funId)) { // 本版本支持该功能
                            BusinessMessages.sendGuideMessage(item);
                        }
                        // 判断是否还可发送,可发送则预约下一次
                        if(GuideUtils.shouldShowGuide("yc_guide_ycteam_local_msg", item)) {
                            scheduleYcTeamGuide(item);
                        }
                    }
                } catch (Exception e){
                    // A parse or other failure is only logged, which also ends the chain.
                    FileLogger.info("jdoe:handleGuideInTeamAlarm:" + e.getMessage());
                }
            }
        });
    }

    /**
     * Same pattern as scheduleYcTeamGuide under its own event id, but item must not be null, and
     * the time is chosen from the last show time and item.showInterval.
     */
    public static void scheduleLocalNotiGuide(GuideConfigItem item) {
        ThreadUtils.ensureNonUiThread();
        if (TextUtils.isEmpty(item.funId)) return;
        UserProfileManager userProfileManager = UserDataManager.getAccountManager();
        LoginEntry loginEntry = null;
        if(userProfileManager != null) {
            loginEntry = userProfileManager.getLoginEntry();
        }
        if (TextUtils.isEmpty(item.funId)) return;
        AlarmEventManager manager = UserDataManager.getAlarmEventManager();
        String eventId = "guide_alarm_".concat("yc_guide_local_notification").concat(item.funId);
        manager.removeUserEvent(loginEntry, eventId); // 每次在schedule新的之前先把老的仍掉,避免产生多个定时器

        long lastShowTime = UserDataManager.getGuideManager().getLastShowTime("yc_guide_local_notification", item.funId);
        // The last show time for this item is passed in with item.showInterval when picking the next
        // slot.
        long displayTime = GuideUtils.randomTimeAfter(item.timeStart, item.timeEnd, lastShowTime, item.showInterval);
        FileLogger.info("jdoe:guide in local noti time:"+ DateTimeUtils.formatDateTimeWithSeconds(displayTime));
        Intent intent = new Intent();
        intent.putExtra("config",item.toString());
        manager.addUserEvent(loginEntry, AlarmEvent.create(eventId, 17,displayTime,intent));
    }

    /**
     * Like handleYcTeamGuideAlarm, but it uses shouldShowLocalGuide and shows a local notification
     * only while the app's own package is not on top.
     */
    private void handleLocalNotiGuideAlarm(final AlarmEvent event) {
        ThreadDispatcher.execute(new Runnable() {
            @Override
            public void run() {
                Intent intent = event.intent;
                if(intent == null) {
                    return;
                }
                String configString = intent.getStringExtra("config");
                if (TextUtils.isEmpty(configString)) return;
                try {
                    JSONObject jsonObject = new JSONObject(configString);
                    GuideConfigItem item = GuideConfigItem.fromJson(jsonObject);
                    if (item != null && GuideUtils.shouldShowLocalGuide("yc_guide_local_notification", item)) {
                        if(GuideUtils.isFunctionSupported(item.funId) // 本版本支持该功能
                                && GuideUtils.isInAllowedTime(item) // 在指定时间段内
                                && GuideUtils.isEnterCodeMatched(item.funId, item.haveEntered) // enter的code 为指定的或者全部
                                && !AppInfo.isTopApp(AppContext.getContext(), AppContext.getContext().getPackageName())) { // 应用不在前台时才显示
                            GuideUtils.showLocalNotification("yc_guide_local_notification", item);
                        }
                        // 判断是否还可发送,可发送则预约下一次
                        if(GuideUtils.shouldShowLocalGuide("yc_guide_local_notification", item)) {
                            scheduleLocalNotiGuide(item);
                        }
                    }
                } catch (Exception e){
                    FileLogger.info("jdoe:handleGuideLocalNotiAlarm:" + e.getMessage());
                }
            }
        });
    }
}
