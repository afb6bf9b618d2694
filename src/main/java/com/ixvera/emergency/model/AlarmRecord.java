/*
 * One daily alarm window: a start and an end time of day, repeat settings, a name used as a server
 * key and a display label. The methods turn the window into Calendar instants, either for today or
 * for the first occurrence not before a given basis time.
 */
package com.ixvera.emergency.model;

import java.io.Serializable;
import java.util.Calendar;

public class AlarmRecord implements Serializable {
    public int id;

    public int startHour;
    public int startMinute;
    public int startSecond;
    public int endHour;
    public int endMinute;
    public int endSecond;

    public boolean isRepeat;
    public long periodic;

    public String name;
    public String label;

    /**
     * Today at the start time with milliseconds zeroed; the result may already be in the past.
     */
    public Calendar getTodayStart() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, startHour);
        cal.set(Calendar.MINUTE, startMinute);
        cal.set(Calendar.SECOND, startSecond);
        cal.set(Calendar.MILLISECOND, 0);

        return cal;
    }

    public Calendar getTodayEnd() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, endHour);
        cal.set(Calendar.MINUTE, endMinute);
        cal.set(Calendar.SECOND, endSecond);
        cal.set(Calendar.MILLISECOND, 0);

        // An end not after the start means the window crosses midnight, so the end moves to
        // tomorrow; e.g. 22:00–02:00 ends tomorrow at 02:00, while 12:00–17:59:59 ends today.
        if(cal.compareTo(getTodayStart()) <= 0)
            cal.add(Calendar.DATE, 1);

        return cal;
    }

    /**
     * Steps whole days forward until the result is not before basis; e.g. start 12:00 with basis
     * today 13:00 gives tomorrow 12:00, and a basis of exactly 12:00 gives today.
     */
    public Calendar getEarliestStart(Calendar basis) {
        Calendar cal = getTodayStart();

        while (cal.compareTo(basis) < 0) {
            cal.add(Calendar.DATE, 1);
        }
        return cal;
    }

    public Calendar getEarliestEnd(Calendar basis) {
        Calendar cal = getTodayEnd();

        while (cal.compareTo(basis) < 0) {
            cal.add(Calendar.DATE, 1);
        }
        return cal;
    }

    /**
     * Puts the end time on the day of the earliest start, adding a day when it is not after that
     * start; e.g. basis 13:00 with 12:00–17:59:59 gives tomorrow 17:59:59, even though today's
     * window is still open.
     */
    public Calendar getEarliestEndAfterStart(Calendar basis) {
        Calendar cal = getEarliestStart(basis);
        cal.set(Calendar.HOUR_OF_DAY, endHour);
        cal.set(Calendar.MINUTE, endMinute);
        cal.set(Calendar.SECOND, endSecond);
        cal.set(Calendar.MILLISECOND, 0);

        if(cal.compareTo(getEarliestStart(basis)) <= 0)
                cal.add(Calendar.DATE, 1);

        return cal;
    }
}
