/*
 * Lists users as rows of an expandable list that has no children; each row shows a user's full
 * name, an avatar loaded in the background and an orange tick when that user is in the selected
 * list. getGroupView asks headerCell for a styled row, which reuses a tagged view or inflates
 * tutor_cell, and then fills in that user's details. The row colours come from the active user
 * held by Delegate.inst(). The selected list is only read here, so ticks change only when rows are
 * bound again.
 */
package com.brirotor.blog.adapter;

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

import com.brirotor.blog.R;
import com.brirotor.blog.delegate.BlogDelegate;
import com.brirotor.blog.fragment.TutorFragment;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.User;
import com.brirotor.mkmbase.service.AsyncTaskGetAvatar;

import java.util.List;

public class TutorAdapter extends BaseExpandableListAdapter {

	private Context context;
	private BlogDelegate provider;
	private List<User> data;
	private List<User> selectedData;
	private ListView list;
	private TutorFragment listener;
	private LayoutInflater inflater;
	private Delegate delegate;
	private static int _avatar_dim;

	public TutorAdapter(Context context, BlogDelegate provider, List<User> data, List<User> selectedData, final ListView list, TutorFragment listener) {
		this.context = context;
		this.provider = provider;
		this.selectedData = selectedData;
		this.data = data;
		this.list = list;
		this.listener = listener;
		this.inflater = LayoutInflater.from(context);
		// Looper.prepare throws if the thread already has a looper, so it runs only when the
		// constructor is called on a thread that has none.
		if (Looper.myLooper() == null)
		{
			Looper.prepare();
		}
		this.delegate = Delegate.inst();
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		// Groups never have children, so there is nothing to select below a group.
		return false;
	}

	@Override
	public boolean hasStableIds()
	{
		return true;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		// Child and group IDs are just their positions.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		return new LinearLayout(this.context);
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		// Every group reports zero children, so expanding a row adds nothing below it.
		return 0;
	}
	@Override
	public Object getGroup(int groupPosition)
	{
		return this.data.get(groupPosition);
	}

	@Override
	public int getGroupCount()
	{
		return this.data.size();
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		// Passing true means the disclosure icon is always made visible, and it then shows either
		// the tick or nothing.
		View headerCell = headerCell(convertView, true);
		User user = (User)this.getGroup(groupPosition);
		HeaderItemHolder holder = (HeaderItemHolder)headerCell.getTag();
        holder.titleLabel.setText(user.fullname());

        boolean showAvatarImg = false;
        // A new avatar task is started each time a row is bound, including when a recycled row is
        // bound again.
        AsyncTaskGetAvatar taskGetAvatar = new AsyncTaskGetAvatar(this.context, null, user, showAvatarImg, holder.avatarImageView);
        taskGetAvatar.execute();

        // contains matches users through User.equals.
        if(this.selectedData.contains(user)) {
			holder.disclosureIcon.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.tick_orange));
		}
		else
		{
			// Clearing the image matters because a recycled row may still show the tick of the
			// user it showed before.
			holder.disclosureIcon.setImageDrawable(null);
		}

		return headerCell;
	}

	/**
	 * Caches a row's child views and is stored as the row's tag, so a reused row skips the
	 * findViewById lookups.
	 */
	public class HeaderItemHolder
	{
		RelativeLayout background;
		View bottomBorder;
		TextView titleLabel;
		ImageView avatarImageView;
		ImageButton disclosureIcon;
		TextView dummyLabel;
	}

	private View headerCell(View reusableView, boolean alwaysShowDisclosureIcon)
	{
		TutorAdapter.HeaderItemHolder holder;
		// A view is reused only if it carries a holder tag; any other view is replaced by a newly
		// inflated one.
		if (reusableView != null && reusableView.getTag() != null) {
			holder = (TutorAdapter.HeaderItemHolder) reusableView.getTag();
		} else {
			holder = new TutorAdapter.HeaderItemHolder();
			// Inflating against a throwaway LinearLayout with attachToRoot false gives the row
			// LinearLayout layout params without attaching it anywhere.
			reusableView = this.inflater.inflate(R.layout.tutor_cell, new LinearLayout(this.context), false);

			holder.background = reusableView.findViewById(R.id.background);
			holder.bottomBorder = reusableView.findViewById(R.id.bottom_border);
			holder.titleLabel = reusableView.findViewById(R.id.titleLabel);
			holder.avatarImageView = reusableView.findViewById(R.id.avatar_image_view);
			holder.disclosureIcon = reusableView.findViewById(R.id.disclosure_icon);
			reusableView.setTag(holder);
		}

		// Styling runs for reused rows as well as new ones, so a change to the active user's
		// colours shows on the next bind.
		User activeUser = delegate.getModel().getUser();
		if (holder != null)
		{
			holder.titleLabel.setTextAppearance(this.context, android.R.style.TextAppearance_DeviceDefault);
            holder.titleLabel.setTextColor(activeUser.color("TextColourDark", Color.DKGRAY));
			holder.titleLabel.setTypeface(null, Typeface.BOLD);

            // mutate gives this row its own drawable state, so setting the colour does not change
            // other views that share the resource. The cast expects the background to be a
            // GradientDrawable.
            GradientDrawable borderDrawable = (GradientDrawable) holder.background.getBackground().mutate();
            borderDrawable.setColor(activeUser.color("BrandingColourLight", Color.WHITE));
            // setCornerRadii takes x,y pairs clockwise from top-left, so here the top-left and
            // top-right corners get radius 4 and both bottom corners stay square.
            float[] radii = {4,4,4,4,0,0,0,0};
            borderDrawable.setCornerRadii(radii);

            holder.bottomBorder.setBackgroundColor(Color.LTGRAY);
			// The icon is hidden first and shown again only when the caller asks for it.
			holder.disclosureIcon.setVisibility(View.GONE);
			if (alwaysShowDisclosureIcon)
			{
				holder.disclosureIcon.setVisibility(View.VISIBLE);
			}
		}

		return reusableView;
	}
}
