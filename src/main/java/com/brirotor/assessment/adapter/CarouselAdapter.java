/*
 * Supplies one carousel cell per LikertOption, showing the option's text and colouring the label
 * and background from the current user's colour keys, chosen by the light-text and dark flags in
 * Settings. The list arrives through setData and is read again on each getCount, getItem and
 * getView call. The user is fetched once, when the adapter is built.
 */
package com.brirotor.assessment.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirotor.assessment.R;
import com.brirotor.assessment.model.base.LikertOption;
import com.brirotor.assessment.utils.CompatUtils;
import com.brirotor.assessment.utils.Settings;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.base.User;

import java.util.List;

public class CarouselAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<LikertOption> mData;
    /**
     * Captured in the constructor and not fetched again, so every later getView call colours cells
     * from this same user object.
     */
    private User user;

    public CarouselAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        user = Delegate.inst().getModel().getUser();

        // make sure the calling thread has a looper
        if (Looper.myLooper() == null) {
            // Looper.prepare throws if the thread already has a looper, so it runs only when
            // myLooper returns null.
            Looper.prepare();
        }
    }

    public void setData(List<LikertOption> list) {
        mData = list;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no cells are shown until setData supplies one.
        return null == mData ? 0 : mData.size();
    }

    @Override
    public Object getItem(int position) {
        return null == mData ? null : mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int index, View view, ViewGroup viewGroup) {
        ItemHolder holder = null;
        if (view == null) {
            holder = new ItemHolder();
            // The throwaway LinearLayout parent gives the inflated cell LinearLayout layout
            // params, and attachToRoot false keeps the cell detached from it.
            ViewGroup viewParent = new LinearLayout(context);
            view = inflater.inflate(R.layout.carousel_cell, viewParent, false);

            // find the text view to set the label
            holder.textLabel = view.findViewById(R.id.text_label);

            // Storing the holder as the tag lets a recycled view skip findViewById on later calls.
            view.setTag(holder);
        } else {
            holder = (ItemHolder) view.getTag();
        }

        if (holder != null) {
            LikertOption option = (LikertOption) getItem(index);
            holder.textLabel.setText(option.getText());

            CompatUtils.setTextAppearance(holder.textLabel);
            holder.textLabel.setTextColor(
                    Settings.isLightText() ? user.color("TextColourLight", Color.WHITE)
                            : user.color("TextColourDark", Color.DKGRAY));

        }
        // This sits outside the holder check, so each bind restyles the background of fresh and
        // recycled cells alike.
        view.setBackgroundColor(
                Settings.isDark() ? user.color("BrandingColourDark", "#333439")
                        : user.color("BrandingColourLight", Color.WHITE));

        return view;
    }

    class ItemHolder {
        TextView textLabel;
    }

}
