/*
 * Drives a timesheet entry form shown as an expandable list of four fixed groups: placement,
 * activity, date and duration. The first two groups expand into the available placements and
 * activities, while each header shows the current choice or a prompt built from the user's wording
 * settings. Date and duration are chosen in dialogs opened by onDatePicker and onDurationPicker.
 * Their callbacks store the value, redraw the header view that opened the dialog through
 * getGroupView, then call the fragment's checkState. Every cell, header or child, comes from
 * headerholder, which reuses views and applies the user's colours.
 */
package com.brirotor.timesheet.adapter;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.MkmVO;
import com.brirotor.mkmbase.model.base.User;
import com.brirotor.mkmbase.utils.Utils;
import com.brirotor.timesheet.R;
import com.brirotor.timesheet.delegate.TimesheetDelegate;
import com.brirotor.timesheet.fragment.TimesheetFragment;
import com.brirotor.timesheet.model.base.Activity;
import com.brirotor.timesheet.model.base.Location;
import com.brirotor.timesheet.model.base.Placement;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TimesheetAdapter extends BaseExpandableListAdapter {

    private Context context;
    private TimesheetDelegate provider;
    /**
     * Parallel to placements by index: entry i maps a placement id to the location for
     * placements.get(i), so both lists must share length and order.
     */
    private List<Map<String, Location>> placementLocations;
    private List<Placement> placements;
    private List<Activity> activities;
    private ListView list;
    private TimesheetFragment listener;
    /**
     * The placement header reads selectedPlacement whenever selectedLocation is set, so the two
     * are expected to be set together.
     */
    private Placement selectedPlacement;
    private Location selectedLocation;
    private Activity selectedActivity;
    /**
     * Set by the picker callbacks. Null means nothing has been chosen yet, and the header then
     * shows a prompt instead.
     */
    public Date selectedDate;
    public Date selectedDuration;
    /**
     * When true, group headers show no disclosure icon.
     */
    public boolean completedMode;

    private LayoutInflater inflater;
    private Delegate delegate;

    int darkGray;

    /**
     * Both start at the current moment. dateCalendar keeps the last picked date, so the date
     * dialog reopens on it. durationCalendar has only its hour and minute changed, so its date and
     * seconds stay as they were at creation.
     */
    private Calendar dateCalendar = Calendar.getInstance();
    private Calendar durationCalendar = Calendar.getInstance();
    /**
     * The header view that opened the most recent picker, redrawn in place when that picker
     * reports a value.
     */
    private View pickerTag;

    public TimesheetAdapter(Context context, TimesheetDelegate provider, List<Map<String, Location>> placementLocations, List<Placement> placements, List<Activity> activities, ListView list, TimesheetFragment listener,
                            Placement selectedPlacement, Location selectedLocation, Activity selectedActivity, Date selectedDate, Date selectedDuration, boolean completedMode) {
        super();
        this.context = context;
        this.provider = provider;
        this.placementLocations = placementLocations;
        this.placements = placements;
        this.activities = activities;
        this.list = list;
        this.listener = listener;
        this.selectedPlacement = selectedPlacement;
        this.selectedLocation = selectedLocation;
        this.selectedActivity = selectedActivity;
        this.selectedDate = selectedDate;
        this.selectedDuration = selectedDuration;
        this.completedMode = completedMode;

        inflater = LayoutInflater.from(context);

        // Looper.prepare throws on a thread that already has a Looper, hence the check.
        if (Looper.myLooper() == null)
            Looper.prepare();
        delegate = Delegate.inst();

        // The user's TextColourDark setting, with Color.DKGRAY as the fallback, used for all title
        // and description text.
        darkGray = delegate.getModel().getUser().color("TextColourDark", Color.DKGRAY);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        MkmVO item = (MkmVO)getGroup(groupPosition);
        return item.itemChildren().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean paramBoolean, View paramView, ViewGroup paramViewGroup) {
        String itemName = "";
        String itemDescription = "";

        // Group 0 lists placements and group 1 lists activities. Children of any other group would
        // get empty text, though getChildrenCount gives those groups none.
        if (groupPosition == 0) {
            Map<String, Location> placementLocation = placementLocations.get(childPosition);
            Placement placement = placements.get(childPosition);
            // The location comes from the same-index map keyed by the placement's id, while the
            // title is built from the placement's unique id followed by a dash and the location
            // name.
            Location location = placementLocation.get(placement.getPlacementID());
            String placementID = placement.getUniqueID();
            itemName = placementID + " - " + location.getName();
            itemDescription = placement.dateRangeString();
        }
        else if (groupPosition == 1) {
            Activity activity = activities.get(childPosition);
            itemName = activity.getName();
            itemDescription = activity.getOption();
        }

        // Child cells reuse the header layout but without the disclosure icon.
        View cell = headerholder(paramView, false);
        HeaderItemHolder item = (HeaderItemHolder)cell.getTag();
        item.titleLabel.setText(itemName);
        item.descriptionLabel.setText(itemDescription);

        return cell;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Only the first two groups expand; the date and duration groups have no children.
        if (groupPosition == 0) {
            return placements.size();
        }
        else if (groupPosition == 1) {
            return activities.size();
        }
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public int getGroupCount() {
        // The four groups are fixed: 0 placement, 1 activity, 2 date, 3 duration, matching the
        // switch in getGroupView.
        return 4;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int aGroupPosition, boolean paramBoolean, View paramView, ViewGroup paramViewGroup) {
        View headerView = headerholder(paramView, true);
        HeaderItemHolder holder = (HeaderItemHolder)headerView.getTag();
        Delegate delegate = Delegate.inst();
        SimpleDateFormat formatter;
        switch (aGroupPosition) {

            case 0:
                // Choose Placement
                if(selectedLocation == null) {
                    // An empty location list gives the no-placements prompt instead of the
                    // selection prompt. Both insert the user's placement wording through the
                    // format string.
                    if (placementLocations.size() == 0)
                        holder.titleLabel.setText(String.format(context.getString(R.string.NO_PLACEMENTS), (String)delegate.getModel().getUser().str("csPlacement_v")));
                    else
                        holder.titleLabel.setText(String.format(context.getString(R.string.SELECT_PLACEMENT), (String)delegate.getModel().getUser().str("csPlacement_v")));
                }
                else
                    holder.titleLabel.setText(selectedPlacement.getUniqueID() + " - " + selectedLocation.getName());
                break;

            case 1:
                // Activity
                if(selectedActivity == null) {
                    // An empty activity list gives the no-activities prompt. Either prompt inserts
                    // the user's activity-type wording.
                    if (activities.size() == 0)
                        holder.titleLabel.setText(String.format(context.getString(R.string.NO_ACTIVITIES), (String)delegate.getModel().getUser().str("csActivityType_v")));
                    else
                        holder.titleLabel.setText(String.format(context.getString(R.string.SELECT_ACTIVITY), (String)delegate.getModel().getUser().str("csActivityType_v")));
                }
                else
                    holder.titleLabel.setText(selectedActivity.getName() + " - " + selectedActivity.getOption());

                break;

            case 2:
                // Date
                if (selectedDate == null)
                    holder.titleLabel.setText(String.format(context.getString(R.string.ENTER_TIMESHEET_DATE), (String)delegate.getModel().getUser().str("csTimesheet_v")));
                else {
                    // Shows a two-digit day, the full month name and a four-digit year.
                    formatter = Utils.formatterWithFormat("dd MMMM yyyy");

                    holder.titleLabel.setText(formatter.format(selectedDate));
                }
                break;

            case 3:
                // Duration
                if (selectedActivity != null && selectedActivity.getUsesDuration() == false)
                    holder.titleLabel.setText(String.format(context.getString(R.string.DURATION_NOT_REQUIRED), (String)delegate.getModel().getUser().str("csActivityType_v")));
                else {
                    if (selectedDuration == null)
                        holder.titleLabel.setText(String.format(context.getString(R.string.ENTER_TIMESHEET_DURATION), (String)delegate.getModel().getUser().str("csTimesheet_v")));
                    else {
                        // The duration is held as a time of day, so 1 hour 30 minutes formats as
                        // 01h30m.
                        formatter = Utils.formatterWithFormat("HH'h'mm'm'");
                        holder.titleLabel.setText(formatter.format(selectedDuration));
                    }
                }
                break;

            default:
                break;
        }
        // Group headers never show a description, even though headerholder has just made it
        // visible.
        holder.descriptionLabel.setVisibility(View.GONE);

        return headerView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int paramInt1, int paramInt2) {
        return true;
    }

    private View headerholder(View convertView, boolean showDisclosure) {
        View view;
        HeaderItemHolder holder;

       if (convertView == null) {
            holder = new HeaderItemHolder();
            LinearLayout container = new LinearLayout(context);
            view = inflater.inflate(R.layout.header_cell, container, false);
            holder.background = (RelativeLayout)view.findViewById(R.id.background);
            holder.bottomBorder = view.findViewById(R.id.bottom_border);
            holder.titleLabel = (TextView)view.findViewById(R.id.titleLabel);
            holder.descriptionLabel = (TextView)view.findViewById(R.id.descriptionLabel);
            holder.disclosureIcon = (ImageButton)view.findViewById(R.id.disclosure_icon);

            view.setTag(holder);
        }
        else {
            view = convertView;
            holder = (HeaderItemHolder)view.getTag();
        }

        User loggedinUser = (User)delegate.getModel().getUser();

        // Styling is reapplied on every call because a recycled view may carry changes from an
        // earlier row.
        if (holder != null) {
            holder.titleLabel.setTypeface(null, Typeface.BOLD);
            holder.titleLabel.setVisibility(View.VISIBLE);
            holder.titleLabel.setTextColor(darkGray);
            holder.descriptionLabel.setVisibility(View.VISIBLE);
            holder.descriptionLabel.setTextColor(darkGray);

            // mutate keeps the colour change from reaching other views that share the same
            // background resource.
            GradientDrawable drawable = (GradientDrawable)holder.background.getBackground().mutate();
            drawable.setColor(loggedinUser.color("BrandingColourLight", Color.WHITE));
            // Radii are x/y pairs for top-left, top-right, bottom-right and bottom-left, so only
            // the top corners are rounded by 4 pixels.
            float[] outerRadii = new float[] {4.0f, 4.0f, 4.0f, 4.0f, 0.0f, 0.0f, 0.0f, 0.0f};
            drawable.setCornerRadii(outerRadii);

            holder.bottomBorder.setBackgroundColor(Color.LTGRAY);

            holder.disclosureIcon.setVisibility(View.GONE);
            // The icon appears only on group headers and only outside completed mode; child cells
            // pass false, so they never show it.
            if (showDisclosure == true)
                if (completedMode == false)
                    holder.disclosureIcon.setVisibility(View.VISIBLE);
        }

        return view;
    }

    public class HeaderItemHolder {

        RelativeLayout background;
        View bottomBorder;
        TextView titleLabel;
        TextView descriptionLabel;
        ImageButton disclosureIcon;
    }

    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

        public void onDateSet(DatePicker view, int year, int month,
                              int day) {
            dateCalendar.set(Calendar.YEAR, year);
            // DatePicker months are zero-based like Calendar.MONTH, so the value passes through
            // unchanged. Only year, month and day are set, and the time fields stay as before.
            dateCalendar.set(Calendar.MONTH, month);
            dateCalendar.set(Calendar.DAY_OF_MONTH, day);
            selectedDate = dateCalendar.getTime();
            // Passing the opening view as convertView makes headerholder reuse it, so getGroupView
            // rewrites its title in place. The parent argument is unused, so null is passed.
            getGroupView(2, false, pickerTag, null);
            // Hands control back to the fragment once the new date is stored.
            listener.checkState();
        }
    };

    public void onDatePicker(final View view) {
        pickerTag = view;
        DatePickerDialog datePickerDialog = null;
         // The dark dialog theme is used when the model's darkBranding flag is set.
         if(delegate.getModel().darkBranding)
            datePickerDialog = new DatePickerDialog(listener.getActivity(), R.style.DialogThemeDark, dateSetListener, dateCalendar.get(Calendar.YEAR), dateCalendar.get(Calendar.MONTH), dateCalendar.get(Calendar.DAY_OF_MONTH));
        else
            datePickerDialog = new DatePickerDialog(listener.getActivity(), dateSetListener, dateCalendar.get(Calendar.YEAR),    dateCalendar.get(Calendar.MONTH), dateCalendar.get(Calendar.DAY_OF_MONTH));

        // Dates after the moment the dialog opens cannot be picked.
        datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
        datePickerDialog.show();
    }


    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

        public void onTimeSet(TimePicker view, int hour, int minutes) {
            // HOUR_OF_DAY takes 0 to 23, which matches the 24-hour picker.
            durationCalendar.set(Calendar.HOUR_OF_DAY, hour);
            durationCalendar.set(Calendar.MINUTE, minutes);
            selectedDuration = durationCalendar.getTime();
            // Redraws the duration header that opened the dialog, then lets the fragment re-check
            // its state.
            getGroupView(3, false, pickerTag, null);
            listener.checkState();
        }
    };

    public void onDurationPicker(final View view) {
        pickerTag = view;
        TimePickerDialog timePickerDialog = null;
        // The picker always opens at 0 hours 1 minute in 24-hour mode, whatever duration was
        // chosen before.
        if(delegate.getModel().darkBranding)
            timePickerDialog = new TimePickerDialog(listener.getActivity(), R.style.DialogThemeDark, timeSetListener,
                    0,
                    1,
                    true);
        else
            timePickerDialog = new TimePickerDialog(listener.getActivity(), timeSetListener,
                    0,
                    1,
                    true);
        timePickerDialog.setTitle(null);
        timePickerDialog.show();
    }
}
