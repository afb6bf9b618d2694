/*
 * Shows a notification right away for one alarm when InstanceCalcUtil produces an immediate
 * instance for it, passing that instance's timeout, or for every record via scheduleAll.
 */
package com.ixvera.emergency.scheduler;

import android.content.Context;
import android.util.Log;

import com.ixvera.emergency.activity.NotificationHelper;
import com.ixvera.emergency.cons.AlarmConstantData;
import com.ixvera.emergency.model.AlarmRecord;
import com.ixvera.emergency.model.Instance;
import com.ixvera.emergency.util.AlarmRecordUtil;
import com.ixvera.emergency.util.CalendarStringUtil;
import com.ixvera.emergency.util.InstanceCalcUtil;

import java.util.Collection;

public class ImmediateScheduler {

    private static final String TAG = "ImmediateScheduler";

    public void scheduleAll(Context context, Collection<AlarmRecord> alarmRecordSet) {
        for (AlarmRecord record : alarmRecordSet) {
            schedule(context, record.id, alarmRecordSet);
        }
    }

    public void schedule(Context context, int alarmId, Collection<AlarmRecord> alarmRecordSet) {
        if (alarmId == AlarmConstantData.ERROR_DEFAULT_ALARM_ID)
            return;
        // The record is looked up in AlarmConstantData.get(), not in the passed collection, which
        // only drives the loop in scheduleAll.
        AlarmRecord record = AlarmRecordUtil.findId(alarmId, AlarmConstantData.get());
        if(record == null)
            return;

        InstanceCalcUtil instanceCalcUtil = new InstanceCalcUtil();
        Instance instance = instanceCalcUtil.calcImmediate(record);
        // A null instance means nothing is shown or logged.
        if (instance != null) {
            NotificationHelper.notify(context, alarmId, true, instance.timeout);
            Log.e(TAG, instance.jobId + " [" + CalendarStringUtil.format(instance.time)
                    + " ~ " + CalendarStringUtil.format(instance.time + instance.timeout) + "]");
        }
    }
}
