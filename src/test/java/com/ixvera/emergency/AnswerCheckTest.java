/*
 * Tests QueryHelper.checkAnswer against an in-process QuestionnaireServer on port 8321. Before
 * each test, both default alarm records get a window from one second ago to five hours ahead, so
 * both count as open now. After each test the server stops and TestSupport undoes the window and
 * name changes. Each check waits for the background check threads before asserting on
 * notifications, pending jobs or stored preferences.
 */
package com.ixvera.emergency;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.ixvera.emergency.activity.NotificationHelper;
import com.ixvera.emergency.activity.QueryHelper;
import com.ixvera.emergency.cons.AlarmConstantData;
import com.ixvera.emergency.model.AlarmRecord;
import com.ixvera.emergency.scheduler.InstanceJobScheduler;

import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import questionnaire.QuestionnaireServer;

/** The answer check against the questionnaire stand-in, with both windows open now. */
@RunWith(RobolectricTestRunner.class)
public class AnswerCheckTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf(app.getSystemService(NotificationManager.class));
    /**
     * The first two constant records are taken as the AM and PM alarms, and the server's answer
     * names must match them.
     */
    private final AlarmRecord am = AlarmConstantData.get().get(0);
    private final AlarmRecord pm = AlarmConstantData.get().get(1);
    private QuestionnaireServer server;

    @Before
    public void startServer() throws Exception {
        server = new QuestionnaireServer();
        // Starting at -1 s puts now inside the window rather than at its edge.
        TestSupport.setWindow(am, -1, 5 * 3600);
        TestSupport.setWindow(pm, -1, 5 * 3600);
    }

    @After
    public void stopServer() {
        server.stop();
        TestSupport.restoreRecords();
    }

    private void check(String url) throws InterruptedException {
        QueryHelper.checkAnswer(app, url, AlarmConstantData.get());
        // checkAnswer returns before its network work is done, so assertions must wait for those
        // threads.
        TestSupport.joinAnswerChecks();
    }

    @Test
    public void answeredIsClearedAndMovedOnUnansweredIsNotified() throws Exception {
        server.record("u1", "AM");
        new InstanceJobScheduler().scheduleAllJobs(app, AlarmConstantData.get());
        // The AM reminder is posted first so that its removal after the answered check can be
        // observed.
        NotificationHelper.notify(app, am.id, true, 60000);
        check("http://localhost:8321/?userId=u1");
        assertNull(notifications.getNotification(am.id));
        assertNotNull(notifications.getNotification(pm.id));
        // This is the delay from now until the AM record's next start. Every rescheduled AM job
        // must wait at least that long, which shows the answer pushed them past today's open
        // window.
        long nextStart = am.getEarliestStart(Calendar.getInstance()).getTimeInMillis()
                - System.currentTimeMillis();
        List<JobInfo> amJobs = TestSupport.jobsOf(app, am.id);
        assertFalse(amJobs.isEmpty());
        for (JobInfo job : amJobs)
            assertTrue(job.getMinLatencyMillis() >= nextStart);
    }

    @Test
    public void statusWithoutTheRecordsNameCountsAsNotAnswered() throws Exception {
        server.record("u2", "PM");
        // The record is renamed after PM was recorded, so the server's status no longer carries
        // the record's name and the reminder is posted.
        pm.name = "EVE";
        check("http://localhost:8321/?userId=u2");
        assertNotNull(notifications.getNotification(pm.id));
    }

    @Test
    public void urlWithoutUserIdRemovesTheStoredOne() throws Exception {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        preferences.edit().putString("userId", "u3").commit();
        // A page URL without userId must delete the stored value rather than keep the old u3.
        check("http://localhost:8321/");
        assertFalse(preferences.contains("userId"));
    }
}
