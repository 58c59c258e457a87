/*
 * Formats a millisecond timestamp as HH:mm when it falls on the current calendar day and MM/dd
 * HH:mm otherwise, in the default time zone and locale.
 */
package ai.evroza.videochat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimestampFormatter {
    
    /**
     * 格式化时间戳为 HH:mm 或 MM/dd HH:mm
     * 
     * @param timestamp 时间戳（毫秒）
     * @return 格式化后的时间字符串
     *         - 如果是今天的时间，返回 HH:mm 格式
     *         - 如果不是今天的时间，返回 MM/dd HH:mm 格式
     * 
     */
    public static String formatTimestamp(long timestamp) {
        Calendar todayCal = Calendar.getInstance();
        Calendar targetCal = Calendar.getInstance();
        targetCal.setTimeInMillis(timestamp);
        
        int todayYear = todayCal.get(Calendar.YEAR);
        int todayDayOfYear = todayCal.get(Calendar.DAY_OF_YEAR);
        int targetYear = targetCal.get(Calendar.YEAR);
        int targetDayOfYear = targetCal.get(Calendar.DAY_OF_YEAR);
        
        SimpleDateFormat sdf;
        
        // Year and day of year must both match: 23:30 yesterday shows month and day, while 00:10
        // today shows "00:10".
        if (todayYear == targetYear && todayDayOfYear == targetDayOfYear) {
            // 是今天，显示时间
            sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        } else {
            // 不是今天，显示日期和时间
            sdf = new SimpleDateFormat("MM/dd HH:mm", Locale.getDefault());
        }
        
        // Each call builds its own formatter, so calls share no SimpleDateFormat instance.
        return sdf.format(new Date(timestamp));
    }
}
