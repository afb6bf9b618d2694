/*
 * Shows the about screen: on creation it only inflates the activity_about layout and does nothing
 * else.
 */
package com.ixvera.emergency.activity;

import android.app.Activity;
import android.os.Bundle;

import com.ixvera.emergency.R;

public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
