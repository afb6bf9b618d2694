/*
 * One planned occurrence of an alarm: job id, alarm id, start time and timeout in milliseconds.
 * Ordering is by time, then alarm id, then job id, then timeout, so a TreeSet holds the earliest
 * first and treats two instances as one only when all four fields match.
 */
package com.ixvera.emergency.model;

import java.io.Serializable;

public class Instance implements Serializable, Comparable {
    public int jobId;
    public int alarmId;
    public long time;
    public long timeout;

    @Override
    public int compareTo(Object o) {
        // Comparing with any non-Instance throws, so sorted collections must hold only Instance
        // objects.
        if (!(o instanceof Instance))
            throw new RuntimeException("对象不对");
        Instance other = (Instance) o;
        int retJobId = Integer.compare(this.jobId, other.jobId);
        int retAlarmId = Integer.compare(this.alarmId, other.alarmId);
        int retTime = Long.compare(this.time, other.time);
        int retTimeout = Long.compare(this.timeout, other.timeout);

        if (retTime != 0)
            return retTime;
        else if (retAlarmId != 0)
            return retAlarmId;
        else if (retJobId != 0)
            return retJobId;
        else if (retTimeout != 0)
            return retTimeout;
        else
            return 0;
    }
}
