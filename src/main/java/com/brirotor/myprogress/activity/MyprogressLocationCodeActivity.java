/*
 * Branded entry screen where the user enters a location code; once the base class reports a
 * connection, it opens the branded login screen and closes itself.
 */
package com.brirotor.myprogress.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirotor.mkmapp.activity.LocationCodeActivity;
import com.brirotor.myprogress.R;

public class MyprogressLocationCodeActivity extends LocationCodeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_location_code);

        // background image
        View v = findViewById(R.id.layout);
        // The colour comes from the product theme by key rather than from a resource.
        v.setBackgroundColor(delegate.productColor("product_loginBackground"));
        ImageView iv = ((ImageView) v.findViewById(R.id.bg));
        iv.setImageResource(R.drawable.sign_in_bg);

        ((TextView) findViewById(R.id.msg_lbl1)).setText(String.format(getString(R.string.CONNECT_DESC), getString(R.string.app_name)));
        ((TextView) findViewById(R.id.msg_lbl2)).setText(String.format(getString(R.string.LOGIN_DESC), getString(R.string.app_name)));

    }

    @Override
    public void onConnected(String location) {
        // The base class handles the connection first; only then does this screen move on to
        // login.
        super.onConnected(location);

        Intent i = new Intent(this, MyprogressLoginActivity.class);
        i.putExtra("selectInitial", true);
        startActivity(i);
        finish();
    }

}
