/*
 * Base for splash screens: it hides the action bar on creation and returns false from
 * onCreateOptionsMenu, so no options menu appears. Subclasses share the fixed
 * SPLASH_DISPLAY_LENGHT value 2000.
 */
package com.brirotor.mkmapp.activity;

import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.ActionBar;

public abstract class SplashActivity extends MKMActivity {

    protected final int SPLASH_DISPLAY_LENGHT = 2000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar ab = getSupportActionBar();
        ab.hide();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }
}
