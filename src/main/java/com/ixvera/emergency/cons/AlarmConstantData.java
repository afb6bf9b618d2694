/*
 * Defines the fixed set of daily alarm windows as parallel arrays and builds one repeating
 * AlarmRecord per index in a static block. get hands the resulting list to the schedulers and
 * query code.
 */
package com.ixvera.emergency.cons;

import com.ixvera.emergency.model.AlarmRecord;

import java.util.ArrayList;
import java.util.List;

public class AlarmConstantData {
    /**
     * Sentinel returned by id lookups when no record matches; ImmediateScheduler.schedule ignores
     * it.
     */
    public static final int ERROR_DEFAULT_ALARM_ID = -1;

    /**
     * Row i of STARTS, ENDS, PERIODICS, NAMES and LABELS belongs to IDS[i]; each array must have
     * at least IDS.length entries. Times are {hour, minute, second}.
     */
    private static int[][] STARTS = new int[][] {
            {12, 0, 0},
            {18, 0, 0},
    };
    private static int[][] ENDS = new int[][] {
            {17, 59, 59},
            {23, 59, 59}
    };
    /**
     * 3*60*60*1000 = 10,800,000 ms, i.e. three hours.
     */
    private static long[] PERIODICS = new long[] {
        3*60*60*1000,
        3*60*60*1000
    };

    private static final int[] IDS = new int[] {
            1318,
            2812,
    };
    private static final String[] NAMES = new String[] {
            "AM",
            "PM"
    };
    private static final String[] LABELS = new String[] {
            "上午",
            "下午"
    };

    private static List<AlarmRecord> timeRecordSet = new ArrayList<>();

    static {
        for (int i = 0; i < IDS.length; i++) {
            AlarmRecord t = new AlarmRecord();

            t.id = IDS[i];
            t.startHour = STARTS[i][0];
            t.startMinute = STARTS[i][1];
            t.startSecond = STARTS[i][2];
            t.endHour = ENDS[i][0];
            t.endMinute = ENDS[i][1];
            t.endSecond = ENDS[i][2];

            t.isRepeat = true;    /*重复*/
            t.periodic = PERIODICS[i];  /*重复周期*/
            t.name = NAMES[i]; /*标识*/
            t.label = LABELS[i];

            timeRecordSet.add(t);
        }
    }

    /**
     * Returns the shared list itself, so a change made by any caller is seen by all others.
     */
    public static List<AlarmRecord> get() {
        return timeRecordSet;
    }
}
