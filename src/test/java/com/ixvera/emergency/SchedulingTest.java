/*
 * Tests InstanceJobScheduler, InstanceCalcUtil, AlarmRecord's window arithmetic and UrlParserUtil.
 * Job ids are expected to be the alarm id times 1000 plus an instance index. Each job carries
 * alarm_id and timeout extras, and its latency lies between one minute and one day. The record
 * helper builds an hourly record with id 7 on whole hours so instance offsets compare exactly.
 * TestSupport restores the shared constant records after each test.
 */
package com.ixvera.emergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;

import org.robolectric.RuntimeEnvironment;

import com.ixvera.emergency.cons.AlarmConstantData;
import com.ixvera.emergency.model.AlarmRecord;
import com.ixvera.emergency.model.Instance;
import com.ixvera.emergency.scheduler.InstanceJobScheduler;
import com.ixvera.emergency.service.AlarmJobService;
import com.ixvera.emergency.util.InstanceCalcUtil;
import com.ixvera.emergency.util.UrlParserUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SchedulingTest {
    private static final long HOUR = 3600 * 1000;
    private final Application app = RuntimeEnvironment.getApplication();
    private final JobScheduler jobScheduler = app.getSystemService(JobScheduler.class);

    @After
    public void restoreRecords() {
        TestSupport.restoreRecords();
    }

    private static AlarmRecord record(int startHour, int endHour, boolean isRepeat) {
        AlarmRecord record = new AlarmRecord();
        record.id = 7;
        record.startHour = startHour;
        record.endHour = endHour;
        record.isRepeat = isRepeat;
        record.periodic = HOUR;
        return record;
    }

    @Test
    public void allJobsAreRegisteredForEveryRecordAndCleared() {
        new InstanceJobScheduler().scheduleAllJobs(app, AlarmConstantData.get());
        List<Integer> ids = new ArrayList<>();
        for (JobInfo job : jobScheduler.getAllPendingJobs()) {
            ids.add(job.getId());
            assertEquals(AlarmJobService.class.getName(), job.getService().getClassName());
            // Integer division by 1000 recovers the alarm id: 2812001 / 1000 = 2812.
            assertEquals(job.getId() / 1000, job.getExtras().getInt("alarm_id"));
            assertTrue(job.getExtras().getLong("timeout") >= 60 * 1000);
            assertTrue(job.getMinLatencyMillis() >= 60 * 1000 && job.getMinLatencyMillis() <= 24 * HOUR);
        }
        // Two instances per built-in record: 1318 and 2812 each get indices 000 and 001.
        assertEquals(new TreeSet<>(List.of(1318000, 1318001, 2812000, 2812001)), new TreeSet<>(ids));

        new InstanceJobScheduler().clearAllJobs(app);
        assertTrue(jobScheduler.getAllPendingJobs().isEmpty());
    }

    @Test
    public void answerMovesOnlyThatAlarmsJobsToItsNextWindow() {
        AlarmRecord am = AlarmConstantData.get().get(0);
        TestSupport.setWindow(am, -1, 5 * 3600);
        InstanceJobScheduler scheduler = new InstanceJobScheduler();
        scheduler.scheduleAllJobs(app, AlarmConstantData.get());
        List<JobInfo> pmBefore = TestSupport.jobsOf(app, 2812);
        long nextStart = am.getEarliestStart(Calendar.getInstance()).getTimeInMillis()
                - System.currentTimeMillis();
        // Before the answer, at least one AM job is due earlier than the next window's start,
        // because the current window is still open.
        assertTrue(TestSupport.jobsOf(app, am.id).stream().anyMatch(j -> j.getMinLatencyMillis() < nextStart));

        // Answering only AM must move all of its jobs to at least the next start, allowing one
        // second for elapsed time. PM job latencies must stay within five seconds of their earlier
        // values.
        scheduler.scheduleJobAnswer(app, am.id, AlarmConstantData.get());
        for (JobInfo job : TestSupport.jobsOf(app, am.id))
            assertTrue(job.getMinLatencyMillis() >= nextStart - 1000);
        List<JobInfo> pmAfter = TestSupport.jobsOf(app, 2812);
        assertEquals(pmBefore.size(), pmAfter.size());
        for (int i = 0; i < pmAfter.size(); i++)
            assertEquals(pmBefore.get(i).getMinLatencyMillis(), pmAfter.get(i).getMinLatencyMillis(), 5000);
    }

    @Test
    public void calcGivesOneInstancePerPeriodMovingPastOnesByWholeDays() {
        AlarmRecord record = record(8, 12, true);
        // now is 8:00 + 150 min = 10:30 in an 8–12 window with hourly periods. The 8, 9 and 10
        // o'clock slots have passed and move a whole day ahead (24, 25, 26 h after today's start),
        // while 11:00 stays at 3 h. That 11:00 instance has index 3, so jobId 7 * 1000 + 3 = 7003,
        // and its timeout equals the one-hour period.
        Calendar now = record.getTodayStart();
        now.add(Calendar.MINUTE, 150);
        Set<Instance> sorted = new TreeSet<>(new InstanceCalcUtil().calc(record, now));
        List<Long> times = new ArrayList<>();
        for (Instance instance : sorted)
            times.add(instance.time - record.getTodayStart().getTimeInMillis());
        assertEquals(List.of(3 * HOUR, 24 * HOUR, 25 * HOUR, 26 * HOUR), times);
        assertEquals(7003, sorted.iterator().next().jobId);
        assertEquals(HOUR, sorted.iterator().next().timeout);

        // Without repeat, calc yields a single instance for the same window and time.
        assertEquals(1, new InstanceCalcUtil().calc(record(8, 12, false), now).size());
    }

    @Test
    public void calcImmediateIsNullBeforeTheWindowAndInItsLastMinute() {
        AlarmRecord record = record(0, 0, true);
        // A window opening in an hour is not yet current, and one ending in 30 s falls inside its
        // last minute. Both give null.
        TestSupport.setWindow(record, 3600, 7200);
        assertNull(new InstanceCalcUtil().calcImmediate(record));
        TestSupport.setWindow(record, -3600, 30);
        assertNull(new InstanceCalcUtil().calcImmediate(record));
    }

    @Test
    public void windowCrossingMidnightEndsTheNextDay() {
        // An end hour before the start hour is taken on the next day: 22:00 to 02:00 is 4 hours.
        AlarmRecord record = record(22, 2, true);
        assertEquals(4 * HOUR, record.getTodayEnd().getTimeInMillis() - record.getTodayStart().getTimeInMillis());
    }

    @Test
    public void userIdIsTheLastUserIdSegmentOrNull() {
        // With userId in both the query and the fragment, the later fragment value b is returned.
        assertEquals("b", UrlParserUtil.getUserId("http://host/page?userId=a&x=1#userId=b"));
        assertNull(UrlParserUtil.getUserId("http://host/page?x=1"));
    }
}
