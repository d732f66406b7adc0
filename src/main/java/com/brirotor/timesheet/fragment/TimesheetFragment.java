/*
 * Lets the user create or edit one timesheet entry, then saves it along with an ItemSummary record
 * for it. The entry is edited in an expandable list whose groups are placement, activity, date and
 * duration. onCreateView fills the selection fields from the retained adapter or from the
 * delegate's current entry, builds the placement and location lists, and calls reload, which
 * builds a new TimesheetAdapter from those fields. The adapter owns the live date and duration
 * values, so they are copied back into the fragment before each reload and before saving. If the
 * entry's summary is completed, the screen is read-only: clicks do nothing, the toolbar is empty
 * and Back leaves the screen.
 */
package com.brirotor.timesheet.fragment;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.brirotor.mkmapp.activity.MainActivity;
import com.brirotor.mkmapp.fragment.MKMFragment;
import com.brirotor.mkmbase.model.base.ItemSummary;
import com.brirotor.mkmbase.utils.Utils;
import com.brirotor.timesheet.R;
import com.brirotor.timesheet.adapter.TimesheetAdapter;
import com.brirotor.timesheet.delegate.ControlsDelegate;
import com.brirotor.timesheet.delegate.TimesheetDelegate;
import com.brirotor.timesheet.model.base.Activity;
import com.brirotor.timesheet.model.base.Location;
import com.brirotor.timesheet.model.base.Placement;
import com.brirotor.timesheet.model.base.PlacementLocation;
import com.brirotor.timesheet.model.base.TimesheetEntry;
import com.brirotor.timesheet.model.base.UserPlacement;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimesheetFragment extends MKMFragment implements ControlsDelegate.ITimesheetControlsDelegate {

    private View _toolbar;
    private ControlsDelegate _toolbarDelegate;
    private TimesheetDelegate delegate;
    /**
     * True when an ItemSummary for the current entry exists and reports completed; it is set in
     * onCreateView before the first reload so the adapter gets it.
     */
    private boolean completedMode;
    /**
     * Kept so toolbarView can inflate the toolbar later; it stays null until onCreateView runs,
     * and toolbarView returns null in that case.
     */
    private LayoutInflater inflater;

    ExpandableListView listView;
    View view;

    /**
     * Parallel to placementLocations: index i here and map i there describe the same list row.
     */
    List<Placement> placements;
    /**
     * Each map holds one entry, from that row's placement ID to one of its locations.
     */
    List<Map<String, Location>> placementLocations;
    List<Activity> activities;

    Placement selectedPlacement;
    Location selectedLocation;
    Activity selectedActivity;

    Date selectedDate;
    Date now;
    Date selectedDuration;

    TimesheetAdapter adapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // Because the instance is retained, its fields, including adapter, survive a configuration
        // change, so a recreated view keeps the user's picks instead of reloading the stored
        // entry.
        setRetainInstance(true);

        this.inflater = inflater;

        delegate = (TimesheetDelegate) getContentProvider();

        TimesheetEntry timesheetEntry = delegate.currentTimesheet();
        // A non-null adapter means the view is being rebuilt; placement, activity and location are
        // still in the retained fields, so only date and duration need copying from the adapter.
        if (adapter != null) {
            selectedDate = adapter.selectedDate;
            selectedDuration = adapter.selectedDuration;
        } else if (timesheetEntry != null) {
            selectedActivity = timesheetEntry.getActivity();
            selectedDate = timesheetEntry.getDateOccurred();
            selectedDuration = timesheetEntry.getDuration();
            selectedLocation = timesheetEntry.getLocation();
            selectedPlacement = timesheetEntry.getPlacement();
        }

        view = (LinearLayout)inflater.inflate(R.layout.timesheet_view, container, false);

        listView = (ExpandableListView) view.findViewById(R.id.list_view);
        listView.setDivider(null);

        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                // Returning true consumes the click, so groups cannot expand while the entry is
                // completed.
                if (completedMode) {
                    return true;
                }

                // Group positions are fixed: 0 is placement, 1 is activity, 2 is date and 3 is
                // duration. Date and duration open pickers instead of expanding. If the chosen
                // activity does not use duration, control falls through to return false and the
                // default handling applies.
                switch (groupPosition) {
                    case 2:
                        // Date
                        adapter.onDatePicker(v);
                        return true;

                    case 3:
                        // Duration
                        if (selectedActivity == null || selectedActivity.getUsesDuration()) {
                            adapter.onDurationPicker(v);
                            return true;
                        }
                        break;
                }
                return false;
            }
        });

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                if (completedMode) {
                    return false;
                }

                switch (groupPosition) {
                    case 0:
                        // placement
                        selectedPlacement = placements.get(childPosition);
                        // Example: tapping child 2 selects placements.get(2) and looks up its
                        // location in map 2 under that placement's ID.
                        selectedLocation = placementLocations.get(childPosition).get(selectedPlacement.getPlacementID());

                        break;

                    case 1:
                        // activity

                        selectedActivity = activities.get(childPosition);
                        break;
                }

                // Date and duration are copied from the old adapter first, because reload replaces
                // the adapter and would otherwise lose picker changes.
                selectedDate = adapter.selectedDate;
                selectedDuration = adapter.selectedDuration;
                reload();
                checkState();

                return false;
            }
        });

        // build placement data for the expandable list view
        // a placement appears once for each of its locations

        UserPlacement userPlacement = UserPlacement.selectForUser(delegate.dbSession(), appDelegate.getModel().getUser().getUserID());
        // Example: placement A with locations L1 and L2, and placement B with L3, gives placements
        // [A, A, B] and placementLocations [{A:L1}, {A:L2}, {B:L3}].
        placements = new ArrayList<Placement>();
        placementLocations = new ArrayList<Map<String, Location>>();
        for (Object placementObj : userPlacement.getPlacements()) {
            Placement placement = (Placement)placementObj;
            for (Object locationObj : placement.getLocations()) {
                PlacementLocation placementLocation = (PlacementLocation)locationObj;

                placements.add(placement);

                Map<String, Location> grpMap = new HashMap<String, Location>();
                grpMap.put(placement.getPlacementID(), placementLocation.getLocation());

                placementLocations.add(grpMap);
            }
        }

        activities = userPlacement.activitiesList();

        // With no current entry there is no summary, so completedMode is false.
        ItemSummary summary = timesheetEntry == null ? null
                : ItemSummary.selectByIdAndType(timesheetEntry.getTimesheetEntryID(), delegate.type());
        completedMode = summary != null && summary.isCompleted();

        listView.setEmptyView(inflater.inflate(R.layout.timesheet_empty_list, container, false));

        // Must run after the lists and completedMode are set, because the adapter is built from
        // them.
        reload();

        ((MainActivity) getActivity()).viewCreated(this);
        getActivity().setTitle(String.format(getString(R.string.LOG), appDelegate.getModel().getUser().str("csTimesheet_v")));

        now = new Date();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        MainActivity mainActivity = ((MainActivity)getActivity());
        mainActivity.setUpActionState(true);

        // lock the left drawer closed
        mainActivity.getDrawerLayout().setDrawerLockMode(1);

        // Does nothing until toolbarView has created _toolbarDelegate.
        checkState();

        // Small and normal screens are held in portrait while the editor is shown; onDestroyView
        // releases the lock.
        if (Utils.isSmallScreen(getActivity()) || Utils.isNormalScreen(getActivity())) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // re-establish the left drawer
        ((MainActivity)getActivity()).getDrawerLayout().setDrawerLockMode(0);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (Utils.isSmallScreen(getActivity()) || Utils.isNormalScreen(getActivity())) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    @Override
    public void applyStyles()
    {
        super.applyStyles();

        view.setBackgroundColor(appDelegate.getModel().getUser().color("BackgroundColour", "#dbdee2"));
    }

    @Override
    public void applySettings()
    {
        super.applySettings();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case (android.R.id.home):

                // Pops the editor off the stack and then clears the delegate's edited object.
                getActivity().getSupportFragmentManager().popBackStackImmediate();
                delegate.setValueObject(null, true);

                appDelegate.getActivity().invalidateOptionsMenu();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onBackPressed() {

        // when viewing Completed TS we treat the back key as the home button
        if (completedMode) {
            getActivity().getSupportFragmentManager().popBackStackImmediate();
            delegate.setValueObject(null, true);

            appDelegate.getActivity().invalidateOptionsMenu();
            return true;
        }

        return super.onBackPressed();
    }

    @Override
    public View toolbarView() {

        // A completed entry gets an empty toolbar with no Save button; _toolbarDelegate then stays
        // null, so checkState does nothing.
        if (completedMode) {
            return new LinearLayout(getActivity());
        }

        if (_toolbar == null) {

            // the caller may not yet have provided me with an inflater, so return nothing
            if (inflater == null) {
                return null;
            }

            _toolbar = inflater.inflate(R.layout.controls_view, new LinearLayout(appDelegate.getContext()));

            _toolbarDelegate = new ControlsDelegate(_toolbar, this);

            // The colour resource is read as a string and parsed with Color.parseColor.
            _toolbarDelegate.getActionButton().setBackgroundColor(Color.parseColor(this.getString(R.color.kCOLOR_VAL_BLUE)));
            _toolbarDelegate.getActionButton().setTextColor(Color.WHITE);
            _toolbarDelegate.getActionButton().setText(getString(R.string.SAVE));

        }

        return _toolbar;
    }

    /**
     * Builds a new adapter each time from the current selection fields; callers must update those
     * fields first.
     */
    private void reload() {

        applySettings();

        // prepare the adapter
        adapter = new TimesheetAdapter(
                getActivity(),
                delegate,
                placementLocations,
                placements,
                activities,
                listView,
                this,
                selectedPlacement,
                selectedLocation,
                selectedActivity,
                selectedDate,
                selectedDuration,
                completedMode);

        listView.setAdapter(adapter);

    }

    /**
     * Checks that placement, activity and date are set, and duration too when the activity uses
     * it, then rejects dates after today's cutoff. Only when every check passes does it write the
     * entry and its summary and close the screen.
     */
    @Override
    public void onTimesheetAction() {

        boolean errorDetected = false;

        selectedDate = adapter.selectedDate;
        selectedDuration = adapter.selectedDuration;

        if (selectedPlacement == null || selectedActivity == null || selectedDate == null || (selectedActivity.getUsesDuration() && selectedDuration == null)) {
            // hang on, can't submit yet
            errorDetected = true;
        } else {

            // got what appears to be good data
            // also coerce user to ensure date/time in the past
            Calendar calCutoff = Calendar.getInstance();
            // The cutoff is today at 23:59, with the seconds and milliseconds of the current time.
            // Example: at 10:15:30 on day D the cutoff is D 23:59:30, so any time on D up to then
            // passes, and D+1 00:00 is rejected with a message.
            calCutoff.setTime(new Date());
            calCutoff.set(Calendar.HOUR_OF_DAY, 23);
            calCutoff.set(Calendar.MINUTE, 59);

            if (calCutoff.getTime().before(selectedDate)) {
                // date is in the future
                errorDetected = true;
                Utils.showMessage(getActivity(), getResources().getString(R.string.ERR_FUTURE_DATE));
            }

        }

        if (!errorDetected) {

            // Writes into the delegate's value object, which is the entry being edited; it is not
            // a copy.
            TimesheetEntry entryValueObject = (TimesheetEntry) delegate.valueObject;

            entryValueObject.setPlacement(selectedPlacement);
            entryValueObject.setActivity(selectedActivity);
            entryValueObject.setLocation(selectedLocation);
            entryValueObject.setDateOccurred(selectedDate);
            // When the activity does not use duration, null is stored and any leftover picker
            // value is dropped.
            entryValueObject.setDuration(selectedActivity.getUsesDuration() ? selectedDuration : null);

            entryValueObject.update();

            // set up the item summary
            // assumes a single timesheet entry can be reported on just once (maybe not valid?)
            // start by seeing if one already exists
            ItemSummary summary = ItemSummary.selectByIdAndType(entryValueObject.getTimesheetEntryID(), delegate.type());
            // An existing summary for this entry is reused, so each entry keeps at most one
            // summary; a new one is created only when none is found.
            if (summary == null) {
                summary = (ItemSummary) ItemSummary.newInst();
            }

            summary.setItemID(entryValueObject.getTimesheetEntryID());
            summary.setItemType("Timesheet");
            summary.setItemID(entryValueObject.getTimesheetEntryID());
            summary.setUserID(appDelegate.getModel().getUser().getUserID());
            summary.setContentReady(true);
            summary.setName(TextUtils.htmlEncode(entryValueObject.getLocation().getName()));
            summary.setOptionalText1(entryValueObject.itemLabel());
            // Both dates are set to now, so saving again also resets an existing summary's
            // creation date.
            summary.setDateCreated(new Date());
            summary.setDateUpdated(summary.getDateCreated());
            summary.update();

            // dismiss
            getActivity().getSupportFragmentManager().popBackStack();
            // Passing false here, unlike the home and back paths, marks the edit as finished.
            delegate.setValueObject(null, false); // indicate edit state to finished

            ((MainActivity)getActivity()).getMenuLeft().reload();

        }

    }

    public void checkState() {

        if (_toolbarDelegate != null) {
            // Enables Save under the same rules as the first check in onTimesheetAction; the
            // future-date rule is applied only when saving.
            _toolbarDelegate.getActionButton().setEnabled(selectedPlacement != null && selectedActivity != null && adapter.selectedDate != null && (!selectedActivity.usesDuration() || (selectedActivity.usesDuration() && adapter.selectedDuration != null)));
            _toolbarDelegate.getActionButton().setAlpha(_toolbarDelegate.getActionButton().isEnabled() ? 1.0f : 0.5f);
            _toolbarDelegate.getActionButton().setTextColor(_toolbarDelegate.getActionButton().isEnabled() ? Color.WHITE : Color.GRAY);
        }
    }
}
