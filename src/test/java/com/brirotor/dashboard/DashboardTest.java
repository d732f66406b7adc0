/*
 * Robolectric tests for the student's dashboards. Setup signs in, opens the Dashboard entry, syncs
 * from the toolbar and closes the summary dialog, so every test starts with two stored dashboards.
 * The tests check the stored rows, the pager's pages and which indicator dot is filled, and that a
 * later launch without the server still pages through the stored rows. Two helpers fill in what
 * Robolectric lacks: swipeLeft sends a drawn-out touch gesture and forces the pager to settle, and
 * filledDot reads back the circles drawn on a shadow canvas.
 */
package com.brirotor.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.brirotor.dashboard.delegate.DashboardDelegate;
import com.brirotor.dashboard.fragment.DashboardPageFragment;
import com.brirotor.dashboard.model.base.CompletionTarget;
import com.brirotor.dashboard.model.base.Dashboard;
import com.brirotor.dashboard.model.base.ReportWidget;
import com.brirotor.myprogress.AppRun;
import com.brirotor.myprogress.WithApp;
import com.brirotor.myprogress.activity.MyprogressMainActivity;
import com.viewpagerindicator.CirclePageIndicator;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;

/** The student's dashboards: the sync fetches them and the Dashboard screen pages through them. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends WithApp {

    /**
     * Kept from setup so each test finds the pager and indicator on this same activity.
     */
    private MyprogressMainActivity main;
    private DashboardDelegate dashboard;

    /** Signs the student in, opens the Dashboard from the menu and syncs from the toolbar. */
    @Before
    public void signInAndSync() {
        main = (MyprogressMainActivity) app.signInAndFinishWelcome("student", "student-pass", false);
        dashboard = AppRun.provider(DashboardDelegate.class);
        app.openMenuEntry(dashboard);
        // Sync is clicked as a toolbar menu item through the shadow; settle lets it finish and
        // show its summary.
        shadowOf(main).clickMenuItem(R.id.action_sync);
        app.settle();
        // the sync summary's OK
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        app.settle();
    }

    @Test
    public void syncFetchesTheStudentsDashboards() {
        // The dashboards come back as D-1 then D-2, in that order.
        assertEquals(2, dashboard.dashboards().size());
        Dashboard first = dashboard.dashboards().get(0);
        assertEquals("D-1", first.getDashboardID());
        ReportWidget widget = first.reportWidgetsList().get(0);
        assertEquals("Reflective practice log", widget.getAssessmentName());
        CompletionTarget target = widget.targetsList().get(0);
        // three asked for, one response of the student's on the server
        assertEquals(3, target.getResponsesValue());
        assertEquals(1, target.getCompletedValue());
        assertEquals("D-2", dashboard.dashboards().get(1).getDashboardID());
    }

    @Test
    public void pagesShowWidgetsAndTargetsAndTheDotsFollow() {
        ViewPager pager = main.findViewById(R.id.pager);
        CirclePageIndicator dots = main.findViewById(R.id.indicator);
        assertEquals(2, pager.getAdapter().getCount());
        ListView rows = page(pager, 0);
        assertEquals("Reflective practice log", ((TextView) rows.getChildAt(0).findViewById(R.id.title_lbl)).getText().toString());
        String target = ((TextView) rows.getChildAt(1).findViewById(R.id.label2)).getText().toString();
        // The label must show the completed count 1 and end with the responses value 3, the same
        // numbers the first test reads from the stored target.
        assertTrue(target, target.contains(": 1") && target.endsWith(": 3"));
        // On the first page the first dot is the filled one.
        assertEquals(0, filledDot(dots));

        swipeLeft(pager);
        // A swipe far enough to the left moves the pager to page 1 and the filled dot moves with
        // it.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Multi-source feedback", ((TextView) page(pager, 1).getChildAt(0).findViewById(R.id.title_lbl)).getText().toString());
        assertEquals(1, filledDot(dots));
    }

    /** The app started again over stored dashboards: its sync on launch empties and refills the pages. */
    @Test
    public void secondStartPagesThroughTheStoredDashboards() {
        // Quitting and then launching without a server means the pages can only come from the rows
        // the first sync stored.
        app.quit();
        MyprogressMainActivity again = (MyprogressMainActivity) AppRun.withoutServer().launch();
        ViewPager pager = again.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Reflective practice log", ((TextView) page(pager, 0).getChildAt(0).findViewById(R.id.title_lbl)).getText().toString());
    }

    private ListView page(ViewPager pager, int position) {
        // instantiateItem returns the page fragment for that position, whose view holds the list
        // of widget and target rows.
        DashboardPageFragment page = (DashboardPageFragment) pager.getAdapter().instantiateItem(pager, position);
        return page.getView().findViewById(R.id.list);
    }

    /** A finger drawn leftwards over most of the pager. */
    private void swipeLeft(ViewPager pager) {
        // Every event shares down time t; the move events come 10 ms apart.
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        // Starting at 90% of the width, ten moves of 7% end at 20%; for a 1000 px pager that is
        // 900 to 200 px, 700 px over 100 ms, lifted at 110 ms.
        float from = pager.getWidth() * 0.9f;
        float step = pager.getWidth() * 0.07f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from - i * step, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, from - 10 * step, y, 0));
        // The pager settles in computeScroll, which drawing a frame calls; Robolectric draws none.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Called after idling for a second so the scroller has reached its end and the pager takes
        // its new current item.
        pager.computeScroll();
        app.settle();
    }

    /** Which ring the indicator fills: the filled dot is drawn last, over the rings. */
    private static int filledDot(CirclePageIndicator dots) {
        // A bitmap as large as the indicator, so its draw call has a canvas to record onto.
        Canvas canvas = new Canvas(Bitmap.createBitmap(dots.getWidth(), dots.getHeight(), Bitmap.Config.ARGB_8888));
        dots.draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        // Circles are recorded in draw order, so the last one is the filled dot.
        int count = drawn.getCirclePaintHistoryCount();
        float filled = drawn.getDrawnCircle(count - 1).centerX;
        for (int i = 0; i < count - 1; i++) {
            // Returns the draw-order index of the ring whose centre lies within half a pixel of
            // the filled dot's centre.
            if (Math.abs(drawn.getDrawnCircle(i).centerX - filled) < 0.5f) {
                return i;
            }
        }
        // Returned when no ring lines up with the filled dot.
        return -1;
    }
}
