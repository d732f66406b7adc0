/*
 * Hosts the dashboard pages in a ViewPager with a circle indicator, one page per Dashboard from
 * the DashboardDelegate content provider. Each reload() replaces the pager adapter and re-binds
 * the indicator. It runs on view creation, after every sync and after every update callback,
 * including those forwarded by DashboardPageFragment. The first view creation while the app's
 * initial-sync flag is set also starts a sync, and its completion comes back to syncComplete().
 */
package com.brirotor.dashboard.fragment;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brirotor.dashboard.R;
import com.brirotor.dashboard.adapter.DashboardPagerAdapter;
import com.brirotor.dashboard.delegate.DashboardDelegate;
import com.brirotor.dashboard.model.base.Dashboard;
import com.brirotor.mkmapp.activity.MainActivity;
import com.brirotor.mkmapp.delegate.MKMAppDelegate;
import com.brirotor.mkmapp.fragment.NotificationFragment;
import com.brirotor.mkmapp.transformer.DepthPageTransformer;
import com.brirotor.mkmbase.model.base.User;
import com.brirotor.mkmbase.sync.SyncDelegate;
import com.brirotor.mkmbase.sync.listener.ISyncCompleteListener;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;

public class PagedView extends NotificationFragment implements ISyncCompleteListener {

	View view;

	private ViewPager pager;
	private CirclePageIndicator indicator;
	private LayoutInflater inflater;

	private PagerAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Keeps this fragment instance across configuration changes, so its fields survive
		// activity recreation.
		setRetainInstance(true);

		this.inflater = inflater;
		view = this.inflater.inflate(R.layout.paged_view, container, false);

		pager = (ViewPager) view.findViewById(R.id.pager);
		pager.setPageTransformer(true, new DepthPageTransformer());

		indicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
		indicator.setFillColor(appDelegate.getModel().getUser().color("BrandingColour", Color.WHITE));

		// reload() uses both pager and indicator, so it must follow their lookups. The host
		// activity must be a MainActivity for the viewCreated call.
		reload();
		((MainActivity)getActivity()).viewCreated(this);

		MKMAppDelegate mkmApp = (MKMAppDelegate)appDelegate;
		// The flag is cleared before refresh(), so only one view creation starts the initial sync.
		if (mkmApp.isSyncOnInitial()) {
			mkmApp.setSyncOnInitial(false);
			refresh();
		}


		return this.view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void applyStyles() {
		super.applyStyles();

		User user = appDelegate.getModel().getUser();
		view.setBackgroundColor(user.color("BackgroundColour", "#dbdee2"));

	}

	@Override
	public void applySettings() {
		super.applySettings();
	}

	@Override
	public boolean onBackPressed() {
		return super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void updateComplete(String itemLabel, Object object) {
		super.updateComplete(itemLabel, object);
		reload();
	}
    
	private void refresh() {
		// The host activity must implement SyncDelegate.SyncProgressDelegate. This fragment is
		// passed as the listener, so completion arrives in syncComplete().
		SyncDelegate.SyncProgressDelegate syncProgressDelegate = (SyncDelegate.SyncProgressDelegate) getActivity();
		appDelegate.sync(syncProgressDelegate, this);
	}

	private void reload() {
		applySettings();
		// A new adapter each time makes the pager rebuild every page from the current dashboard
		// list. The indicator is re-bound afterwards so it follows the new adapter's page count.
		adapter = new DashboardPagerAdapter(this);
		pager.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		indicator.setViewPager(pager);
	}

	@Override
	public void syncComplete() {
		super.syncComplete();
		// The adapter already exists here once onCreateView has run reload().
		adapter.notifyDataSetChanged();

		reload();
	}

    /**
     * Equals the size of the dashboard list. The cast in dashboardDelegate() requires the content
     * provider to be a DashboardDelegate.
     */
    public int numPages() {
        return getDataProvider().size();
    }

    public List<Dashboard> getDataProvider() {
        return dashboardDelegate().dashboards();
    }

    public DashboardDelegate dashboardDelegate() {
        return (DashboardDelegate) getContentProvider();
    }
}
