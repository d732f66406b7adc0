/*
 * Branded settings screen that sends the user to the branded onboarding screen, passing along the
 * provider and data values.
 */
package com.brirotor.myprogress.activity;

import android.content.Intent;
import android.os.Bundle;

import com.brirotor.mkmapp.activity.SettingsActivity;

public class MyprogressSettingsActivity extends  SettingsActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void toWelcome(String provider, String data) {
        Intent i = new Intent(this, MyprogressWelcomeActivity.class);
        i.putExtra("provider", provider);
        i.putExtra("data", data);
        startActivity(i);
        finish();
    }

}
