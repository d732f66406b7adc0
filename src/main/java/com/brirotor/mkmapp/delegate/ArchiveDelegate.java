/*
 * Supplies the archived-items section of a provider group. It gives the list fragment class, the
 * section titles and the items. Items come from ItemSummary.selectArchivedItems only while the
 * inherited context is CONTEXT_ARCHIVED; in any other context it returns an empty list. Deletion
 * checks go to the selected provider if there is one.
 */
package com.brirotor.mkmapp.delegate;

import com.brirotor.mkmapp.fragment.ArchiveListFragment;
import com.brirotor.mkmapp.model.AppProviderGroup;
import com.brirotor.mkmbase.model.ContentContext;
import com.brirotor.mkmbase.model.base.ItemSummary;

import java.util.ArrayList;
import java.util.List;

public class ArchiveDelegate extends AppProviderGroup {
    @Override
    public Class<?> xibClass() {
        return ArchiveListFragment.class;
    }

    @Override
    public String titleIdentifier() {
        return "Archived";
    }

    @Override
    public String titleIdentifierPlural() {
        return "Archived";
    }

    @Override
    public boolean hasItems() {
        // This goes through numberOfNewItems, which calls items(). Each call therefore runs the
        // archived query just to count the result.
        if(ContentContext.CONTEXT.CONTEXT_ARCHIVED==context && (numberOfNewItems()>0)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public List<ItemSummary> items() {
        List<ItemSummary> items;
        if (ContentContext.CONTEXT.CONTEXT_ARCHIVED==context) {
            items = ItemSummary.selectArchivedItems();
        } else {
            items = new ArrayList<ItemSummary>();
        }
        return items;
    }

    @Override
    public int numberOfNewItems() {
        int newNo = 0;
        if (ContentContext.CONTEXT.CONTEXT_ARCHIVED==context) {
            // This counts every archived item, not only new ones. For example, 4 archived items
            // give 4.
            newNo = items().size();
        }
        return newNo;
    }

    @Override
    public String canDelete(ItemSummary itemSummary) {
        // If no provider is selected, the inherited rule decides.
        if (getSelectedProvider()!=null) {
            return getSelectedProvider().canDelete(itemSummary);
        } else {
            return super.canDelete(itemSummary);
        }
    }

    @Override
    public boolean wantsBottomBar() {
        return false;
    }

}
