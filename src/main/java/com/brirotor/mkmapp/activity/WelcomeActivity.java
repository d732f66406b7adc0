/*
 * Runs the onboarding pager: onCreate wires a ViewPager to WelcomePagerAdapter with a depth page
 * transformer and a circle indicator. The WelcomePageLIstener callbacks left, right and skip move
 * between pages, bounded by numPages, which counts the items from getDataProvider. done stores the
 * sync-on-initial choice on the delegate, then onDone records the welcome as played for the
 * current user.
 */
package com.brirotor.mkmapp.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brirotor.mkmapp.R;
import com.brirotor.mkmapp.adapter.WelcomePagerAdapter;
import com.brirotor.mkmapp.interfaces.WelcomePageLIstener;
import com.brirotor.mkmapp.model.welcome.OnboardingData;
import com.brirotor.mkmapp.transformer.DepthPageTransformer;
import com.brirotor.mkmbase.utils.Utils;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Vector;

public class WelcomeActivity extends MKMActivity implements WelcomePageLIstener {

    private ViewPager pager;
    private PagerAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar ab = getSupportActionBar();
        ab.hide();

        setContentView(R.layout.activity_welcome);

        // The lock depends on a boolean resource, so per-configuration resource folders decide
        // which devices stay in portrait.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setPageTransformer(true, new DepthPageTransformer());
        adapter = new WelcomePagerAdapter(this);
        pager.setAdapter(adapter);


        CirclePageIndicator titleIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
        titleIndicator.setViewPager(pager);
    }

    @Override
    protected void applyStyles() {
        super.applyStyles();


    }

    /**
     * Back steps to the previous page and only leaves the screen when already on the first page.
     */
    @Override
    public void onBackPressed() {
        if (pager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }

    public int numPages() {
        return getDataProvider().size();
    }

    /**
     * Builds a new empty Vector on each call, so with this body numPages returns 0.
     */
    public Vector<OnboardingData> getDataProvider() {

        return new Vector<OnboardingData>();
    }

    @Override
    public void left() {
        if (pager.getCurrentItem() > 0) {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }

    @Override
    public void right() {
        // The last index is numPages() - 1; with 4 pages, page 3 fails 3 < 3 and stays put.
        if (pager.getCurrentItem() < numPages() - 1) {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        }
    }

    @Override
    public void skip() {
        // Jumps straight to the last page index, for example index 3 when there are 4 pages.
        pager.setCurrentItem(numPages() - 1);
    }

    @Override
    public void done(boolean syncOnInitial) {
        delegate.setSyncOnInitial(syncOnInitial);
        onDone();
    }

    protected void onDone() {
        // Saved under the current user's ID, so each user sees the welcome flow separately.
        Utils.saveUserPreference("welcomePlayed", "YES", delegate.getModel().getUser().getUserID());
    }
}
