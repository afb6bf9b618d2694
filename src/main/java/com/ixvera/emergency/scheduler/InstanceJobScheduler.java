/*
 * Turns alarm records into Instances, holds them in a static TreeSet sorted earliest first, and
 * mirrors that set into JobScheduler jobs that run AlarmJobService. Every scheduling path rebuilds
 * the set from all records starting at now. schedule then cancels all jobs and registers the set
 * in order. To reschedule one alarm, scheduleJob drops that alarm's instances and recalculates
 * them from a chosen earliest time. All access goes through one static lock; nested synchronized
 * blocks are fine because Java monitors are reentrant.
 */
package com.ixvera.emergency.scheduler;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;
import android.util.Log;

import com.ixvera.emergency.model.AlarmRecord;
import com.ixvera.emergency.model.Instance;
import com.ixvera.emergency.service.AlarmJobService;
import com.ixvera.emergency.util.AlarmRecordUtil;
import com.ixvera.emergency.util.CalendarStringUtil;
import com.ixvera.emergency.util.InstanceCalcUtil;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class InstanceJobScheduler {
    private static final String TAG = "InstanceJobScheduler";
    /**
     * Static, so it is shared by every InstanceJobScheduler; it lives only in memory, unlike the
     * persisted jobs.
     */
    private static TreeSet<Instance> instanceSet = new TreeSet<>();
    /**
     * count is checked after scheduling, so up to 51 jobs are registered per pass.
     */
    private static final int MAX_JOB_NUMBER = 50;
    private static Object lock = new Object();

    /**
     * 60,000 ms, the floor applied to a job's latency and timeout.
     */
    private final long MIN_INTERVAL =
            1 * 60 * 1000;

    public void clearAllJobs(Context context) {
        synchronized (lock) {
            instanceSet.clear();
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // cancelAll removes every job this app has scheduled, not only the ones this class
            // made.
            jobScheduler.cancelAll();
        }
    }

    private void setAllJobs(Context context, Collection<AlarmRecord> alarmRecordSet) {
        synchronized (lock) {
            // Cleared first so instances from earlier calculations do not pile up in the set.
            instanceSet.clear();
            for (AlarmRecord record : alarmRecordSet) {
                InstanceCalcUtil jobCalcUtil = new InstanceCalcUtil();
                instanceSet.addAll(jobCalcUtil.calc(record, Calendar.getInstance()));
            }
        }
    }

    public void scheduleAllJobs(Context context, Collection<AlarmRecord> alarmRecordSet){
        synchronized (lock) {
            setAllJobs(context, alarmRecordSet);
            schedule(context);
        }
    }

    public void scheduleJobNotify(Context context, int alarmId, Collection<AlarmRecord> alarmRecordSet) {
        synchronized (lock) {
            scheduleJob(context, alarmId, alarmRecordSet, Calendar.getInstance());
        }
    }

    public void scheduleJobAnswer(Context context, int alarmId, Collection<AlarmRecord> alarmRecordSet) {
        synchronized (lock) {
            AlarmRecord record = AlarmRecordUtil.findId(alarmId, alarmRecordSet);
            // An answered alarm is recalculated from its next start at or after now instead of
            // from now.
            if (record != null)
                scheduleJob(context, alarmId, alarmRecordSet, record.getEarliestStart(Calendar.getInstance()));
        }
    }

    private void scheduleJob(Context context, int alarmId, Collection<AlarmRecord> alarmRecordSet, Calendar earliest) {
        synchronized (lock) {
            Log.e(TAG, "Earliest Time: " + CalendarStringUtil.format(earliest));
            setAllJobs(context, alarmRecordSet);
            // Matches are collected and removed afterwards, because removing from the TreeSet
            // during the for-each loop would throw ConcurrentModificationException.
            Set<Instance> toRemove = new HashSet<>();
            for(Instance instance : instanceSet) {
                if (instance.alarmId == alarmId)
                    toRemove.add(instance);
            }
            instanceSet.removeAll(toRemove);
            AlarmRecord record = AlarmRecordUtil.findId(alarmId, alarmRecordSet);
            // An unknown id still schedules the other alarms' instances from setAllJobs, just
            // without this alarm.
            if(record == null) {
                schedule(context);
                return;
            }

            InstanceCalcUtil jobCalcUtil = new InstanceCalcUtil();
            Set<Instance> instances = jobCalcUtil.calc(record, earliest);
            instanceSet.addAll(instances);

            schedule(context);
        }
    }

    private void schedule(Context context){
        synchronized (lock) {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Cancelling first means jobs for instances no longer in the set cannot fire.
            jobScheduler.cancelAll();

            int count = 0;
            for (Instance instance : instanceSet) {
                // Now is read again for each instance, so later entries are measured against a
                // slightly later time.
                long nowTime = Calendar.getInstance().getTimeInMillis();

                long latency = instance.time - nowTime;
                long timeout = instance.timeout;
                // Example: a start 30 s away with a 2 h timeout gives latency 60,000 ms and
                // timeout 7,140,000 ms. A 90 s timeout becomes 30 s and is then raised to 60 s,
                // and a 30 s timeout stays unchanged and is then raised to 60 s.
                if (latency < MIN_INTERVAL) {
                    latency = MIN_INTERVAL;
                    if (timeout - MIN_INTERVAL > 0)
                        timeout -= MIN_INTERVAL;
                    if (timeout < MIN_INTERVAL)
                        timeout = MIN_INTERVAL;
                }

                Log.e(TAG, instance.jobId + " [" + CalendarStringUtil.format(nowTime + latency)
                        + " ~ " + CalendarStringUtil.format(nowTime + latency + timeout) + "]");

                PersistableBundle extras = new PersistableBundle();
                // The adjusted timeout and the alarm id travel to AlarmJobService in the job's
                // extras.
                extras.putLong(AlarmJobService.KEY_TIMEOUT, timeout);
                extras.putInt(AlarmJobService.KEY_ALARM_ID, instance.alarmId);

                // A deadline 100 ms after the minimum latency makes the job run at about the
                // target time even if the network constraint is not met. Persisted jobs survive a
                // reboot, and the linear backoff starts at 10 s when a job asks to be retried.
                JobInfo jobInfo = new JobInfo.Builder(instance.jobId, new ComponentName(context, AlarmJobService.class))
                        .setMinimumLatency(latency)
                        .setOverrideDeadline(latency + 100)
                        .setRequiresCharging(false)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPersisted(true)
                        .setBackoffCriteria(10 * 1000, JobInfo.BACKOFF_POLICY_LINEAR)
                        .setExtras(extras)
                        .build();
                jobScheduler.schedule(jobInfo);

                if (++count > MAX_JOB_NUMBER)
                    break;
            }
        }
    }
}
