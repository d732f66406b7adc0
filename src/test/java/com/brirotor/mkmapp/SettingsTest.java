/*
 * Tests the settings screen that the drawer header's button opens over the signed-in main screen.
 * Rows are found by their label text through MainScreen.row, and a row's toggle or setting button
 * is clicked directly. Preferences and keychain values are then read back for the signed-in user
 * ID. Dialogs a button raises are answered through the newest AlertDialog. Each test checks both
 * the screen it reaches and the state left behind, and after logout also the server's view of the
 * session.
 */
package com.brirotor.mkmapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.brirotor.mkmapp.activity.AboutActivity;
import com.brirotor.mkmapp.activity.SettingsActivity;
import com.brirotor.mkmapp.delegate.MKMAppDelegate;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.model.base.CohortMember;
import com.brirotor.mkmbase.utils.Utils;
import com.brirotor.myprogress.R;
import com.brirotor.myprogress.activity.MyprogressLoginActivity;
import com.brirotor.myprogress.activity.MyprogressSettingsActivity;
import com.brirotor.myprogress.activity.MyprogressWelcomeActivity;

import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen, opened from the drawer's header button. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends MainScreen {

    SettingsActivity settings;
    String userID;

    @Before
    public void setUp() throws Exception {
        // The signed-in user's ID keys the per-user preferences read back below.
        userID = Delegate.inst().getModel().getUser().getUserID();
        // R.id.button in the drawer's header view opens settings; settle returns that activity as
        // the current one.
        main.getMenuLeft().getView().findViewById(R.id.button).performClick();
        settings = (MyprogressSettingsActivity) app.settle();
    }

    private View row(int label) {
        // The label resource is resolved to text because MainScreen.row matches menu items by
        // their label string.
        return MainScreen.row(settings, settings.findViewById(R.id.list), settings.getString(label));
    }

    private void press(int label) {
        // setting_btn is the row's action button, distinct from the toggle on the on/off rows.
        row(label).findViewById(R.id.setting_btn).performClick();
    }

    private void answer(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        app.settle();
    }

    @Test
    public void switchesToggleTheirPreferences() {
        // It starts as YES, and each toggle click flips the stored string between YES and NO.
        assertEquals("YES", Utils.retrieveUserPreference("enablePullDownToSync", userID));
        row(R.string.ENABLE_PULL_DOWN_TO_SYNC).findViewById(R.id.toggle).performClick();
        assertEquals("NO", Utils.retrieveUserPreference("enablePullDownToSync", userID));
        row(R.string.ENABLE_PULL_DOWN_TO_SYNC).findViewById(R.id.toggle).performClick();
        assertEquals("YES", Utils.retrieveUserPreference("enablePullDownToSync", userID));
    }

    @Test
    public void privacyAboutAndReplayWelcomeButtons() {
        press(R.string.PRIVACY_POLICY);
        // The privacy policy opens outside the app as an ACTION_VIEW intent on the URL from
        // resources.
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse(settings.getString(R.string.PRIVACY_POLICY_URL)), web.getData());

        press(R.string.ABOUT);
        AboutActivity about = (AboutActivity) app.settle();
        WebView text = about.findViewById(R.id.webView);
        // The About page loads the delegate's aboutText into its WebView as data.
        assertEquals(((MKMAppDelegate) Delegate.inst()).aboutText(), shadowOf(text).getLastLoadData().data);

        press(R.string.REPLAY_WELCOME);
        assertEquals(MyprogressWelcomeActivity.class, app.settle().getClass());
        // Replaying the welcome pages also finishes settings.
        assertTrue(settings.isFinishing());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void submitUsageSendsTheLogThenResetsIt() {
        // Counted before pressing, so the comparison below covers only the events stored up to
        // now.
        int events = AppEvent.selectAllForCurrentUser().size();
        press(R.string.USAGE);
        answer(DialogInterface.BUTTON_POSITIVE);
        // The latest post to the test server's logs endpoint is the one just sent.
        List<Object> logs = app.server.posted("logs");
        Map<String, Object> sent = (Map<String, Object>) logs.get(logs.size() - 1);
        // The body's Details list carries one entry for each stored event.
        assertEquals(events, ((List<Object>) ((Map<String, Object>) sent.get("body")).get("Details")).size());
        // the log starts again with the events of the submission itself
        assertTrue(AppEvent.selectAllForCurrentUser().size() <= 3);
    }

    @Test
    public void logoutSyncsFirstThenEndsTheSession() throws Exception {
        // The token is kept to check afterwards that the server no longer accepts it.
        String token = Delegate.inst().getModel().token;
        press(R.string.LOGOUT);
        app.settle();
        // With the sync-before-sign-out setting untouched, logout first shows a successful sync
        // summary; closing it carries the logout on.
        assertEquals(settings.getString(R.string.SYNC_COMPLETE_OK), MainScreen.syncSummary()[0]);
        answer(DialogInterface.BUTTON_NEGATIVE);

        assertEquals(MyprogressLoginActivity.class, app.current().getClass());
        // The login screen learns it was reached by logout through an extra keyed by the LOGOUT
        // string.
        assertTrue(app.current().getIntent().getBooleanExtra(settings.getString(R.string.LOGOUT), false));
        assertFalse(Delegate.inst().isLoggedIn());
        // The password is wiped, while the last user ID is kept.
        assertNull(Utils.retrieveFromKeychain("key_password"));
        assertEquals(userID, Utils.retrieveFromKeychain("key_lastUserID"));
        HttpsURLConnection c = (HttpsURLConnection) new URL(app.server.root() + "/api/Users/Current").openConnection();
        c.setRequestProperty("Authorization", "Bearer " + token);
        // A 401 for the old token shows that the server session ended too.
        assertEquals(401, c.getResponseCode());
    }

    @Test
    public void logoutWithoutSyncWhenSyncBeforeSignOutIsOff() {
        // One click turns syncBeforeSignOut off.
        row(R.string.SYNC_BEFORE_SIGN_OUT).findViewById(R.id.toggle).performClick();
        assertEquals("NO", Utils.retrieveUserPreference("syncBeforeSignOut", userID));
        press(R.string.LOGOUT);
        // no sync: a sync before logout waits for its summary to be closed
        assertEquals(MyprogressLoginActivity.class, app.settle().getClass());
        assertFalse(Delegate.inst().isLoggedIn());
        // another user signs in on this device: the tutor already linked for the first is theirs too
        app.login("coordinator", "coordinator-pass");
        assertEquals(1, CohortMember.selectAllForUser("U3001", "Tutor_review").size());
    }
}
