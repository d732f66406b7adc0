/*
 * Drives the student's Feedback mailbox end to end under Robolectric. Each test starts signed in
 * with Feedback opened from the menu, starts a sync from the action bar item, then checks the
 * stored ItemSummary rows and the rows that FeedbackListFragment draws. The helpers find the shown
 * fragment's pull-to-refresh list and read row titles and text views. A sync is either settled
 * fully with sync, or the main looper is stepped with syncSummary until the summary dialog
 * appears, so the state at the very end of a sync can be checked before the dialog is closed.
 */
package com.brirotor.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brirotor.feedback.delegate.FeedbackDelegate;
import com.brirotor.feedback.fragment.FeedbackListFragment;
import com.brirotor.mkmapp.delegate.FavouritesDelegate;
import com.brirotor.mkmapp.fragment.FavourtiesListFragment;
import com.brirotor.mkmbase.model.base.ItemSummary;
import com.brirotor.myprogress.AppRun;
import com.brirotor.myprogress.WithApp;
import com.brirotor.myprogress.activity.MyprogressMainActivity;
import com.handmark.pulltorefresh.library.PullToRefreshSwipeListView;

import java.util.ArrayList;
import java.util.List;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The student's Feedback mailbox: sync, the list, a tap on an item, favourites. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest extends WithApp {

    /**
     * Titles of the two feedback items from the test server; rows are found by matching these
     * against each row's main title label.
     */
    private static final String LOG = "Feedback on your reflective log";
    private static final String REVIEW = "Placement mid-point review";

    private MyprogressMainActivity main;
    private FeedbackDelegate feedback;

    /** Signs the student in and opens Feedback from the menu. */
    @Before
    public void signIn() {
        // The returned activity is cast to MyprogressMainActivity, and every options-menu click in
        // these tests goes through it.
        main = (MyprogressMainActivity) app.signInAndFinishWelcome("student", "student-pass", false);
        // The same delegate both opens the menu entry and is later asked for items(), so its items
        // show what the sync stored.
        feedback = AppRun.provider(FeedbackDelegate.class);
        app.openMenuEntry(feedback);
    }

    @Test
    public void syncFetchesTheFeedbackItemsIntoTheList() {
        // syncSummary is used instead of app.settle so the assertions run while the summary is
        // still showing, before it is dismissed.
        shadowOf(main).clickMenuItem(R.id.action_sync);
        Dialog summary = syncSummary();
        // the sync is over only when every item's feedback is in
        assertEquals(2, feedback.items().size());
        // Each item's name is the failure message, so a failed check names the item whose content
        // did not arrive.
        for (ItemSummary item : feedback.items()) {
            assertTrue(item.getName(), item.isContentReady());
        }
        // button2 is the dialog's negative button; closing the summary lets the list fragment
        // redraw before its rows are read.
        summary.findViewById(android.R.id.button2).performClick();
        app.settle();

        View log = row(FeedbackListFragment.class, LOG);
        assertEquals("Tom Tutor", text(log, R.id.optional_label_1));
        assertEquals("A clear account of the day. Next time say what you would do differently.", text(log, R.id.desc_label));
        View review = row(FeedbackListFragment.class, REVIEW);
        assertEquals("Cora Coordinator", text(review, R.id.optional_label_1));
        assertEquals("Good progress on the ward. Book your final review in good time.", text(review, R.id.desc_label));
    }

    @Test
    public void aFailedListStillFetchesTheFeedbackLeftBeforeTheSyncEnds() {
        sync();
        // Picks the reflective log from the items the first sync stored; get() fails the test if
        // it is absent.
        ItemSummary log = feedback.items().stream().filter(i -> i.getName().equals(LOG)).findFirst().get();
        log.setContentReady(false); // its feedback still to fetch
        // update() writes the reset flag to the database, so the next sync treats this item as
        // still needing its feedback.
        log.update();
        // From here the request that lists the mailbox's items is refused, so the next sync's list
        // step fails.
        app.refuse(app.server.root() + "/api/Mailboxes/MyProgressFeedback/Items?");

        shadowOf(main).clickMenuItem(R.id.action_sync);
        syncSummary();
        // The row is read again from the database, not from the in-memory log, to show that the
        // content fetch still ran despite the failed list.
        assertTrue(ItemSummary.selectByIdAndType(log.itemID(), log.getItemType()).isContentReady());
    }

    @Test
    public void aTapShowsTheFeedback() {
        sync();
        // R.id.front is the row's visible front layer; clicking it is a plain tap, unlike the
        // swipe buttons behind it.
        row(FeedbackListFragment.class, REVIEW).findViewById(R.id.front).performClick();
        app.settle();
        Dialog shown = ShadowDialog.getLatestDialog();
        // Title and message are looked up in the dialog window's decor view, where the alert
        // builds its own layout.
        assertEquals(REVIEW, text(shown.getWindow().getDecorView(), R.id.alertTitle));
        String message = text(shown.getWindow().getDecorView(), android.R.id.message);
        // Only the start and the end are checked, so whatever joins the sender to the text is left
        // free.
        assertTrue(message, message.startsWith("Cora Coordinator") && message.endsWith("Book your final review in good time."));
    }

    @Test
    public void aFavouritedItemShowsUnderFavourites() {
        sync();
        // performClick reaches the hidden swipe button directly, with no swipe gesture needed
        // first.
        row(FeedbackListFragment.class, LOG).findViewById(R.id.swipe_button1).performClick();
        app.settle();
        app.openMenuEntry(AppRun.provider(FavouritesDelegate.class));
        // Only the favourited item is listed; the review stays off Favourites.
        assertEquals(List.of(LOG), titles(FavourtiesListFragment.class));
    }

    /**
     * A full sync: settle runs the jobs to the summary, its negative button closes it, and a
     * second settle lets the list redraw.
     */
    private void sync() {
        shadowOf(main).clickMenuItem(R.id.action_sync);
        app.settle();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        app.settle();
    }

    /**
     * Runs the main looper one task at a time until the sync summary shows, so that what the
     * sync left is seen as it is then.
     */
    private static Dialog syncSummary() {
        // The dialog is checked before every task, so the loop stops on the first task that shows
        // the summary instead of running past it.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Sixty seconds of wall-clock time; an idle looper is waited on with short sleeps, since
        // sync work elsewhere may still post tasks.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing() && d.findViewById(R.id.sync_title) != null) {
                return d;
            }
            if (looper.isIdle()) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    // An interrupt fails the test instead of quietly ending the wait.
                    throw new AssertionError(e);
                }
            } else {
                looper.runOneTask();
            }
        }
        throw new AssertionError("no sync summary");
    }

    private ListView list(Class<? extends Fragment> screen) {
        // Searches every fragment the activity's manager holds; the first instance of the wanted
        // class supplies the list.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (screen.isInstance(f)) {
                return ((PullToRefreshSwipeListView) f.getView().findViewById(R.id.pull_to_refresh_listview)).getRefreshableView();
            }
        }
        throw new AssertionError("not shown: " + screen.getSimpleName());
    }

    private List<String> titles(Class<? extends Fragment> screen) {
        ListView list = list(screen);
        List<String> titles = new ArrayList<>();
        // Only the child views that are laid out now are read, not every row in the adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.main_title_label));
        }
        return titles;
    }

    private View row(Class<? extends Fragment> screen, String title) {
        ListView list = list(screen);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Titles must match exactly, and the first matching row is returned.
            if (title.equals(text(list.getChildAt(i), R.id.main_title_label))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static String text(View in, int id) {
        // A missing id or a view that is not a TextView throws, which fails the test.
        return ((TextView) in.findViewById(id)).getText().toString();
    }
}
