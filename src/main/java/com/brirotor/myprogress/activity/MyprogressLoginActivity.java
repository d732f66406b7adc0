/*
 * Branded login screen. onCreate builds the background, onLoggedIn picks the next screen, and
 * onResume reads a sign-in callback URI from the launching intent. A token found in that URI is
 * stored in the shared model and the keychain. The last user is loaded or created, and the login
 * fragment is told that the provider login succeeded or failed. After a successful login the user
 * goes to onboarding or straight to the main screen, depending on a per-user flag and a config
 * switch.
 */
package com.brirotor.myprogress.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirotor.mkmapp.activity.LoginActivity;
import com.brirotor.mkmapp.fragment.LoginFragment;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.User;
import com.brirotor.mkmbase.utils.BitmapUtils;
import com.brirotor.mkmbase.utils.Utils;
import com.brirotor.myprogress.R;

public class MyprogressLoginActivity extends LoginActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // background image
        View v = findViewById(R.id.layout);
        v.setBackgroundColor(delegate.productColor("product_loginBackground"));
        // An emulator is detected by "generic" in the device name; it gets the largest divisor, 4;
        // a normal phone gets 2, and a large screen gets 1 (full size).
        boolean isSimulator = Build.DEVICE.toLowerCase().contains("generic");
        int div = isSimulator ? 4 : !Utils.isLargeScreen(this) ? 2 : 1;
        Bitmap bitmap = BitmapUtils.getBitmapResource(this, R.drawable.sign_in_bg, div);
        ((ImageView) v.findViewById(R.id.bg)).setImageBitmap(bitmap);

        ((TextView) findViewById(R.id.msg_lbl)).setText(String.format(getString(R.string.LOGIN_DESC), getString(R.string.app_name)));
    }

    @Override
    protected void onLoggedIn() {
        String userID = delegate.getModel().getUser().getUserID();
        // Onboarding counts as done only when the stored preference is exactly "YES"; a missing
        // value means it has not played yet.
        Boolean welcomed = "YES".equals(Utils.retrieveUserPreference("welcomePlayed", userID));
        if(welcomed) {
            String s = Utils.retrieveUserPreference("syncOnLaunch", userID);
            // Sync-on-launch is set on the delegate before the main screen starts, so that screen
            // sees it during startup.
            if ("YES".equals(s)) delegate.setSyncOnInitial(true);
            toLoggedIn();
        } else {
            // Onboarding runs only when the config enables it; otherwise an unwelcomed user goes
            // straight to the main screen like a welcomed one.
            if (Utils.getConfigStringValue(this, "UsesOnBoarding")) {
                toWelcome();
            } else {
                String s = Utils.retrieveUserPreference("syncOnLaunch", userID);
                if ("YES".equals(s)) delegate.setSyncOnInitial(true);
                toLoggedIn();
            }
        }
    }

    private void toLoggedIn() {
        Intent i = new Intent(this, MyprogressMainActivity.class);
        i.putExtra("selectInitial", true);
        startActivity(i);
        finish();
    }

    private void toWelcome() {
        Intent i = new Intent(this, MyprogressWelcomeActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        Intent i = getIntent();
        String action = i.getAction();
        Uri data = i.getData();

        if (data != null) {
            String path = data.toString();
            // The token is everything after the 12-character marker; for ".../token?token=abc" the
            // substring starts after "=", giving "abc".
            if (path.contains("token?token=")) {
                delegate.getModel().token = path.substring(path.indexOf("token?token=") + 12);
                Utils.saveToKeychain("shibbToken", delegate.getModel().token);
                String userID = Utils.retrieveFromKeychain("key_lastUserID");
                User u = User.selectById(userID);
                // create db records if first login
                if (u == null) {
                    u = new User();
                    Delegate.inst().dbSession().getUserDao().insert(u);
                }
                delegate.getModel().setUser(u);
                ((LoginFragment)getSupportFragmentManager().findFragmentById(R.id.loginFragment)).loginProviderDidLogin();
            }
            // Same handling for the form with a slash, whose marker is 13 characters long; a URI
            // containing both markers would run both blocks.
            if (path.contains("token/?token=")) {
                delegate.getModel().token = path.substring(path.indexOf("token/?token=") + 13);
                Utils.saveToKeychain("shibbToken", delegate.getModel().token);
                String userID = Utils.retrieveFromKeychain("key_lastUserID");
                User u = User.selectById(userID);
                // create db records if first login
                if (u == null) {
                    u = new User();
                    Delegate.inst().dbSession().getUserDao().insert(u);
                }
                delegate.getModel().setUser(u);
                ((LoginFragment)getSupportFragmentManager().findFragmentById(R.id.loginFragment)).loginProviderDidLogin();
            }
            // The failure marker is checked on its own, so the fragment is told that the provider
            // login failed without any token being stored.
            if (path.contains("failure?reason=ShibbolethAuthFailure")) {
                ((LoginFragment)getSupportFragmentManager().findFragmentById(R.id.loginFragment)).loginProviderDidFail();
            }
        }
    }

}
