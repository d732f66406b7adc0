/*
 * Base fragment that turns on an options menu, builds it from the current MainActivity item's
 * provider, and hides or tints the menu items according to drawer state and branding.
 * onActivityCreated and onResume invalidate the menu so it is rebuilt, and onResume also registers
 * the fragment as the activity's content object. Menu selections are forwarded to the activity.
 * The menu methods cast the host to MainActivity.
 */
package com.brirotor.mkmapp.fragment;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.brirotor.mkmapp.R;
import com.brirotor.mkmapp.activity.MainActivity;
import com.brirotor.mkmapp.delegate.MKMAppDelegate;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.fragment.ContentFragment;

/**
 * Base class for fragments of this app.
 *
 * Provided for:
 *  - configuration of optionsMenu
 */

public class MKMFragment extends ContentFragment {

	
	/**
	 * Cast once per instance when the fragment is constructed, so the global delegate must already
	 * be an MKMAppDelegate by then.
	 */
	protected MKMAppDelegate delegate = (MKMAppDelegate)Delegate.inst();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        // Returns null, so subclasses call super and return their own view.
        return null;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().invalidateOptionsMenu();
	}

	@Override
	public void onResume() {
		super.onResume();
		if(getActivity() instanceof MainActivity)
			((MainActivity)getActivity()).setContentObject(this);
		getActivity().invalidateOptionsMenu();
	}
	
	/**
	 *  Configure options menu:
	 */	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MainActivity ma = (MainActivity)getActivity();
        // use menu of contentItem
		if (ma.getItem()!=null) {
			// An actionMenu value of -1 picks the default activity_main_actions menu, -2 inflates
			// nothing, and any other value is inflated as a menu resource.
			int m = ma.getItem().getProvider().actionMenu();
			if (m==-1)
				m = R.menu.activity_main_actions;
			if (m!=-2)
				inflater.inflate(m, menu);
		}

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Hides the menu items while the drawer is open and tints their icons
     * according to the branding.
     */
	@Override
    public void onPrepareOptionsMenu(Menu menu) {
		MainActivity ma = (MainActivity)this.getActivity();
		boolean open = ma.getDrawerLayout().isDrawerOpen(ma.getDrawerLeft());
        
		// Icons are white on dark branding and black otherwise; mutate keeps the colour filter
		// from changing shared drawables.
		int menuItemColor = delegate.getModel().darkBranding? Color.WHITE : Color.BLACK;
		for(int i = 0; i < menu.size(); i++) {
			MenuItem menuItem = menu.getItem(i);
			// Every item is hidden while the left drawer is open.
			menuItem.setVisible(!open);
			
			Drawable menuItemIcon = menuItem.getIcon();
			if(menuItemIcon != null)
				menuItemIcon.mutate().setColorFilter(menuItemColor, PorterDuff.Mode.SRC_IN);
		}
		
        super.onPrepareOptionsMenu(menu);
    }

    /**
	 * Take users selection from options menu
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The activity handles all menu actions; the default handling is used only when the
		// fragment is detached.
		if(getActivity() != null)
			return getActivity().onOptionsItemSelected(item);
		else
			return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Any permission result delivered to this fragment throws, so a subclass that requests
		// permissions has to override this method.
		throw new RuntimeException("onRequestPermission... not implemented");
	}

}
