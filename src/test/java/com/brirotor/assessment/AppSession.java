package com.brirotor.assessment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.brirotor.assessment.delegate.AssessmentDelegate;
import com.brirotor.assessment.fragment.AssessmentListFragment;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.myprogress.R;
import com.brirotor.myprogress.WithApp;
import com.brirotor.myprogress.activity.MyprogressMainActivity;
import com.fortysevendeg.swipelistview.SwipeListView;

/**
 * Base of the assessment tests: the app signed in to the stand-in server as a user does it
 * (AppRun), on its main screen, and the taps on the assessment lists it shows.
 */
abstract class AppSession extends WithApp {

    MyprogressMainActivity main;

    /** Signs in as the given user of stubs/server/data.json and passes the welcome pages. */
    void signIn(String username, String password) {
        main = (MyprogressMainActivity) app.signInAndSkipWelcome(username, password);
    }

    static AssessmentDelegate provider(String mailboxType) {
        return (AssessmentDelegate) Delegate.inst().contentProviderWithMailbox(mailboxType);
    }

    /** What the main screen shows. */
    Fragment content() {
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Taps the first row of the mailbox list the main screen shows, and gives what opens. */
    Fragment tapFirstRow() {
        return tapListRow(0);
    }

    /** Taps the row at index of the mailbox list the main screen shows, and gives what opens. */
    Fragment tapListRow(int index) {
        assertTrue(content() instanceof AssessmentListFragment);
        SwipeListView list = find(content().getView(), SwipeListView.class);
        layout(list);
        list.getChildAt(list.getHeaderViewsCount() + index).findViewById(com.brirotor.mkmapp.R.id.front).performClick();
        return content();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return (T) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
