package com.brirotor.myprogress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.brirotor.mkmapp.delegate.MKMAppDelegate;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.utils.Utils;
import com.brirotor.myprogress.activity.MyprogressLocationCodeActivity;
import com.brirotor.myprogress.activity.MyprogressLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start chain: splash, location code (shortcode lookup, login providers), login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends WithApp {

    @Test
    public void launcherShowsLocationCodeScreen() {
        Activity shown = app.launch();
        assertEquals(MyprogressLocationCodeActivity.class, shown.getClass());
        assertTrue(shown.findViewById(R.id.locationField).isShown());
    }

    @Test
    public void locationCodeLeadsToLoginScreen() {
        app.launch();
        Activity shown = app.connect("DEMO");
        assertEquals(MyprogressLoginActivity.class, shown.getClass());
        assertTrue(shown.findViewById(R.id.loginUsername).isShown());
        assertEquals(app.server.root(), Utils.retrieveFromKeychain("key_serviceRoot"));
        assertEquals("DEMO", Utils.retrieveFromKeychain("key_location"));
        assertEquals("Institution sign-in", ((MKMAppDelegate) Delegate.inst()).getShibbProviders().get(0).buttonText);
    }

    @Test
    public void unknownLocationCodeShowsInvalidLocation() {
        app.launch();
        Activity shown = app.connect("NOWHERE");
        assertEquals(MyprogressLocationCodeActivity.class, shown.getClass());
        // The expected text is built from the same string resource with the typed code filled in,
        // so it has to name "NOWHERE".
        assertEquals(shown.getString(R.string.msg_invalid_location, "NOWHERE"), AppRun.message());
    }
}
