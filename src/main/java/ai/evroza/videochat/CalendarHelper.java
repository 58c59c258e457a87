/*
 * Static helpers that add an alarm to the device calendar through the CalendarContract provider,
 * as a one-minute event with an alert reminder, and remove it again. The calendar id and event id
 * are stored back on the AlarmEntry as strings, and removal parses the event id from there.
 * Failures are caught and printed, and -1, false or an empty list is returned instead.
 */
package ai.evroza.videochat;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.dalveno.library.entry.AlarmEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class CalendarHelper {
    public static final String[] ID_PROJECTION = new String[]{
        CalendarContract.Calendars._ID
    };

    /**
     * Returns ids in provider order, or an empty list when the query throws or gives a null
     * cursor.
     */
    public static List<Long> listCalendarIds(Context context) {
        Cursor cursor = null;
        List<Long> calendarIds = new ArrayList<Long>();
        try {
            ContentResolver contentResolver = context.getContentResolver();
            cursor = contentResolver.query(CalendarContract.Calendars.CONTENT_URI,
                    ID_PROJECTION,
                    null,
                    null,
                    null);

            while (cursor.moveToNext()) {
                long calendarId = cursor.getLong(0);
                calendarIds.add(calendarId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            CursorUtils.closeQuietly(cursor);
        }
        return calendarIds;
    }

    public static long insertEvent(Context context, long calendarId, ContentValues contentValues) {
        try {
            ContentResolver contentResolver = context.getContentResolver();
            // The caller's ContentValues is modified in place.
            contentValues.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            Uri uri = contentResolver.insert(CalendarContract.Events.CONTENT_URI, contentValues);
            // The new event id is the last path segment of the inserted row's URI; a null URI or a
            // non-numeric segment ends in the catch and gives -1.
            long eventId = Long.parseLong(uri.getLastPathSegment());
            return eventId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static boolean deleteEvent(Context context, long eventId) {
        try {
            ContentResolver contentResolver = context.getContentResolver();
            Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
            int rows = contentResolver.delete(deleteUri, null, null);
            return rows > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * minute is how many minutes before the event start the alert fires; 0 means at the start.
     */
    public static boolean addReminder(Context context, long eventId, int minute) {
        try {
            ContentResolver contentResolver = context.getContentResolver();
            ContentValues reminders = new ContentValues();
            reminders.put(CalendarContract.Reminders.MINUTES, minute);
            reminders.put(CalendarContract.Reminders.EVENT_ID, eventId);
            reminders.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            Uri uri = contentResolver.insert(CalendarContract.Reminders.CONTENT_URI, reminders);
            return uri != null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the entry unchanged when it is null or no calendar exists. It uses the first
     * calendar, or the second when DeviceInfo.useSecondCalendar() is true and at least two
     * calendars exist.
     */
    public static AlarmEntry addAlarmToCalendar(Context context, AlarmEntry alarmEntry) {
        List<Long> calendarIds = listCalendarIds(context);
        if (alarmEntry != null && calendarIds != null && calendarIds.size() != 0) {
            long calendarId = calendarIds.get(0);
            if (DeviceInfo.useSecondCalendar() && calendarIds.size() > 1) {
                calendarId = calendarIds.get(1);
            }
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.DTSTART, alarmEntry.time);
            // Example: a time of 1000000 gives an end of 1060000, one minute later in epoch
            // milliseconds.
            values.put(CalendarContract.Events.DTEND, alarmEntry.time + 60 * 1000);
            values.put(CalendarContract.Events.TITLE, alarmEntry.body);
            values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            values.put(CalendarContract.Events.ALL_DAY, 0);
            values.put(CalendarContract.Events.HAS_ALARM, 1);
            long eventId = insertEvent(context, calendarId, values);
            // If the reminder cannot be added, the event is deleted again and the entry keeps its
            // old calendar fields.
            if (eventId != -1 && addReminder(context, eventId, 0)) {
                // calendarKey holds the calendar id and calendarName holds the event id;
                // removeAlarmFromCalendar reads the event id back from calendarName.
                alarmEntry.calendarKey = String.valueOf(calendarId);
                alarmEntry.calendarName = String.valueOf(eventId);
            } else if (eventId != -1) {
                deleteEvent(context, eventId);
            }
        }
        return alarmEntry;
    }

    /**
     * Returns true without touching the calendar when the entry is null or isValid() is false.
     * Otherwise it deletes the event named by calendarName and clears both fields only if a row
     * was deleted; a non-numeric calendarName gives false.
     */
    public static boolean removeAlarmFromCalendar(Context context, AlarmEntry alarmEntry) {
        if (alarmEntry != null && alarmEntry.isValid()) {
            try {
                long eventId = Long.parseLong(alarmEntry.calendarName);
                boolean succ = deleteEvent(context, eventId);
                if (succ) {
                    alarmEntry.calendarName = "";
                    alarmEntry.calendarKey = "";
                }
                return succ;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        } else {
            return true;
        }
    }
}
