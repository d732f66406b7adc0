package com.brirotor.mkmapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.brirotor.mkmapp.activity.MainActivity;
import com.brirotor.mkmapp.model.menu.MenuItem;
import com.brirotor.myprogress.AppRun;
import com.brirotor.myprogress.R;
import com.brirotor.myprogress.WithApp;

import org.junit.Before;

import org.robolectric.shadows.ShadowDialog;

/**
 * Base of the main screen tests: the data's student signed in through the app's own start
 * (AppRun), past the welcome pages with a first sync, on the main screen; and the taps a user
 * makes there.
 */
abstract class MainScreen extends WithApp {

    MainActivity main;

    @Before
    public void openMainScreen() {
        main = (MainActivity) app.signInAndFinishWelcome("student", "student-pass", true);
        assertEquals(main.getString(R.string.SYNC_COMPLETE_OK), syncSummary()[0]);
        ShadowDialog.getLatestDialog().dismiss();
    }

    /** Title and message of the sync summary dialog showing now. */
    static String[] syncSummary() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no sync summary", d == null || !d.isShowing() ? null : d.findViewById(R.id.sync_title));
        return new String[] {((TextView) d.findViewById(R.id.sync_title)).getText().toString(),
                ((TextView) d.findViewById(R.id.sync_message)).getText().toString()};
    }

    /** The row of the list (the drawer's or the settings') whose menu item has this label. */
    static View row(Activity activity, ExpandableListView list, String label) {
        ExpandableListAdapter a = list.getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++) {
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                MenuItem item = (MenuItem) a.getChild(g, c);
                if (item != null && label.equals(item.getLabel())) {
                    list.expandGroup(g);
                    int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    View v = a.getChildView(g, c, false, null, list);
                    v.setTag(R.id.list, flat);
                    return v;
                }
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** Taps the drawer entry with this label. */
    static void tap(AppRun app, MainActivity main, String label) {
        ExpandableListView list = main.getMenuLeft().getView().findViewById(R.id.list);
        View row = row(main, list, label);
        list.performItemClick(row, (Integer) row.getTag(R.id.list), 0);
        app.settle();
    }
}
