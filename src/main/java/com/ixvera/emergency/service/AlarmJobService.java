/*
 * Runs as a scheduled job that posts the notification for the alarm id in the job extras and then
 * asks InstanceJobScheduler to schedule the next notify job for that alarm. The timeout comes from
 * a KEY_TIMEOUT extra when present, otherwise from a default integer resource. The extra flag
 * tells NotificationHelper which source was used.
 */
package com.ixvera.emergency.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;

import com.ixvera.emergency.R;
import com.ixvera.emergency.activity.NotificationHelper;
import com.ixvera.emergency.cons.AlarmConstantData;
import com.ixvera.emergency.scheduler.InstanceJobScheduler;

public class AlarmJobService extends JobService {
    private static final String TAG = "AlarmJobService";
    public static final String KEY_ALARM_ID = "alarm_id";
    public static final String KEY_TIMEOUT = "timeout";
    @Override
    public boolean onStartJob(JobParameters params) {
        PersistableBundle extras = params.getExtras();
        if (extras.containsKey(KEY_ALARM_ID)) {
            int alarmId = extras.getInt(KEY_ALARM_ID);
            // ERROR_DEFAULT_ALARM_ID (-1) means nothing is posted or rescheduled.
            if (alarmId == AlarmConstantData.ERROR_DEFAULT_ALARM_ID)
                return false;
            long timeout = getResources().getInteger(R.integer.notify_default_timeout);
            boolean extra = false;
            // A timeout extra overrides the resource default and sets extra to true.
            if (extras.containsKey(KEY_TIMEOUT)) {
                timeout = extras.getLong(KEY_TIMEOUT);
                extra = true;
            }
            NotificationHelper.notify(this, alarmId, extra, timeout);
            InstanceJobScheduler instanceJobScheduler = new InstanceJobScheduler();
            instanceJobScheduler.scheduleJobNotify(this, alarmId, AlarmConstantData.get());
        }
        // Returning false tells the system the work finished inside this call, so no jobFinished
        // call is needed.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    private static int JOB_TASK = 10001;
}
