/*
 * Shows the app settings as a grouped menu and handles the button-type entries, including a
 * sign-out that can sync first. onCreate builds menu items from AppSettings and loads them into
 * the MenuListFragment. Button entries call back into onSettingBtn, and other entries go to the
 * shared delegate's onSetting. On sign-out, onSettingBtn reads the per-user "syncBeforeSignOut"
 * preference: on "YES" it starts a sync with this activity as progress delegate and completion
 * listener, and syncComplete then calls logout; otherwise logout runs at once. AsyncTaskLogout
 * reports to asyncTaskLogoutResult, which tells the delegate and restarts at the reset activity in
 * a cleared task.
 */
package com.brirotor.mkmapp.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.brirotor.mkmapp.R;
import com.brirotor.mkmapp.fragment.MenuListFragment;
import com.brirotor.mkmapp.fragment.listener.IMenuListener;
import com.brirotor.mkmapp.model.menu.MenuItem;
import com.brirotor.mkmapp.model.settings.AppSettings;
import com.brirotor.mkmbase.component.ProgressView;
import com.brirotor.mkmbase.model.SettingDef;
import com.brirotor.mkmbase.service.AsyncTaskLogout;
import com.brirotor.mkmbase.service.listener.IAsyncTaskLogoutListener;
import com.brirotor.mkmbase.sync.SyncDelegate;
import com.brirotor.mkmbase.sync.listener.ISyncCompleteListener;
import com.brirotor.mkmbase.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SettingsActivity extends MKMActivity implements IMenuListener, IAsyncTaskLogoutListener, SyncDelegate.SyncProgressDelegate, ISyncCompleteListener {

    private MenuListFragment menu;
    private AppSettings appSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        appSettings = new AppSettings();

        // The fragment is declared in the layout, so this lookup only finds it after
        // setContentView has run.
        menu = (MenuListFragment)getSupportFragmentManager().findFragmentById(R.id.menu_fragment);
        this.menu.setMenuListener(this);
        menu.getHeader().setVisibility(View.GONE);
        this.menu.setSettingsMode(true);
        this.menu.load(getSettingsItems(), false);

        this.setTitle(R.string.app_name);
    }

    @Override
    protected void applyStyles() {
        super.applyStyles();

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Turns each top-level SettingDef into a group MenuItem whose children are its nested items,
     * keeping the SettingDef on each child so handlers can read btnAction. For example, a group
     * holding a logout button and a toggle yields one group with two children bound to different
     * receivers.
     */
    private List<MenuItem> getSettingsItems() {
        Vector<SettingDef> settings = this.appSettings.items();
        List<MenuItem> settingItems = new ArrayList<MenuItem>();
        for(SettingDef sets : settings) {
            MenuItem mi = new MenuItem(sets.label);
            for (SettingDef as : sets.items) {
                MenuItem sItem;
                if (as.type == SettingDef.SETTING_TYPE.BUTTON) {

                    // The callback is given by name as a string, so renaming onSettingBtn means
                    // changing this string too.
                    sItem = new MenuItem(as.label, this, "onSettingBtn");
                } else {

                    sItem = new MenuItem(as.label, delegate, "onSetting");
                }
                sItem.setSettingDef(as);
                mi.getItems().add(sItem);
            }
            settingItems.add(mi);
        }

        return settingItems;
    }

    /**
     * Dispatches on the item's btnAction string, and an action matching none of the five checked
     * values does nothing. Each comparison puts the literal first, so a null btnAction falls
     * through without throwing.
     */
    public void onSettingBtn(final MenuItem item) {
        if ("replayWelcome".equals(item.getSettingDef().btnAction)) {
            // Forwards the "provider" and "data" extras of the intent that opened this screen;
            // either is null if it was not supplied.
            toWelcome(getIntent().getStringExtra("provider"), getIntent().getStringExtra("data"));
        } else if ("about".equals(item.getSettingDef().btnAction)) {
            startActivity(new Intent(SettingsActivity.this, AboutActivity.class));
        } else if ("logout".equals(item.getSettingDef().btnAction)) {

            // The preference is stored per user ID. Only the exact value "YES" triggers a sync
            // first; any other value, including null, signs out at once.
            final String shouldSync = Utils.retrieveUserPreference("syncBeforeSignOut", delegate.getModel().getUser().getUserID());
            if ("YES".equals(shouldSync)) {
                // Passing this activity as listener means syncComplete calls logout afterwards,
                // while syncError only shows a dialog and no sign-out follows.
                delegate.sync(SettingsActivity.this, this);
            } else {

                logout();
            }

        } else if ("submitUsage".equals(item.getSettingDef().btnAction)) {

            menu.onAppEventLogging();
        } else {
            if ("privacyPolicy".equals(item.getSettingDef().btnAction)) {

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(delegate.getContext().getString(R.string.PRIVACY_POLICY_URL)));
                startActivity(i);
            }
        }
    }

    //IAsyncTaskLogoutListener
    @Override
    public void asyncTaskLogoutResult(int responseCode, String responseString) {
        delegate.onLoggedOut();

        Intent intent = new Intent(SettingsActivity.this, delegate.getResetActivityClass());
        // CLEAR_TASK combined with NEW_TASK empties the current task before the reset activity
        // starts, so Back cannot return to screens of the signed-out session.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(getString(R.string.LOGOUT), Boolean.TRUE);
        startActivity(intent);
        finish();
    }

    //Syncing
    @Override
    public void syncAlreadyInProgress(final SyncDelegate delegate) {
        AlertDialog.Builder background = new AlertDialog.Builder(this);
        background.setTitle(getString(R.string.SYNC_IN_PROGRESS))
                .setMessage(getString(R.string.START_NEW_SYNC))
                .setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delegate.setSyncInProgress(false);
                    }
                })
                .show();
    }

    @Override
    public void syncError(final String errorMsg) {
        AlertDialog.Builder background = new AlertDialog.Builder(this);
        background.setTitle(getString(R.string.ERROR))
                .setMessage(errorMsg)
                .setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    @Override
    public void syncComplete() {

        logout();
    }

    @Override
    public void onMenuItemSelected(MenuItem menuItem) {

    }

    protected void toWelcome(String username, String pwd) {

    }

    private void logout() {

        AsyncTaskLogout asyncTask = new AsyncTaskLogout(SettingsActivity.this, SettingsActivity.this);
        asyncTask.execute();
    }

    // ProgessDelegate
    @Override
    public void syncProgessDelegateShow(String title, String status, String alertTitle) {
        showProgress(status, alertTitle, title, true);
    }

    @Override
    public void syncProgessDelegateSetProgress(float progress) {

    }

    @Override
    public void syncProgessDelegateSetMessage(String message) {
        // A null title keeps only the new message text on the shared ProgressView.
        ProgressView.showProgress(this, null, message);
    }

    @Override
    public void syncProgessDelegateHide() {
        hideProgress();
    }

    @Override
    public void syncProgressDelegateComplete() {

    }

    /**
     * The message and cancelable arguments are not used, and the return value is always null.
     */
    public View showProgress(String title, String message, String dialogTitle, boolean cancelable) {

        ProgressView.showProgress(this, dialogTitle, title);
        return null;
    }

    public void hideProgress() {

        ProgressView.hideProgress();
    }
}
