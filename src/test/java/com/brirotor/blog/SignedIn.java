package com.brirotor.blog;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brirotor.mkmapp.model.menu.MenuItem;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.ContentProvider;
import com.brirotor.mkmbase.sync.SyncDelegate;
import com.brirotor.myprogress.AppRun;
import com.brirotor.myprogress.R;
import com.brirotor.myprogress.delegate.AppDelegate;

import java.util.Vector;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test helper for the blog and timesheet tests: the student signs in as a user does (AppRun) and
 * reaches the main screen; the modules' providers are those AppDelegate.setupContentProviders made.
 */
public final class SignedIn {

    private SignedIn() {
    }

    /** Launches the app, signs the student in and passes the welcome pages. */
    public static AppRun student() throws Exception {
        AppRun app = AppRun.start();
        app.signIn("student", "student-pass");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        app.press(R.id.skip_btn);
        // the last page's text finishes the welcome without a first sync
        tappable(app.current().getWindow().getDecorView(), R.id.text).performClick();
        app.settle();
        return app;
    }

    /** The provider of the given class as AppDelegate.setupContentProviders made it. */
    public static <T extends ContentProvider> T provider(Class<T> type) {
        for (ContentProvider p : Delegate.inst().getContentProviders()) {
            if (type.isInstance(p)) {
                return type.cast(p);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Taps the provider's entry in the left menu and returns the screen it shows. */
    public static <T extends Fragment> T open(AppRun app, ContentProvider provider, Class<T> screen) {
        for (MenuItem group : ((AppDelegate) Delegate.inst()).leftMenuItems()) {
            for (MenuItem item : group.getItems()) {
                if (item != null && item.getProvider() == provider) {
                    item.action();
                    app.settle();
                    return shown(app, screen);
                }
            }
        }
        throw new AssertionError("not in the menu: " + provider.name());
    }

    /** The content fragment of the given class on the main screen. */
    public static <T extends Fragment> T shown(AppRun app, Class<T> screen) {
        for (Fragment f : ((FragmentActivity) app.current()).getSupportFragmentManager().getFragments()) {
            if (screen.isInstance(f) && f.isVisible()) {
                return screen.cast(f);
            }
        }
        throw new AssertionError(screen.getSimpleName() + " not shown");
    }

    /** Runs the provider's sync jobs in the app's SyncDelegate, as a user-started sync does. */
    public static void sync(AppRun app, ContentProvider provider) {
        Vector<ContentProvider> providers = new Vector<>();
        providers.add(provider);
        SyncDelegate sync = new SyncDelegate();
        sync.sync((SyncDelegate.SyncProgressDelegate) app.current(), providers, null, true);
        AppRun.waitUntil(() -> !sync.isSyncInProgress());
        app.settle();
    }

    /** Taps a row of the list dialog showing last. */
    public static void choose(int row) {
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getListView()
                : ((android.app.AlertDialog) d).getListView();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /** The shown view with the id that reacts to a tap (pages of a pager share ids). */
    public static View tappable(View v, int id) {
        if (v.getId() == id && v.isShown() && v.hasOnClickListeners()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = tappable(g.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
