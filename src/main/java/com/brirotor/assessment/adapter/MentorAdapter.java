/*
 * Presents a mentor picker as an expandable list with one group. The group row is a dropdown
 * header that shows the chosen mentor's name or a prompt, and its children are one row per mentor
 * in the given list. Both kinds of row come from headerCell, which inflates header_cell once per
 * new row, caches its views in a HeaderItemHolder tag, and restyles the row with the current
 * user's branding colours on every bind. The selected mentor is held here and changed through
 * setSelectedMentor. The header shows the change the next time the list redraws the group row.
 */
package com.brirotor.assessment.adapter;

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

import com.brirotor.assessment.R;
import com.brirotor.assessment.delegate.AssessmentDelegate;
import com.brirotor.assessment.fragment.MentorFragment;
import com.brirotor.assessment.utils.CompatUtils;
import com.brirotor.assessment.utils.Settings;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.User;
import com.brirotor.timesheet.model.base.Mentor;

import java.util.List;

public class MentorAdapter extends BaseExpandableListAdapter {
    private Context context;
    private AssessmentDelegate provider;
    private List<Mentor> mentors;
    private ListView list;
    private MentorFragment listener;
    private Mentor selectedMentor;
    private LayoutInflater inflater;

    private Delegate delegate;

    public MentorAdapter(Context context, AssessmentDelegate provider, List<Mentor> mentors, ListView list, MentorFragment
            listener, Mentor selectedMentor) {
        super();
        this.context = context;
        this.provider = provider;
        this.mentors = mentors;
        this.list = list;
        this.listener = listener;
        this.selectedMentor = selectedMentor;

        this.inflater = LayoutInflater.from(context);
        // Gives the constructing thread a Looper when it has none. On Android's main thread one
        // already exists, so this does nothing there.
        if (Looper.myLooper() == null) Looper.prepare();

        delegate = Delegate.inst();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // groupPosition is ignored because there is only one group, and childPosition indexes the
        // mentors list directly.
        return mentors.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup
            parent) {
        // Child rows show only the mentor's name, and their description label is hidden.
        String item = mentors.get(childPosition).getName();

        View convertView1 = this.headerCell(convertView, false);

        HeaderItemHolder holder = (HeaderItemHolder)convertView1.getTag();

        holder.titleLabel.setText(item);
        holder.descriptionLabel.setVisibility(View.GONE);
        return convertView1;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The single group's child count is the whole mentor list, so with an empty list the
        // header expands to no rows.
        return mentors.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public int getGroupCount() {
        // The one group serves as the dropdown header.
        return 1;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        View headerView = this.headerCell(convertView, true);

        Mentor mentor = this.selectedMentor;

        // The prompt's format placeholder is filled with the user's "csMentor_v" string. When a
        // mentor is selected, its name replaces the prompt entirely.
        String title = String.format(context.getString(R.string.SELECT_MENTOR), Delegate.inst().getModel().getUser
                ().str("csMentor_v"));
        if (mentor != null) {
            title = mentor.getName();
        }

        HeaderItemHolder holder = (HeaderItemHolder)headerView.getTag();

        holder.titleLabel.setText(title);
        holder.descriptionLabel.setVisibility(View.GONE);

        return headerView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        return true;
    }

    private View headerCell(View convertView, boolean headerView) {
        MentorAdapter.HeaderItemHolder holder = null;
        View view = null;
        // Headercell
        if (convertView == null) {
            holder = new MentorAdapter.HeaderItemHolder();

            // Inflating against a throwaway LinearLayout with attachToRoot false resolves the
            // root's layout params as LinearLayout params without adding the row to that parent.
            view = this.inflater.inflate(R.layout.header_cell, new LinearLayout(this.context), false);

            holder.background = (RelativeLayout)view.findViewById(R.id.background);
            holder.bottomBorder = view.findViewById(R.id.bottom_border);

            holder.titleLabel = (TextView)view.findViewById(R.id.titleLabel);
            holder.descriptionLabel = (TextView)view.findViewById(R.id.descriptionLabel);
            holder.disclosureIcon = (ImageButton)view.findViewById(R.id.disclosure_icon);

            view.setTag(holder);
        } else {
            holder = (MentorAdapter.HeaderItemHolder)convertView.getTag();
            view = convertView;
        }

        // fix colours
        User user = this.delegate.getModel().getUser();

        // holder is null only when a reused convertView has no tag. Such a row is returned without
        // any restyling.
        if (holder != null) {
            CompatUtils.setTextAppearance(holder.titleLabel);
            holder.titleLabel.setTextColor(Settings.isLightText() ? Color.WHITE : Color.DKGRAY);
            holder.titleLabel.setTypeface(null, Typeface.BOLD);

            CompatUtils.setTextAppearance(holder.descriptionLabel);
            holder.descriptionLabel.setTextColor(Settings.isLightText() ? Color.WHITE : Color.DKGRAY);

            // mutate() gives this row's background drawable its own state, so setting its colour
            // does not change other rows that share the same drawable resource.
            GradientDrawable d = (GradientDrawable)holder.background.getBackground().mutate();
            // In dark mode the colour comes from the user's "BrandingColourDark" entry, with
            // #333439 passed as the second argument. Otherwise it comes from
            // "BrandingColourLight", with white passed.
            d.setColor(Settings.isDark() ? user.color("BrandingColourDark", "#333439") : user.color
                    ("BrandingColourLight", ((Integer) Color.WHITE)));
            // The eight values are x/y radius pairs for the top-left, top-right, bottom-right and
            // bottom-left corners, so only the top corners are rounded by 4 pixels.
            d.setCornerRadii(new float[]{4, 4, 4, 4, 0, 0, 0, 0});

            holder.bottomBorder.setBackgroundColor(Color.LTGRAY);

            // hide the disclosure icon by default
            holder.disclosureIcon.setVisibility(View.GONE);

            // show the disclosure icon on the dropdown header
            if ( headerView) {
                holder.disclosureIcon.setVisibility(View.VISIBLE);
            }

            final MentorAdapter.HeaderItemHolder cellHolder = holder;
            // apply the title margins once the label is laid out
            holder.titleLabel.post(new Runnable() {
                @Override
                public void run() {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)cellHolder.titleLabel
                            .getLayoutParams();
                    layoutParams.setMargins(8, 8, 8, 8);
                    cellHolder.titleLabel.setLayoutParams(layoutParams);

                    // Asks the background to redraw so the new margins show.
                    cellHolder.background.postInvalidate();
                }
            });
        }

        return view;
    }


    /**
     * Triggers no redraw. The header picks up the new name on the next call to getGroupView.
     */
    public void setSelectedMentor(Mentor mentor) {
        this.selectedMentor = mentor;
    }

    /**
     * Kept on each row's tag so that rebinding the row skips the findViewById lookups.
     */
    public class HeaderItemHolder {
        RelativeLayout background;
        View bottomBorder;
        TextView titleLabel;
        TextView descriptionLabel;
        ImageButton disclosureIcon;
    }
}
