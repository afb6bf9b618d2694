/*
 * Cancels the notification whose id is the alarm id carried in the broadcast intent under
 * AlarmJobService's KEY_ALARM_ID.
 */
package com.ixvera.emergency.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixvera.emergency.cons.AlarmConstantData;

public class CloseNotificationReceiver extends BroadcastReceiver {
    private static final String TAG = "CloseNotificationReceiv";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without that extra, the id falls back to ERROR_DEFAULT_ALARM_ID, so cancel targets that
        // id instead.
        int alarm_id = intent.getIntExtra(AlarmJobService.KEY_ALARM_ID, AlarmConstantData.ERROR_DEFAULT_ALARM_ID);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(alarm_id);
        Log.e(TAG, "Close notification");
    }
}
