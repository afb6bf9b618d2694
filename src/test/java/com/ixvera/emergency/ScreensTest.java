/*
 * Drives the three activities under Robolectric, advancing the main looper's clock by hand. Splash
 * must open MainActivity only after four full seconds and then finish. A back press or a tap on
 * the about action must stop that delayed start. MainActivity is checked for registering
 * AlarmJobService jobs, for loading url_home, and for storing the userId from a finished page's
 * URL once the answer-check threads end.
 */
package com.ixvera.emergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.ixvera.emergency.activity.AboutActivity;
import com.ixvera.emergency.activity.MainActivity;
import com.ixvera.emergency.activity.SplashActivity;
import com.ixvera.emergency.service.AlarmJobService;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void splashStartsMainAfterFourSecondsAndFinishes() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // At three seconds nothing has started; the next second reaches the four-second delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void backOnSplashStartsNoMainLater() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        controller.get().onBackPressed();
        // The splash is destroyed after back, so idling the full four seconds must not produce a
        // queued start of MainActivity.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void aboutTapStartsAboutAndNoMain() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The view gets only an ACTION_UP event at (1, 1), which the test expects to start
        // AboutActivity.
        splash.findViewById(R.id.action_about).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // After the about tap the splash finishes, and its delayed MainActivity start must never
        // fire.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void mainRegistersRemindersAndLoadsThePage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<JobInfo> jobs = main.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertFalse(jobs.isEmpty());
        for (JobInfo job : jobs)
            assertEquals(AlarmJobService.class.getName(), job.getService().getClassName());
        WebView webView = main.findViewById(R.id.web_view);
        assertEquals(main.getString(R.string.url_home), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void finishedPageStoresItsUserId() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = main.findViewById(R.id.web_view);
        // Calling the installed client's onPageFinished directly hands a URL with userId=u7 to the
        // answer check.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://localhost:8321/?userId=u7");
        TestSupport.joinAnswerChecks();
        assertEquals("u7", PreferenceManager.getDefaultSharedPreferences(main).getString("userId", null));
    }
}
