/*
 * Tests the notification path: AlarmJobService turning job extras into a posted reminder, the
 * close action's broadcast, and ImmediateScheduler posting only for records whose window is open
 * now. Job parameters are built reflectively from whichever public JobParameters constructor takes
 * 13 arguments. TestSupport restores any changed record windows after each test.
 */
package com.ixvera.emergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.os.Looper;
import android.os.PersistableBundle;

import org.robolectric.RuntimeEnvironment;

import com.ixvera.emergency.activity.MainActivity;
import com.ixvera.emergency.activity.NotificationHelper;
import com.ixvera.emergency.cons.AlarmConstantData;
import com.ixvera.emergency.scheduler.ImmediateScheduler;
import com.ixvera.emergency.service.AlarmJobService;

import java.lang.reflect.Constructor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf(app.getSystemService(NotificationManager.class));

    @After
    public void restoreRecords() {
        TestSupport.restoreRecords();
    }

    /**
     * Only job id 1 and the extras (fourth argument) are set; everything else is null, zero or
     * false. The timeout extra is left out when timeout is null. The method takes the first
     * constructor with 13 parameters, so a platform with no such constructor ends in the
     * AssertionError.
     */
    private static JobParameters params(int alarmId, Long timeout) throws Exception {
        PersistableBundle extras = new PersistableBundle();
        extras.putInt(AlarmJobService.KEY_ALARM_ID, alarmId);
        if (timeout != null)
            extras.putLong(AlarmJobService.KEY_TIMEOUT, timeout);
        Object[] args = {null, null, 1, extras, null, null, 0, false, false, false, null, null, null};
        for (Constructor<?> constructor : JobParameters.class.getConstructors())
            if (constructor.getParameterCount() == args.length)
                return (JobParameters) constructor.newInstance(args);
        throw new AssertionError("no JobParameters constructor");
    }

    @Test
    public void jobPostsItsAlarmsNotificationAndKeepsItsNextJobs() throws Exception {
        // 1318 is a built-in record id, so the service finds the record and posts with the 5000 ms
        // timeout. The test then expects that alarm's jobs to still be pending.
        Robolectric.setupService(AlarmJobService.class).onStartJob(params(1318, 5000L));
        Notification notification = notifications.getNotification(1318);
        assertEquals(5000, notification.getTimeoutAfter());
        assertFalse(TestSupport.jobsOf(app, 1318).isEmpty());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void jobWithoutTimeoutUsesTheDefaultAndMinusOnePostsNothing() throws Exception {
        AlarmJobService service = Robolectric.setupService(AlarmJobService.class);
        service.onStartJob(params(2812, null));
        // With no timeout extra, the posted timeout must equal the notify_default_timeout integer
        // resource.
        assertEquals(app.getResources().getInteger(R.integer.notify_default_timeout),
                notifications.getNotification(2812).getTimeoutAfter());
        // -1 matches no record, so the count stays at the single 2812 reminder.
        service.onStartJob(params(-1, 5000L));
        assertEquals(1, notifications.size());
    }

    @Test
    public void closeActionRemovesTheNotification() throws Exception {
        NotificationHelper.notify(app, 1318, true, 60000);
        // Sending the close action's PendingIntent queues the broadcast to
        // CloseNotificationReceiver. Idling the main looper delivers it before the assertion.
        notifications.getNotification(1318).actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notifications.getNotification(1318));
    }

    @Test
    public void immediateNotifiesOnlyInsideAKnownWindow() {
        // Record 0 is open from a second ago and record 1 opens only in an hour, so only 1318 may
        // post. The direct schedule calls with -1 and 9999 name no record and must add nothing.
        TestSupport.setWindow(AlarmConstantData.get().get(0), -1, 3600);
        TestSupport.setWindow(AlarmConstantData.get().get(1), 3600, 7200);
        ImmediateScheduler scheduler = new ImmediateScheduler();
        scheduler.scheduleAll(app, AlarmConstantData.get());
        scheduler.schedule(app, -1, AlarmConstantData.get());
        scheduler.schedule(app, 9999, AlarmConstantData.get());
        assertNotNull(notifications.getNotification(1318));
        assertEquals(1, notifications.size());
    }
}
