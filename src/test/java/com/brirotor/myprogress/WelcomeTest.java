package com.brirotor.myprogress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.brirotor.myprogress.activity.MyprogressMainActivity;
import com.brirotor.myprogress.activity.MyprogressWelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The welcome pages after the first login: page on, skip, finish; later logins skip them. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest extends WithApp {

    @Test
    public void pagesOnSkipAndFinishIntoMainThenLaterLoginsGoToMain() {
        Activity shown = app.signIn("tutor", "tutor-pass");
        assertEquals(MyprogressWelcomeActivity.class, shown.getClass());
        ViewPager pager = shown.findViewById(R.id.pager);
        assertEquals(7, pager.getAdapter().getCount());

        // the system recreates the screen, as on a configuration change: the pages come back
        pager = app.recreate().findViewById(R.id.pager);
        tap(pager, R.id.btn_right);
        assertEquals(1, pager.getCurrentItem());
        tap(pager, R.id.skip_btn);
        assertEquals(6, pager.getCurrentItem());
        assertEquals(View.INVISIBLE, page(pager).findViewById(R.id.skip_btn).getVisibility());

        // the storage permissions the app asks for are granted
        AppRun.allowStorage();
        tap(pager, R.id.title);
        assertEquals(MyprogressMainActivity.class, app.current().getClass());

        // the app started again: the stored login leads past the welcome pages
        app.quit();
        AppRun again = AppRun.withoutServer();
        assertEquals(MyprogressMainActivity.class, again.launch().getClass());
    }

    private static View page(ViewPager pager) {
        return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    private void tap(ViewPager pager, int id) {
        View v = page(pager).findViewById(id);
        assertTrue(v.isShown());
        v.performClick();
        app.settle();
    }
}
