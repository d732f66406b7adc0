/*
 * Lists outbox ItemSummary entries on top of SummaryListFragment, with an OutboxDelegate as the
 * content provider. Creating the view clears the delegate's selected provider and tells
 * MainActivity; each resume reloads the list. Tapping a ready row hands it to the delegate. The
 * extra delete button either shows the provider's refusal message or calls queryDelete. deleteItem
 * removes the item through a provider, deletes its associated users and summary, reloads the list
 * and then runs syncComplete.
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
import com.brirotor.mkmapp.delegate.OutboxDelegate;
import com.brirotor.mkmbase.model.ContentContext;
import com.brirotor.mkmbase.model.ContentProvider;
import com.brirotor.mkmbase.model.UtilityButtonDefinition;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.model.base.ItemSummary;
import com.brirotor.mkmbase.model.base.ItemSummaryAssociatedUser;

import java.util.List;

/**
 * List of ItemSummarys in the outbox.
 */
public class OutboxListFragment extends SummaryListFragment
{
    //region Constructor
    public OutboxListFragment() {
    }
    //endregion

    //region Content provider
    // create
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View result = super.onCreateView(inflater, container, savedInstanceState);

        // Starts with no selected provider, so deleteItem() later picks the one that owns the
        // item.
        delegate().setSelectedProvider(null);
        ((MainActivity)getActivity()).viewCreated(this);

        return result;
    }

    @Override
    protected int getEmptyViewID()
    {
        return R.layout.empty_outbox;
    }

    @Override
    public void onResume() {
        super.onResume();
        reload();
    }

    //endregion

    //region ILoadable

    @Override
    public void reload() {
        super.reload();
    }

    //endregion

    //region Menu
    @Override
    public List<UtilityButtonDefinition> rightButtons(ItemSummary item)
    {
        final List<UtilityButtonDefinition> result = super.rightButtons(item);
        // Adds a red delete button after the inherited ones, tinted with the user's light branding
        // colour; this needs a current user.
        result.add(new UtilityButtonDefinition(R.color.kCOLOR_VAL_RED, R.drawable.icon_delete, appDelegate.getModel().getUser().color("BrandingColourLight", Color.WHITE)));
        return result;
    }

    @Override
    public void didTriggerUtiliyButton(final ItemSummary item, int index) {
        super.didTriggerUtiliyButton(item, index);

        // A non-null canDelete result is a message explaining the refusal and is shown with only
        // an OK button. A null result, or no owning provider, proceeds to queryDelete.
        final ContentProvider provider = appDelegate.contentProviderThatOwns(item.itemType());
        if(provider !=null && provider.canDelete(item)!=null){
            new AlertDialog.Builder(getActivity()).setMessage(provider.canDelete(item)).setPositiveButton(getActivity().getString(R.string.OK),null).show();
        }
        else
            queryDelete(item);
    }

    //endregion

    //region List

    @Override
    protected void onItemClick(int position)
    {
        // List positions include header rows. With one header, position 3 maps to data index 2.
        ItemSummary item = (ItemSummary) getDataProvider().get(position - listView.getHeaderViewsCount());

        // not clickable until the content is ready
        if(!item.isContentReady()) return;

        // items with status 99 are not opened
        if(99 == item.status())
            return;

        //check if content provider needs to handle this
        ContentProvider provider = appDelegate.contentProviderThatOwns(item.itemType());
        if (provider != null) {
            // A non-null message blocks opening; it is shown with a single OK entry and the method
            // returns.
            String canOpenMessage = provider.canOpen(item);
            if (canOpenMessage != null) {
                CharSequence[] items = {getString(R.string.OK)};
                new AlertDialog.Builder(getActivity())
                        .setTitle(null)
                        .setMessage(canOpenMessage)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
                return;
            }

        }

        // The item is cleared of its new flag and saved before it goes to the delegate, and the
        // adapter refresh redraws the row without that flag.
        item.setIsNew(false);
        item.update();

        // add to provider
        delegate().setValueObjectOnProvider(item);
        adapter.notifyDataSetChanged();
    }

    //endregion

    // get provider
    private OutboxDelegate delegate() { return (OutboxDelegate)getContentProvider(); }

    @Override
    protected void deleteItem(ItemSummary item)
    {
        // ensure some provider
        if (delegate().getSelectedProvider() == null) {
            // If no provider is selected, the one matching the item is chosen so the delete below
            // has a target.
            delegate().selectProviderByItem(item);
        }

        // delete
        delegate().getSelectedProvider().deleteItemByItemSummary(item);
        // Logs the deletion with the provider's context as text and the item's label.
        AppEvent.log("item deleted", item.itemType(), item.itemID(), false, AppEvent.APP, ContentContext.contextToString(getContentProvider().context), item.itemLabel());

        // clear provider
        delegate().setSelectedProvider(null);

        // delete from all-associated-users collection
        ItemSummaryAssociatedUser.deleteAllForItem(item.getId());
        // The summary is deleted after its associated-user rows and before the list reloads, so
        // the row disappears.
        item.delete();
        reload();

        // Runs the syncComplete handling after the deletion and reload.
        syncComplete();
    }
}
