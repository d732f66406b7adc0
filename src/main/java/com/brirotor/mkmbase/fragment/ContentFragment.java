package com.brirotor.mkmbase.fragment;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.ContentProvider;

/**
 * Base of every screen fragment: knows the app delegate and the content provider it shows, and
 * applies the user's styles and settings each time it resumes.
 */
public class ContentFragment extends Fragment {

	protected Delegate appDelegate = Delegate.inst();
	protected ContentProvider contentProvider;

	public ContentProvider getContentProvider() {
		return contentProvider;
	}

	public void setContentProvider(ContentProvider contentProvider) {
		this.contentProvider = contentProvider;
	}

	@Override
	public void onResume() {
		super.onResume();
		applyStyles();
		applySettings();
	}

	/** Colours and fonts from the user's branding; empty here. */
	public void applyStyles() {
	}

	/** The user's settings; empty here. */
	public void applySettings() {
	}

	/** True when the fragment handled the back key itself. */
	public boolean onBackPressed() {
		return false;
	}

	/** A notification from the activity; data is null or a map of details. */
	public void updateComplete(String notificationName, Object data) {
	}

	public void syncComplete() {
	}

	public void syncAlreadyInProgress() {
	}

	/** A view the activity shows in its toolbar for this fragment; none here. */
	public View toolbarView() {
		return null;
	}
}
