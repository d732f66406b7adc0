package com.brirotor.assessment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.brirotor.assessment.delegate.AssessmentDelegate;
import com.brirotor.assessment.fragment.AssessmentListFragment;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.ContentProvider;
import com.brirotor.mkmbase.sync.SyncDelegate;
import com.brirotor.myprogress.AppRun;
import com.brirotor.myprogress.R;
import com.brirotor.myprogress.activity.MyprogressMainActivity;
import com.brirotor.myprogress.delegate.AppDelegate;
import com.fortysevendeg.swipelistview.SwipeListView;

import java.util.Vector;

import server.StandInServer;

/**
 * Test helper: the app signed in to the stand-in server as a user does it (AppRun), on its main
 * screen, with the assessment providers' sync jobs run as SyncDelegate runs them.
 */
final class AppSession {

    final AppRun run;
    final StandInServer server;
    final MyprogressMainActivity main;

    private AppSession(AppRun run) {
        this.run = run;
        this.server = run.server;
        this.main = (MyprogressMainActivity) run.current();
    }

    /** Launches the app, signs in as the given user of stubs/server/data.json and passes the welcome pages. */
    static AppSession signIn(String username, String password) throws Exception {
        AppRun run = AppRun.start();
        run.signIn(username, password);
        shadowOf(run.current().getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        run.press(R.id.skip_btn);
        // the last page's text finishes the welcome without a first sync
        tappable(run.current().getWindow().getDecorView(), R.id.text).performClick();
        run.settle();
        return new AppSession(run);
    }

    AssessmentDelegate provider(String mailboxType) {
        return (AssessmentDelegate) Delegate.inst().contentProviderWithMailbox(mailboxType);
    }

    /** Runs the sync jobs of the given provider, as a user-started sync does, to the end. */
    void sync(ContentProvider provider) {
        Vector<ContentProvider> list = new Vector<>();
        list.add(provider);
        SyncDelegate sync = new SyncDelegate();
        sync.sync(main, list, null, true);
        AppRun.waitUntil(() -> !sync.isSyncInProgress());
        run.settle();
    }

    /** Taps the provider's entry in the left menu. */
    void showList(ContentProvider provider) {
        AppDelegate appDelegate = (AppDelegate) Delegate.inst();
        appDelegate.menuItemForProvider(provider).action();
        run.settle();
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

    void close() {
        run.close();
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

    /** The shown view with the id that reacts to a tap (the welcome pages share ids). */
    private static View tappable(View v, int id) {
        if (v.getId() == id && v.isShown() && v.hasOnClickListeners()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = tappable(((ViewGroup) v).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
