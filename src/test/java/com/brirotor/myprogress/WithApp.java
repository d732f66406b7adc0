package com.brirotor.myprogress;

import org.junit.After;
import org.junit.Before;

/** Base of the tests that drive the app: a fresh app with its own stand-in server for each test. */
public abstract class WithApp {

    protected AppRun app;

    @Before
    public void startApp() throws Exception {
        app = AppRun.start();
    }

    @After
    public void closeApp() {
        app.close();
    }
}
