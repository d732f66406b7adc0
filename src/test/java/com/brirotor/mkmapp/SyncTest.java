/*
 * Covers the ways a sync starts from the signed-in main screen, and the one way a session ends
 * during a sync. The last-synced date of the individual assessment mailbox is the yardstick: it
 * must move forward after a manual or background sync and stay put otherwise. A sync the user
 * starts ends in the summary dialog that MainScreen.syncSummary reads, while a background sync
 * shows none. A pull-down syncs only when the per-user enablePullDownToSync preference allows it,
 * and a revoked token sends the user back to login.
 */
package com.brirotor.mkmapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.utils.Utils;
import com.brirotor.myprogress.R;
import com.brirotor.myprogress.activity.MyprogressLoginActivity;

import com.handmark.pulltorefresh.library.PullToRefreshSwipeListView;

import java.net.URL;
import java.time.Duration;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Sync from the main screen: the action bar item, the pull-down, the background sync, a 401. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest extends MainScreen {

    String userID;

    @Before
    public void setUp() throws Exception {
        userID = Delegate.inst().getModel().getUser().getUserID();
    }

    private static Date lastSynced() {
        // This one mailbox stands for the whole sync; its date moves when a sync completes.
        return Delegate.inst().contentProviderWithMailbox("MyProgressIndividualAssessment").getMailbox().getLastSynced();
    }

    private void tapSync() {
        // Calls onOptionsItemSelected directly with the menu's sync item, then settles so the jobs
        // and the summary finish.
        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.action_sync));
        app.settle();
    }

    @Test
    public void syncItemRunsTheJobsAndShowsTheSummary() {
        Date before = lastSynced();
        tapSync();
        String[] summary = MainScreen.syncSummary();
        assertEquals(main.getString(R.string.SYNC_COMPLETE_OK), summary[0]);
        // Any number received but none sent, since nothing was completed before this sync.
        assertTrue(summary[1], summary[1].matches("(?s)Items received: \\d+\\s+Items sent: 0"));
        assertTrue(lastSynced().after(before));
    }

    private void pull(PullToRefreshSwipeListView view) {
        long t = SystemClock.uptimeMillis();
        // Pull gesture: down at y 5, then moves from 20 to 800 in 60 px steps (14 moves), then up
        // at 800.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
        for (int y = 20; y <= 800; y += 60) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 50, 800, 0));
        app.settle();
    }

    @Test
    public void pullDownSyncsOnlyWhenEnabled() {
        PullToRefreshSwipeListView list = main.findViewById(R.id.pull_to_refresh_listview);
        // Reset, so any dialog found later must come from this pull.
        ShadowDialog.reset();
        Utils.saveUserPreference("enablePullDownToSync", "NO", userID);
        // The fragment's onResume is run again after each change, so the pull-to-refresh setting
        // is read anew.
        main.getSupportFragmentManager().findFragmentById(R.id.content_frame).onResume();
        pull(list);
        assertNull(ShadowDialog.getLatestDialog());

        Utils.saveUserPreference("enablePullDownToSync", "YES", userID);
        main.getSupportFragmentManager().findFragmentById(R.id.content_frame).onResume();
        pull(list);
        assertEquals(main.getString(R.string.SYNC_COMPLETE_OK), MainScreen.syncSummary()[0]);
    }

    private void halfAnHourLater() {
        // Advances the main looper's clock by thirty minutes, running whatever falls due within
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        app.settle();
    }

    @Test
    public void backgroundSyncRunsEveryHalfHourWhenAutoSyncIsOn() {
        Date first = lastSynced();
        halfAnHourLater();
        // With autoSyncDown off, half an hour passes with the date unchanged.
        assertEquals(first, lastSynced());

        Utils.saveUserPreference("autoSyncDown", "YES", userID);
        // Any dialog found after this would have come from the background sync.
        ShadowDialog.reset();
        halfAnHourLater();
        assertTrue(lastSynced().after(first));
        assertNull("no summary for a background sync", ShadowDialog.getLatestDialog());
    }

    @Test
    public void unauthorisedReplyEndsTheSession() throws Exception {
        // the session ends on the server (its token revoked)
        HttpsURLConnection c = (HttpsURLConnection) new URL(app.server.root() + "/api/Authentication/Token").openConnection();
        // Revokes the token on the test server, authorising with that same token.
        c.setRequestMethod("DELETE");
        c.setRequestProperty("Authorization", "Bearer " + Delegate.inst().getModel().token);
        assertEquals(200, c.getResponseCode());

        tapSync();
        // The 401 during the sync sends the app to login and signs the user out.
        assertEquals(MyprogressLoginActivity.class, app.current().getClass());
        assertFalse(Delegate.inst().isLoggedIn());
        assertNull(Utils.retrieveFromKeychain("key_password"));
        // The service root and the last user ID remain; only the password is cleared.
        assertEquals(app.server.root(), Utils.retrieveFromKeychain("key_serviceRoot"));
        assertNotEquals(null, Utils.retrieveFromKeychain("key_lastUserID"));
    }
}
