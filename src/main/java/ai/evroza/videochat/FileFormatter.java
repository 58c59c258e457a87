/*
 * Static helpers turn epoch-millisecond timestamps into date and time text in the device's default
 * time zone, turn millisecond durations into clock-style text, parse a US month/day/year string
 * back to milliseconds, and compare timestamps by local calendar day. Each SimpleDateFormat is
 * created on first use and kept in a static field, and the formatting methods reset its time zone
 * before each use. Day counting reduces both timestamps to local midnight through startOfDay, and
 * isOrdered decides how isSameYear and daysBetween handle reversed arguments.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.text.format.DateFormat;

import com.dalveno.app.DalvenoApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FileFormatter {
    /**
     * Each cached formatter stays null until its method first runs; after that every later call
     * reuses the same instance.
     */
    private static SimpleDateFormat dateFormat;
    private static SimpleDateFormat timeFormat;
    private static SimpleDateFormat dateTimeFormat;
    private static SimpleDateFormat timeDateFormat;
    private static SimpleDateFormat amPmTimeFormat;
    private static SimpleDateFormat dateTimeSecondsFormat;
    private static SimpleDateFormat parseDateFormat;
    private static SimpleDateFormat dayOfMonthFormat;
    private static SimpleDateFormat dayYearFormat;

    public FileFormatter() {
    }

    public static String formatDate(long time) {
        if(dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy/MM/dd");
        }

        // Resetting the zone on each call makes the cached formatter follow the current default
        // zone rather than the one in force when it was built.
        dateFormat.setTimeZone(TimeZone.getDefault());
        return dateFormat.format(new Date(time));
    }

    public static String formatDayOfMonth(long time) {
        if(dayOfMonthFormat == null) {
            dayOfMonthFormat = new SimpleDateFormat("d");
        }

        dayOfMonthFormat.setTimeZone(TimeZone.getDefault());
        return dayOfMonthFormat.format(new Date(time));
    }

    /**
     * Takes the month from a default-zone Calendar and uses it to index string array resource
     * R.array.i, so a timestamp in March reads element 2.
     */
    public static String getMonthName(Context context, long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        // Calendar.MONTH is zero-based (January is 0), so it can index the
        // 12-entry array directly.
        int nIndex = c.get(Calendar.MONTH);
        String[] arrMonthName = context.getResources().getStringArray(R.array.i);
        // A null array, or an array without exactly 12 entries, yields an empty string instead of
        // an index error.
        return nIndex <= 11 && null != arrMonthName && arrMonthName.length == 12?arrMonthName[nIndex]:"";
    }

    public static String formatDayAndYear(long time) {
        if(dayYearFormat == null) {
            dayYearFormat = new SimpleDateFormat("d, yyyy");
        }

        dayYearFormat.setTimeZone(TimeZone.getDefault());
        return dayYearFormat.format(new Date(time));
    }

    public static String formatTime(long time) {
        if(timeFormat == null) {
            timeFormat = new SimpleDateFormat("HH:mm");
        }

        timeFormat.setTimeZone(TimeZone.getDefault());
        return timeFormat.format(new Date(time));
    }

    public static String formatDateTime(long time) {
        if(dateTimeFormat == null) {
            dateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        }

        dateTimeFormat.setTimeZone(TimeZone.getDefault());
        return dateTimeFormat.format(new Date(time));
    }

    public static String formatTimeThenDate(long time) {
        if(timeDateFormat == null) {
            timeDateFormat = new SimpleDateFormat("HH:mm dd/MM/yyyy");
        }

        timeDateFormat.setTimeZone(TimeZone.getDefault());
        return timeDateFormat.format(new Date(time));
    }

    public static String formatDateTimeWithSeconds(long time) {
        if(dateTimeSecondsFormat == null) {
            dateTimeSecondsFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        }

        dateTimeSecondsFormat.setTimeZone(TimeZone.getDefault());
        return dateTimeSecondsFormat.format(new Date(time));
    }

    /**
     * Adding half a second before integer division rounds to the nearest second, so 1,499 ms gives
     * 1 and 1,500 ms gives 2.
     */
    public static long toRoundedSeconds(long milliSecs) {
        return (milliSecs + 500L) / 1000L;
    }

    /**
     * The rounded seconds are split into hours, minutes and seconds; for 3,725,400 ms the total is
     * 3,725 seconds, which gives 1 hour, 2 minutes and 5 seconds.
     */
    public static String formatDuration(long milliSecs) {
        long seconds = (milliSecs + 500L) / 1000L;
        long secs = seconds % 60L;
        long mins = seconds / 60L % 60L;
        long hours = seconds / 3600L;
        // With hours the result looks like "01:02:05". With minutes but no hours, 65,000 ms gives
        // "01:05". Under a minute, 9,600 ms rounds to 10 seconds and gives "0:10", with the
        // minutes left unpadded.
        return hours > 0L?String.format("%02d:%02d:%02d", new Object[]{Long.valueOf(hours), Long.valueOf(mins), Long.valueOf(secs)}):(mins > 0L?String.format("%02d:%02d", new Object[]{Long.valueOf(mins), Long.valueOf(secs)}):String.format("%d:%02d", new Object[]{Long.valueOf(mins), Long.valueOf(secs)}));
    }

    public static String toSecondsText(long milliSecs) {
        // Concatenating with an empty string turns the rounded seconds into plain decimal text, so
        // 2,400 ms gives "2".
        return "" + toRoundedSeconds(milliSecs);
    }

    public static String formatElapsed(long milliSecs) {
        // Returns exactly what formatDuration returns.
        return formatDuration(milliSecs);
    }

    public static String formatCallDuration(long milliSecs) {
        return formatDuration(milliSecs);
    }

    /**
     * Parses a two-digit month, a two-digit day and a four-digit year separated by slashes, in the
     * US locale, into milliseconds at midnight in the zone the cached parser was created with.
     */
    public static long parseDate(String timeStr) {
        if(parseDateFormat == null) {
            parseDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        }

        long lDefaultTime = 0L;

        // A parse failure, a null input or any other Throwable yields 0, so 0 serves as the
        // failure value.
        try {
            Date date = parseDateFormat.parse(timeStr);
            return null != date?date.getTime():lDefaultTime;
        } catch (Throwable t) {
            return lDefaultTime;
        }
    }

    public static boolean isWithinLastWeek(long milliSecs) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(milliSecs);
        // The count is of local midnights between
        // the two days, across years. A difference of 6 days is true; 7 is false. A later day is
        // false.
        int thenDay = then.get(Calendar.DAY_OF_YEAR);
        int nowDay = now.get(Calendar.DAY_OF_YEAR);
        int dayOfWeek = now.get(Calendar.DAY_OF_WEEK);
        int firstDayOfWeek = now.getFirstDayOfWeek();
        // Rounding the gap between the two midnights to whole days absorbs a 23-hour or 25-hour
        // day at a daylight-saving change.
        int count = (int)Math.round((startOfDay(now.getTimeInMillis()).getTimeInMillis() - startOfDay(milliSecs).getTimeInMillis()) / 86400000.0);
        return count < 0?false:count < 7;
    }

    /**
     * Both timestamps are read as local dates in the default zone, so 23:59 and 00:01 on the next
     * day count as different days although they are two minutes apart.
     */
    public static boolean isSameDay(long milliSecs1, long milliSecs2) {
        Calendar date1 = Calendar.getInstance();
        date1.setTimeInMillis(milliSecs1);
        // One Calendar is reused by reading both fields
        // before switching to the second timestamp.
        int year1 = date1.get(Calendar.YEAR);
        int day1 = date1.get(Calendar.DAY_OF_YEAR);
        date1.setTimeInMillis(milliSecs2);
        int year2 = date1.get(Calendar.YEAR);
        int day2 = date1.get(Calendar.DAY_OF_YEAR);
        return year1 == year2 && day1 == day2;
    }

    public static boolean isSameYear(long milliSecs1, long milliSecs2) {
        // If the first timestamp is later than the second, the result is false even when both fall
        // in the same year; in debug builds isOrdered throws instead.
        if(!isOrdered(milliSecs1, milliSecs2)) {
            return false;
        } else {
            Calendar date1 = Calendar.getInstance();
            date1.setTimeInMillis(milliSecs1);
            int year1 = date1.get(Calendar.YEAR);
            date1.setTimeInMillis(milliSecs2);
            int year2 = date1.get(Calendar.YEAR);
            return year1 == year2;
        }
    }

    /**
     * Returns -1 for reversed arguments. Otherwise it counts local midnights crossed: 23:00 on day
     * 1 to 01:00 on day 3 gives 2, and the division rounds to whole days.
     */
    public static int daysBetween(long milliSec1, long milliSec2) {
        if(!isOrdered(milliSec1, milliSec2)) {
            return -1;
        } else {
            Calendar time1 = startOfDay(milliSec1);
            Calendar time2 = startOfDay(milliSec2);
            long lClock1 = time1.getTimeInMillis();
            long lClock2 = time2.getTimeInMillis();
            // Both values are already at midnight, so the time of day cannot change the count; a
            // 23-hour gap across a daylight-saving change still rounds to 1.
            return (int)Math.round((lClock2 - lClock1) / 86400000.0);
        }
    }

    /**
     * A new Calendar in the default zone is built on every call, so callers may read or change the
     * returned object freely.
     */
    private static Calendar startOfDay(long milliSec) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(milliSec);
        // The time-of-day fields are cleared to reach local midnight.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /**
     * Equal timestamps count as ordered. When DebugFlags.DEBUG is set, a reversed pair throws a
     * RuntimeException instead of returning false.
     */
    public static boolean isOrdered(long milliSec1, long milliSec2) {
        if(milliSec1 > milliSec2) {
            if(DebugFlags.DEBUG) {
                throw new RuntimeException("parameter error!!!");
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * The pattern given at construction is always replaced before formatting. When the system uses
     * the 24-hour setting the pattern is "HH:mm", otherwise "h:mm aa". The US locale keeps the
     * AM/PM marker in English, and upper-casing gives text such as "3:07 PM".
     */
    public static String formatChatTime(long time) {
        if(amPmTimeFormat == null) {
            amPmTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
        }

        if(DateFormat.is24HourFormat(DalvenoApplication.getContext())) {
            amPmTimeFormat.applyPattern("HH:mm");
        } else {
            amPmTimeFormat.applyPattern("h:mm aa");
        }

        amPmTimeFormat.setTimeZone(TimeZone.getDefault());
        return amPmTimeFormat.format(new Date(time)).toUpperCase();
    }
}
