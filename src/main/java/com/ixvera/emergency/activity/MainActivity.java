package com.ixvera.emergency.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixvera.emergency.R;
import com.ixvera.emergency.cons.AlarmConstantData;
import com.ixvera.emergency.scheduler.InstanceJobScheduler;

/**
 * Shows the questionnaire site and registers the reminder jobs. Each page that finishes loading
 * has its URL checked for the user's answers.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        new InstanceJobScheduler().scheduleAllJobs(this, AlarmConstantData.get());

        WebView webView = findViewById(R.id.web_view);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                QueryHelper.checkAnswer(MainActivity.this, url, AlarmConstantData.get());
            }
        });
        webView.loadUrl(getString(R.string.url_home));
    }
}
