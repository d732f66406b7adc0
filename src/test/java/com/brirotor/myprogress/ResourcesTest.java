package com.brirotor.myprogress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The build's resource pipeline: aapt's R and resources.ap_ reach the app under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void appResourcesLoad() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.brirotor.mkmbase.MKMAndroidApplication", app.getClass().getName());
        assertEquals("MyProgress", app.getString(R.string.app_name));
        View splash = LayoutInflater.from(app).inflate(R.layout.activity_splash, null);
        assertNotNull(splash.findViewById(R.id.img1));
    }
}
