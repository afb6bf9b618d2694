/*
 * Turns an alarm record's daily window into Instances holding a job id, the alarm id, a trigger
 * time and the time left to the window end. calcImmediate gives one instance for now if now falls
 * inside today's window. calc gives the window start, or every periodic step for repeating
 * records, with each time moved forward to curTime.
 */
package com.ixvera.emergency.util;

import android.util.ArraySet;

import com.ixvera.emergency.model.AlarmRecord;
import com.ixvera.emergency.model.Instance;

import java.util.Calendar;
import java.util.Set;

public class InstanceCalcUtil {
    private static final String TAG = "InstanceCalcUtil";
    /**
     * calcImmediate returns null when no more than this one minute remains before the window end.
     */
    private static final long SYSTEM_DELAY_NOTIFY = 60L * 1000;

    public Instance calcImmediate(AlarmRecord record) {
        Calendar curTime = Calendar.getInstance();
        Calendar todayStart = record.getTodayStart();
        Calendar todayEnd = record.getTodayEnd();
        if (curTime.getTimeInMillis() - todayStart.getTimeInMillis() > 0
        && todayEnd.getTimeInMillis() - curTime.getTimeInMillis() > SYSTEM_DELAY_NOTIFY){
            Instance instance = new Instance();
            // Step 999 keeps the immediate job id apart from calc's ids, which count up from 0.
            instance.jobId = calcJobId(record.id, 999);
            instance.alarmId = record.id;
            instance.time = curTime.getTimeInMillis();
            instance.timeout = todayEnd.getTimeInMillis() - curTime.getTimeInMillis();
            return instance;
        }
        return null;
    }

    public Set<Instance> calc(AlarmRecord record, Calendar curTime) {
        Set<Instance> result = new ArraySet<>();
        Calendar todayStart = record.getTodayStart();
        Calendar todayEnd = record.getTodayEnd();
        int curJob = 0;
        for (long curTimeInMills = todayStart.getTimeInMillis();
             curTimeInMills < todayEnd.getTimeInMillis(); curTimeInMills += record.periodic, curJob++) {
            Instance instance = new Instance();
            instance.jobId = calcJobId(record.id, curJob);
            instance.alarmId = record.id;
            instance.time = curTimeInMills;
            instance.timeout = todayEnd.getTimeInMillis() - curTimeInMills;
            result.add(instance);
            if (!record.isRepeat)
                break;
        }

        for (Instance instance : result) {
            Calendar recordCal = Calendar.getInstance();
            recordCal.setTimeInMillis(instance.time);
            // For example, an 08:00 instance with curTime at 09:30 moves to 08:00 the next day,
            // while its timeout stays unchanged.
            while (recordCal.compareTo(curTime) < 0)
                recordCal.add(Calendar.DAY_OF_MONTH, 1);
            instance.time = recordCal.getTimeInMillis();
        }
        return result;
    }

    private int calcJobId(int alarmId, int curJobCount) {
        // For example, alarm 7 at step 3 gives job id 7003.
        return alarmId * 1000 + curJobCount;
    }
}
