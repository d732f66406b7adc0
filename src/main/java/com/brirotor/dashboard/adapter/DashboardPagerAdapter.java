/*
 * Supplies a ViewPager with one new DashboardPageFragment per page, reading each page's Dashboard
 * by position from the PagedView's data provider and the page count from numPages().
 */
package com.brirotor.dashboard.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.brirotor.dashboard.fragment.DashboardPageFragment;
import com.brirotor.dashboard.fragment.PagedView;
import com.brirotor.dashboard.model.base.Dashboard;

public class DashboardPagerAdapter extends FragmentStatePagerAdapter {
    private PagedView view;

    public DashboardPagerAdapter(PagedView view) {
        super(view.getFragmentManager());

        this.view = view;
    }


    @Override
    public Fragment getItem(int position) {
        // The cast assumes every data provider entry below numPages() is a Dashboard.
        Dashboard dashboard = (Dashboard) view.getDataProvider().get(position);

        return new DashboardPageFragment(view, dashboard);
    }

    @Override
    public int getCount() {
        return view.numPages();
    }
}
