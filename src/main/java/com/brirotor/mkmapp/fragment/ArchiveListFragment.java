/*
 * Shows archived item summaries as a swipeable list and routes each row action through the archive
 * delegate that getContentProvider returns. Swiping offers unarchive and delete buttons.
 * Unarchiving flips the stored archived flag and reloads this list and the left menu. Deleting
 * first asks the delegate for a blocking message and then calls queryDelete, with the actual
 * removal in deleteItem. The delegate keeps a selected provider that is cleared when the view is
 * built and after each delete, so each delete selects the provider that owns the item. Tapping a
 * ready row marks it as no longer new and passes it to its provider.
 */
package com.brirotor.mkmapp.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.brirotor.mkmapp.R;
import com.brirotor.mkmapp.activity.MainActivity;
import com.brirotor.mkmapp.delegate.ArchiveDelegate;
import com.brirotor.mkmbase.model.ContentContext;
import com.brirotor.mkmbase.model.UtilityButtonDefinition;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.model.base.ItemSummary;

import java.util.List;

public class ArchiveListFragment extends SummaryListFragment {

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

        // The unarchive button is added before the delete button, and didTriggerUtiliyButton
        // relies on that order: case 0 toggles archiving and case 1 deletes. Both icons are tinted
        // with the user's BrandingColourLight setting, which falls back to white.
        rightButtons.add(new UtilityButtonDefinition(R.color.kCOLOR_VAL_ORANGE, R.drawable.icon_unarchive, appDelegate.getModel().getUser().color("BrandingColourLight", Color.WHITE)));
        rightButtons.add(new UtilityButtonDefinition(R.color.kCOLOR_VAL_RED, R.drawable.icon_delete, appDelegate.getModel().getUser().color("BrandingColourLight", Color.WHITE)));

        return rightButtons;
    }

    //override in subclass to implement custom swipe button handling
    @Override
    public void didTriggerUtiliyButton(ItemSummary itemSummary, int buttonIndex) {

        super.didTriggerUtiliyButton(itemSummary, buttonIndex);

        switch (buttonIndex) {
            case 0:
                // In the archive list this toggle turns archived items back into normal ones. The
                // flag is saved with update, and then the left menu and this list are reloaded so
                // both show the change.
                itemSummary.setArchived(!itemSummary.isArchived());
                itemSummary.update();
                ((MainActivity) getActivity()).getMenuLeft().reload();
                reload();
                break;
            case 1:
                // The provider is selected first so that canDelete can judge the item against it.
                // A non-null message blocks the delete and is shown in a dialog; null lets
                // queryDelete go ahead.
                delegate().selectProviderByItem(itemSummary);
                String msg = delegate().canDelete(itemSummary);
                if (msg != null) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(msg)
                            .setPositiveButton(getActivity().getString(R.string.OK), null)
                            .show();
                    break;
                }
                queryDelete(itemSummary);
                break;
        }
    }

    /**
     * =====================================================================================================================================
     * overrides for initial selection
     */

    protected void onItemClick(int position) {

        // List positions include header rows, so the header count is subtracted to get the data
        // index. With one header, position 3 reads item 2.
        ItemSummary itemSummary = (ItemSummary) getDataProvider().get(position - listView.getHeaderViewsCount());

        // wait until content is fully retrieved from server
        if (!itemSummary.isContentReady())
            return;

        // The item is marked as seen and saved before its provider receives it, and the adapter
        // refresh redraws the rows so the changed flag shows.
        itemSummary.setIsNew(false);
        itemSummary.update();

        // pass the item to its provider
        delegate().setValueObjectOnProvider(itemSummary);

        adapter.notifyDataSetChanged();
    }

    /**
     * =====================================================================================================================================
     * 			methods to be implemented by subclass
     */

    //get archive content provider
    private ArchiveDelegate delegate() {
        // Assumes the content provider attached to this fragment is an ArchiveDelegate; any other
        // type fails here with a ClassCastException.
        return (ArchiveDelegate) getContentProvider();
    }

    //subclasses should implement this!
    protected void deleteItem(ItemSummary itemSummary) {

        //make sure associated provider is set
        if (delegate().getSelectedProvider() == null) {
            // The selection is empty after onCreateView or a previous delete, so the provider is
            // looked up from the item itself before the next line dereferences it.
            delegate().selectProviderByItem(itemSummary);
        }


        //commit delete
        delegate().getSelectedProvider().deleteItemByItemSummary(itemSummary);
        AppEvent.log("item marked for deletion", itemSummary.itemType(), itemSummary.itemID(), false, AppEvent.APP, ContentContext.contextToString(getContentProvider().context), itemSummary.itemLabel());

        // Clearing the selection afterwards stops the next action from reusing this item's
        // provider.
        delegate().setSelectedProvider(null);


        //mark summary for deletion
        itemSummary.setMarkedForDeletion(true);
        // The summary row is not removed; it is flagged for deletion and saved, and then the list
        // is reloaded.
        itemSummary.update();

        reload();
    }

}
