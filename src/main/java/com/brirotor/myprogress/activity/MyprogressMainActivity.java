/*
 * Branded main screen that makes sure the app-wide delegate exists before the base setup runs. It
 * opens the branded settings screen with the current menu item's context.
 */
package com.brirotor.myprogress.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;

import com.brirotor.assessment.utils.Settings;
import com.brirotor.mkmapp.activity.MainActivity;
import com.brirotor.mkmapp.model.menu.MenuItem;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.ItemSummary;
import com.brirotor.myprogress.delegate.AppDelegate;

public class MyprogressMainActivity extends MainActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // create app delegates if necessary
        if (Delegate.inst() == null) {
            // This must happen before super.onCreate, because the base class reads the delegate
            // while setting up.
            delegate = new AppDelegate();
        }

        super.onCreate(savedInstanceState);

        // A builder with no detect or penalty options produces an empty policy, so this clears any
        // VM policy checks set earlier.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
    }

    @Override
    public void showSettings() {
        super.showSettings();
        Intent i = new Intent(this, MyprogressSettingsActivity.class);
        MenuItem item = getItem();
        // The settings screen receives the item's type and, only when a summary exists, its item
        // ID; Settings.SETTINGS is the request code that comes back to onActivityResult.
        i.putExtra("provider", item.getTypeID());
        ItemSummary dto = item.getProvider().valueObjectSummary();
        if (dto != null) {
            i.putExtra("data", dto.itemID());
        }
        startActivityForResult(i, Settings.SETTINGS);
    }
}
