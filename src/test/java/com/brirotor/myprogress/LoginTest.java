/*
 * Drives the app through the inherited app field as a user would, then checks what reached the
 * server and the device. A first login is checked for what it stores in the database, preferences
 * and keychain. A wrong password must keep the form with an error dialog, and a failed
 * current-user request must still reach the welcome pages. The forgotten-password dialog is tried
 * three ways, and the institution sign-in is followed with browse making the browser's requests.
 */
package com.brirotor.myprogress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.CohortMember;
import com.brirotor.mkmbase.model.base.User;
import com.brirotor.mkmbase.utils.Utils;
import com.brirotor.myprogress.activity.MyprogressLoginActivity;
import com.brirotor.myprogress.activity.MyprogressWelcomeActivity;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Login with the stand-in server: the login chain, a refused password, the forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends WithApp {

    @Test
    public void firstLoginStoresTheUserAndWelcomes() {
        Activity shown = app.signIn("student", "student-pass");
        assertEquals(MyprogressWelcomeActivity.class, shown.getClass());

        User user = User.selectById("U1001");
        assertEquals(user.getId(), Delegate.inst().getModel().getUser().getId());
        assertTrue(user.hasRole("Student"));
        // These values come from the server's data for U1001 and show that its mailboxes,
        // branding, strings and sync days were stored.
        assertEquals(4, user.mailboxesList().size());
        assertEquals("#1E5AA8", Utils.retrieveUserPreference("BrandingColour", "U1001"));
        assertEquals("Assessments", user.str("csAssessments"));
        assertEquals("30", Utils.retrieveUserPreference("syncDays", "U1001"));
        assertNotNull(Utils.getImage(shown, Delegate.inst().getModel().logoName));
        // Other users and cohort links arrive with the same login, not only the signed-in user.
        assertEquals("tutor", User.selectById("U2001").getUsername());
        assertEquals(1, CohortMember.selectAllForUser("U1001", "Tutor_review").size());
        // The first body posted to devices carries the ANDROID_ID that AppRun writes into
        // Settings.Secure.
        assertEquals("5e1f0a2b3c4d6e7f", ((java.util.Map<?, ?>) app.server.posted("devices").get(0)).get("deviceId"));
        assertEquals("student-pass", Utils.retrieveFromKeychain("key_password"));
    }

    @Test
    public void wrongPasswordIsRefusedAndTheFormStays() {
        app.launch();
        app.connect("DEMO");
        Activity shown = app.login("student", "wrong");
        assertEquals(MyprogressLoginActivity.class, shown.getClass());
        assertTrue(shown.findViewById(R.id.loginPassword).isShown());
        assertEquals("Sign in", ((Button) shown.findViewById(R.id.login_button)).getText().toString());
        // AppRun.message reads the latest dialog only while it is still showing, so this also
        // proves the error dialog is open.
        assertEquals(shown.getString(R.string.msg_login_invalid_credentials), AppRun.message());
        assertEquals(null, Delegate.inst().getModel().getUser());
    }

    @Test
    public void aFirstLoginWhoseCurrentUserRequestFailsStillWelcomes() {
        app.launch();
        app.connect("DEMO");
        // AppRun's proxy selector sends requests starting with this address to a closed port, so
        // only the current-user request fails.
        app.refuse(app.server.root() + "/api/Users/Current");
        assertEquals(MyprogressWelcomeActivity.class, app.login("student", "student-pass").getClass());
        // The login still completes, but key_lastUserID is not stored in the keychain.
        assertNull(Utils.retrieveFromKeychain("key_lastUserID"));
    }

    @Test
    public void forgottenPasswordSendsTheRequestAndShowsTheReply() {
        app.launch();
        app.connect("DEMO");
        AlertDialog dialog = openForgottenPassword();
        ((EditText) dialog.findViewById(R.id.forgottenPasswordService)).setText("DEMO");
        // With a service code but no email, the app shows the missing-email message and posts
        // nothing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        // messages() checks every dialog still showing, not only the latest one.
        assertTrue(AppRun.messages().contains(app.current().getString(R.string.msg_missing_email_address)));
        assertEquals(0, app.server.posted("passwordResets").size());

        dialog = openForgottenPassword();
        ((EditText) dialog.findViewById(R.id.forgottenPasswordService)).setText("DEMO");
        ((EditText) dialog.findViewById(R.id.forgottenPasswordEmail)).setText("Sam.Student@university.example");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        assertEquals(app.current().getString(R.string.FORGOT_PASSWORD_SUCCESS, "Sam.Student@university.example"), AppRun.message());
        // A known address gives the success text formatted with that address, and exactly one
        // reset is posted.
        assertEquals(1, app.server.posted("passwordResets").size());

        dialog = openForgottenPassword();
        ((EditText) dialog.findViewById(R.id.forgottenPasswordService)).setText("DEMO");
        ((EditText) dialog.findViewById(R.id.forgottenPasswordEmail)).setText("nobody@university.example");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        assertEquals(app.current().getString(R.string.NO_MATCHING_EMAIL, "nobody@university.example"), AppRun.message());
    }

    @Test
    public void providerSignInOnANewDeviceGoesThroughTheBrowserToTheWelcomePages() throws Exception {
        app.launch();
        app.connect("DEMO");
        // The click is not followed by settle, so the browser intent it starts is read straight
        // from the application's started-activity queue.
        AppRun.tappable(app.current().getWindow().getDecorView(), R.id.button).performClick(); // Institution sign-in
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());

        // the browser's part: the sign-in page, its form posted, the redirect handed back to the app
        String[] page = browse(browser.getDataString(), null);
        // The sign-in page carries the redirect target in a hidden redirectUrl field, which both
        // posts send back.
        Matcher redirectUrl = Pattern.compile("name=\"redirectUrl\" value=\"([^\"]*)\"").matcher(page[0]);
        assertTrue(page[0], redirectUrl.find());
        String form = app.server.root() + "/mobileLogin";
        // A wrong password returns the form again with an error and no Location header, so nothing
        // goes back to the app.
        String[] refused = browse(form, "redirectUrl=" + URLEncoder.encode(redirectUrl.group(1), "UTF-8") + "&username=student&password=wrong");
        assertTrue(refused[0].contains("incorrect") && refused[0].contains("<form"));
        assertNull(refused[1]);
        String[] signedIn = browse(form, "redirectUrl=" + URLEncoder.encode(redirectUrl.group(1), "UTF-8") + "&username=student&password=student-pass");
        // The correct password's response holds the redirect in Location, which becomes the intent
        // a browser would fire.
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(signedIn[1]));
        // The manifest's matching activity is resolved and set as the component, since AppRun only
        // opens started intents that name one.
        ActivityInfo routed = app.current().getPackageManager().resolveActivity(back, 0).activityInfo;
        app.current().startActivity(back.setClassName(routed.packageName, routed.name));

        // settle opens that activity and follows the app to the welcome pages with the user signed
        // in.
        assertEquals(MyprogressWelcomeActivity.class, app.settle().getClass());
        assertEquals("U1001", Delegate.inst().getModel().getUser().getUserID());
    }

    /** Loads the page at url, or posts the form to it, as a browser does: gives the page and the redirect's Location. */
    private static String[] browse(String url, String form) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a 3xx reply's Location header can be returned to the
        // caller.
        c.setInstanceFollowRedirects(false);
        // A form turns the request into a POST of the urlencoded body; without one it is a GET.
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // An error status makes getInputStream throw IOException, failing the test; Location is
        // null when the reply has none.
        try (InputStream in = c.getInputStream()) {
            return new String[] {new String(in.readAllBytes(), StandardCharsets.UTF_8), c.getHeaderField("Location")};
        }
    }

    private AlertDialog openForgottenPassword() {
        assertTrue(app.current().findViewById(R.id.forgottenPasswordLink).isShown());
        app.press(R.id.forgottenPasswordLink);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return (AlertDialog) d;
    }
}
