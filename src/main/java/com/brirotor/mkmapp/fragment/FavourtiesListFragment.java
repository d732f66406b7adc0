/*
 * Lists favourite item summaries, with swipe buttons to unfavourite or delete an item and a tap
 * action that opens it. Opening first checks with the item's own provider: the favourites delegate
 * selects it, asks canOpen and clears the selection at once, and any message it returns is shown
 * instead of opening the item. Toggling the favourite flag or deleting saves the summary and then
 * reloads this list and the left menu. Deletion removes the item through its provider and flags
 * the summary for deletion instead of deleting the row.
 */
package com.brirotor.mkmapp.fragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.brirotor.mkmapp.R;
import com.brirotor.mkmapp.activity.MainActivity;
import com.brirotor.mkmapp.delegate.FavouritesDelegate;
import com.brirotor.mkmbase.model.ContentContext;
import com.brirotor.mkmbase.model.UtilityButtonDefinition;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.model.base.ItemSummary;

import java.util.List;

public class FavourtiesListFragment extends SummaryListFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // clear selected provider
        delegate().setSelectedProvider(null);

        return view;
    }

    @Override
    public void reload() {

        super.reload();

    }

    /**
     * =====================================================================================================================================
     * configure right buttons
     */

    //override in subclass to modify buttons
    @Override
    public List<UtilityButtonDefinition> rightButtons(ItemSummary itemSummary) {

        List<UtilityButtonDefinition> rightButtons = super.rightButtons(itemSummary);
        // Button order sets the indices that didTriggerUtiliyButton handles: the favourite button
        // is case 0 and delete is case 1. The favourite icon uses fixed colours, while the delete
        // icon is tinted with the user's BrandingColourLight, which defaults to white.
        rightButtons.add(new UtilityButtonDefinition(R.color.off_white, R.drawable.icon_favourite, R.color.kCOLOR_VAL_ORANGE));
        rightButtons.add(new UtilityButtonDefinition(R.color.kCOLOR_VAL_RED, R.drawable.icon_delete, appDelegate.getModel().getUser().color("BrandingColourLight", Color.WHITE)));
        return rightButtons;
    }

    //override in subclass to implement custom swipe button handling
    @Override
    public void didTriggerUtiliyButton(ItemSummary itemSummary, int buttonIndex) {

        super.didTriggerUtiliyButton(itemSummary, buttonIndex);

        switch (buttonIndex) {
            case 0:
                // In this list the toggle removes the favourite flag. It is saved before the
                // reloads so that the rebuilt list and menu read the new value.
                itemSummary.setFavourite(!itemSummary.isFavourite());
                itemSummary.update();
                reload();
                ((MainActivity) getActivity()).getMenuLeft().reload();
                break;
            case 1:
                // Delete is handed to queryDelete; deleteItem does the actual removal.
                queryDelete(itemSummary);
                break;
        }
    }

    /**
     * =====================================================================================================================================
     * overrides for initial selection
     */

    protected void onItemClick(int position) {

        // Subtracting the header rows turns the list position into a data index. For example,
        // position 2 with one header reads item 1.
        ItemSummary itemSummary = (ItemSummary) getDataProvider().get(position - listView.getHeaderViewsCount());

        // wait until content is fully retrieved from server
        if (!itemSummary.isContentReady())
            return;

        //select content provider
        delegate().selectProviderByItem(itemSummary);
        //check can open
        final String msg = delegate().getSelectedProvider().canOpen(itemSummary);
        // The selection is cleared as soon as canOpen has answered, so an open that fails leaves
        // no provider selected for a later delete.
        delegate().setSelectedProvider(null);
        if (msg != null) {
            //report this to user
            final CharSequence[] items = {getString(R.string.OK)};
            new AlertDialog.Builder(getActivity())
                    .setTitle(null)
                    .setMessage(msg)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {

                        }
                    }).show();
            return;
        }

        // Only items that pass canOpen are marked as no longer new and saved before they go to
        // their provider.
        itemSummary.setIsNew(false);
        itemSummary.update();

        // pass the item to its provider
        delegate().setValueObjectOnProvider(itemSummary);

        // Redraws the rows so the changed new flag is shown.
        adapter.notifyDataSetChanged();
    }

    /**
     * =====================================================================================================================================
     * 			methods to be implemented by subclass
     */

    //get favourites content provider
    private FavouritesDelegate delegate() {
        // Fails with a ClassCastException if the content provider is not a FavouritesDelegate.
        return (FavouritesDelegate) getContentProvider();
    }

    //subclasses should implement this
    protected void deleteItem(ItemSummary itemSummary) {

        //make sure associated provider is set
        if (delegate().getSelectedProvider() == null) {
            // A provider may still be selected from elsewhere; only when none is set is it chosen
            // from the item.
            delegate().selectProviderByItem(itemSummary);
        }


        //commit delete
        delegate().getSelectedProvider().deleteItemByItemSummary(itemSummary);
        AppEvent.log("item deleted", itemSummary.itemType(), itemSummary.itemID(), false, AppEvent.APP, ContentContext.contextToString(getContentProvider().context), itemSummary.itemLabel());

        // Cleared after the delete so that later actions select their own provider.
        delegate().setSelectedProvider(null);


        //mark summary for deletion
        itemSummary.setMarkedForDeletion(true);
        // The summary stays stored but is flagged and saved, and then both lists are reloaded.
        itemSummary.update();

        reload();
        ((MainActivity) getActivity()).getMenuLeft().reload();
    }

}
