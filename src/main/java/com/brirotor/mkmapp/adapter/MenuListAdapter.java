/*
 * Adapts a tree of MenuItem objects into an expandable list of menu rows, where each group header
 * is either a thin grey border or a labelled cell, and children are labelled cells. The adapter
 * runs in three modes: plain menu, navigation and settings, chosen by two flags. In navigation
 * mode groups come from the first value's recursiveChildAt, and otherwise from the list itself.
 * Both getGroupView and getChildView fill recycled rows through the shared cell method, which
 * first resets every optional widget. It then shows only the decorations the item needs:
 * current-item marker, indentation, setting controls, count badge, provider icon and progress dot.
 */
package com.brirotor.mkmapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.brirotor.mkmapp.R;
import com.brirotor.mkmapp.delegate.MKMAppDelegate;
import com.brirotor.mkmapp.model.AppProvider;
import com.brirotor.mkmapp.model.AppProviderGroup;
import com.brirotor.mkmapp.model.menu.MenuItem;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.ContentContext;
import com.brirotor.mkmbase.model.SettingDef;
import com.brirotor.mkmbase.model.base.MkmVO;
import com.brirotor.mkmbase.utils.Utils;

import java.util.List;

public class MenuListAdapter extends BaseExpandableListAdapter {
    /**
     * Left text padding step per menu level for non-group rows, set to 10 on small screens and 16
     * otherwise by the latest constructor call; being static, it is shared by every instance.
     */
    private static int INDENT;


	private Context context;
	private List<MenuItem> values;
	private LayoutInflater inflater;
	private boolean navigationMode = false;
	private boolean settingsMode = false;
    private Delegate delegate;


    /**
     * The context must be an Activity, because it is cast for the screen-size check that picks
     * INDENT; any other Context throws ClassCastException.
     */
    public MenuListAdapter(Context c, List<MenuItem> values, boolean navigationMode, boolean settingsMode) {
		this.context = c;
        this.inflater = LayoutInflater.from(context);
		this.values = values;
		this.navigationMode = navigationMode;
		this.settingsMode = settingsMode;
        // Gives the calling thread a Looper when it has none, before Delegate.inst() is obtained.
        if (Looper.myLooper() == null)
            Looper.prepare();
        this.delegate = Delegate.inst();

        INDENT = (Utils.isSmallScreen((Activity) c)) ? 10 : 16;
    }

