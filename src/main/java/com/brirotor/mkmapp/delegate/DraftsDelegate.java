/*
 * Supplies the drafts section of a provider group. It gives the list fragment class, the titles
 * and the draft items. ItemSummary.selectDraftItems is queried only when the inherited context is
 * CONTEXT_DRAFT; any other context gets an empty list.
 */
package com.brirotor.mkmapp.delegate;

import com.brirotor.mkmapp.fragment.DraftsListFragment;
import com.brirotor.mkmapp.model.AppProviderGroup;
import com.brirotor.mkmbase.model.ContentContext;
import com.brirotor.mkmbase.model.base.ItemSummary;

import java.util.ArrayList;
import java.util.List;

public class DraftsDelegate extends AppProviderGroup {
    @Override
    public Class<?> xibClass() {
        return DraftsListFragment.class;
    }

    @Override
    public String titleIdentifier() {
        return "Drafts";
    }

    @Override
    public String titleIdentifierPlural() {
        return "Drafts";
    }

    @Override
    public boolean hasItems() {
        // This counts the draft query result through items(). With 2 drafts in CONTEXT_DRAFT, it
        // returns true.
        if(ContentContext.CONTEXT.CONTEXT_DRAFT==context &&(items().size()>0)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public List<ItemSummary> items() {
        List<ItemSummary> items;
        // Outside the draft context a fresh empty list comes back, so callers can call size() or
        // iterate without a null check.
        if (ContentContext.CONTEXT.CONTEXT_DRAFT==context) {
            items = ItemSummary.selectDraftItems();
        } else {
            items = new ArrayList<ItemSummary>();
        }
        return items;
    }

    @Override
    public int numberOfNewItems() {
        int newNo = 0;
        if (ContentContext.CONTEXT.CONTEXT_DRAFT==context) {
        }
        return newNo;
    }

    @Override
    public boolean wantsBottomBar() {
        return false;
    }
}
