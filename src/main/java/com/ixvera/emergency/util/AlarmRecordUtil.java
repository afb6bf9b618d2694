/*
 * Linear lookups over alarm records that return the first record whose id or name matches, or null
 * when none does.
 */
package com.ixvera.emergency.util;

import com.ixvera.emergency.model.AlarmRecord;

import java.util.Collection;

public class AlarmRecordUtil {
    public static AlarmRecord findId(int id, Collection<AlarmRecord> records) {
        for (AlarmRecord record : records) {
            if (record.id == id)
                return record;
        }
        return null;
    }

    public static AlarmRecord findName(String name, Collection<AlarmRecord> records) {
        for (AlarmRecord record : records) {
            // A record with a null name throws here; a null argument just matches nothing.
            if (record.name.equals(name))
                return record;
        }
        return null;
    }
}