	public List<MenuItem> getValues() {
		return values;
	}
	public void setValues(List<MenuItem> values) {
		this.values = values;
	}
	public boolean isNavigationMode() {
		return navigationMode;
	}
	public void setNavigationMode(boolean navigationMode) {
		this.navigationMode = navigationMode;
	}
	public boolean isSettingsMode() {
		return settingsMode;
	}
	public void setSettingsMode(boolean settingsMode) {
		this.settingsMode = settingsMode;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// With no values, no child is returned, so getChildView would then fail on its first
		// dereference.
		if (values == null)
			return null;

        MenuItem group = (MenuItem) getGroup(groupPosition);
        List<MenuItem> children = group.getItems();

		return children.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// Only plain menu rows without a destination URL get provider checks; navigation, settings
		// and URL rows always render with hasItems false.
		MenuItem cellData = (MenuItem) getChild(groupPosition, childPosition);

		boolean hasItems;
		if (!navigationMode && !settingsMode && cellData.getDestinationUrl().length() == 0) {
			AppProvider p = cellData.getProvider();
			// An empty LinearLayout is returned when there is no provider. It is also returned
			// when the provider is an inbox or sent context, is not exactly AppProviderGroup, has
			// no items for the category, and either never had content or the item has a category.
			hasItems = p != null && p.hasItemsFor(cellData.getCategory());
			// hide empty inbox/sent entries that never had content, unless they are provider groups
			if (p == null || !hasItems && (!itemHasHadContent(cellData) || cellData.getCategory() != null) &&
				(p.context == ContentContext.CONTEXT.CONTEXT_IN || p.context == ContentContext.CONTEXT.CONTEXT_SENT) &&
				(p.context != ContentContext.CONTEXT.CONTEXT_IN && p.context != ContentContext.CONTEXT.CONTEXT_SENT || p.getClass() != AppProviderGroup.class))
				return new LinearLayout(context); //return empty view

			// Any row that passes the check records the per-user "hasHadContent" flag that
			// itemHasHadContent reads back.
			Utils.saveUserPreference(p.name() + "|hasHadContent", "YES", delegate.getModel().getUser().getUserID());
		}
		else
			hasItems = false;

		return cell(convertView, cellData, false, isLastChild, hasItems);
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Counts children from values directly by position, without the navigation-mode lookup
		// used in getGroup.
		MenuItem item = values.get(groupPosition);
		return item.getItems().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		if (values == null)
			return null;

		// In navigation mode, group positions index the flattened descendants of the first value
		// rather than the top-level list.
		return (navigationMode) ? values.get(0).recursiveChildAt(groupPosition)
								: values.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return (values == null) ? 0 : values.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		MenuItem cellData = (MenuItem) getGroup(groupPosition);

		View v;
		String label = cellData.getLabel();

        // Rows with a blank or null label become a border, and so does the first group in
        // navigation mode.
        if (groupPosition == 0 && navigationMode || label == null || label.length() == 0) {
            v = border(convertView);
        }
        else {
        	v = cell(convertView, cellData, true);
        }

		ExpandableListView eView = (ExpandableListView) parent;
		// Expanding the group whenever its header is drawn keeps every visible group open, so the
		// user cannot collapse them.
		eView.expandGroup(groupPosition);

		return v;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * View holder stored as the tag of an inflated menu_list_cell, so recycled rows skip the
	 * findViewById lookups.
	 */
	class ItemHolder {
		ImageView icon;
		ImageView imageView;
		CheckedTextView textLabel;
		TextView menuCountLabel;
		Switch toggle;
		TextView settingBtn;
		TextView settingLbl;
		View bottomBorder;
	}

	/**
	 * Holder tag for border rows; its distinct type lets border and cell methods tell their own
	 * recycled views apart.
	 */
	class BorderHolder {
       View border;
    }

    private View border(View convertView) {
        View v = convertView;
        BorderHolder borderHolder;
        // A convertView whose tag is not a BorderHolder, such as a recycled menu cell, is ignored
        // and a fresh border layout is inflated.
        if (v != null && v.getTag() != null
                && (v.getTag() instanceof BorderHolder)) {
            borderHolder = (BorderHolder) v.getTag();
        } else {
            borderHolder = new BorderHolder();

            v = inflater.inflate(R.layout.menu_list_border_cell, new LinearLayout(context), false);
            borderHolder.border = v;
            v.setTag(borderHolder);
        }

        borderHolder.border.setBackgroundColor(context.getResources().getColor(R.color.BG_GREY_DARK));

        return v;
    }

	/**
	 * Used for group headers, which never count as last child and never show a count badge.
	 */
	private View cell(View convertView, MenuItem lData, boolean isGroup) {
		return cell(convertView, lData, isGroup, false, false);
	}

	private View cell(View convertView, final MenuItem lData, boolean isGroup, boolean isLastChild, boolean hasItems) {
		View v = convertView;
		ItemHolder itemHolder;

        // A recycled view is reused only when its tag is an ItemHolder; the blank-label
        // placeholders returned below carry no tag, so they are always replaced.
        if (v != null && v.getTag() != null
                && (v.getTag() instanceof ItemHolder)) {
            itemHolder = (ItemHolder) v.getTag();
        } else {
            itemHolder = new ItemHolder();

            v = inflater.inflate(R.layout.menu_list_cell, new LinearLayout(context), false);
            itemHolder.icon = (ImageView) v.findViewById(R.id.img_view);
            itemHolder.textLabel = (CheckedTextView) v.findViewById(R.id.textLabel);
            itemHolder.menuCountLabel = (TextView) v.findViewById(R.id.count_label);
            itemHolder.imageView = (ImageView) v.findViewById(R.id.imageView);
            itemHolder.toggle = (Switch) v.findViewById(R.id.toggle);
            itemHolder.settingBtn = (TextView) v.findViewById(R.id.setting_btn);
            itemHolder.settingLbl = (TextView) v.findViewById(R.id.setting_label);
            itemHolder.bottomBorder =  v.findViewById(R.id.bottomBorder);
            v.setTag(itemHolder);
        }
        // Every optional widget is reset first, because a recycled row may still show another
        // item's toggle, badge or dot.
        itemHolder.icon.setVisibility(View.INVISIBLE);
        itemHolder.toggle.setVisibility(View.GONE);
        itemHolder.settingBtn.setVisibility(View.GONE);
        itemHolder.settingLbl.setVisibility(View.GONE);
        itemHolder.menuCountLabel.setVisibility(View.GONE);
        itemHolder.imageView.setVisibility(View.GONE);
        itemHolder.bottomBorder.setVisibility(View.VISIBLE);
        // Outside navigation mode, group headers and the last child of a group drop the bottom
        // divider.
        if (!navigationMode && (isGroup || isLastChild))
            itemHolder.bottomBorder.setVisibility(View.GONE);
        itemHolder.bottomBorder.setBackgroundColor(context.getResources().getColor(R.color.BG_GREY_DARK));

        // The marker icon appears only on the item whose ID matches the provider's current object.
        if (lData.getItemID() != null &&
                lData.getProvider() != null &&
                lData.getItemID().equals(lData.getProvider().currentObjectID())) {
            itemHolder.icon.setVisibility(View.VISIBLE);
        }

		String label = lData.getLabel();
		itemHolder.textLabel.setText(label);

		if (label != null && label.length() != 0) {
            if (isGroup && !navigationMode) {
                itemHolder.textLabel.setVisibility((label.length() == 0) ? View.GONE : View.VISIBLE);

                // Group headers outside navigation mode indent by level times the delegate's
                // delta. Other rows use level times INDENT plus 6, so a level-2 row on a small
                // screen gets 2*10+6 = 26 px.
                itemHolder.textLabel.setPadding(lData.getLevel() * ((MKMAppDelegate) delegate).menuIndentationDelta(),
                        itemHolder.textLabel.getPaddingTop(),
                        itemHolder.textLabel.getPaddingRight(),
                        itemHolder.textLabel.getPaddingBottom());
			}
            else {
                itemHolder.textLabel.setPadding(lData.getLevel() * INDENT + 6,
                        itemHolder.textLabel.getPaddingTop(),
                        itemHolder.textLabel.getPaddingRight(),
                        itemHolder.textLabel.getPaddingBottom());
            }

			itemHolder.textLabel.setTextColor(this.settingsMode ? context.getResources().getColor(R.color.darkGrayColor)
                                                                : context.getResources().getColor(R.color.TEXT_GREY_LIGHT));
			itemHolder.textLabel.setGravity(this.settingsMode && isGroup ? Gravity.CENTER : Gravity.LEFT);
			// The background is white in settings mode; otherwise it is dark grey for groups and
			// transparent for children.
			v.setBackgroundColor(this.settingsMode ? Color.WHITE : isGroup ? context.getResources().getColor(R.color.BG_GREY_DARK) : Color.TRANSPARENT);
            if (lData.getSettingDef() != null) {
                final SettingDef s = lData.getSettingDef();

                itemHolder.textLabel.setVisibility(View.VISIBLE);
                if (SettingDef.SETTING_TYPE.SWITCH == s.type) {
                    itemHolder.toggle.setVisibility(View.VISIBLE);
                    String userID = delegate.getModel().getUser().getUserID();
                    String str = Utils.retrieveUserPreference(s.keyName, userID);
                    // The listener is removed before setChecked, so restoring the stored "YES"
                    // state of a recycled switch does not run the item's action.
                    itemHolder.toggle.setOnCheckedChangeListener(null);
                    itemHolder.toggle.setChecked("YES".equals(str));
                    itemHolder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            // The new checked value is not passed on; lData.action() handles the
                            // change.
                            lData.action();
                        }
                    });
                }
                else if (SettingDef.SETTING_TYPE.BUTTON == s.type) {
                    itemHolder.textLabel.setVisibility(View.GONE);
                    itemHolder.settingBtn.setVisibility(View.VISIBLE);
                    // The background is mutated before tinting, so the colour applies to this
                    // button only and not to other users of the border drawable.
                    itemHolder.settingBtn.setBackgroundResource(R.drawable.border);
                    ((GradientDrawable) itemHolder.settingBtn.getBackground().mutate()).setColor(s.btnColor);
                    itemHolder.settingBtn.setText(s.label);

                    itemHolder.settingBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            lData.action();
                        }
                    });
                }
                else if (SettingDef.SETTING_TYPE.LABEL == s.type) {
                    itemHolder.settingLbl.setVisibility(View.VISIBLE);
                    itemHolder.settingLbl.setTextColor(context.getResources().getColor(R.color.darkGrayColor));
                    // Label-type settings display the setting's key name, not its label.
                    itemHolder.settingLbl.setText(s.keyName);
                }
            }
            else if (!navigationMode && lData.getProvider() != null && hasItems) {
                itemHolder.menuCountLabel.setVisibility(View.VISIBLE);
                itemHolder.menuCountLabel.setTextColor((lData.getProvider().context == ContentContext.CONTEXT.CONTEXT_FAVOURITES)?  Color.DKGRAY : Color.WHITE);
                // The badge text is the number of items the provider holds for this row's
                // category.
                itemHolder.menuCountLabel.setText("" + lData.getProvider().itemsFor(lData.getCategory()).size());
                Drawable d = context.getResources().getDrawable(R.drawable.menu_count_label);
                // Favourites badges are orange with dark grey text; other badges are blue when the
                // category has new items and grey otherwise, with white text.
                d.setColorFilter((lData.getProvider().context == ContentContext.CONTEXT.CONTEXT_FAVOURITES)? context.getResources().getColor(R.color.CNT_ORANGE) :
                        (lData.getProvider().hasNewItemsFor(lData.getCategory())? context.getResources().getColor(R.color.CNT_BLUE) : context.getResources().getColor(R.color.CNT_GREY)), PorterDuff.Mode.SRC);
                itemHolder.menuCountLabel.setBackground(d);
            }


			if (lData.getProvider() != null && lData.getProvider().context == ContentContext.CONTEXT.CONTEXT_LINK) {
                Drawable drw = lData.getProvider().getIcon();
                // The tinted icon is built once per provider and cached on it via setIcon, so
                // later rows reuse the same drawable.
                if (drw == null) {
                    drw = context.getResources().getDrawable(lData.getProvider().icon());
                    // setCompoundDrawables draws using the drawable's own bounds, so a 20 dp
                    // square is set explicitly.
                    int sz = Utils.convertDpToPixel(20.0F);
                    drw.setBounds(new Rect(0,0, sz, sz));
                    drw.mutate().setColorFilter(context.getResources().getColor(R.color.TEXT_GREY_LIGHT), PorterDuff.Mode.SRC_ATOP);
                    lData.getProvider().setIcon(drw);
                }
                itemHolder.textLabel.setCompoundDrawables(lData.getProvider().getIcon(), null, null, null);
            }
            else {
                itemHolder.textLabel.setCompoundDrawables(null, null, null, null);
            }

            if (lData.getProvider() != null && lData.getProvider().context == ContentContext.CONTEXT.CONTEXT_MODULE) {
                Drawable drw = lData.getProvider().getIcon();
                if (drw == null) {
                    drw = context.getResources().getDrawable(lData.getProvider().icon());
                    int sz = Utils.convertDpToPixel(20.0F);
                    drw.setBounds(new Rect(0,0, sz, sz));
                    drw.mutate().setColorFilter(context.getResources().getColor(R.color.TEXT_GREY_LIGHT), PorterDuff.Mode.SRC_ATOP);
                    lData.getProvider().setIcon(drw);
                }
                itemHolder.textLabel.setCompoundDrawables(lData.getProvider().getIcon(), null, null, null);
            }
            else if (lData.getProvider() == null || lData.getProvider().context != ContentContext.CONTEXT.CONTEXT_LINK) {
                itemHolder.textLabel.setCompoundDrawables(null, null, null, null);
            }

			MkmVO item = (MkmVO) lData.getItem();
			// Progress dots appear only in navigation mode, for items that expose percentComplete,
			// which is read by reflection; a failing call leaves the default 0 or false.
			if (item != null && navigationMode && Utils.respondsToSelector(item, "percentComplete")) {
				itemHolder.imageView.setVisibility(View.VISIBLE);
				int percentComplete = 0;
				try {percentComplete = (Integer) Utils.call(item, "percentComplete");} catch(Exception e) {}
				// A complete item is blue. Items with interactions are red if mandatory, grey at 0
				// % and amber otherwise. With no interactions the dot is hidden; when
				// hasInteractions does not exist, any progress above 0 gives amber.
				if (percentComplete == 100) {
					itemHolder.imageView.setImageResource(R.drawable.dot_blue);
				}
				else if (Utils.respondsToSelector(item, "hasInteractions")) {
					boolean hasInteractions = false;
					try {hasInteractions = (Boolean) Utils.call(item, "hasInteractions");} catch(Exception e) {}

					if (hasInteractions) {
						if (Utils.respondsToSelector(item, "isMandatory")) {
							boolean mandatory = false;
							try {mandatory = (Boolean) Utils.call(item, "isMandatory");} catch(Exception e) {}
							if (mandatory)
								itemHolder.imageView.setImageResource(R.drawable.dot_red);
							else if (percentComplete == 0)
								itemHolder.imageView.setImageResource(R.drawable.dot_grey);
							else
								itemHolder.imageView.setImageResource(R.drawable.dot_amber);
						}
						else if (percentComplete == 0)
							itemHolder.imageView.setImageResource(R.drawable.dot_grey);
						else
							itemHolder.imageView.setImageResource(R.drawable.dot_amber);
					}
					else
						itemHolder.imageView.setVisibility(View.INVISIBLE);
				}
				else if (percentComplete > 0)
					itemHolder.imageView.setImageResource(R.drawable.dot_amber);
				else
					itemHolder.imageView.setVisibility(View.INVISIBLE);
			}


            // Nested items override the mode-based text colour set above with a fixed lighter
            // grey.
            if (lData.getLevel() > 0)
                itemHolder.textLabel.setTextColor(Color.parseColor("#b2b3b5"));
		}
		else {
			return new LinearLayout(context); //use dummy view if the label is blank or null
		}

		return v;
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// Null observers are ignored instead of being passed to the superclass.
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}

    /**
     * Reads the per-user flag that getChildView stores under the provider name plus
     * "|hasHadContent"; the item must have a provider or p.name() fails.
     */
    private boolean itemHasHadContent(MenuItem cellData) {
        AppProvider p = cellData.getProvider();
		String userID = Delegate.inst().getModel().getUser().getUserID();
        String str = Utils.retrieveUserPreference(p.name() + "|hasHadContent", userID);

        return ("YES".equals(str));
    }
}
