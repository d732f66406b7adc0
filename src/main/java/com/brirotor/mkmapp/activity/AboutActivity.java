/*
 * Shows HTML about text, supplied by the delegate, in a WebView, with no up arrow and no options
 * menu. The activity finishes when back is pressed.
 */
package com.brirotor.mkmapp.activity;

import android.os.Bundle;
import android.view.Menu;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;

import com.brirotor.mkmapp.R;

public class AboutActivity extends MKMActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_about);

        WebView webView = (WebView) findViewById(R.id.webView);
        // The text is passed directly as HTML content encoded as UTF-8, not loaded from a URL.
        webView.loadData(delegate.aboutText(), "text/html", "utf-8");
    }


    @Override
    protected void applyStyles() {
        super.applyStyles();

        ActionBar supportActionbar = getSupportActionBar();
        supportActionbar.setDisplayHomeAsUpEnabled(false);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown on this screen.
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
