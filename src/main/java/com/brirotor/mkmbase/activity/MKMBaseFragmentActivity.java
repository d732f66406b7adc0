/*
 * Base activity that keeps the shared Delegate pointed at the activity currently in the foreground
 * and routes saved instance state through it. The reference is set in onCreate, onStart and
 * onResume and cleared in onPause and onDestroy. It is cleared only while the delegate still
 * points at this activity, so a newer activity that has taken over is left in place. Subclasses
 * also get two error-dialog helpers and an updateComplete hook that does nothing here.
 */
package com.brirotor.mkmbase.activity;

import android.os.Bundle;
import android.os.PersistableBundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.brirotor.mkmbase.R;
import com.brirotor.mkmbase.component.ProgressView;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.utils.CrashReporter;

import java.util.Map;

public class MKMBaseFragmentActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Register the crash reporter to be used for logging unhandled exceptions
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));

        // Initialize activity reference
        Delegate.inst().setActivity(this);
        super.onCreate(savedInstanceState);

        // Restore state
        if (savedInstanceState != null) {
            // When the activity is recreated, onRestoreInstanceState also passes the same bundle
            // to the delegate, so restoreInstanceState must cope with being called twice.
            Delegate.inst().restoreInstanceState(savedInstanceState);
        }
    }

    @Override
    protected void onStart() {
        Delegate.inst().setActivity(this);
        super.onStart();
    }

    @Override
    protected void onResume() {
        Delegate.inst().setActivity(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        clearReferences();
        // Any progress indicator is hidden as the activity leaves the foreground, so it is not
        // left showing over another screen.
        ProgressView.hideProgress(true);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The delegate writes into the same bundle after the framework has saved its own state.
        super.onSaveInstanceState(outState);

        // Store state
        Delegate.inst().saveInstanceState(outState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);

        // Store state
        Delegate.inst().saveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // restore state
        Delegate.inst().restoreInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);

        // restore state
        Delegate.inst().restoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        clearReferences();
        super.onDestroy();
    }

    private void clearReferences(){
        MKMBaseFragmentActivity currentActivity = Delegate.inst().getActivity();
        // The equality check matters because an older activity's onDestroy can run after a newer
        // activity's onResume; without it, the new activity's reference would be wiped.
        if (currentActivity != null && currentActivity.equals(this))
            Delegate.inst().setActivity(null);
    }

    /**
     * Convenience overload that passes no extra info map.
     */
    public void updateComplete(String message) {
        updateComplete(message, null);
    }

    /**
     * Empty hook; subclasses override it to react to a finished update.
     */
    public void updateComplete(String message, Map<String,Object> info) {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Uses the localised ERROR string as the dialog title; the other overload lets the caller
     * supply its own title.
     */
    public void showError(String error) {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(getString(R.string.ERROR))
                .setMessage(error)
                .show();
    }

    public void showError(String title, String message) {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .show();
    }
}
