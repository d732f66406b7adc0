/*
 * Renders a list of item summaries as rows with a title, description, deadline, owner avatar, up
 * to five associated-user thumbnails and up to three swipe buttons. getView inflates or recycles a
 * row, caches its child views in a ViewHolder stored as the row's tag, then fills them from the
 * item at that position in the data list. The button provider decides which buttons each item
 * gets, and taps are reported to the button listener with the item and the button's index. The
 * holder remembers which avatar, item and thumbnail users it last loaded, so a recycled row bound
 * again to the same item skips refetching images.
 */
package com.brirotor.mkmbase.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirotor.mkmbase.R;
import com.brirotor.mkmbase.adapter.interfaces.ISummaryListButtonListener;
import com.brirotor.mkmbase.adapter.interfaces.ISummaryListButtonProvider;
import com.brirotor.mkmbase.component.SquareImage;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.UtilityButtonDefinition;
import com.brirotor.mkmbase.model.base.ItemSummary;
import com.brirotor.mkmbase.model.base.ItemSummaryAssociatedUser;
import com.brirotor.mkmbase.model.base.User;
import com.brirotor.mkmbase.service.AsyncTaskGetAvatar;
import com.brirotor.mkmbase.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SummaryListAdapter extends ArrayAdapter<ItemSummary> {

    /**
     * Receives taps on the swipe buttons as the item plus a zero-based button index from 0 to 2.
     */
    ISummaryListButtonListener buttonListener;
    /**
     * Asked on every bind for the item's right-hand buttons; only lists of size 1 to 3 produce
     * visible buttons.
     */
    ISummaryListButtonProvider buttonProvider;

    int layoutResID;
    /**
     * List that getView reads rows from; setData replaces it, and positions at or past its size
     * get an unfilled row.
     */
    List<ItemSummary> data;
    /**
     * Text colour from the current user's "TextColourDark" setting, or Color.DKGRAY when that is
     * not set; read once at construction.
     */
    int darkGray;
    /**
     * Must be an Activity, because getView casts it to get the layout inflater.
     */
    protected Context context;

    /**
     * Loaded once and reused for the unread marker and for pre-Lollipop and late-submission
     * deadline icons.
     */
    Drawable _bulletBlue;
    Drawable _deadlineIcon;

    public SummaryListAdapter(Context context, int layoutResourceId, List<ItemSummary> objects, ISummaryListButtonProvider buttonProvider, ISummaryListButtonListener buttonListener) {
        super(context, layoutResourceId, objects);

        this.data = objects;
        this.context = context;
        layoutResID = layoutResourceId;

        this.buttonProvider = buttonProvider;
        this.buttonListener = buttonListener;
        // Requires the Delegate model to already hold a current user when the adapter is built.
        this.darkGray = Delegate.inst().getModel().getUser().color("TextColourDark", Color.DKGRAY);

        _bulletBlue = context.getResources().getDrawable(R.drawable.bullet_blue);
        _deadlineIcon = context.getResources().getDrawable(R.drawable.deadline_icon);
    }

    public List<ItemSummary> getData() {
        return data;
    }

    public void setData(List<ItemSummary> data) {
        this.data = data;
    }

    /**
     * Caches a row's child views and the IDs last loaded into it, so recycled rows avoid repeated
     * findViewById calls and repeated avatar downloads.
     */
    public static class ViewHolder {
        View frontLayout;
        SquareImage avatarImageView;
        ImageView mainTitleIcon;
        TextView mainTitleLabel;
        ImageView detailImageView;
        public TextView descLabel;

        /**
         * Five thumbnail slots, filled in order by the first five associated users.
         */
        ImageView[] ots;
        TextView optionalThumbsLabel;
        public TextView optionalLabel1;
        TextView optionalLabel2;

        /**
         * Deployer ID whose avatar this row last requested; an equal ID on rebind means the
         * request is not repeated.
         */
        public String avatarID;
        /**
         * User ID loaded into each thumbnail slot, index-aligned with ots.
         */
        String[] otIDs;
        /**
         * Item whose thumbnails were last bound; thumbnails are rebuilt only when the item ID
         * differs.
         */
        String itemID;

        ImageView disclosureIcon;
        ImageButton btn1;
        ImageButton btn2;
        ImageButton btn3;

        ImageView deadlineIcon;
        TextView deadlineLabel;

        protected ViewHolder() {
        }
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        ViewHolder holder;

        // A null row means nothing can be recycled, so the layout is inflated and every child view
        // is looked up once and stored in a new holder.
        if (row == null) {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResID, parent, false);

            holder = new ViewHolder();

            holder.frontLayout = row.findViewById(R.id.front);
            holder.avatarImageView = (SquareImage) row.findViewById(R.id.avatar_image_view);
            holder.mainTitleIcon = (ImageView) row.findViewById(R.id.main_title_icon);
            holder.mainTitleLabel = (TextView) row.findViewById(R.id.main_title_label);
            holder.detailImageView = (ImageView) row.findViewById(R.id.detail_image_view);
            holder.optionalLabel1 = (TextView) row.findViewById(R.id.optional_label_1);
            holder.descLabel = (TextView) row.findViewById(R.id.desc_label);

            holder.ots = new ImageView[5];
            holder.ots[0] = (ImageView) row.findViewById(R.id.ot1);
            holder.ots[1] = (ImageView) row.findViewById(R.id.ot2);
            holder.ots[2] = (ImageView) row.findViewById(R.id.ot3);
            holder.ots[3] = (ImageView) row.findViewById(R.id.ot4);
            holder.ots[4] = (ImageView) row.findViewById(R.id.ot5);

            holder.optionalThumbsLabel = (TextView) row.findViewById(R.id.optional_thumbs_label);
            holder.optionalLabel2 = (TextView) row.findViewById(R.id.optional_label_2);

            holder.btn1 = (ImageButton) row.findViewById(R.id.swipe_button1);
            holder.btn2 = (ImageButton) row.findViewById(R.id.swipe_button2);
            holder.btn3 = (ImageButton) row.findViewById(R.id.swipe_button3);

            holder.disclosureIcon = (ImageView) row.findViewById(R.id.disclosure_icon);
            holder.deadlineIcon = (ImageView) row.findViewById(R.id.deadlineImageView);
            holder.deadlineLabel = (TextView) row.findViewById(R.id.deadlineLabel);

            // The tag is what the else branch reads back, so every inflated row needs it.
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        Delegate del = Delegate.inst();
        // mutate gives this row its own drawable state, so recolouring does not change backgrounds
        // of other rows built from the same resource.
        GradientDrawable shape = (GradientDrawable) holder.frontLayout.getBackground().mutate();
        shape.setColor(del.getModel().getUser().color("CellLight", Color.WHITE));
        // Eight radii as x/y pairs for top-left, top-right, bottom-right and bottom-left: the top
        // corners get radius 4 and the bottom corners stay square.
        shape.setCornerRadii(new float[] { 4, 4, 4, 4, 0, 0, 0, 0 });

        // The background is styled before this check, so even an out-of-range position returns a
        // row with the cell colour applied.
        if (data == null || position >= data.size()) {
            return row;
        }

        final ItemSummary item = data.get(position);

        // Rows are only filled when the item's user ID matches the current user's ID; otherwise
        // the row keeps whatever it showed before.
        if (item.getUserID().equals(del.getModel().getUser().getUserID())) {

            holder.mainTitleLabel.setTextColor(darkGray);
            holder.descLabel.setTextColor(darkGray);
            holder.optionalLabel1.setTextColor(darkGray);
            holder.optionalLabel2.setTextColor(darkGray);
            holder.deadlineLabel.setTextColor(darkGray);
            holder.optionalThumbsLabel.setTextColor(darkGray);

            // to set if it is unread
            int visibility = (item.isNew()) ? View.VISIBLE : View.GONE;
            holder.mainTitleIcon.setVisibility(visibility);
            holder.mainTitleIcon.setImageDrawable(_bulletBlue);

            holder.mainTitleLabel.setText(Utils.fromHtml(item.getName()));

            holder.detailImageView.setImageDrawable(null);
            holder.optionalLabel1.setText(item.getOptionalText1());
            // Status 99 replaces the description with the SAVING string.
            holder.descLabel.setText(99 == item.status() ? context.getString(R.string.SAVING) : item.getDesc());
            holder.optionalLabel2.setText(item.getOptionalText2());

            holder.optionalLabel2.setVisibility(null != item.getOptionalText2() && 0 < item.getOptionalText2().length() ? View.VISIBLE : View.GONE);

            // Title and first optional label fade to 0.2 and the description to 0.5 unless content
            // is ready and the item is not locked.
            holder.mainTitleLabel.setAlpha(item.isContentReady() && ItemSummary.kLocked != item.status() ? 1.0f : 0.2f);
            holder.optionalLabel1.setAlpha(item.isContentReady() && ItemSummary.kLocked != item.status() ? 1.0f : 0.2f);
            holder.descLabel.setAlpha(item.isContentReady() && ItemSummary.kLocked != item.status() ? 1.0f : 0.5f);

            // Deadline views are hidden first so a recycled row with no deadline does not keep an
            // earlier item's deadline.
            holder.deadlineLabel.setVisibility(View.GONE);
            holder.deadlineIcon.setVisibility(View.GONE);

            Date deadline = item.getDeadline();
            if (null != deadline) {

                holder.deadlineLabel.setVisibility(View.VISIBLE);
                holder.deadlineIcon.setVisibility(View.VISIBLE);

                holder.deadlineLabel.setTextColor(Color.DKGRAY);

                // BitmapDrawable.setTint needs API 21; older devices reload the icon resource
                // instead of tinting it.
                if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
                    (((BitmapDrawable) holder.deadlineIcon.getDrawable().mutate())).setTint(Color.DKGRAY);
                } else {
                    holder.deadlineIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.deadline_icon));
                }

                holder.deadlineLabel.setText(context.getString(R.string.DEADLINE) + " " + Utils.formatterWithFormat("dd MMMM yyyy, HH:mm").format(deadline));

                int min;
                Date now = new Date();
                if (deadline.after(now)) {
                    // Both times are truncated to whole minutes before subtracting, giving the
                    // minutes left; for example a deadline 30 hours away gives 1800.
                    long minDif = deadline.getTime() / (60 * 1000) - now.getTime() / (60 * 1000);
                    min = (int)minDif;
                    // 1440 minutes is one day, so deadlines under a day away turn red; 1800 misses
                    // this branch.
                    if (min < 1440) {
                        holder.deadlineLabel.setTextColor(Color.RED);
                        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
                            (((BitmapDrawable) holder.deadlineIcon.getDrawable())).setTint(Color.RED);
                        } else {
                            holder.deadlineIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.deadline_icon));
                        }
                    }
                    else if (min < 10080) {
                        holder.deadlineLabel.setTextColor(Color.parseColor("#ffffa500"));
                        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
                            (((BitmapDrawable) holder.deadlineIcon.getDrawable())).setTint(Color.parseColor("#ffffa500"));
                        } else {
                            holder.deadlineIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.deadline_icon));
                        }
                    }
                } else {
                    holder.deadlineLabel.setTextColor(Color.RED);
                    if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
                        (((BitmapDrawable) holder.deadlineIcon.getDrawable())).setTint(Color.RED);
                    } else {
                        holder.deadlineIcon.setImageDrawable(_deadlineIcon);
                    }
                }

                // check for late submission
                if (item.isCompleted() && "RejectLateResponses".equals(item.getDeadlineAction())) {
                    if (item.getDateUpdated().after(deadline)) {
                        // The unread bullet is replaced by the deadline icon tinted red and forced
                        // visible whatever the unread state.
                        holder.mainTitleIcon.setImageDrawable(_deadlineIcon);
                        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
                            (((BitmapDrawable) holder.mainTitleIcon.getDrawable())).setTint(Color.RED);
                        }
                        holder.mainTitleIcon.setVisibility(View.VISIBLE);
                    } else {
                        // restore the tint colour in case the cell was just changed
                        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
                            (((BitmapDrawable) holder.mainTitleIcon.getDrawable())).setTintList(null);
                        }
                    }
                }
            }

            // The avatar starts hidden on each bind; here it is shown again only when the same
            // deployer's bitmap is already present.
            holder.avatarImageView.setVisibility(View.GONE);
            if (item.getDeployerID() != null) {
                // A new deployer ID triggers an asynchronous avatar fetch, and the ID is recorded
                // first so the next bind of this row does not fetch again.
                if (!item.getDeployerID().equals(holder.avatarID)) {
                    holder.avatarID = item.getDeployerID();
                    User user = User.selectById(item.getDeployerID());
                    // An unknown deployer gets a User row with only its ID inserted, so the avatar
                    // task has a stored user to work with.
                    if (user == null) {
                        user = new User();
                        user.setUserID(item.getDeployerID());
                        del.dbSession().getUserDao().insert(user);

                    }
                    AsyncTaskGetAvatar getAvatarOperation = new AsyncTaskGetAvatar(context, null, user, false, holder.avatarImageView, true);
                    getAvatarOperation.execute();

                } else {
                    if (holder.avatarImageView.hasBitmap()) {
                        holder.avatarImageView.setVisibility(View.VISIBLE);
                    }

                }
            }

            // thumbs
            List<User> users = new ArrayList<User>();
            List<ItemSummaryAssociatedUser> associatedUsers = item.associatedUsersList();
            if (0 < associatedUsers.size()) {
                // Thumbnails are reset and reloaded only when the row is bound to a different item
                // than last time; for the same item they are left untouched.
                if (!item.getItemID().equals(holder.itemID)) {
                    for (ImageView iv: holder.ots) {
                        iv.setVisibility(View.GONE);
                    }
                    holder.itemID = item.getItemID();
                    // A fresh ID array means each visible slot starts a new avatar load for its
                    // user.
                    holder.otIDs = new String[5];

                    int i = 0;
                    for (; i < associatedUsers.size(); i++) {
                        // At most five thumbnails are shown; later users are only counted.
                        if (i >= 5) {
                            break;
                        }
                        ItemSummaryAssociatedUser asu = associatedUsers.get(i);
                        holder.ots[i].setVisibility(View.VISIBLE);
                        if (!asu.getUser().getUserID().equals(holder.otIDs[i])) {
                            AsyncTaskGetAvatar getAvatarOperation = new AsyncTaskGetAvatar(context, null, asu.getUser(), false, holder.ots[i], true, true);
                            getAvatarOperation.execute();
                            holder.otIDs[i] = asu.getUser().getUserID();
                        }
                        users.add(asu.getUser());
                    }

                    // Users beyond the fifth slot; with 8 associated users the loop stops at i =
                    // 5, so more is 3.
                    int more = associatedUsers.size() - i;
                    if (0 < i) {
                        // One user shows that user's full name; two to five show no text; six or
                        // more show the AND_X_OTHERS string, for example 3 for eight users.
                        if (1 == i) {
                            User user = users.get(0);
                            holder.optionalThumbsLabel.setText(user.fullname());
                        } else if (0 == more) {
                            holder.optionalThumbsLabel.setText("");
                        } else {
                            holder.optionalThumbsLabel.setText(String.format(context.getString(R.string.AND_X_OTHERS), more));
                        }
                    } else {
                        holder.optionalThumbsLabel.setText(String.format(context.getString(R.string.X_PEOPLE), more));
                    }
                    holder.optionalThumbsLabel.setVisibility(View.VISIBLE);
                }
            } else {
                // An item with no associated users hides all thumbnails and clears itemID, so a
                // later bind of any item reloads its thumbnails.
                for (ImageView iv: holder.ots) {
                    iv.setVisibility(View.GONE);
                }
                holder.optionalThumbsLabel.setVisibility(View.GONE);
                holder.optionalThumbsLabel.setText("");
                holder.itemID = null;
            }

            // All buttons are hidden first, so an item with fewer buttons does not show ones left
            // over from a recycled row.
            holder.btn1.setVisibility(View.GONE);
            holder.btn2.setVisibility(View.GONE);
            holder.btn3.setVisibility(View.GONE);

            List<UtilityButtonDefinition> buttons = buttonProvider.rightButtons(item);
            // The cases fall through on purpose: size 3 sets up buttons 3, 2 and 1, size 2 sets
            // buttons 2 and 1. Any other size, including 0 or more than 3, leaves every button
            // hidden.
            switch (buttons.size()) {
                case 3: {
                    UtilityButtonDefinition btn = buttons.get(2);
                    holder.btn3.setVisibility(View.VISIBLE);
                    // backgroundColor and drawable are resource IDs resolved here; tintColor is
                    // applied directly as a colour filter.
                    holder.btn3.setBackgroundColor(context.getResources().getColor(btn.backgroundColor));
                    holder.btn3.setImageDrawable(context.getResources().getDrawable(btn.drawable));
                    holder.btn3.setColorFilter(btn.tintColor);
                    holder.btn3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The final item captured here makes each tap report the item bound at
                            // this time, with index 2 for the third button.
                            buttonListener.didTriggerUtiliyButton(item, 2);
                        }
                    });
                }
                case 2: {
                    UtilityButtonDefinition btn = buttons.get(1);
                    holder.btn2.setVisibility(View.VISIBLE);
                    holder.btn2.setBackgroundColor(context.getResources().getColor(btn.backgroundColor));
                    holder.btn2.setImageDrawable(context.getResources().getDrawable(btn.drawable));
                    holder.btn2.setColorFilter(btn.tintColor);
                    holder.btn2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            buttonListener.didTriggerUtiliyButton(item, 1);
                        }
                    });
                }
                case 1: {
                    UtilityButtonDefinition btn = buttons.get(0);
                    holder.btn1.setVisibility(View.VISIBLE);
                    holder.btn1.setBackgroundColor(context.getResources().getColor(btn.backgroundColor));
                    holder.btn1.setImageDrawable(context.getResources().getDrawable(btn.drawable));
                    holder.btn1.setColorFilter(btn.tintColor);
                    holder.btn1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            buttonListener.didTriggerUtiliyButton(item, 0);
                        }
                    });
                }
            }
        }

        return row;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // Null observers are ignored, and any exception from the base unregister, such as for an
        // observer that was never registered, is printed rather than thrown to the caller.
        if (observer != null) {
            try {
                super.unregisterDataSetObserver(observer);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
