package com.brirotor.blog;

import android.app.Dialog;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brirotor.mkmbase.model.ContentProvider;
import com.brirotor.myprogress.AppRun;

import org.robolectric.shadows.ShadowDialog;

/**
 * Test helper for the blog and timesheet tests, on the student's main screen (signed in with
 * AppRun.signInAndSkipWelcome): the screens the left menu opens and the list dialogs.
 */
public final class SignedIn {

    private SignedIn() {
    }

    /** Taps the provider's entry in the left menu and returns the screen it shows. */
    public static <T extends Fragment> T open(AppRun app, ContentProvider provider, Class<T> screen) {
        app.openMenuEntry(provider);
        return shown(app, screen);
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

    /** Taps a row of the list dialog showing last. */
    public static void choose(int row) {
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getListView()
                : ((android.app.AlertDialog) d).getListView();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }
}
