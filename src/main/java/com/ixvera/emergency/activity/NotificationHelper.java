/*
 * Builds and posts the reminder notification for one alarm id after looking up its record in
 * AlarmConstantData. When the id matches no record, nothing is posted. On API 26 and later it
 * creates the high-importance channel before each post and sets the timeout; earlier versions
 * build without a channel, so the timeout is not applied there. The tap intent and the close
 * intent both use the alarm id as request code, so each alarm keeps its own pair of intents.
 */
package com.ixvera.emergency.activity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ixvera.emergency.R;
import com.ixvera.emergency.cons.AlarmConstantData;
import com.ixvera.emergency.model.AlarmRecord;
import com.ixvera.emergency.service.AlarmJobService;
import com.ixvera.emergency.service.CloseNotificationReceiver;
import com.ixvera.emergency.util.AlarmRecordUtil;
import com.ixvera.emergency.util.CalendarStringUtil;

import java.util.Calendar;

/**
 * Posts the reminder of one alarm record. The notification id is the alarm id, so it can be
 * cancelled by that id.
 */
public class NotificationHelper {

    private static final String CHANNEL_ID = "questionnaire";

    public static void notify(Context context, int alarmId, boolean extra, long timeout) {
        // Unknown ids, such as -1 in NotificationTest, return here without touching the
        // notification manager.
        AlarmRecord record = AlarmRecordUtil.findId(alarmId, AlarmConstantData.get());
        if (record == null)
            return;

        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel whose id already exists does not add a second one, so calling
            // this on every post leaves a single channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.channel_name), NotificationManager.IMPORTANCE_HIGH));
            builder = new Notification.Builder(context, CHANNEL_ID).setTimeoutAfter(timeout);
        } else
            builder = new Notification.Builder(context);

        // A tap opens MainActivity; the close action asks CloseNotificationReceiver to cancel it.
        PendingIntent open = PendingIntent.getActivity(context, alarmId,
                new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Intent close = new Intent(context, CloseNotificationReceiver.class)
                .putExtra(AlarmJobService.KEY_ALARM_ID, alarmId);
        // FLAG_UPDATE_CURRENT makes an existing broadcast PendingIntent with the same request code
        // take this intent's alarm id extra.
        PendingIntent closeIntent = PendingIntent.getBroadcast(context, alarmId, close,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The text shows today's month and day through CalendarStringUtil, not the alarm's time.
        // Auto-cancel removes the notification when it is tapped.
        builder.setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(context.getString(R.string.notify_title, record.label))
                .setContentText(context.getString(R.string.notify_text,
                        CalendarStringUtil.formatMonthDay(Calendar.getInstance())))
                .setContentIntent(open)
                .setAutoCancel(true)
                .addAction(R.drawable.ic_notify, context.getString(R.string.action_close), closeIntent);
        // Posting under the alarm id replaces any reminder for the same alarm that is still shown,
        // instead of stacking a second one.
        manager.notify(alarmId, builder.build());
    }
}
