/*
 * Formats timestamps in the device's default time zone and reports that zone's current UTC offset
 * as text.
 */
package ai.evroza.videochat;

import android.text.format.Time;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 
 * 时间的工具类
 * 
 */
public class TimeUtils {


	public static String formatNow() {
		return formatTimestamp(System.currentTimeMillis());
	}

	
	/**
	 * 格式化一个时间戳，从1970-1-1到现在的时间戳
	 */
	public static String formatTimestamp(long timestamp) {
		// Time.month is zero-based, hence the + 1. Fields are not zero-padded, so a minute of 5
		// appears as 5, and an underscore separates the date from the time.
		Time time = new Time();
		time.set(timestamp);

		return time.year + "-" + (time.month + 1)
				+ "-" + time.monthDay + "_"
				+ time.hour + "-" + time.minute
				+ "-" + time.second;
	}

	/**
	 * 格式化一个日期
	 */
	public static String formatDate(long timestamp) {
		// Calendar.MONTH is also zero-based, so it gets the same + 1.
		Calendar ca = Calendar.getInstance();
		ca.setTimeInMillis(timestamp);

		return ca.get(Calendar.YEAR) + "."
				+ (ca.get(Calendar.MONTH) + 1) + "."
				+ ca.get(Calendar.DATE);
	}

	public static String getTimeZoneOffset() {
		TimeZone currentTimeZone = TimeZone.getDefault();
		Calendar currentCalendar =
				GregorianCalendar.getInstance(currentTimeZone);

		long currentTime = currentCalendar.getTimeInMillis();

		// The offset includes daylight saving at the current instant. For 19800000 ms, hour is 5
		// and minute 30, giving +0530. For -12600000 ms, hour is |-3| = 3 and -210 % 60 = -30
		// becomes 30, giving -0330.
		int offsetMillis = currentTimeZone.getOffset(currentTime);

		String hour = String.valueOf(Math.abs(offsetMillis / 3600000));
		String minute = String.valueOf(Math.abs((offsetMillis / 60000) % 60));

		return (offsetMillis >= 0 ? "+" : "-")
				+ String.format(Locale.US, "%02d%02d",
				Integer.parseInt(hour), Integer.parseInt(minute));
	}

	/**
	 * Same computation as getTimeZoneOffset, but with a colon, so 19800000 ms gives +05:30.
	 */
	public static String getTimeZoneOffsetColon() {
		TimeZone currentTimeZone = TimeZone.getDefault();
		Calendar currentCalendar =
				GregorianCalendar.getInstance(currentTimeZone);

		long currentTime = currentCalendar.getTimeInMillis();

		int offsetMillis = currentTimeZone.getOffset(currentTime);

		String hour = String.valueOf(Math.abs(offsetMillis / 3600000));
		String minute = String.valueOf(Math.abs((offsetMillis / 60000) % 60));

		return (offsetMillis >= 0 ? "+" : "-")
				+ String.format(Locale.US, "%02d:%02d",
				Integer.parseInt(hour), Integer.parseInt(minute));
	}

}
