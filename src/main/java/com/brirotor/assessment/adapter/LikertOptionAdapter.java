/*
 * Turns a list of strings into single-choice rows for a Likert-style scale and marks the row at
 * selectedIndex as checked. The base ArrayAdapter inflates or reuses each row and fills in its
 * text. getView then finds the CheckedTextView with id likert_text, caches it in a ViewHolder on
 * the row's tag, and reapplies the check state, text appearance and colour on every bind because
 * rows are recycled. setSelectedIndex only stores the index and redraws nothing, so the new check
 * appears the next time the rows are bound.
 */
package com.brirotor.assessment.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.brirotor.assessment.R;
import com.brirotor.assessment.utils.CompatUtils;
import com.brirotor.assessment.utils.Settings;

import java.util.List;

public class LikertOptionAdapter extends ArrayAdapter<String> {
    /**
     * Defaults to 0, so the first option shows as checked until a caller sets another index. An
     * index outside the list checks no row.
     */
    private int selectedIndex;
    private LayoutInflater _inflater;
    private int _layoutResourceId;
    /**
     * Both text flags are set only by the constructor that takes a layout id, a text view id and a
     * List. The other constructors leave them false, which gives black text.
     */
    private boolean _isLightText;
    private boolean _isLargeText;

    public class ViewHolder {
        CheckedTextView textView;
        View borderTop;
        View mainLayout;
    }

    public LikertOptionAdapter(Context context, int resource) {
        super(context, resource);
    }

    public LikertOptionAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    public LikertOptionAdapter(Context context, int resource, String[] objects) {
        super(context, resource, objects);
    }

    public LikertOptionAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);
    }

    public LikertOptionAdapter(Context context, int _layoutResourceId, int textViewResourceId, String[] objects) {
        super(context, _layoutResourceId, textViewResourceId, objects);
    }

    public LikertOptionAdapter(Context context, int _layoutResourceId, int textViewResourceId, List<String> objects) {
        super(context, _layoutResourceId, textViewResourceId, objects);

        this._layoutResourceId = _layoutResourceId;

        // Below API level 24 the text stays dark whatever the dark-theme setting is.
        if (Build.VERSION.SDK_INT < 24) {
            _isLightText = false;
        } else {
            _isLightText = Settings.isDark();
        }
        _isLargeText = Settings.isLargeText();

        _inflater = LayoutInflater.from(getContext());
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = super.getView(position, convertView, parent);

        ViewHolder holder;

        // A row with no ViewHolder tag gets a new holder. ArrayAdapter reuses convertView, so the
        // tag is set on that same row and later binds skip findViewById.
        if (convertView == null || convertView.getTag() == null  || !(convertView.getTag() instanceof ViewHolder)) {
            holder = new ViewHolder();

            holder.textView = (CheckedTextView) v.findViewById(R.id.likert_text);

            v.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Set on every bind, because a recycled row may still carry the check from the position it
        // showed before.
        holder.textView.setChecked(position == selectedIndex);

        //fix properties
        CompatUtils.setTextAppearance(holder.textView);
        // Applied after CompatUtils.setTextAppearance, so this colour is the last one set on the
        // label.
        holder.textView.setTextColor((_isLightText ? Color.WHITE : Color.BLACK));

        return v;
    }

}
