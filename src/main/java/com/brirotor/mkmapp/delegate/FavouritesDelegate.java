/*
 * Supplies the favourites section of a provider group. It gives the list fragment class, the
 * titles and the favourite items. ItemSummary.selectFavouriteItems is queried only when the
 * inherited context is CONTEXT_FAVOURITES; in any other context the section is empty. It does not
 * show a bottom bar.
 */
package com.brirotor.mkmapp.delegate;

import com.brirotor.mkmapp.fragment.FavourtiesListFragment;
import com.brirotor.mkmapp.model.AppProviderGroup;
import com.brirotor.mkmbase.model.ContentContext;
import com.brirotor.mkmbase.model.base.ItemSummary;

import java.util.ArrayList;
import java.util.List;

public class FavouritesDelegate extends AppProviderGroup {

    @Override
    public Class<?> xibClass() {
        return FavourtiesListFragment.class;
    }

    @Override
    public String titleIdentifier() {
        return "Favourites";
    }

    @Override
    public String titleIdentifierPlural() {
        return "Favourites";
    }

    @Override
    public boolean hasItems() {
        // This calls numberOfNewItems, which runs the favourites query through items(). Each check
        // therefore fetches the whole list just to count it.
        if(ContentContext.CONTEXT.CONTEXT_FAVOURITES==context && (numberOfNewItems()>0)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public List<ItemSummary> items() {
        List<ItemSummary> items;
        if (ContentContext.CONTEXT.CONTEXT_FAVOURITES ==context) {
            items = ItemSummary.selectFavouriteItems();
        } else {
            items = new ArrayList<ItemSummary>();
        }
        return items;
    }

    @Override
    public int numberOfNewItems() {
        int newNo = 0;
        if (ContentContext.CONTEXT.CONTEXT_FAVOURITES ==context) {
            // This counts every favourite, not only new ones. For example, 3 favourites give 3.
            newNo = items().size();
        }
        return newNo;
    }

    @Override
    public boolean wantsBottomBar() {
        return false;
    }
}
