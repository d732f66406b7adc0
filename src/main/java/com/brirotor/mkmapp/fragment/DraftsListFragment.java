/*
 * Lists draft item summaries and lets each row be opened or deleted through the drafts delegate.
 * reload builds a new DraftsListAdapter over the delegate's items each time, so the adapter and
 * the data provider are always replaced together. A delete goes through queryDelete to deleteItem,
 * which removes the item from its provider. It then deletes the summary and its associated-user
 * records outright and refreshes this list and the left menu. The delegate's selected provider is
 * cleared on view creation and after each delete.
 */
package com.brirotor.mkmapp.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brirotor.mkmapp.R;
import com.brirotor.mkmapp.activity.MainActivity;
import com.brirotor.mkmapp.adapter.DraftsListAdapter;
import com.brirotor.mkmapp.delegate.DraftsDelegate;
import com.brirotor.mkmbase.model.ContentContext;
import com.brirotor.mkmbase.model.UtilityButtonDefinition;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.model.base.ItemSummary;
import com.brirotor.mkmbase.model.base.ItemSummaryAssociatedUser;

import java.util.List;

public class DraftsListFragment extends SummaryListFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // clear selected provider
        delegate().setSelectedProvider(null);

        return view;
    }

    public void reload() {

        // The data provider and the adapter are replaced as a pair; onItemClick indexes
        // getDataProvider, so both must come from the same reload.
        setDataProvider(getContentProvider().items());
        adapter = new DraftsListAdapter(getActivity(), R.layout.summary_list_cell, getDataProvider(), this, this);
        listView.setAdapter(adapter);
    }

    /**
     * =====================================================================================================================================
     * configure right buttons
     */

    //override in subclass to modify buttons
    @Override
    public List<UtilityButtonDefinition> rightButtons(ItemSummary itemSummary) {

        List<UtilityButtonDefinition> rightButtons = super.rightButtons(itemSummary);
        // Only a delete button is added here, which is why didTriggerUtiliyButton does not check
        // the index.
        rightButtons.add(new UtilityButtonDefinition(R.color.kCOLOR_VAL_RED, R.drawable.icon_delete, appDelegate.getModel().getUser().color("BrandingColourLight", Color.WHITE)));

        return rightButtons;
    }

    //override in subclass to implement custom swipe button handling
    @Override
    public void didTriggerUtiliyButton(ItemSummary itemSummary, int buttonIndex) {

        super.didTriggerUtiliyButton(itemSummary, buttonIndex);

        // Every button index starts a delete through queryDelete.
        queryDelete(itemSummary);
    }

    /**
     * =====================================================================================================================================
     * overrides for initial selection
     */

    protected void onItemClick(int position) {

        // Header rows are counted in position, so they are subtracted to get the data index; with
        // two headers, position 5 reads item 3.
        ItemSummary itemSummary = (ItemSummary) getDataProvider().get(position - listView.getHeaderViewsCount());

        // Items still waiting for server content ignore taps. Unlike the archive and favourites
        // lists, opening a draft leaves its new flag unchanged.
        if (!itemSummary.isContentReady())
            return;

        delegate().setValueObjectOnProvider(itemSummary);

        adapter.notifyDataSetChanged();
    }


    /**
     * =====================================================================================================================================
     * 			methods to be implemented by subclass
     */

    //get drafts content provider
    private DraftsDelegate delegate() {
        return (DraftsDelegate) getContentProvider();
    }

    //subclasses should implement this
    protected void deleteItem(ItemSummary itemSummary) {

        //make sure associated provider is set
        if (delegate().getSelectedProvider() == null) {
            // Selects the item's provider when none is set, as happens after onCreateView or a
            // previous delete.
            delegate().selectProviderByItem(itemSummary);
        }

        delegate().getSelectedProvider().deleteItemByItemSummary(itemSummary);
        AppEvent.log("item deleted", itemSummary.itemType(), itemSummary.itemID(), false, AppEvent.APP, ContentContext.contextToString(getContentProvider().context), itemSummary.itemLabel());

        delegate().setSelectedProvider(null);

        // Associated-user records are removed by the summary's id before the summary itself is
        // deleted, so none are left pointing at a missing row.
        ItemSummaryAssociatedUser.deleteAllForItem(itemSummary.getId());
        itemSummary.delete();

        // Both this list and the left menu are reloaded because the draft no longer exists.
        reload();
        ((MainActivity) getActivity()).getMenuLeft().reload();
    }

}
