/*
 * Application subclass that sets up TrustKit from the network security configuration at startup,
 * then exposes the application instance and its resources through static getters. Both getters
 * return null until onCreate has run.
 */
package com.brirotor.mkmbase;

import android.app.Application;
import android.content.res.Resources;
import android.util.Log;

import com.datatheorem.android.trustkit.TrustKit;

public class MKMAndroidApplication extends Application {
    private static MKMAndroidApplication mInstance;
    private static Resources res;

    @Override
    public void onCreate() {
        super.onCreate();

        // initialize SSL handling
        try {
            TrustKit.initializeWithNetworkSecurityConfiguration(this);
        } catch(Exception e) {
            // A TrustKit setup failure is only logged, and startup carries on without stopping.
            Log.e("Startup", "TrustKitStartupIsue", e);
        }
        mInstance = this;
        res = getResources();
    }

    public static MKMAndroidApplication getInstance() {
        return mInstance;
    }

    public static Resources getResourses() {
        return res;
    }
}
