/*
 * Runs the splash-to-main start with a QuestionnaireServer on port 8321. It optionally feeds one
 * fetched page URL to MainActivity's answer check, then prints every active notification and
 * pending job. The server stops in finally, so the port is freed even when a step throws. NATIVE
 * graphics mode lets the bitmaps drawn from each activity's decor view hold real pixels.
 */
package com.ixvera.emergency;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.webkit.WebView;

import com.ixvera.emergency.activity.MainActivity;
import com.ixvera.emergency.activity.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import questionnaire.QuestionnaireServer;

/**
 * The app's start in its host, Robolectric; not a test. With the questionnaire stand-in running,
 * it launches SplashActivity, lets the 4 s pass so MainActivity opens, and writes each screen to
 * target/screen-*.png. Given -Dpage=URL, it plays the WebView's part: loads that URL from the
 * stand-in, reports the page it lands on to MainActivity's WebViewClient as finished, waits for the
 * answer check and prints what the app did. Run: mvn test -Dtest=Start [-Dpage=URL]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Routes Android log output to stdout, so app logs appear between the printed results.
        ShadowLog.stream = System.out;
        QuestionnaireServer server = new QuestionnaireServer();
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            screenshot(splash, "splash");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            // MainActivity is built from the intent the splash queued, so it starts as the
            // splash's delayed start would have started it.
            MainActivity main = Robolectric.buildActivity(MainActivity.class,
                    shadowOf(splash).getNextStartedActivity()).setup().get();
            screenshot(main, "main");

            String page = System.getProperty("page");
            if (page != null) {
                // HttpURLConnection follows redirects by default, so a /answer submission's 302
                // leads to the /?userId= page, and getURL reports that final address.
                HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
                System.out.println("Page " + page + ": HTTP " + connection.getResponseCode()
                        + ", landed on " + connection.getURL());
                WebView webView = main.findViewById(R.id.web_view);
                shadowOf(webView).getWebViewClient().onPageFinished(webView, connection.getURL().toString());
                TestSupport.joinAnswerChecks();
            }

            for (StatusBarNotification posted : main.getSystemService(NotificationManager.class).getActiveNotifications()) {
                Notification notification = posted.getNotification();
                System.out.println("Notification " + posted.getId() + ": "
                        + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                        + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                        + " (times out after " + notification.getTimeoutAfter() + " ms)");
            }
            for (JobInfo job : main.getSystemService(JobScheduler.class).getAllPendingJobs())
                System.out.println("Job " + job.getId() + ": alarm " + job.getExtras().getInt("alarm_id")
                        + " in " + job.getMinLatencyMillis() / 60000 + " min");
        } finally {
            server.stop();
        }
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so this relies on setup() having laid out
        // the window first.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screen-" + name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + name + ": " + file);
    }
}
