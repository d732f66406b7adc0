package com.brirotor.timesheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brirotor.blog.SignedIn;
import com.brirotor.mkmbase.model.base.ItemSummary;
import com.brirotor.myprogress.AppRun;
import com.brirotor.myprogress.WithApp;
import com.brirotor.timesheet.delegate.TimesheetDelegate;
import com.brirotor.timesheet.fragment.ApprovalFragment;
import com.brirotor.timesheet.fragment.TimesheetFragment;
import com.brirotor.timesheet.fragment.TimesheetListFragment;
import com.brirotor.timesheet.model.base.Placement;
import com.brirotor.timesheet.model.base.TimesheetEntry;
import com.brirotor.timesheet.model.base.UserPlacement;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The timesheet jobs, run from the student's main screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TimesheetTest extends WithApp {

    /**
     * Set again before each test; the tests read entries, placements and the database session
     * through it.
     */
    TimesheetDelegate timesheet;

    @Before
    public void signIn() {
        // Signs in past the welcome pages, and only then looks up the delegate.
        app.signInAndSkipWelcome("student", "student-pass");
        timesheet = AppRun.provider(TimesheetDelegate.class);
    }

    /** Taps a row (child -1: the group's header) of the screen's expandable list. */
    private void tap(Fragment screen, int group, int child) {
        // A group header is tapped to open its group, and a child row is tapped to pick a value.
        ExpandableListView list = screen.getView().findViewById(R.id.list_view);
        long packed = child < 0 ? ExpandableListView.getPackedPositionForGroup(group)
                : ExpandableListView.getPackedPositionForChild(group, child);
        // The flat position counts the rows of every expanded group above this one. With group 0
        // open and holding one child, group 1's header is at flat position 2.
        int flat = list.getFlatListPosition(packed);
        // `getChildAt` takes an index among the rows on screen, so the first visible position is
        // subtracted from the flat position.
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, list.getItemIdAtPosition(flat));
        app.settle();
    }

    /**
     * The date and time pickers are `android.app.AlertDialog` subclasses, so this presses their OK
     * button.
     */
    private void ok() {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
    }

    /** Adds an entry: placement row, activity row, today's date and, when asked, 1h30m. */
    private TimesheetFragment enter(int activity, boolean duration) {
        SignedIn.open(app, timesheet, TimesheetListFragment.class);
        shadowOf(app.current()).clickMenuItem(R.id.timesheet_add);
        app.settle();
        TimesheetFragment editor = SignedIn.shown(app, TimesheetFragment.class);
        // Opens the placement group and picks its first row.
        tap(editor, 0, -1);
        tap(editor, 0, 0);
        tap(editor, 1, -1);
        tap(editor, 1, activity);
        // Opens the date picker; OK accepts the date it starts with, which is today.
        tap(editor, 2, -1);
        ok();
        if (duration) {
            tap(editor, 3, -1);
            ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(1, 30);
            ok();
        }
        return editor;
    }

    private ItemSummary onlyEntry() {
        List<ItemSummary> entries = timesheet.items();
        // Fails unless exactly one entry exists, so leftover or duplicate entries are caught.
        assertEquals(1, entries.size());
        return entries.get(0);
    }

    @Test
    public void syncLoadsPlacementsWithLocationsActivitiesAndMentors() {
        app.sync(timesheet);

        UserPlacement mine = timesheet.getUserPlacement();
        assertEquals(1, mine.getPlacements().size());
        Placement placement = mine.getPlacements().get(0);
        assertEquals("P-1-2025", placement.getUniqueID());
        // The map key "P-1" is the placement's id, which is not the same as its unique ID
        // "P-1-2025".
        assertEquals(2, timesheet.getPlacementLocations().size());
        assertEquals("City Hospital, Ward 5", timesheet.getPlacementLocations().get(0).get("P-1").getName());
        assertEquals(2, mine.activitiesList().size());
        assertEquals("Maria Mentor", placement.mentorsList().get(0).getName());
    }

    @Test
    public void entryIsAddedListedAndEdited() {
        app.sync(timesheet);
        enter(0, true);
        app.press(R.id.action_btn); // Save

        ItemSummary summary = onlyEntry();
        assertEquals("City Hospital, Ward 5", summary.getName());
        // The summary text ends with the duration and the activity name.
        assertTrue(summary.getOptionalText1().endsWith("01h30m Direct patient care"));
        TimesheetListFragment list = SignedIn.shown(app, TimesheetListFragment.class);
        assertEquals(1, list.getDataProvider().size());

        // Tapping the row's front view opens the saved entry in the editor again.
        AppRun.tappable(list.getView(), R.id.front).performClick();
        app.settle();
        TimesheetFragment editor = SignedIn.shown(app, TimesheetFragment.class);
        tap(editor, 1, -1);
        tap(editor, 1, 1); // a study day, no duration
        ExpandableListView rows = editor.getView().findViewById(R.id.list_view);
        // The duration group's header is built through the adapter so that its title can be read
        // after the activity changes.
        View durationRow = rows.getExpandableListAdapter().getGroupView(3, false, null, rows);
        assertEquals("No duration is needed for this Activity type", ((TextView) durationRow.findViewById(R.id.titleLabel)).getText().toString());
        app.press(R.id.action_btn);

        TimesheetEntry edited = (TimesheetEntry) TimesheetEntry.selectById(timesheet.dbSession(), onlyEntry().itemID());
        assertEquals("Study day", edited.getActivity().getName());
        // Switching to a study day clears the duration that was saved before.
        assertEquals(null, edited.getDuration());
    }

    @Test
    public void aDatePickedBeforeThePlacementAndActivityIsKept() {
        app.sync(timesheet);
        SignedIn.open(app, timesheet, TimesheetListFragment.class);
        shadowOf(app.current()).clickMenuItem(R.id.timesheet_add);
        app.settle();
        TimesheetFragment editor = SignedIn.shown(app, TimesheetFragment.class);
        // Here the date is picked first, before the placement and activity are chosen.
        tap(editor, 2, -1);
        ok(); // today
        tap(editor, 0, -1);
        tap(editor, 0, 0);
        tap(editor, 1, -1);
        tap(editor, 1, 1); // a study day, no duration
        app.press(R.id.action_btn); // Save

        TimesheetEntry saved = (TimesheetEntry) TimesheetEntry.selectById(timesheet.dbSession(), onlyEntry().itemID());
        // The dates are compared by day only, so the time of day that was saved does not matter.
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), new SimpleDateFormat("yyyyMMdd").format(saved.getDateOccurred()));
    }

    /** Approves the saved entry with a mentor the student adds by name and email. */
    private void approveWithNewMentor(String name, String email) {
        app.press(R.id.action_btn); // approve
        ApprovalFragment approval = SignedIn.shown(app, ApprovalFragment.class);
        tap(approval, 0, -1); // the placement at City Hospital
        // The shown approval screen is looked up again after the placement tap, and the entry is
        // ticked there.
        tap(SignedIn.shown(app, ApprovalFragment.class), 0, -1); // tick the entry
        app.press(R.id.action_btn); // submit
        SignedIn.shown(app, ApprovalFragment.class);
        shadowOf(app.current()).clickMenuItem(R.id.timesheet_add);
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.name)).setText(name);
        ((EditText) form.findViewById(R.id.email)).setText(email);
        ((androidx.appcompat.app.AlertDialog) form).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
    }

    @Test
    public void entriesAreApprovedWithANewMentor() {
        app.sync(timesheet);
        enter(0, true);
        app.press(R.id.action_btn);
        approveWithNewMentor("Nina Nurse", "nina.nurse@hospital.example");

        // Once approved, the entry counts as complete but unsent, and it drops out of the
        // delegate's list.
        ItemSummary summary = ItemSummary.selectCompleteAndUnsentItems("Timesheet").get(0);
        TimesheetEntry entry = (TimesheetEntry) TimesheetEntry.selectById(timesheet.dbSession(), summary.itemID());
        assertEquals("Nina Nurse", entry.mentor().getName());
        assertTrue(timesheet.items().isEmpty());
    }

    @Test
    public void approvedEntryIsSentOnSync() {
        app.sync(timesheet);
        enter(0, true);
        app.press(R.id.action_btn);
        approveWithNewMentor("Nina Nurse", "nina.nurse@hospital.example");
        // This second sync is the one that posts the approved entry.
        app.sync(timesheet);

        Map<?, ?> sent = (Map<?, ?>) app.server.posted("timesheet").get(0);
        assertEquals("P-1", sent.get("placementId"));
        assertEquals("L-1", sent.get("locationId"));
        assertEquals("AO-1", sent.get("activityOptionId"));
        // 90 minutes is the 1h30m entered in `enter`.
        assertEquals("90", sent.get("minutes"));
        // The server gets the date as day-month-year.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(new Date()), sent.get("date"));
        assertEquals("nina.nurse@hospital.example", ((Map<?, ?>) sent.get("mentor")).get("Email"));
        // After sending, one entry is stored as complete and sent for the student's user ID.
        assertEquals(1, ItemSummary.selectCompleteAndSentItems("Timesheet", "U1001").size());
    }

    @Test
    public void entryNeedsPlacementsAnActivityAndItsDuration() {
        SignedIn.open(app, timesheet, TimesheetListFragment.class);
        shadowOf(app.current()).clickMenuItem(R.id.timesheet_add);
        // Without a sync there is no placement data, so the add menu only shows a message and no
        // timesheet is started.
        assertEquals(app.current().getString(R.string.NO_PLACEMENT_DATA), AppRun.message());
        assertEquals(null, timesheet.currentTimesheet());

        app.sync(timesheet);
        TimesheetFragment editor = enter(0, false); // needs a duration
        // With no duration entered, the save button is disabled.
        assertFalse(app.current().findViewById(R.id.action_btn).isEnabled());
        // Calling the save action directly still stores nothing, and the entry stays open.
        editor.onTimesheetAction();
        assertTrue(timesheet.items().isEmpty());
        assertNotNull(timesheet.currentTimesheet());
    }

    @Test
    public void mentorWithoutValidEmailIsRefused() {
        app.sync(timesheet);
        enter(0, true);
        app.press(R.id.action_btn);
        approveWithNewMentor("Nina Nurse", "nina.nurse");

        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The reopened form is now the latest dialog, so the error message is in the dialog shown
        // just before it.
        android.widget.TextView msg = shown.get(shown.size() - 2).findViewById(android.R.id.message);
        assertEquals(app.current().getString(R.string.INVALID_EMAIL), msg.getText().toString());
        // the form opens again with what was typed
        assertEquals("nina.nurse", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.email)).getText().toString());
        // The refused approval leaves the entry incomplete.
        assertFalse(onlyEntry().isCompleted());
    }
}
