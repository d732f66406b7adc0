/*
 * Runs a staged timesheet approval screen in one expandable list. In the first stage the user
 * picks a placement location. In the second stage the user ticks unapproved timesheet entries. In
 * the third stage a mentor is chosen or entered and recorded against the ticked entries.
 * onCreateView reads the stage from the shared TimesheetDelegate (valueObject,
 * currentValueObjectChild and the context's approvalMentor flag), points dataProvider at the
 * matching list and hands it to an ApprovalAdapter through reload; onDestroyView resets that
 * delegate state when the screen leaves.
 */
package com.brirotor.timesheet.fragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.brirotor.mkmapp.activity.MainActivity;
import com.brirotor.mkmapp.fragment.MKMFragment;
import com.brirotor.mkmbase.model.ContentContext;
import com.brirotor.mkmbase.model.base.ItemSummary;
import com.brirotor.mkmbase.model.base.User;
import com.brirotor.mkmbase.utils.Utils;
import com.brirotor.timesheet.R;
import com.brirotor.timesheet.adapter.ApprovalAdapter;
import com.brirotor.timesheet.delegate.ControlsDelegate;
import com.brirotor.timesheet.delegate.TimesheetDelegate;
import com.brirotor.timesheet.model.base.Location;
import com.brirotor.timesheet.model.base.Mentor;
import com.brirotor.timesheet.model.base.Placement;
import com.brirotor.timesheet.model.base.PlacementLocation;
import com.brirotor.timesheet.model.base.TimesheetEntry;
import com.brirotor.timesheet.model.base.UserPlacement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Passes itself to ControlsDelegate in toolbarView as the ITimesheetControlsDelegate for the
 * toolbar controls.
 */
public class ApprovalFragment extends MKMFragment implements ControlsDelegate.ITimesheetControlsDelegate {

    private TimesheetDelegate delegate;
    private LayoutInflater inflater;

    View view;
    LinearLayout headerView;
    TextView headerLabel;

    ExpandableListView listView;
    ApprovalAdapter adapter;

    /**
     * Points at placementLocations, mentors or entries depending on the stage; group clicks tell
     * the stages apart by row type (Map) and by whether mentors is null.
     */
    List<?> dataProvider;
    private View _toolbar;
    private ControlsDelegate _toolbarDelegate;

    /**
     * Keep the last dialog input so a rejected name or email reappears when onAdd reopens the
     * dialog.
     */
    String mentorName;
    String mentorEmail;
    /**
     * Assigned only in the mentor stage, which is how the group click knows rows are mentors
     * rather than entries.
     */
    List<Mentor> mentors;
    /**
     * Parallel to placements: index i holds a single-entry map from placement i's ID to one of its
     * locations.
     */
    List<Map<String,Location>> placementLocations;
    List<Placement> placements;
    /**
     * Assigned only in the entries stage; onTimesheetAction and checkState inspect rows only when
     * it is non-null.
     */
    List<TimesheetEntry> entries;

    Placement selectedPlacement;
    Location selectedLocation;

    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        this.inflater = inflater;

        delegate = (TimesheetDelegate) getContentProvider();
        UserPlacement placement = UserPlacement.selectForUser(delegate.dbSession(), appDelegate.getModel().getUser().getUserID());

        // Flattens placements into one row per placement–location pair, e.g. placement A with
        // locations X and Y gives rows 0 and 1 both holding A, with maps {A:X} and {A:Y}.
        placements = new ArrayList<>();
        placementLocations = new ArrayList<>();
        for (Placement next: placement.getPlacements()) {
            for (PlacementLocation location: next.getLocations()) {
                placements.add(next);
                Map<String,Location> map = new HashMap<>();
                map.put(next.getPlacementID(), location.getLocation());
                placementLocations.add(map);
            }
        }

        view = (LinearLayout) inflater.inflate(R.layout.approval_view, container, false);

        headerView = (LinearLayout) view.findViewById(R.id.header_view);
        headerLabel = (TextView) headerView.findViewById(R.id.label);

