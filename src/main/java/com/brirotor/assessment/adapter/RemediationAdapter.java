/*
 * Lists users as expandable-list groups that never expand. Each user in data is one group with no
 * children, shown as a row with the user's full name, an avatar loaded by AsyncTaskGetAvatar, and
 * a tick when the user is also in selectedData. Rows come from headerCell, which inflates
 * remediation_cell when there is no tagged row to reuse, caches its views in a HeaderItemHolder
 * tag, and restyles the row with the current user's branding colours on every bind. Ticks reflect
 * selectedData at bind time, so changes to that list show once the rows are redrawn.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brirotor.assessment.R;
import com.brirotor.assessment.delegate.AssessmentDelegate;
import com.brirotor.assessment.fragment.RemediationFragment;
import com.brirotor.assessment.utils.CompatUtils;
import com.brirotor.assessment.utils.Settings;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.User;
import com.brirotor.mkmbase.service.AsyncTaskGetAvatar;

import java.util.List;

public class RemediationAdapter extends BaseExpandableListAdapter {
    private Context context;
    private AssessmentDelegate provider;
    /**
     * Holds the users to mark with a tick. Membership is tested with List.contains, so the check
     * relies on User equality.
     */
    private List<User> selectedData;
    private List<User> data;
    private ListView list;
    private RemediationFragment listener;
    private LayoutInflater inflater;

    private Delegate delegate;

    private static int _avatar_dim;

    public RemediationAdapter(Context context, AssessmentDelegate provider, List<User> data, List<User>
            selectedData, ListView list, RemediationFragment listener) {
        super();
        this.context = context;
        this.provider = provider;
        this.selectedData = selectedData;
        this.data = data;
        this.list = list;
        this.listener = listener;

        this.inflater = LayoutInflater.from(context);
        // Gives the constructing thread a Looper when it has none. On Android's main thread one
        // already exists, so this does nothing there.
        if (Looper.myLooper() == null) Looper.prepare();

        delegate = Delegate.inst();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Groups have no children, so child lookup returns null and getChildView returns an empty
        // layout.
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return new LinearLayout(this.context);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group has zero children, so no row expands into anything.
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Group positions index data directly, and each group is one user.
        return this.data.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return data.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        User user = (User) getGroup(groupPosition);

        View headerView = this.headerCell(convertView, true);

        HeaderItemHolder holder = (HeaderItemHolder)headerView.getTag();
        if (holder != null) {
            holder.titleLabel.setText(user.fullname());

            // A new avatar task starts on every bind and loads the image into this row's image
            // view.
            AsyncTaskGetAvatar avatar = new AsyncTaskGetAvatar(this.context, null, user, false, holder.avatarImageView);
            avatar.execute();

            // mark selected users with a tick
            if (this.selectedData.contains(user)) {
                holder.disclosureIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.tick_orange));
            } else {
                holder.disclosureIcon.setImageDrawable(null);
            }
        }
    return headerView;
    }

    @Override
    public boolean hasStableIds() {
     return true;
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
     // There are no child rows to select.
     return false;
    }

    private View headerCell(View convertView, boolean headerView) {
        HeaderItemHolder holder = null;
        View view = null;
        // Headercell
        if (convertView == null || convertView.getTag() == null) {
            holder = new HeaderItemHolder();

            view = this.inflater.inflate(R.layout.remediation_cell, new LinearLayout(this.context), false);

            holder.background = (RelativeLayout)view.findViewById(R.id.background);
            holder.bottomBorder = view.findViewById(R.id.bottom_border);

            holder.titleLabel = (TextView)view.findViewById(R.id.titleLabel);
            holder.avatarImageView = (ImageView)view.findViewById(R.id.avatar_image_view);
            holder.disclosureIcon = (ImageButton)view.findViewById(R.id.disclosure_icon);

            view.setTag(holder);
        } else {
            holder = (HeaderItemHolder)convertView.getTag();
            view = convertView;
        }

        // fix colours
        User user = this.delegate.getModel().getUser();

        if (holder != null) {
            CompatUtils.setTextAppearance(holder.titleLabel);
            holder.titleLabel.setTextColor(Settings.isLightText() ? Color.WHITE : Color.DKGRAY);
            holder.titleLabel.setTypeface(null, Typeface.BOLD);

            // mutate() gives this row its own background state, so changing the colour does not
            // affect other rows. Dark mode passes "BrandingColourDark" with #333439, and light
            // mode passes "BrandingColourLight" with white.
            GradientDrawable d = (GradientDrawable) holder.background.getBackground().mutate();
            d.setColor(Settings.isDark() ? user.color("BrandingColourDark", "#333439") : user.color
                    ("BrandingColourLight", ((Integer) Color.WHITE)));
            // The x/y pairs run top-left, top-right, bottom-right, bottom-left, so only the top
            // corners are rounded by 4 pixels.
            d.setCornerRadii(new float[]{4, 4, 4, 4, 0, 0, 0, 0});

            holder.bottomBorder.setBackgroundColor(Color.LTGRAY);

            // hide the disclosure icon by default
            holder.disclosureIcon.setVisibility(View.GONE);

            // show the disclosure icon on header cells
            if (headerView) {
                holder.disclosureIcon.setVisibility(View.VISIBLE);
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
        ImageView avatarImageView;
        ImageButton disclosureIcon;
    }
}
