/*
 * Extends summary list rows for drafts. After the base adapter builds a row, it finds the content
 * provider whose type matches the item's type. It writes a last-edited date into the description,
 * and a completion percentage when the stored object offers percentComplete. It relies on the
 * row's tag being the base adapter's ViewHolder.
 */
package com.brirotor.mkmapp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.brirotor.mkmapp.R;
import com.brirotor.mkmbase.adapter.SummaryListAdapter;
import com.brirotor.mkmbase.adapter.interfaces.ISummaryListButtonListener;
import com.brirotor.mkmbase.adapter.interfaces.ISummaryListButtonProvider;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.ContentProvider;
import com.brirotor.mkmbase.model.base.ItemSummary;
import com.brirotor.mkmbase.model.base.MkmVO;
import com.brirotor.mkmbase.utils.Utils;

import java.util.List;

public class DraftsListAdapter extends SummaryListAdapter {

    public DraftsListAdapter(Context context, int itemResourceID, List<ItemSummary> objects, ISummaryListButtonProvider btnProvider, ISummaryListButtonListener btnListener) {
        super(context, itemResourceID, objects, btnProvider, btnListener);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        // The tag is set by super.getView; a row without a ViewHolder tag would fail this cast.
        ViewHolder holder = (ViewHolder)v.getTag();
        ItemSummary item = getItem(position);
        // The loop does not stop at the first match, so if several providers share a type each
        // rewrites the labels and the last one wins.
        for (ContentProvider provider : Delegate.inst().getContentProviders()) {
            if (provider.type().equals(item.itemType())) {

                // The update date wins and includes the time. Otherwise the creation date is shown
                // without a time, and if both are null the label ends with just the separating
                // space.
                String editedDate = "";
                if (item.getDateUpdated() != null) {
                    editedDate = Utils.formatterWithFormat("dd MMMM yyyy, HH:mm").format(item.getDateUpdated());
                } else if (item.getDateCreated() != null) {
                    editedDate = Utils.formatterWithFormat("dd MMMM yyyy").format(item.getDateCreated());
                }

                holder.descLabel.setText(this.context.getString(R.string.LAST_EDITED) + " " + editedDate);

                MkmVO vo = provider.selectItemByID(item.itemID());
                int percent = 0;
                // The method is looked up and called reflectively. If the call throws or returns a
                // non-Integer, the caught exception leaves percent at 0 and the row reads "0% "
                // plus the COMPLETE text; if the method is absent, optionalLabel1 is not changed
                // here.
                if (Utils.respondsToSelector(vo, "percentComplete")) {
                    try {
                        percent = ((Integer) Utils.call(vo, "percentComplete")).intValue();
                    } catch (Exception e) {
                    }

                    holder.optionalLabel1.setText(percent + "% " + this.context.getString(R.string.COMPLETE));
                }
            }
        }
        return v;
    }
}
