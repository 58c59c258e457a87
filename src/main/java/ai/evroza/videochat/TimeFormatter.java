/*
 * Provides static helpers that turn millisecond values into display text, plus a few string and
 * validation tasks. Durations are split into hours, minutes and seconds using the shared ms
 * constants. Timestamps are compared with the current calendar date to choose a today, yesterday,
 * this-week or full-date form, and isYesterday is shared by these date methods. The remaining
 * helpers encode and decode delimited strings, pick a localized value from JSON, and check id and
 * password formats.
 */
package ai.evroza.videochat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class TimeFormatter {
	
	/**
	 * Every duration split below divides by these; they are non-final statics shared by all
	 * callers.
	 */
	public static int msPerSecond = 1000;
	public static int msPerMinute = 1000 * 60;
	public static int msPerHour = 1000 * 60 * 60;
	
	/**
	 * Hours are the quotient by msPerHour, minutes come from the hour remainder, and seconds from
	 * the minute remainder rounded down. Example: 3,725,000 ms gives 1 h, 2 min, 5 s, so the
	 * three-value string is used; 65,000 ms gives 0 h, 1 min, 5 s and picks the minutes form.
	 */
	public static String formatDuration(Context c, long mill) {
		int hour = (int)(mill/msPerHour);
		int min = (int)((mill%msPerHour)/msPerMinute);
		int sec = (int)Math.floor((double)((mill%msPerHour)%msPerMinute)/msPerSecond);

		if (hour != 0) {
			return c.getString(R.string.b5p, hour, min, sec);
		} else if (min != 0) {
			return c.getString(R.string.b5q, min, sec);
		} else {
			return c.getString(R.string.b5w, sec);
		}
	}
	
	public static String formatElapsed(Context c, long mill) {
		// Negative input is clamped to zero so no field comes out negative.
		if (mill < 0)
			mill = 0;
		int hour = (int)(mill/msPerHour);
		int min = (int)((mill%msPerHour)/msPerMinute);
		int sec = (int)Math.floor((double)((mill%msPerHour)%msPerMinute)/msPerSecond);
		
		String strsec = String.format("",sec);
		String strmin = String.format("",min);
		String strhour = String.format("",hour);

		return c.getString(R.string.azw,strhour,strmin,strsec);
	}
	
	/**
	 * Chooses the form as follows: a date in another year, or later this year, gets the full date.
	 * Today gets the hour and minute. The previous calendar day gets one of two strings, chosen by
	 * hour. A date in the current week gets the weekday name. Anything else gets the full date.
	 */
	public static String formatChatTime(Context c, long mill) {
		Calendar now = Calendar.getInstance();
		Calendar cd = Calendar.getInstance();
		cd.setTimeInMillis(mill);

		// get year, month, day
		int n_year = now.get(Calendar.YEAR);
		int n_day = now.get(Calendar.DAY_OF_YEAR);
		int d_year = cd.get(Calendar.YEAR);
		int d_month = cd.get(Calendar.MONTH);
		int d_month_day = cd.get(Calendar.DAY_OF_MONTH);
		int d_day = cd.get(Calendar.DAY_OF_YEAR);
		int d_hour = cd.get(Calendar.HOUR_OF_DAY);
		String d_min = String.format("",cd.get(Calendar.MINUTE));
		
		if (n_year != d_year)
		{		
			// other year: full date
			return c.getString(R.string.b5x, d_year, d_month + 1, d_month_day);
		}
		else
		{
			// A timestamp later in the current year than today gets the full date rather than a
			// relative form.
			if(d_day>n_day)
				return  c.getString(R.string.b5x, d_year, d_month + 1, d_month_day);
			
			if (n_day == d_day) 
			{
				// today: hour and minute
				return c.getString(R.string.ay3, d_hour, d_min);
			} 
			else
			{
				if(isYesterday(mill))
				{
					// Hours before 12 pick the first string; 12 and later pick the second.
					if(d_hour<12)
						return c.getString(R.string.b61);
					else
						return c.getString(R.string.b62);
				}
				else
				{
					int n_week = now.get(Calendar.DAY_OF_WEEK);
					// The week test counts days since the week's first day. With Sunday first (1)
					// and today Wednesday (4), (4+7-1)%7 = 3, so dates up to 3 days back count as
					// this week. DAY_OF_WEEK runs 1..7, hence the d_week - 1 array index.
					int d_week = cd.get(Calendar.DAY_OF_WEEK);
					// within the current week
					if(n_day-d_day<=(n_week+7-now.getFirstDayOfWeek())%7)
					{
						//return WeekDay name here.
						return c.getString(R.string.b5z, c.getResources().getStringArray(R.array.j)[d_week - 1]);
					}
					else
					{
						return c.getString(R.string.b5x, d_year, d_month + 1, d_month_day);
					}
				}
			}
		}
	}

	/**
	 * Uses the same hour/minute/second split as formatDuration but joins the parts with colons;
	 * hours are not capped at 24.
	 */
	public static String formatClock(Context c, long mill) {
		int hour = (int)(mill/msPerHour);
		int min = (int)((mill%msPerHour)/msPerMinute);
		int sec = (int)Math.floor((double)((mill%msPerHour)%msPerMinute)/msPerSecond);
		
		String hourString = String.format("",hour);
		String minString = String.format("",min);
		String secString = String.format("",sec);
		
		return hourString + ":" + minString + ":" + secString;
	}
	
	/**
	 * A negative time returns a fixed string. Otherwise the time is formatted in the default
	 * locale's long-date, medium-time style and inserted with the two caller strings into one
	 * template.
	 */
	public static String  formatFullDateTime(Context con, long time, String longDateStr, String upperDateStr) {
		if (time < 0) {
			return con.getString(R.string.qp);
		}
		
		DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		String dateTime = dateFormat.format(c.getTime());
		
		return con.getString(R.string.qo, dateTime, longDateStr, upperDateStr);
	}
	
	/**
	 * Moves a copy of now back one day and compares year and day-of-year, so it matches the
	 * previous calendar day, including across a year boundary (1 January against 31 December).
	 */
	public static boolean isYesterday(long time)
	{
		Calendar now = Calendar.getInstance();
		now.add(Calendar.DAY_OF_YEAR, -1);
		Calendar cd = Calendar.getInstance();
		cd.setTimeInMillis(time);
		if(now.get(Calendar.YEAR)==cd.get(Calendar.YEAR)&&now.get(Calendar.DAY_OF_YEAR)==cd.get(Calendar.DAY_OF_YEAR))
			return true;
		else
			return false;
	}
	
	/**
	 * Zero or negative timestamps yield "". Other values are formatted in the default time zone as
	 * year-month-day hour:minute, with a new formatter built on each call.
	 */
	public static String formatDateMinute(long aData) {
		if (aData <= 0) {
			return "";
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		sdf.setTimeZone(TimeZone.getDefault());
		return sdf.format(new Date(aData));
	}
	
	/**
	 * A date later this year gets the full date and time. Anything under 24 hours old gets the
	 * hour and minute, prefixed with the yesterday string if it falls on the previous calendar
	 * day. A date in the current week gets the weekday plus time. Older dates get the full date
	 * and time.
	 */
	public static String formatRelativeDateTime(Context c, long mill) {
		long curr = System.currentTimeMillis();
		long diff = curr - mill;
		Calendar now = Calendar.getInstance();
		Calendar cd = Calendar.getInstance();
		cd.setTimeInMillis(mill);

		// get year, month, day
		int d_year = cd.get(Calendar.YEAR);
		int d_month = cd.get(Calendar.MONTH);
		int d_month_day = cd.get(Calendar.DAY_OF_MONTH);
		int d_day = cd.get(Calendar.DAY_OF_YEAR);
		int d_hour = cd.get(Calendar.HOUR_OF_DAY);
		int d_min = cd.get(Calendar.MINUTE);
		int d_week = cd.get(Calendar.DAY_OF_WEEK);
		String d_hour24 = String.format("",d_min);
		
		int n_day = now.get(Calendar.DAY_OF_YEAR);
		int n_week = now.get(Calendar.DAY_OF_WEEK);
		int n_firdayofweek = now.getFirstDayOfWeek();
		
		String AppLinU = "";
		
		if(d_day>n_day)
		{
			AppLinU = c.getString(R.string.b6s, d_year, d_month + 1, d_month_day, d_hour, d_hour24);
		}
		else
		{
			// Example: a message sent at 23:30 and shown at 08:00 is 8.5 hours old, so this branch
			// applies and isYesterday adds the yesterday prefix.
			if (diff < 1440 * msPerMinute) {
				// less than a day ago: hour and minute
				if(isYesterday(mill)) 
				{
					AppLinU = c.getString(R.string.b62)+" "+c.getString(R.string.b6r, d_hour, d_hour24);
				}
				else 
				{
					AppLinU=c.getString(R.string.b6r, d_hour, d_hour24);
				}
			}
			else if(d_year==now.get(Calendar.YEAR) && n_day-d_day<=(n_week+7-n_firdayofweek)%7)
			{
				// within the current week
				if(isYesterday(mill)) 
				{
					AppLinU = c.getString(R.string.b62)+" "+c.getString(R.string.b6r, d_hour, d_hour24);
				}
				else
				{
					//return WeekDay name here.
					AppLinU =  c.getString(R.string.b60, c.getResources().getStringArray(R.array.j)[d_week - 1], String.valueOf(d_hour), d_hour24);
				}
			}
			else
			{
				// full date and time
				AppLinU = c.getString(R.string.b6s, d_year, d_month + 1, d_month_day, d_hour, d_hour24);	
			}
		}
		
		return AppLinU;
	}
	
	/**
	 * Same split as formatElapsed but without the negative clamp; only the resource template
	 * differs, as in formatCallDurationLong.
	 */
	public static  String formatCallDuration(Context c, long mill) {
		int hour = (int)(mill/msPerHour);
		int min = (int)((mill%msPerHour)/msPerMinute);
		int sec = (int)Math.floor((double)((mill%msPerHour)%msPerMinute)/msPerSecond);
		
		String strsec = String.format("",sec);
		String strmin = String.format("",min);
		String strhour = String.format("",hour);

		return c.getString(R.string.b05,strhour,strmin,strsec);
	}
	
	public static  String formatCallDurationLong(Context c, long mill) {
		int hour = (int)(mill/msPerHour);
		int min = (int)((mill%msPerHour)/msPerMinute);
		int sec = (int)Math.floor((double)((mill%msPerHour)%msPerMinute)/msPerSecond);
		
		String strsec = String.format("",sec);
		String strmin = String.format("",min);
		String strhour = String.format("",hour);

		return c.getString(R.string.b07,strhour,strmin,strsec);
	}
	
	/**
	 * Writes each entry as key,value, joins entries with "$", writes a null value as "0", then
	 * drops the trailing "$". Example: {a=1, b=null} becomes "a,1$b,0", in the map's iteration
	 * order. Keys containing "," or "$" do not round-trip through parseLongMap.
	 */
	public static String serializeLongMap(Map<String, Long> map) {
		StringBuffer result = new StringBuffer();
		
		Set<String> keys = map.keySet();
		for (String k : keys) {
			Long v = map.get(k);
			
			String strv;
			if (v == null) {
				strv = "0";
			} else {
				strv = v.toString();
			}
			
			result.append(k);
			result.append(",");
			result.append(strv);
			result.append("$");
		}
		if (result.length() >= 1) {
			result.deleteCharAt(result.length()-1);
		}
		
		return result.toString();
	}
	
	/**
	 * Reverses serializeLongMap by splitting on "$" and then each entry on ","; each entry is
	 * expected to hold a key and a value. Entries whose value is not a valid long are dropped, and
	 * null or empty input gives an empty map.
	 */
	public static Map<String, Long> parseLongMap(String aValue) {
		Map<String, Long> result = new HashMap<String, Long>();
		
		if (TextUtils.isEmpty(aValue)) {
			return result;
		}
		
		StringTokenizer st = new StringTokenizer(aValue, "$");
		while (st.hasMoreTokens()) {
			String kv = st.nextToken();
			StringTokenizer stkv = new StringTokenizer(kv, ",");
			
			String k = stkv.nextToken();
			String strv = stkv.nextToken();
			try {
				Long v = Long.valueOf(strv);
				
				result.put(k, v);
			} catch (NumberFormatException e) {
			}
		}
		
		return result;
	}
	
	/**
	 * Joins the strings with "," and removes the final comma; an empty list gives "".
	 */
	public static String joinStrings(List<String> strings) {
		StringBuilder sb = new StringBuilder();
		
		for (String s : strings) {
			sb.append(s);
			sb.append(",");
		}
		if (sb.length() >= 1) {
			sb.deleteCharAt(sb.length()-1);
		}
		
		return sb.toString();
	}
	
	/**
	 * StringTokenizer skips empty tokens between consecutive commas, so "a,,b" yields [a, b].
	 */
	public static List<String> splitCsv(String csv) {
		List<String> result = new ArrayList<String>();
		
		StringTokenizer st = new StringTokenizer(csv, ",");
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			
			if (!TextUtils.isEmpty(token)) {
				result.add(token);
			}
		}
		
		return result;
	}
	
	/**
	 * Looks up the value under the system language code first, then under the language named by
	 * the "defloc" key, then makes one final lookup. optString returns "" for missing keys, so
	 * nothing matching gives "" rather than null. Invalid JSON throws JSONException to the caller.
	 */
	public static String getLocalizedJsonValue(String aJson) throws JSONException {
		if (TextUtils.isEmpty(aJson)) {
			return null;
		}
		
		String curLang = LocaleUtils.getSystemLanguage();
		
		String result = null;
		
		JSONObject json = new JSONObject(aJson);
		String defLang = json.optString("defloc");
		result = json.optString(curLang);
		if (TextUtils.isEmpty(result)) {
			if (!TextUtils.isEmpty(defLang)) {
				result = json.optString(defLang);
			}
				
			if (TextUtils.isEmpty(result)) {
				result = json.optString("");
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the whole first match of the pattern in aValue, or null when there is none.
	 */
	public static String extractFirstMatch(String aValue) {
		Pattern pattern = Pattern.compile("");
		Matcher m = pattern.matcher(aValue);
		
		if (m.find()) {
			return m.group(0);
		} else {
			return null;
		}
	}
	
	/**
	 * Gives the same output as formatDuration, but steps through the remainders one at a time
	 * instead of recomputing them.
	 */
	public static String formatDurationText(Context aContext, long aMillis) {
		long tmpMills = aMillis;
		
		// 1小时含有1000*60*60毫秒(Millisecond)
		int hour = (int) (tmpMills / msPerHour);
		tmpMills = tmpMills % msPerHour;
		
		int min = (int) (tmpMills / msPerMinute);
		tmpMills = tmpMills % msPerMinute;
		
		int sec = (int)Math.floor(((double)tmpMills / msPerSecond));
		
		if (hour != 0) {
			return aContext.getString(R.string.b5p, hour, min, sec);
		} else if (min != 0) {
			return aContext.getString(R.string.b5q, min, sec);
		} else {
			return aContext.getString(R.string.b5w, sec);
		}
	}
	/**
	 * Builds the text from the non-zero parts only: 3,600,000 ms gives just the hour part, and
	 * anything under one second gives "".
	 */
	public static String formatDurationChinese(long aMillis) {
		long tmpMills = aMillis;
		
		// 1小时含有1000*60*60毫秒(Millisecond)
		long hour = tmpMills / msPerHour;
		tmpMills = tmpMills % msPerHour;
        long min = tmpMills / msPerMinute;
        tmpMills = (tmpMills %msPerHour) % msPerMinute;
		
		long sec = tmpMills/ msPerSecond;
		
        return (hour>0?String.format(AppContext.getContext().getString(R.string.aqx,hour)):"") +
            (min>0?String.format(AppContext.getContext().getString(R.string.aqy,min)):"") +
            (sec>0?String.format(AppContext.getContext().getString(R.string.as5,sec)):"");
	}
	
    /**
     * Works the same way from seconds: 3,725 s gives 1 h, 2 min, 5 s. The hour and minute parts
     * each get a trailing space.
     */
    public static String formatSecondsDuration(long aSeconds) {
        long hour = aSeconds/3600;
        long left = aSeconds%3600;
        long min  = left/60;
        long sec  = left%60;

        return (hour>0?String.format(AppContext.getContext().getString(R.string.aqx,hour))+" ":"") +
            (min>0?String.format(AppContext.getContext().getString(R.string.aqy,min))+" ":"") +
            (sec>0?String.format(AppContext.getContext().getString(R.string.as5,sec)):"");
    }
	
	/**
	 * Builds the time first in the user's 12- or 24-hour setting, then picks a date form much like
	 * formatChatTime. Another year or a later date gets month, day and two-digit year. Yesterday
	 * gets the yesterday string, earlier this year gets month and day, and today gets the time
	 * alone. showDate appends the time to the date forms.
	 */
	public static String formatTimeWithDate(Context c, long mill, boolean showDate) {
		// get is 12 or 24 hour of current time.
        boolean is24HourFormat = android.text.format.DateFormat.is24HourFormat(c);
		
		Calendar now = Calendar.getInstance();
		Calendar cd = Calendar.getInstance();
		cd.setTimeInMillis(mill);

		// get year, month, day
		int n_year = now.get(Calendar.YEAR);
		int n_day = now.get(Calendar.DAY_OF_YEAR);
		int d_year = cd.get(Calendar.YEAR);
		int d_month = cd.get(Calendar.MONTH);
		int d_month_day = cd.get(Calendar.DAY_OF_MONTH);
		int d_day = cd.get(Calendar.DAY_OF_YEAR);
		int d_hour = cd.get(is24HourFormat?Calendar.HOUR_OF_DAY:Calendar.HOUR);
		// Calendar.HOUR reports 0 for twelve o'clock, so that hour is shown as 12 in the 12-hour
		// form.
		if (!is24HourFormat && 0 == d_hour) {
			d_hour = 12;
		}
		String d_min = String.format("",cd.get(Calendar.MINUTE));

		String time = null;
		if (is24HourFormat) {
			time = c.getString(R.string.ay3, String.format("", d_hour), d_min);
		} else {
            String ampm = cd.get(Calendar.AM_PM) == Calendar.PM ? "" : "";
            time = c.getString(R.string.ay3, d_hour, d_min) + ampm;
        }


		// d_year % 100 gives the two-digit year, e.g. 2019 becomes 19.
		if (n_year != d_year) {		
			// other year: month, day and two-digit year
		    String date = c.getString(R.string.b5x, d_month + 1, d_month_day, d_year%100);
		    if (showDate) {
		        date += (" " + time);
		    }
		    
		    return date;
		} else {
			if(d_day>n_day) {
				String date = c.getString(R.string.b5x, d_month + 1, d_month_day, d_year%100);
				if (showDate) {
		            date += (" " + time);
		        }
				return date;
			}
			
			if (n_day == d_day) {
				// today: time only
				return time;
			} else {
				if(isYesterday(mill)) {
					String date = c.getString(R.string.b62);
					if (showDate) {
			            date += (" " + time);
			        }
				    return date;
				}
				else
				{
					// same year: month and day
					String date = c.getString(R.string.b5y, d_month+1, d_month_day);
					if (showDate) {
			            date += (" " + time);
			        }
					return date;
				}
			}
		}
	}

	/**
	 * True only for 7 to 20 ASCII digits; a null argument throws NullPointerException.
	 */
	public static boolean isNumericId(String testString){
        return testString.matches("[0-9]+")&&testString.length()>=7&&testString.length()<=20;
    }
	
	/**
	 * A valid password has 6 to 20 characters, an ASCII letter first and no space; an empty string
	 * returns false before charAt. Example: "a12345" passes, "1abcde" fails.
	 */
	public static boolean isValidPassword(String pass) {
		if (pass.isEmpty()) {
			return false;
		}
		char c0 = pass.charAt(0);
		boolean isLetter = (c0 >= 'a' && c0 <= 'z') || (c0 >= 'A' && c0 <= 'Z');
		
		if (pass.contains(" ")) {
			return false;
		}
		
		return pass.length() >= 6 && isLetter && pass.length() <= 20;
	}
	
    /**
     * Returns the device model name from the system build properties.
     */
    public static String getDeviceModel() {
        return Build.MODEL;
    }
}
