/*
 * Presents a placement-and-location picker as an expandable list with one group. The group row is
 * the dropdown header. In submitted mode it shows the current assessment's stored placement and
 * location names, and otherwise it shows the placement and location passed to the constructor,
 * with a prompt as the fallback in each case. Each child row pairs a placement with its location
 * through two parallel lists and shows their names together with the placement's date range.
 * headerCell builds every row, caches its views in a HeaderItemHolder tag and restyles it with the
 * user's branding colours. completedMode hides the header's disclosure icon.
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
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirotor.assessment.R;
import com.brirotor.assessment.delegate.AssessmentDelegate;
import com.brirotor.assessment.fragment.PlacementFragment;
import com.brirotor.assessment.utils.CompatUtils;
import com.brirotor.assessment.utils.Settings;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.MkmVO;
import com.brirotor.mkmbase.model.base.User;
import com.brirotor.timesheet.model.base.Location;
import com.brirotor.timesheet.model.base.Placement;

import java.util.List;
import java.util.Map;

public class PlacementAdapter extends BaseExpandableListAdapter {
    private Context context;
    private AssessmentDelegate provider;
    /**
     * Runs parallel to placements. Entry i maps placement ids to locations for placement i, and
     * the list's size sets the child count.
     */
    private List<Map<String, Location>> placementLocations;
    private List<Placement> placements;
    private ListView list;
    private PlacementFragment listener;
    private Placement selectedPlacement;
    private Location selectedLocation;
    /**
     * When true, the header row does not show its disclosure icon.
     */
    private boolean completedMode;
    private LayoutInflater inflater;

    private Delegate delegate;

    public PlacementAdapter(Context context, AssessmentDelegate provider, List<Map<String, Location>>
            placementLocations, List<Placement> placements, ListView list, PlacementFragment
            listener, Placement selectedPlacement, Location selectedLocation, boolean completedMode) {
        super();
        this.context = context;
        this.provider = provider;
        this.placementLocations = placementLocations;
        this.placements = placements;
        this.list = list;
        this.listener = listener;
        this.selectedPlacement = selectedPlacement;
        this.selectedLocation = selectedLocation;
        this.completedMode = completedMode;

        this.inflater = LayoutInflater.from(context);
        // Gives the constructing thread a Looper when it has none. On Android's main thread one
        // already exists, so this does nothing there.
        if (Looper.myLooper() == null) Looper.prepare();

        delegate = Delegate.inst();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return ((MkmVO)getGroup(groupPosition)).itemChildren().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup
            parent) {

        String item = "";

        // Both lists are read at the same index, so placements needs at least as many entries as
        // placementLocations. The map at that index must contain the placement's id. Example:
        // unique id "P7" with a location named "Ward 3" gives the title "P7 - Ward 3".
        Map<String, Location> placementLocation = this.placementLocations.get(childPosition);
        Placement placement = this.placements.get(childPosition);
        Location location = placementLocation.get(placement.getPlacementID());

        item = placement.getUniqueID() + " - " + location.getName();
        String subtitle = placement.dateRangeString();

        View convertView1 = this.headerCell(convertView, false);

        HeaderItemHolder holder = (HeaderItemHolder)convertView1.getTag();

        holder.titleLabel.setText(item);
        holder.descriptionLabel.setText(subtitle);

        return convertView1;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Counted from placementLocations rather than from placements.
        return this.placementLocations.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public int getGroupCount() {
        return 1;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        View headerView = this.headerCell(convertView, true);

        String title = "";

        // In submitted mode the names come from the current assessment instead of from the
        // adapter's own selection.
        boolean submittedMode = provider.submittedMode();

        if (submittedMode) {
            String placementTitle = provider.currentAssessment().getPlacementName();
            String locationTitle = provider.currentAssessment().getLocationName();

            // Null and empty names are skipped, and " - " is added only between two non-empty
            // parts. Placement "A" with location "B" gives "A - B", location "B" alone gives "B",
            // and with neither the title falls back to NOT_SELECTED.
            if (placementTitle != null && placementTitle.length() > 0) {
                title = placementTitle;
            }

            if (locationTitle != null && locationTitle.length() > 0) {
                if (title.length() > 0) {
                    title += " - ";
                }
                title += locationTitle;
            }

            if (title.length() == 0) {
                title = this.context.getString(R.string.NOT_SELECTED);
            }


        } else {
            // Applies the same joining rule to the selected placement's unique id and the selected
            // location's name. With neither selected, the prompt is the SELECT_PLACEMENT format
            // plus a newline, filled with the user's "csPlacement_v" string.
            Placement p = this.selectedPlacement;
            if (p != null) {
                title = p.getUniqueID();
            }
            Location l = this.selectedLocation;
            if (l != null) {
                if (title.length() > 0) {
                    title += " - ";
                }
                title += l.getName();
            }

            if (title.length() == 0) {
                title = String.format(this.context.getString(R.string.SELECT_PLACEMENT) + "\n", Delegate.inst().getModel().getUser()
                        .str("csPlacement_v"));
            }

        }
        HeaderItemHolder holder = (HeaderItemHolder)headerView.getTag();

        holder.titleLabel.setText(title);
        // Only the header hides its description. Child rows fill theirs with the date range
        // instead.
        holder.descriptionLabel.setVisibility(View.GONE);

        ExpandableListView expandableListView = (ExpandableListView)parent;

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
        PlacementAdapter.HeaderItemHolder holder = null;
        View view = null;
        // Headercell
        if (convertView == null) {
            holder = new PlacementAdapter.HeaderItemHolder();

            // Inflating against a throwaway LinearLayout with attachToRoot false resolves the
            // root's layout params without adding the row to that parent.
            view = this.inflater.inflate(R.layout.header_cell, new LinearLayout(this.context), false);

            holder.background = (RelativeLayout)view.findViewById(R.id.background);
            holder.bottomBorder = view.findViewById(R.id.bottom_border);

            holder.titleLabel = (TextView)view.findViewById(R.id.titleLabel);
            holder.descriptionLabel = (TextView)view.findViewById(R.id.descriptionLabel);
            holder.disclosureIcon = (ImageButton)view.findViewById(R.id.disclosure_icon);

            view.setTag(holder);
        } else {
            holder = (PlacementAdapter.HeaderItemHolder)convertView.getTag();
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

            // mutate() gives this row its own background state, so changing the colour does not
            // affect other rows. Dark mode passes "BrandingColourDark" with #333439, and light
            // mode passes "BrandingColourLight" with white.
            GradientDrawable d = (GradientDrawable)holder.background.getBackground().mutate();
            d.setColor(Settings.isDark() ? user.color("BrandingColourDark", "#333439") : user.color
                    ("BrandingColourLight", ((Integer) Color.WHITE)));
            // The x/y pairs run top-left, top-right, bottom-right, bottom-left, so only the top
            // corners are rounded by 4 pixels.
            d.setCornerRadii(new float[]{4, 4, 4, 4, 0, 0, 0, 0});

            holder.bottomBorder.setBackgroundColor(Color.LTGRAY);

            // hide the disclosure icon by default
            holder.disclosureIcon.setVisibility(View.GONE);

            // show the disclosure icon on the dropdown header unless completed
            if ( headerView) {
                // On the header the icon follows completedMode: it is hidden when completed and
                // shown otherwise. Child rows always keep it hidden.
                holder.disclosureIcon.setVisibility(completedMode ? View.GONE : View.VISIBLE);
            }
        }

        return view;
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
