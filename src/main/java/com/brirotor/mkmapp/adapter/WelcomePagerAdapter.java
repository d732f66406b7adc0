/*
 * Supplies onboarding pages to a ViewPager, creating a WelcomePageFragment for each position from
 * the activity's data provider. Page count comes from the activity's numPages, and each page is
 * told the total and its own index.
 */
package com.brirotor.mkmapp.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.brirotor.mkmapp.activity.WelcomeActivity;
import com.brirotor.mkmapp.fragment.WelcomePageFragment;
import com.brirotor.mkmapp.model.welcome.OnboardingData;

public class WelcomePagerAdapter extends FragmentStatePagerAdapter {
    private WelcomeActivity activity;

    public WelcomePagerAdapter(WelcomeActivity activity) {
        super(activity.getSupportFragmentManager());
        this.activity = activity;
    }

    @Override
    public Fragment getItem(int position) {
        OnboardingData item = (OnboardingData) activity.getDataProvider().get(position);
        // Every call builds a fresh fragment, and FragmentStatePagerAdapter manages saving and
        // removing it.
        return new WelcomePageFragment(activity, item, getCount(), position);
    }

    @Override
    public int getCount() {
        return activity.numPages();
    }
}
