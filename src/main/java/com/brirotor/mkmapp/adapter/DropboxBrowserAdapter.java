/*
 * List adapter over the Dropbox entries of one folder. When pwd is non-null, position 0 is an
 * extra "…" row and every entry shifts down by one. getView reuses row views through ItemHolder,
 * shows the disclosure icon only for directories, and after layout sizes that icon to 40% of the
 * label height.
 */
package com.brirotor.mkmapp.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dropbox.client2.DropboxAPI;
import com.brirotor.mkmapp.R;

import java.util.List;

/**
 * Provides an AdapaterInterface for navigating within the Dropbox service.
 */
public class DropboxBrowserAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context context;

    private List<DropboxAPI.Entry> files;

    /**
     * When non-null, an extra "…" row is shown first and all entry positions are offset by one.
     */
    private String pwd;

    public DropboxBrowserAdapter(Context context, List<DropboxAPI.Entry> files, String pwd)
    {
        this.context = context;
        this.inflater = LayoutInflater.from(context);

        this.files = files;
        this.pwd = pwd;

        // Looper.prepare throws if the thread already has a Looper, hence the check before
        // preparing one for the constructing thread.
        if (Looper.myLooper() == null)
        {
            Looper.prepare();
        }
    }

    /**
     * Null observers are ignored here instead of being passed on to BaseAdapter.
     */
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer)
    {
        if (observer != null)
        {
            super.unregisterDataSetObserver(observer);
        }
    }

    class ItemHolder
    {
        public ImageView disclosure;
        public TextView label;
    }

    @Override
    public int
    getCount()
    {
        // For example, 5 entries with pwd set give 6 rows, and without pwd just 5.
        return files.size() + (pwd != null ? 1 : 0);
    }

    @Override
    public Object
    getItem(int pos)
    {
        // With pwd set, row n maps to files.get(n - 1), so row 1 is the first entry.
        return pwd != null ? files.get(pos - 1) : files.get(pos);
    }

    @Override
    public long
    getItemId(int position)
    {
        return position;
    }

    @Override
    public View
        getView(int position, View convertView, ViewGroup parent)
    {
        ItemHolder holder;
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.dropbox_list_cell, parent, false);
            holder = new ItemHolder();
            holder.disclosure = (ImageView)convertView.findViewById(R.id.disclosure_icon);
            holder.label = (TextView)convertView.findViewById(R.id.label);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ItemHolder)convertView.getTag();
        }

        final ItemHolder finalHolder = holder;
        // Posted so it runs after layout, when the label's height is known; a 50 px label gives a
        // 20 by 20 px icon. The cast assumes the icon sits in a LinearLayout.
        holder.disclosure.post(new Runnable()
        {
            @Override
            public void run()
            {
                LinearLayout.LayoutParams layoutParams =
                        (LinearLayout.LayoutParams)finalHolder.disclosure.getLayoutParams();

                layoutParams.width = (int)(finalHolder.label.getHeight() * 0.4);
                layoutParams.height = layoutParams.width;
                finalHolder.disclosure.setLayoutParams(layoutParams);
                finalHolder.disclosure.postInvalidate();
            }
        });

        // The "…" row has no entry behind it, so it is filled here without calling getItem.
        if (position == 0 && pwd != null)
        {
            holder.disclosure.setVisibility(View.INVISIBLE);
            holder.label.setText("…");
        }
        else
        {
            DropboxAPI.Entry item = (DropboxAPI.Entry)getItem(position);
            holder.disclosure.setVisibility(item.isDir ? View.VISIBLE : View.INVISIBLE);
            holder.label.setText(item.fileName());
        }

        holder.label.setTextColor(Color.DKGRAY);

        return convertView;
    }
}
