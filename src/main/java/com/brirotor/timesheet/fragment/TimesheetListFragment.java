/*
 * Shows the user's timesheet summaries in a list with a delete button on each row, a menu action
 * that starts a new entry, and a toolbar button that sends an approval command. Most list
 * behaviour comes from SummaryListFragment; this class supplies buttons, toolbar and actions.
 * onResume clears the delegate's value and context objects, reloads the list and updates the
 * toolbar button. Adding an entry requires placement data for the user and passes a new
 * TimesheetEntry to the delegate through setValueObject.
 */
package com.brirotor.timesheet.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brirotor.mkmapp.activity.MainActivity;
import com.brirotor.mkmapp.fragment.SummaryListFragment;
import com.brirotor.mkmbase.model.ContentContext;
import com.brirotor.mkmbase.model.UtilityButtonDefinition;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.model.base.ItemSummary;
import com.brirotor.timesheet.R;
import com.brirotor.timesheet.delegate.ControlsDelegate;
import com.brirotor.timesheet.delegate.TimesheetDelegate;
import com.brirotor.timesheet.model.base.TimesheetEntry;
import com.brirotor.timesheet.model.base.UserPlacement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TimesheetListFragment extends SummaryListFragment implements ControlsDelegate.ITimesheetControlsDelegate {

    private View _toolbar;
    private ControlsDelegate _toolbarDelegate;
    /**
     * Kept for toolbarView, which returns null until onCreateView has stored it.
     */
    private LayoutInflater inflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        this.inflater = inflater;
        ((MainActivity)getActivity()).viewCreated(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming clears any entry being edited and any pending command context in the delegate.
        delegate().setValueObject(null, false);
        delegate().setContextObject(null, false);

        getActivity().invalidateOptionsMenu();

        ((MainActivity)getActivity()).setUpActionState(false);

        // checkState reads _toolbarDelegate, so toolbarView must have built the toolbar before
        // this point.
        reload();
        checkState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public List<UtilityButtonDefinition> rightButtons(ItemSummary summary) {
        // Each row gets exactly one delete button, tinted with the user's BrandingColourLight
        // colour, or white when that is not set.
        List<UtilityButtonDefinition> rightButtons = new ArrayList<UtilityButtonDefinition>();
        rightButtons.add(new UtilityButtonDefinition(R.color.kCOLOR_VAL_RED, R.drawable.icon_delete, appDelegate.getModel().getUser().color("BrandingColourLight", Color.WHITE)));
        return rightButtons;
    }

    @Override
    public void didTriggerUtiliyButton(ItemSummary summary, int controlID) {
        super.didTriggerUtiliyButton(summary, controlID);
        queryDelete(summary);
    }

    @Override
    protected void deleteItem(ItemSummary summary) {
        super.deleteItem(summary);
        // The button state is refreshed because the list may now be empty, and the deletion is
        // logged with the item's type, ID, label and content context.
        checkState();
        AppEvent.log("item deleted", summary.itemType(), summary.itemID(), false, AppEvent.APP, ContentContext.contextToString(getContentProvider().context), summary.itemLabel());
    }

    public TimesheetDelegate delegate()
    {
        return (TimesheetDelegate)getContentProvider();
    }

    @Override
    public View toolbarView() {

        if (_toolbar == null) {

            // note if the caller hasn't yet served up the layout inflater, we can't return anything.
            if (inflater == null) {
                return null;
            }

            _toolbar = inflater.inflate(R.layout.controls_view, new LinearLayout(appDelegate.getContext()));

            _toolbarDelegate = new ControlsDelegate(_toolbar, this);

            _toolbarDelegate.getActionButton().setBackgroundColor(Color.parseColor(this.getString(R.color.kCOLOR_VAL_BLUE)));
            _toolbarDelegate.getActionButton().setTextColor(Color.WHITE);

            String approveTS = String.format(getString(R.string.APPROVE_TS), appDelegate.getModel().getUser().str("csTimesheet_v"));

            _toolbarDelegate.getActionButton().setText(approveTS);

        }

        return _toolbar;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        if (menuItem.getItemId() == R.id.timesheet_add) {

            // check for placement data
            UserPlacement placement = UserPlacement.selectForUser(delegate().dbSession(), appDelegate.getModel().getUser().getUserID());
            // With no placement record the user sees an error and no entry is created; true still
            // marks the menu item as handled.
            if (placement == null) {
                ((MainActivity)getActivity()).showError(getString(R.string.NO_PLACEMENT_DATA));
                return true;
            }

            // trigger a new timesheet entry creation
            TimesheetEntry entry = (TimesheetEntry)TimesheetEntry.newInst(delegate().dbSession());
            // Each new entry gets a random UUID string as its ID and the current user's ID before
            // it reaches the delegate.
            entry.setTimesheetEntryID(UUID.randomUUID().toString());
            entry.setUserID(appDelegate.getModel().getUser().getUserID());

            delegate().setValueObject(entry);
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onTimesheetAction() {

        // send an approval command

        if (delegate().items().size() > 0) {
            Map<String, Object> commandParams = new HashMap<String, Object>();
            commandParams.put("approval", "YES");

            delegate().setContextObject(new ContentContext(commandParams), true);
        }

    }

    public void checkState() {
        // The button is enabled only when the data provider exists and is not empty; when disabled
        // it is drawn at half alpha with grey text.
        _toolbarDelegate.getActionButton().setEnabled((getDataProvider() != null && getDataProvider().size() > 0));
        _toolbarDelegate.getActionButton().setAlpha(_toolbarDelegate.getActionButton().isEnabled() ? 1.0f : 0.5f);
        _toolbarDelegate.getActionButton().setTextColor(_toolbarDelegate.getActionButton().isEnabled() ? Color.WHITE : Color.GRAY);
    }

    @Override
    protected int getEmptyViewID() {
        return R.layout.timesheet_empty_list;
    }
}
