/*
 * Base class for screens that hide the action bar on creation. As a connect listener, it passes a
 * non-null connection result to the delegate's parseShibbProviders and ignores a null one.
 */
package com.brirotor.mkmapp.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import com.brirotor.mkmapp.fragment.listener.IConnectListener;

abstract public class LocationCodeActivity extends MKMActivity implements IConnectListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.hide();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * ->extend this on your calling activity
     */
    public void onConnected(String result) {
        if (result != null)
            this.delegate.parseShibbProviders(result);
    }

}
