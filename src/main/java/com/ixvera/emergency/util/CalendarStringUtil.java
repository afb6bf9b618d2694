/*
 * Formats a Calendar or epoch-millisecond time in the default time zone, either as a full
 * date-time or as month and day with 月 and 日 suffixes. The Calendar overloads delegate to the long
 * versions.
 */
package com.ixvera.emergency.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CalendarStringUtil {
    public static String format(Calendar calendar) {
        return format(calendar.getTimeInMillis());
    }
    public static String format(long timeInMillis) {
        // SimpleDateFormat is not thread-safe, so building one per call keeps concurrent callers
        // apart.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormat.format(new Date(timeInMillis));
    }

    public static String formatMonthDay(Calendar calendar) {
        return formatMonthDay(calendar.getTimeInMillis());
    }

    public static String formatMonthDay(long timeInMillis) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日");
        return dateFormat.format(new Date(timeInMillis));
    }
}
