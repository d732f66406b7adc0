/*
 * Base activity that registers itself with the shared app delegate and picks a dark or light theme
 * from the model's branding flag before the window is built. On every resume it restyles the
 * action bar. If a Dropbox sign-in was started, it also finishes that sign-in, stores the token
 * and opens a Dropbox file browser for a result under the request code DROPBOX. setTitle keeps
 * both title fields and the action bar title in step.
 */
package com.brirotor.mkmapp.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.ActionBar;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.brirotor.mkmapp.R;
import com.brirotor.mkmapp.delegate.MKMAppDelegate;
import com.brirotor.mkmbase.activity.MKMBaseFragmentActivity;
import com.brirotor.mkmbase.delegate.Delegate;

public abstract class MKMActivity extends MKMBaseFragmentActivity {

	public final static int DROPBOX = 567;


	public boolean isChild;
	protected MKMAppDelegate delegate;

	public CharSequence currentTitle;
    private CharSequence mTitle;



    @Override
    public void onCreate(Bundle savedInstanceState) {



		delegate = (MKMAppDelegate) Delegate.inst();
    	if (delegate != null) delegate.setContext(this);

		if (delegate.getModel()!=null && delegate.getModel().darkBranding) {
			setTheme(R.style.Theme_RMADark);
		} else {
			setTheme(R.style.Theme_RMA);
		}

        // Runs only after setTheme so the superclass builds the window with the chosen theme.
        super.onCreate(savedInstanceState);



		Intent intent = getIntent();
		// The flag is false when the launching intent carries no "isChild" extra.
		isChild = intent.getBooleanExtra("isChild", false);

        mTitle = getTitle();
		currentTitle = getTitle();

	}

	@Override
	protected void onResume() {
		super.onResume();

		applyStyles();

		if (delegate.isAuthenticatingDropbox()) {
			// The flag is cleared before anything else so a later resume does not try to finish
			// the same sign-in again.
			delegate.setAuthenticatingDropbox(false);

			DropboxAPI<AndroidAuthSession> dropboxApi = delegate.dropboxSession();
			if (dropboxApi!=null) {
				if (dropboxApi.getSession().authenticationSuccessful()) {
					// MANDATORY call to complete auth.
					// Sets the access token on the session
					try {
						dropboxApi.getSession().finishAuthentication();

						Delegate.inst().setDropboxToken(dropboxApi.getSession().getOAuth2AccessToken());

						// Show the file browser
						Intent browserIntent = new Intent(MKMActivity.this, DropboxBrowserActivity.class);
						// The browser's result comes back through onActivityResult with request
						// code DROPBOX (567).
						startActivityForResult(browserIntent, DROPBOX);

					} catch (IllegalStateException e) {
						Log.i("DbAuthLog", "Error authenticating", e);
					}
				}
			}
		}
	}

	protected void applyStyles() {
		ActionBar actionBar = this.getSupportActionBar();

		if (delegate.getModel().getUser()!=null) {

			// Falls back to the dark grey colour resource when the user has no BrandingColour
			// value.
			int color = delegate.getModel().getUser().color("BrandingColour", getResources().getColor(R.color.darkGrayColor));
			actionBar.setBackgroundDrawable(new ColorDrawable(color));
		}

		int screenLayout = getResources().getConfiguration().screenLayout;

		int screeSize = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setShowHideAnimationEnabled(false);


		// The mask keeps only the size bits, so large and xlarge screens show the home element
		// while small and normal screens hide it.
		actionBar.setDisplayShowHomeEnabled((screeSize==Configuration.SCREENLAYOUT_SIZE_LARGE || screeSize==Configuration.SCREENLAYOUT_SIZE_XLARGE));

		actionBar.setDisplayUseLogoEnabled(false);

		// ensure that there is no icon
		actionBar.setIcon(null);
	}

	@Override
	public void setTitle(CharSequence title) {
		mTitle = title;
		currentTitle = title;
		getSupportActionBar().setTitle(mTitle);
	}


	public void showSettings() {

	}

}
