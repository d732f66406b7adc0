package com.brirotor.myprogress.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.brirotor.mkmapp.activity.SplashActivity;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.utils.BitmapUtils;
import com.brirotor.myprogress.R;
import com.brirotor.myprogress.delegate.AppDelegate;

/**
 * Branded splash screen that shows a full-size image and then, after a delay, opens the
 * location-code screen.
 */
public class MyprogressSplashActivity extends SplashActivity {

    private final Handler splashHandler = new Handler();
    private Runnable splashRunnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // create app delegates if necessary
        if( Delegate.inst() == null ) delegate = new AppDelegate();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        Bitmap bitmap = BitmapUtils.getBitmapResource(this, R.drawable.myprogress_splash, 1);
        ((ImageView) findViewById(R.id.img1)).setImageBitmap(bitmap);

        // When the LOGOUT extra is true the delay is zero, so a logout returns to the
        // location-code screen without showing the splash.
        boolean logout = getIntent().getBooleanExtra(getString(R.string.LOGOUT), false);
        delay(logout);
    }

    private void delay(boolean logout) {

        // The default length comes from the base SplashActivity.
        int time = SPLASH_DISPLAY_LENGHT;
        if (logout) {
            time = 0;
        }

        // The runnable is kept in a field so onDestroy can cancel it.
        splashRunnable = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent( MyprogressSplashActivity.this, MyprogressLocationCodeActivity.class);
                startActivity(intent);
                finish();
            }
        };
        splashHandler.postDelayed(splashRunnable, time);

    }

    @Override
    protected void onDestroy() {
        // Removing the pending runnable stops a splash closed early, for example with Back, from
        // still opening the next screen.
        if (splashRunnable != null) splashHandler.removeCallbacks(splashRunnable);
        super.onDestroy();
    }

}