        listView = (ExpandableListView) view.findViewById(R.id.list_view);
        listView.setDivider(null);

        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            public boolean onGroupClick(ExpandableListView arg0, View arg1, int groupPosition, long arg3) {
                Map<String,Location> placementMap;
                if (dataProvider.get(groupPosition) instanceof Map) {
                    // Once a placement is chosen, further placement clicks return false and get
                    // the list's default expand handling.
                    if (selectedPlacement != null)
                        return false;
                    placementMap = (Map<String, Location>) dataProvider.get(groupPosition);
                    // The same index is valid in placements because dataProvider is
                    // placementLocations here and both lists were filled together.
                    selectedPlacement = placements.get(groupPosition);
                    selectedLocation = placementMap.get(selectedPlacement.getPlacementID());
                    // Stores the choice on the shared delegate, where onCreateView reads it back
                    // to decide between the entries and mentor stages.
                    delegate.setValueObject(selectedPlacement);
                    delegate.currentValueObjectChild = selectedLocation;
                } else {
                    if (mentors == null) {
                        TimesheetEntry timesheet = (TimesheetEntry) dataProvider.get(groupPosition);
                        // Toggles the entry's approval and saves it at once, then redraws that row
                        // by passing its existing view back to the adapter and refreshes the
                        // action button.
                        timesheet.setApproved(!timesheet.getApproved());
                        timesheet.update();
                        adapter.getGroupView(groupPosition, false, arg1, null);
                        checkState();
                    } else {
                        Mentor mentor = (Mentor) dataProvider.get(groupPosition);
                        approveWithMentor(mentor);
                    }
                }
                return false;
            }
        });

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            public boolean onChildClick(ExpandableListView arg0, View arg1, int groupPosition, int childPosition, long arg4) {
                return false;
            }
        });

        // No placement stored on the delegate selects the placement stage.
        if (delegate.valueObject == null) {
            dataProvider = placementLocations;
            delegate.approvaleState = TimesheetDelegate.PLACEMENTS;
            headerLabel.setText(String.format(getString(R.string.SELECT_PLACEMENT), appDelegate.getModel().getUser().str("csPlacement_v")));
            selectedPlacement = null;
        } else if (delegate.currentValueObjectChild != null && delegate.currentValueObjectChild instanceof Location) {
            selectedLocation = (Location) delegate.currentValueObjectChild;
            selectedPlacement = (Placement) delegate.valueObject;
            // The mentor stage is chosen when the context flag approvalMentor is YES, which
            // onTimesheetAction sets.
            if (delegate.getContextObject().getString("approvalMentor").equals("YES")) {
                mentors = selectedPlacement.mentorsList();
                dataProvider = mentors;
                delegate.approvaleState = TimesheetDelegate.MENTORS;
                // With an empty mentor list for this placement, the name and email dialog opens
                // straight away.
                if (mentors != null && mentors.size() == 0)
                    onAdd();
            } else if (delegate.valueObject instanceof Placement) {
                entries = TimesheetEntry.selectAllUnApproved(delegate.dbSession(), appDelegate.getModel().getUser().getUserID(), selectedLocation.getLocationID());
                dataProvider = entries;
                delegate.approvaleState = TimesheetDelegate.ENTRIES;
            }

            headerLabel.setText(selectedLocation.getName());
        }

        reload();
        ((MainActivity) getActivity()).viewCreated(this);
        getActivity().setTitle(String.format(getString(R.string.APPROVE_TS), appDelegate.getModel().getUser().str("csTimesheet_v")));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.setUpActionState(true);
        // The drawer stays locked closed while this screen is resumed and is unlocked again in
        // onPause.
        mainActivity.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        checkState();
    }

    @Override
    public void onPause() {
        super.onPause();

        ((MainActivity) getActivity()).getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Leaving the entries stage clears the stored placement unless the mentor flag is YES, so
        // the placement survives when the screen is leaving for the mentor stage.
        if (delegate.approvaleState == TimesheetDelegate.ENTRIES) {
            if (delegate.getContextObject().data != null && !"YES".equals(delegate.getContextObject().data.get("approvalMentor"))) {
                delegate.setValueObject(null, false);
            }
        } else if (delegate.approvaleState == TimesheetDelegate.MENTORS) {
            // Leaving the mentor stage resets the flag to NO, so a later onCreateView for the same
            // placement shows the entries stage again.
            if (delegate.getContextObject().data != null)
                delegate.getContextObject().data.put("approvalMentor", "NO");
        }

        // -1 marks no active stage.
        delegate.approvaleState = -1;
    }

    @Override
    public void applyStyles() {
        super.applyStyles();

        User currentUser = appDelegate.getModel().getUser();

        // User colour settings with fallbacks: background defaults to #dbdee2 and header text to
        // dark gray.
        view.setBackgroundColor(currentUser.color("BackgroundColour", "#dbdee2"));

        headerView.setBackgroundColor(Color.WHITE);
        headerLabel.setTextAppearance(appDelegate.getContext(), android.R.style.TextAppearance_DeviceDefault);
        headerLabel.setTextColor(currentUser.color("TextColourDark", Color.DKGRAY));
    }

    @Override
    public void applySettings() {
        super.applySettings();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if ((item.getItemId()) == R.id.timesheet_add) {
            onAdd();
            return true;
        }

        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    @Override
    public View toolbarView() {
        // Inflated once and cached; returns null if called before onCreateView has stored the
        // inflater.
        if (_toolbar == null && inflater != null) {
            _toolbar = inflater.inflate(R.layout.controls_view, new LinearLayout(appDelegate.getContext()));
            _toolbarDelegate = new ControlsDelegate(_toolbar, this);
            _toolbarDelegate.getActionButton().setBackgroundColor(Color.parseColor(getString(R.color.kCOLOR_VAL_BLUE)));
            _toolbarDelegate.getActionButton().setTextColor(Color.WHITE);
            String barTitle = String.format(getString(R.string.SUBMIT_TS), appDelegate.getModel().getUser().str("csTimesheet"));
            _toolbarDelegate.getActionButton().setText(barTitle);
        }
        return _toolbar;
    }

    private void reload() {
        // Builds a fresh adapter over whichever list dataProvider currently points to.
        applySettings();

        adapter = new ApprovalAdapter(getActivity(), this.delegate, listView, this, dataProvider);
        listView.setAdapter(adapter);
    }

    public void onTimesheetAction() {
        boolean isApproved = false;
        // Only the entries stage can pass this check, and one row with approved set is enough.
        if (selectedPlacement != null && entries != null) {
            for (Object next: dataProvider) {
                if (((TimesheetEntry) next).getApproved()) {
                    isApproved = true;
                    break;
                }
            }
        }

        if (!isApproved)
            return;

        // Replaces the context with approval and approvalMentor both YES; onCreateView reads
        // approvalMentor to show the mentor stage for the same placement.
        Map<String,Object> map = new HashMap<>();
        map.put("approval", "YES");
        map.put("approvalMentor", "YES");
        delegate.setContextObject(new ContentContext(map), true);
    }

    private void onAdd() {

        String title = String.format(getString(R.string.MENTOR_DETAILS_TITLE), appDelegate.getModel().getUser().str("csMentor"));
        String msg = String.format(getString(R.string.MENTOR_DETAILS_MSG), appDelegate.getModel().getUser().str("csMentor_v"), appDelegate.getModel().getUser().str("csTimesheet_v"));
        String nameText = String.format(getString(R.string.MENTOR_NAME), appDelegate.getModel().getUser().str("csMentor"));
        String emailText = String.format(getString(R.string.MENTOR_EMAIL), appDelegate.getModel().getUser().str("csMentor"));

        View alertDialogView = inflater.inflate(R.layout.name_email, new LinearLayout(getActivity()));
        TextView titleLabel = (TextView) alertDialogView.findViewById(R.id.titleLabel);
        titleLabel.setTextAppearance(getActivity(), android.R.style.TextAppearance_DeviceDefault_Large);
        titleLabel.setText(title);
        titleLabel.setTextColor(Utils.textColor());

        TextView msgLabel = (TextView) alertDialogView.findViewById(R.id.msgLabel);
        msgLabel.setText(msg);
        msgLabel.setTextAppearance(getActivity(), android.R.style.TextAppearance_DeviceDefault_Large);
        msgLabel.setTextColor(Utils.textColor());

        final EditText name = (EditText) alertDialogView.findViewById(R.id.name);
        name.setTextColor(Utils.textColor());
        name.setHintTextColor(Utils.textColor());
        final EditText email = (EditText) alertDialogView.findViewById(R.id.email);
        email.setTextColor(Utils.textColor());
        email.setHintTextColor(Utils.textColor());
        name.setHint(nameText);
        email.setHint(emailText);
        // Prefills the fields with any earlier input, so reopening after a validation error keeps
        // what was typed.
        name.setText(mentorName);
        email.setText(mentorEmail);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity()).setView(alertDialogView);
        dialogBuilder.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) { }
        });

        dialogBuilder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                mentorName = name.getText().toString();
                mentorEmail = email.getText().toString();

                // An empty name, or an email rejected by Utils.validateEmail, shows a message and
                // reopens the dialog instead of continuing.
                if (mentorName.length() == 0) {
                    Utils.showMessage(ApprovalFragment.this.getActivity(), getString(R.string.INVALID_NAME));
                    onAdd();
                    return;
                }
                if (!Utils.validateEmail(mentorEmail)) {
                    Utils.showMessage(ApprovalFragment.this.getActivity(), getString(R.string.INVALID_EMAIL));
                    onAdd();
                    return;
                }

                // Reuses a stored mentor with the same name and email, otherwise creates and saves
                // a new one.
                Mentor mentor = (Mentor) Mentor.selectBy(delegate.dbSession(), mentorName, mentorEmail);
                if (mentor == null) {
                    mentor = (Mentor) Mentor.newInst(delegate.dbSession());
                    mentor.setName(mentorName);
                    mentor.setEmail(mentorEmail);
                    mentor.update();
                }

                approveWithMentor(mentor);
            }
        });

        dialogBuilder.show();
    }

    public void approveWithMentor(Mentor mentor) {
        // Reloads the entries from the database rather than using the displayed list, then handles
        // only those with approved set: each gets the mentor, its ItemSummary for this delegate
        // type, if one exists, is marked completed, and the entry is saved.
        List<TimesheetEntry> entries = TimesheetEntry.selectAllUnApproved(delegate.dbSession(), appDelegate.getModel().getUser().getUserID(), selectedLocation.getLocationID());
        for (TimesheetEntry entry: entries) {
            if (entry.getApproved()) {
                entry.setMentor(mentor);

                ItemSummary summary = ItemSummary.selectByIdAndType(entry.getTimesheetEntryID(), delegate.type());
                if (summary != null) {
                    summary.setCompleted(true);
                    summary.update();
                }

                entry.update();
            }
        }

        // Syncs only when the user's autoSyncUp preference is exactly YES.
        if ("YES".equals(Utils.retrieveUserPreference("autoSyncUp", appDelegate.getModel().getUser().getUserID())))
            appDelegate.syncQuietly();

        // Clearing the context data and the child location means the next onCreateView finds
        // neither the mentor flag nor a stored location.
        delegate.getContextObject().data = null;
        delegate.currentValueObjectChild = null;
        // Pops every fragment from back stack index 1 upward, inclusive; getBackStackEntryAt needs
        // at least two entries on the back stack here.
        getActivity().getSupportFragmentManager().popBackStack(getActivity().getSupportFragmentManager().getBackStackEntryAt(1).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Clearing the value object leaves the delegate with no placement, which is the
        // placement-stage condition in onCreateView.
        delegate.setValueObject(null, true);
    }

    /**
     * Enables the action button when any shown entry is approved; it dereferences
     * _toolbarDelegate, so toolbarView must have run first.
     */
    public void checkState() {
        boolean enabled = false;
        if (selectedPlacement != null && entries != null) {
            for (Object next: dataProvider) {
                if (next instanceof TimesheetEntry && ((TimesheetEntry) next).isApproved()) {
                    enabled = true;
                    break;
                }
            }
        }

        _toolbarDelegate.getActionButton().setEnabled(enabled);
        // A disabled button is drawn at half alpha with gray text, an enabled one at full alpha
        // with white text.
        _toolbarDelegate.getActionButton().setAlpha(_toolbarDelegate.getActionButton().isEnabled() ? 1.0f : 0.5f);
        _toolbarDelegate.getActionButton().setTextColor(_toolbarDelegate.getActionButton().isEnabled() ? Color.WHITE : Color.GRAY);
    }
}
