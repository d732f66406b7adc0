/*
 * Supplies the rows of an expandable list for approving timesheets, where every row is a group
 * header and no group has children. Each group is taken from the supplied list and drawn by
 * getGroupView. It asks headerholder for a styled header cell, then fills the title, description
 * and icon according to whether the item is a map of locations, a timesheet entry or a mentor.
 * Colours come from the logged-in user's settings through the shared Delegate.
 */
package com.brirotor.timesheet.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.User;
import com.brirotor.timesheet.R;
import com.brirotor.timesheet.delegate.TimesheetDelegate;
import com.brirotor.timesheet.fragment.ApprovalFragment;
import com.brirotor.timesheet.model.base.Location;
import com.brirotor.timesheet.model.base.Mentor;
import com.brirotor.timesheet.model.base.TimesheetEntry;

import java.util.List;
import java.util.Map;

public class ApprovalAdapter extends BaseExpandableListAdapter {

    private Context         context;
    private LayoutInflater  inflater;
    private TimesheetDelegate       provider;
    private Delegate        delegate;
    private ListView        list;
    private ApprovalFragment listener;
    /**
     * Backing list for the groups. The element type decides how each header is filled, and an item
     * of any other type gets the styling but no new text.
     */
    private List<?>         dataProvider;

    int darkGray;

    public ApprovalAdapter(Context context, TimesheetDelegate provider, ListView list, ApprovalFragment listener, List<?> dataProvider) {
        this.context = context;
        this.provider = provider;
        this.list = list;
        this.listener = listener;
        this.dataProvider = dataProvider;

        inflater = LayoutInflater.from(context);

        // Looper.prepare throws on a thread that already has a Looper, so it runs only when none
        // exists, before the shared Delegate is fetched.
        if (Looper.myLooper() == null)
            Looper.prepare();
        delegate = com.brirotor.mkmbase.delegate.Delegate.inst();

        // Text colour for titles and descriptions, read once from the user's TextColourDark
        // setting with Color.DKGRAY as the fallback.
        darkGray = delegate.getModel().getUser().color("TextColourDark", Color.DKGRAY);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getChildId(int paramInt1, int paramInt2) {
        return paramInt2;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean paramBoolean, View paramView, ViewGroup paramViewGroup) {
        View convertView = new LinearLayout(context);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group reports zero children, so the list never asks for child rows and getChild
        // and getChildView are left as placeholders.
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return dataProvider.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return dataProvider.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean paramBoolean, View convertView, ViewGroup paramViewGroup) {
        // convertView is reused when the list hands one back, so each branch below must set every
        // field it relies on.
        View headerView = headerholder(convertView, true);
        HeaderItemHolder holder = (HeaderItemHolder)headerView.getTag();
        Delegate delegate = Delegate.inst();

        Object item = getGroup(groupPosition);
        if (item instanceof Map) {
            Map mentorMap = (Map)item;
            // The location is the value under the map's first key in iteration order, so the map
            // is expected to hold at least one entry. With several entries, which one is shown
            // depends on the map's ordering.
            Location location = (Location)mentorMap.get(mentorMap.keySet().iterator().next());
            holder.titleLabel.setText(location.getName());
            holder.disclosureIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.disclosure_icon));
            // Map and mentor rows hide the description. headerholder makes it visible again on
            // every call, so a recycled cell is not left hidden for an entry row.
            holder.descriptionLabel.setVisibility(View.GONE);
        }
        else if (item instanceof TimesheetEntry) {
            // Timesheet entry
            TimesheetEntry entry = (TimesheetEntry)item;
            holder.titleLabel.setText(entry.getLocation().getName());
            holder.descriptionLabel.setText(entry.itemLabel());
            // The icon shows the action on offer: an approved entry shows unapprove, an unapproved
            // one shows approve.
            holder.disclosureIcon.setImageDrawable(context.getResources().getDrawable(entry.getApproved()? R.drawable.unapprove : R.drawable.approve));
        }
        else if (item instanceof Mentor) {
            Mentor mentor = (Mentor)item;
            holder.titleLabel.setText(mentor.getName());
            holder.disclosureIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.disclosure_icon));
            holder.descriptionLabel.setVisibility(View.GONE);
        }

        return headerView;
    }

    @Override
    public boolean hasStableIds() {
        // The ids declared stable here are simply the group positions from getGroupId.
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
            // Inflating against a throwaway LinearLayout without attaching resolves the root
            // layout parameters while leaving the view free to be returned to the list.
            view = inflater.inflate(R.layout.header_cell, container, false);
            holder.background = (RelativeLayout)view.findViewById(R.id.background);
            holder.bottomBorder = view.findViewById(R.id.bottom_border);
            holder.titleLabel = (TextView)view.findViewById(R.id.titleLabel);
            holder.descriptionLabel = (TextView)view.findViewById(R.id.descriptionLabel);
            holder.disclosureIcon = (ImageButton)view.findViewById(R.id.disclosure_icon);

            // Keeping the holder in the view's tag lets recycled views skip the findViewById
            // lookups.
            view.setTag(holder);
        }
        else {
            view = convertView;
            holder = (HeaderItemHolder)view.getTag();
        }

        User loggedinUser = (User)delegate.getModel().getUser();

        // Styling is reapplied on every call, not only after inflation, because a recycled cell
        // may carry changes made for an earlier row.
        if (holder != null) {
            holder.titleLabel.setTypeface(null, Typeface.BOLD);
            holder.titleLabel.setVisibility(View.VISIBLE);
            holder.titleLabel.setTextColor(darkGray);
            holder.descriptionLabel.setVisibility(View.VISIBLE);
            holder.descriptionLabel.setTextColor(darkGray);

            // mutate gives this view its own drawable state, so recolouring it leaves other views
            // that share the background resource unchanged.
            GradientDrawable drawable = (GradientDrawable)holder.background.getBackground().mutate();
            drawable.setColor(loggedinUser.color("BrandingColourLight", Color.WHITE));
            // Radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left, so
            // only the top two corners are rounded by 4 pixels.
            float[] outerRadii = new float[] {4.0f, 4.0f, 4.0f, 4.0f, 0.0f, 0.0f, 0.0f, 0.0f};
            drawable.setCornerRadii(outerRadii);

            holder.bottomBorder.setBackgroundColor(Color.LTGRAY);

            holder.disclosureIcon.setVisibility(View.GONE);
            // The icon is hidden first and shown only on request, so a recycled cell never keeps
            // the visibility from its previous use.
            if (showDisclosure == true)
                holder.disclosureIcon.setVisibility(View.VISIBLE);
        }

        return view;
    }

    public class HeaderItemHolder {

        RelativeLayout  background;
        View            bottomBorder;
        TextView titleLabel;
        TextView descriptionLabel;
        ImageButton disclosureIcon;
    }
}
