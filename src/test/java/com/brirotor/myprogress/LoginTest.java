package com.brirotor.myprogress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.CohortMember;
import com.brirotor.mkmbase.model.base.User;
import com.brirotor.mkmbase.utils.Utils;
import com.brirotor.myprogress.activity.MyprogressLoginActivity;
import com.brirotor.myprogress.activity.MyprogressWelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
        assertEquals(4, user.mailboxesList().size());
        assertEquals("#1E5AA8", Utils.retrieveUserPreference("BrandingColour", "U1001"));
        assertEquals("Assessments", user.str("csAssessments"));
        assertEquals("30", Utils.retrieveUserPreference("syncDays", "U1001"));
        assertNotNull(Utils.getImage(shown, Delegate.inst().getModel().logoName));
        assertEquals("tutor", User.selectById("U2001").getUsername());
        assertEquals(1, CohortMember.selectAllForUser("U1001", "Tutor_review").size());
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
        assertEquals(shown.getString(R.string.msg_login_invalid_credentials), AppRun.message());
        assertEquals(null, Delegate.inst().getModel().getUser());
    }

    @Test
    public void forgottenPasswordSendsTheRequestAndShowsTheReply() {
        app.launch();
        app.connect("DEMO");
        AlertDialog dialog = openForgottenPassword();
        ((EditText) dialog.findViewById(R.id.forgottenPasswordService)).setText("DEMO");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        assertTrue(AppRun.messages().contains(app.current().getString(R.string.msg_missing_email_address)));
        assertEquals(0, app.server.posted("passwordResets").size());

        dialog = openForgottenPassword();
        ((EditText) dialog.findViewById(R.id.forgottenPasswordService)).setText("DEMO");
        ((EditText) dialog.findViewById(R.id.forgottenPasswordEmail)).setText("Sam.Student@university.example");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        assertEquals(app.current().getString(R.string.FORGOT_PASSWORD_SUCCESS, "Sam.Student@university.example"), AppRun.message());
        assertEquals(1, app.server.posted("passwordResets").size());

        dialog = openForgottenPassword();
        ((EditText) dialog.findViewById(R.id.forgottenPasswordService)).setText("DEMO");
        ((EditText) dialog.findViewById(R.id.forgottenPasswordEmail)).setText("nobody@university.example");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        assertEquals(app.current().getString(R.string.NO_MATCHING_EMAIL, "nobody@university.example"), AppRun.message());
    }

    private AlertDialog openForgottenPassword() {
        assertTrue(app.current().findViewById(R.id.forgottenPasswordLink).isShown());
        app.press(R.id.forgottenPasswordLink);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return (AlertDialog) d;
    }
}
