/*
 * Shows a full-screen splash with a link to AboutActivity, then opens MainActivity after a fixed
 * delay. If the About link was tapped first, the splash closes without opening MainActivity.
 */
package com.ixvera.emergency.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvera.emergency.R;

/**
 * Shows the splash screen for at least SHOW_TIME_MIN milliseconds, then opens MainActivity unless
 * the user has gone to AboutActivity or left the splash screen.
 */
public class SplashActivity extends Activity {

    /**
     * Static flag shared by the touch handler and the delayed task; onCreate resets it so a value
     * left by an earlier splash does not suppress MainActivity.
     */
    public static boolean isAbout;

    /**
     * 欢迎界面最短显示时间
     */
    private static final int SHOW_TIME_MIN = 4000;

    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        //实现全屏(api 16+)
        if(Build.VERSION.SDK_INT >= 16) {
            // API 21+ gets sticky immersive full screen with a stable layout; API 16–20 only hides
            // the status bar.
            getWindow().getDecorView().setSystemUiVisibility(
                    Build.VERSION.SDK_INT >= 21 ?
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            : View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        isAbout = false;

        ImageView image = findViewById(R.id.splash_image_view);

        final TextView actionAbout = findViewById(R.id.action_about);
        actionAbout.setMovementMethod(new LinkMovementMethod() {
            @Override
            public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
                // Acts only on finger release, so a single tap opens About once; super still
                // handles the touch for the link text.
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    isAbout = true;
                    Intent intent = new Intent(SplashActivity.this, AboutActivity.class);
                    startActivity(intent);
                }
                return super.onTouchEvent(widget, buffer, event);
            }
        });

        final long timeStart = System.currentTimeMillis();
        final Intent intent = new Intent(this, MainActivity.class);

        // After the delay, the task clears the flag instead of opening MainActivity when About was
        // opened; either way the splash finishes.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (isAbout)
                    isAbout = false;
                else
                    startActivity(intent);
                finish();
            }
        };
        handler = new Handler();
        // timeStart is taken just above, so the interval is near zero and the delay is about the
        // full 4000 ms, e.g. 3 ms elapsed gives a 3997 ms delay.
        long timeInterval = System.currentTimeMillis() - timeStart;
        if(timeInterval < SHOW_TIME_MIN) {
            handler.postDelayed(task, SHOW_TIME_MIN - timeInterval);
        } else
            handler.post(task);
    }

    @Override
    protected void onDestroy() {
        // A splash left before its time starts nothing later.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}
