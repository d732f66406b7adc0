/*
 * Exercises the four item lists reached from the main screen's drawer. Each test changes stored
 * ItemSummary rows, taps the drawer entry, and drives the rows as a user does: a simulated
 * horizontal swipe uncovers a row's buttons, one is pressed, and any confirmation dialog is
 * answered. Each check then reads both the redrawn SwipeListView and the database; for the Outbox
 * it also reads the count badge on the action bar's sync item. Most helpers call app.settle first,
 * so fragments and adapters have caught up before any view is read.
 */
package com.brirotor.mkmapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.brirotor.mkmapp.fragment.ArchiveListFragment;
import com.brirotor.mkmapp.fragment.DraftsListFragment;
import com.brirotor.mkmapp.fragment.FavourtiesListFragment;
import com.brirotor.mkmapp.fragment.OutboxListFragment;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.ItemSummary;
import com.brirotor.mkmbase.model.base.ItemSummaryDao;
import com.brirotor.myprogress.R;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.handmark.pulltorefresh.library.PullToRefreshSwipeListView;

import java.util.Date;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The Drafts, Outbox, Archive and Favourites lists of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest extends MainScreen {

    private static ItemSummary assessment() {
        return ItemSummary.selectByIdAndType("A-100", "MyProgressIndividualAssessment");
    }

    private static ItemSummary msf() {
        return ItemSummary.selectByIdAndType("M-300", "MyProgressMsfAssessment");
    }

    /** The response's row, marked for deletion or not. */
    private static ItemSummary response() {
        // Queried by ItemID alone through the DAO; unique() gives null when no row matches.
        return Delegate.inst().dbSession().getItemSummaryDao().queryBuilder()
                .where(ItemSummaryDao.Properties.ItemID.eq("R-100-1")).unique();
    }

    private static void update(ItemSummary item, Consumer<ItemSummary> change) {
        // The change is made in memory and persisted only by update(), so the list screen opened
        // next reads it from the database.
        change.accept(item);
        item.update();
    }

    private Fragment content() {
        // The fragment in content_frame is the list now shown; its class tells which drawer entry
        // took effect.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private SwipeListView list() {
        return ((PullToRefreshSwipeListView) main.findViewById(R.id.pull_to_refresh_listview)).getRefreshableView();
    }

    private String rowTitle(int position) {
        app.settle();
        return ((TextView) list().getChildAt(position).findViewById(R.id.main_title_label)).getText().toString();
    }

    private boolean isEmpty() {
        app.settle();
        // Empty means both no rows in the adapter and the list's empty view actually visible.
        return list().getAdapter().getCount() == 0 && list().getEmptyView().getVisibility() == View.VISIBLE;
    }

    /** Slides the row aside, as a finger does, and presses the swipe button it shows. */
    private void swipeAndPress(int position, int button) {
        app.settle();
        SwipeListView list = list();
        View row = list.getChildAt(position);
        // The vertical centre of the row, so every touch event lands on that row.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down 10 px from the right edge, then moves leftwards in 40 px steps, then up at x 1: on
        // a 480-wide list the moves run 440, 400, … 40.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, list.getWidth() - 10, y, 0));
        for (int x = list.getWidth() - 40; x > 0; x -= 40) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 1, y, 0));
        app.settle();
        // A negative translation of the front layer shows the row slid left and uncovered its
        // buttons.
        assertTrue("row slid aside", list.getChildAt(position).findViewById(R.id.front).getTranslationX() < 0);
        // The row is looked up again after settling, since the list may have rebuilt its child
        // views.
        list.getChildAt(position).findViewById(button).performClick();
        app.settle();
    }

    /**
     * Presses one button of the newest dialog, for example DialogInterface.BUTTON_POSITIVE, then
     * settles so the list shows the choice.
     */
    private void answer(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        app.settle();
    }

    /** The outbox count on the action bar's sync item. */
    private String badge() {
        app.settle();
        TextView count = shadowOf(main).getOptionsMenu().findItem(R.id.action_sync).getActionView().findViewById(R.id.notif_count);
        // A hidden count is reported as no text at all, so callers compare against the number only
        // when it is shown.
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    private void tapRow(int position) {
        app.settle();
        list().getChildAt(position).findViewById(R.id.front).performClick();
        app.settle();
    }

    @Test
    public void draftsListDeletesAfterOk() {
        ItemSummary draft = assessment();
        draft.setDraft(true);
        // The deadline is three days ahead: 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms, computed as
        // a long through 3L.
        draft.setDeadline(new Date(System.currentTimeMillis() + 3L * 24 * 60 * 60 * 1000));
        draft.update();
        MainScreen.tap(app, main, "Drafts");
        assertEquals(DraftsListFragment.class, content().getClass());
        assertEquals("Reflective practice log", rowTitle(0));
        assertTrue(list().getChildAt(0).findViewById(R.id.deadlineImageView).isShown()); // in three days

        swipeAndPress(0, R.id.swipe_button1);
        // Cancelling first keeps the draft, which shows that deleting waits for OK.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Reflective practice log", rowTitle(0));
        swipeAndPress(0, R.id.swipe_button1);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(isEmpty());
        // The draft is gone from the database as well as from the list.
        assertNull(assessment());
    }

    @Test
    public void outboxCountsUnsentItemsDeletesAndOpensThem() {
        update(assessment(), i -> i.setCompleted(true));
        update(msf(), i -> i.setCompleted(true));
        MainScreen.tap(app, main, "Outbox");
        assertEquals(OutboxListFragment.class, content().getClass());
        // Both completed items count as unsent.
        assertEquals("2", badge());

        swipeAndPress(0, R.id.swipe_button1);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("1", badge());

        // The item left unsent is read from the database before the tap, to compare with the one
        // the main screen opens.
        String left = ItemSummary.selectCompleteAndUnsentItems().get(0).itemID();
        tapRow(0);
        assertEquals(left, main.getItem().getProvider().valueObjectSummary().itemID());
    }

    @Test
    public void archiveListUnarchivesAndMarksForDeletion() {
        // The flag is set directly, so the Archive list holds just this row.
        update(response(), i -> i.setArchived(true));
        MainScreen.tap(app, main, "Archive");
        assertEquals(ArchiveListFragment.class, content().getClass());
        assertEquals(response().getName(), rowTitle(0));

        swipeAndPress(0, R.id.swipe_button1);
        // The first button unarchives at once, with no dialog, and the row leaves the Archive
        // list.
        assertTrue(isEmpty());
        assertFalse(response().isArchived());

        // The row is archived again and the screen reopened, so the second button is tried on a
        // fresh list.
        update(response(), i -> i.setArchived(true));
        MainScreen.tap(app, main, "Archive");
        swipeAndPress(0, R.id.swipe_button2);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(isEmpty());
        // The row still exists but is flagged, so response() still finds it.
        assertTrue(response().getMarkedForDeletion());
    }

    @Test
    public void favouritesListUnfavouritesAndOpens() {
        update(assessment(), i -> i.setFavourite(true));
        update(msf(), i -> i.setFavourite(true));
        MainScreen.tap(app, main, "Favourites");
        assertEquals(FavourtiesListFragment.class, content().getClass());
        // Unfavouriting needs no confirmation; the count drops at once in both the list and the
        // database.
        swipeAndPress(0, R.id.swipe_button1);
        assertEquals(1, list().getAdapter().getCount());
        assertEquals(1, ItemSummary.selectFavouriteItems().size());

        String left = ItemSummary.selectFavouriteItems().get(0).itemID();
        tapRow(0);
        assertEquals(left, main.getItem().getProvider().valueObjectSummary().itemID());
    }
}
