package com.brirotor.myprogress.activity;

import android.content.Intent;

import com.brirotor.mkmapp.activity.WelcomeActivity;
import com.brirotor.mkmapp.model.welcome.OnboardingData;
import com.brirotor.mkmbase.utils.AttachmentUtils;
import com.brirotor.myprogress.R;

import java.util.Vector;

/**
 * Branded onboarding screen. It adds seven pages after any pages the base class provides. When the
 * user finishes, it goes to the main screen, but only if both storage permissions are granted.
 */
public class MyprogressWelcomeActivity extends WelcomeActivity {

    @Override
    public Vector<OnboardingData> getDataProvider() {
        Vector<OnboardingData> v = super.getDataProvider();
        OnboardingData d;

        // The user's "csAssessments_v", "csResponses_v" and "csFeedback_v" values are format
        // arguments; their order in each call must match the placeholders in that page's string.
        d = new OnboardingData(R.drawable.ob1, getString(R.string.ob1_title), String.format(getString(R.string.ob1_text), delegate.getModel().getUser().str("csAssessments_v")), getResources().getColor(R.color.ob1));
        v.add(d);
        d = new OnboardingData(R.drawable.ob2, getString(R.string.ob2_title), String.format(getString(R.string.ob2_text), delegate.getModel().getUser().str("csAssessments_v"), delegate.getModel().getUser().str("csResponses_v"), delegate.getModel().getUser().str("csFeedback_v")), getResources().getColor(R.color.ob2));
        v.add(d);
        d = new OnboardingData(R.drawable.ob3, String.format(getString(R.string.ob3_title), delegate.getModel().getUser().str("csAssessments_v")), String.format(getString(R.string.ob3_text), delegate.getModel().getUser().str("csAssessments_v")), getResources().getColor(R.color.ob3));
        v.add(d);
        d = new OnboardingData(R.drawable.ob4, getString(R.string.ob4_title), String.format(getString(R.string.ob4_text), delegate.getModel().getUser().str("csResponses_v"), delegate.getModel().getUser().str("csAssessments_v"), delegate.getModel().getUser().str("csFeedback_v")), getResources().getColor(R.color.ob4));
        v.add(d);
        d = new OnboardingData(R.drawable.ob5, getString(R.string.ob5_title), String.format(getString(R.string.ob5_text), delegate.getModel().getUser().str("csAssessments_v"), delegate.getModel().getUser().str("csResponses_v")), getResources().getColor(R.color.ob5));
        v.add(d);
        d = new OnboardingData(R.drawable.ob6, getString(R.string.ob6_title), String.format(getString(R.string.ob6_text), delegate.getModel().getUser().str("csAssessments_v")), getResources().getColor(R.color.ob6));
        v.add(d);
        // The last page takes no user values, so its text is used as-is.
        d = new OnboardingData(R.drawable.ob7, getString(R.string.ob7_title), getString(R.string.ob7_text), getResources().getColor(R.color.ob7));
        v.add(d);

        return v;
    }

    @Override
    protected void onDone() {

        // before moving on, make sure we have permissions to save files
        if (!AttachmentUtils.checkPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return;
        }
        if (!AttachmentUtils.checkPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return;
        }

        // Base completion logic runs first, before the main screen is started.
        super.onDone();

        Intent i = new Intent(this, MyprogressMainActivity.class);
        i.putExtra("selectInitial", true);
        // When this screen was opened from login these extras were never set, so null is passed
        // on; from settings they carry the provider and data values.
        i.putExtra("provider", getIntent().getStringExtra("provider"));
        i.putExtra("data", getIntent().getStringExtra("data"));
        startActivity(i);
        finish();
    }

}
