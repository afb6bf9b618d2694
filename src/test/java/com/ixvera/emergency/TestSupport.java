/*
 * Lets tests move the shared constant alarm records relative to the current time and undo that
 * afterwards, find pending jobs by their alarm_id extra, and wait for QueryHelper's background
 * checks. Changes pile up on a static undo stack that restoreRecords empties newest first. Each
 * test class that shifts records must call it after each test, or later tests see the shifted
 * records.
 */
package com.ixvera.emergency;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import com.ixvera.emergency.activity.QueryHelper;
import com.ixvera.emergency.model.AlarmRecord;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Deque;
import java.util.List;

/** Shared by the tests and the start: record windows set around now, the jobs, the answer checks. */
public class TestSupport {
    /**
     * Being static, the stack spans test instances. Popping newest first returns a record that was
     * set twice to its very first values.
     */
    private static final Deque<Runnable> undo = new ArrayDeque<>();

    /** Sets the record's window from now + fromSeconds to now + toSeconds, until restoreRecords. */
    public static void setWindow(AlarmRecord record, int fromSeconds, int toSeconds) {
        int[] old = {record.startHour, record.startMinute, record.startSecond,
                record.endHour, record.endMinute, record.endSecond};
        // The name is saved too because tests rename records after setting their windows.
        String name = record.name;
        undo.push(() -> {
            record.startHour = old[0]; record.startMinute = old[1]; record.startSecond = old[2];
            record.endHour = old[3]; record.endMinute = old[4]; record.endSecond = old[5];
            record.name = name;
        });
        Calendar start = Calendar.getInstance();
        start.add(Calendar.SECOND, fromSeconds);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.SECOND, toSeconds);
        // Only clock fields are copied, so crossing midnight can invert the window. For example,
        // at 23:30 with toSeconds 3600 the end becomes 00:30 and depends on AlarmRecord's wrap to
        // the next day.
        record.startHour = start.get(Calendar.HOUR_OF_DAY);
        record.startMinute = start.get(Calendar.MINUTE);
        record.startSecond = start.get(Calendar.SECOND);
        record.endHour = end.get(Calendar.HOUR_OF_DAY);
        record.endMinute = end.get(Calendar.MINUTE);
        record.endSecond = end.get(Calendar.SECOND);
    }

    public static void restoreRecords() {
        while (!undo.isEmpty())
            undo.pop().run();
    }

    public static List<JobInfo> jobsOf(Context context, int alarmId) {
        List<JobInfo> result = new ArrayList<>();
        for (JobInfo job : context.getSystemService(JobScheduler.class).getAllPendingJobs())
            if (job.getExtras().getInt("alarm_id") == alarmId)
                result.add(job);
        return result;
    }

    /** Waits for the threads that QueryHelper.checkAnswer starts. */
    public static void joinAnswerChecks() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getClass().getName().startsWith(QueryHelper.class.getName()))
                thread.join(30000);
    }
}
