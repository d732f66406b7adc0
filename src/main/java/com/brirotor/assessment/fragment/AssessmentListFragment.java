/*
 * Shows the item summaries for the category chosen in MainActivity's current menu item and adds
 * per-item utility buttons that depend on the content provider's context. reload takes the
 * category Mailbox from the menu item's context map and swaps in the provider's items for it. The
 * button indices handled in didTriggerUtiliyButton follow the order built in rightButtons. Every
 * change to an item reloads both the left menu and this list, and so does each completed update.
 */
package com.brirotor.assessment.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.brirotor.assessment.R;
import com.brirotor.mkmapp.activity.MainActivity;
import com.brirotor.mkmapp.delegate.MKMAppDelegate;
import com.brirotor.mkmapp.fragment.SummaryListFragment;
import com.brirotor.mkmapp.model.menu.MenuItem;
import com.brirotor.mkmbase.model.ContentContext;
import com.brirotor.mkmbase.model.UtilityButtonDefinition;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.model.base.ItemSummary;
import com.brirotor.mkmbase.model.base.Mailbox;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of assessments
 */
public class AssessmentListFragment extends SummaryListFragment {

	/**
	 * Per-instance flag, so the back-stack entry is added at most once even if onCreateView runs
	 * again for this fragment.
	 */
	private boolean addedToBackStack = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
				
		// If this is the first assessment list loaded
		MKMAppDelegate appDelegate = (MKMAppDelegate)this.appDelegate;
		// The flag is cleared before refreshing, so only the first list created while it is set
		// triggers the refresh.
		if (appDelegate.isSyncOnInitial()) {
			appDelegate.setSyncOnInitial(false);
			refresh();				
		}

        // Add to the back stack
		if (savedInstanceState == null && !addedToBackStack) {
			// Commits a transaction with no operations that only records a back-stack entry named
			// Assessments, and only on a fresh creation without saved state.
			addedToBackStack = true;
			getActivity()
				.getSupportFragmentManager()
				.beginTransaction()
				.addToBackStack("Assessments")
				.commit();
		}

		return v;	
	}

	@Override
	public void onResume() {
		super.onResume();
		
		MainActivity activity = (MainActivity)getActivity();

		// Set label appropriately
		String label = getContentProvider().name();

		// The title is the provider's name plus the menu label in parentheses when the item has a
		// category; for example, name "Assessments" with label "Drafts" gives "Assessments
		// (Drafts)".
		MenuItem menuItem = activity.getItem();
		if (menuItem != null) {
			if (menuItem.getCategory() != null)
				label = label + " (" + menuItem.getLabel() + ")";			
		}
		
		activity.setTitle(label == null && menuItem != null ? menuItem.getLabel() : label);
	}
	
	@Override
	public void reload() {
		MainActivity activity = (MainActivity)getActivity();
		if (activity == null || activity.getItem() == null) return;
		
        MenuItem item = activity.getItem();
        if (item != null) {
	        // The category is read from the menu item's context map under "category" and cast to
	        // Mailbox; itemsFor builds the new data provider from it.
	        Mailbox category = (Mailbox)item.contextObject().get("category");
	        setDataProvider(getContentProvider().itemsFor(category));
        }

		dataProviderChamged();
	}		
	
	@Override
	protected void onItemClick(int position) {		
		// In CONTEXT_IN a tap goes straight to the superclass, skipping the readiness and canOpen
		// checks below.
		if (ContentContext.CONTEXT.CONTEXT_IN == getContentProvider().context) {
			super.onItemClick(position);
			return;
		}

		// List positions count header views, so they are subtracted: with one header, position 3
		// maps to data item 2.
		ItemSummary is = getDataProvider().get(position - listView.getHeaderViewsCount());
		if (!is.isContentReady()) return;
		
		// canOpen returns null when the item may be opened; otherwise its message is shown with a
		// single OK entry that only dismisses the dialog.
		String message = getContentProvider().canOpen(is);
		if (message != null) {
			CharSequence[] items = { getString(R.string.OK) };
			new AlertDialog.Builder(getActivity()).setTitle(null)
			.setMessage(message)
			.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {						
				}
			})
			.show();
			
		} else {
			super.onItemClick(position);
		}		
	}	
	
	@Override
	public List<UtilityButtonDefinition> rightButtons(ItemSummary item) {
		List<UtilityButtonDefinition> buttons = new ArrayList<>();
		
		if (getContentProvider().context == ContentContext.CONTEXT.CONTEXT_IN) {
			if (item != null && item.isFavourite()) { 
				buttons.add(new UtilityButtonDefinition(R.color.off_white, R.drawable.icon_favourite, R.color.kCOLOR_VAL_ORANGE));
			} else {
				buttons.add(new UtilityButtonDefinition(R.color.kCOLOR_VAL_ORANGE, R.drawable.icon_favourite, appDelegate.getModel().getUser().color("BrandingColourLight", -1)));
			} 	
			buttons.add(new UtilityButtonDefinition(R.color.kCOLOR_VAL_RED, R.drawable.icon_delete, appDelegate.getModel().getUser().color("BrandingColourLight", -1)));
		} 
		else if (getContentProvider().context == ContentContext.CONTEXT.CONTEXT_SENT) {
            // This order fixes the indices handled later: 0 archive, 1 delete all, 2 delete.
            buttons.add(new UtilityButtonDefinition(R.color.kCOLOR_VAL_ORANGE, R.drawable.icon_archive, appDelegate.getModel().getUser().color("BrandingColourLight", -1)));
            buttons.add(new UtilityButtonDefinition(R.color.kCOLOR_VAL_RED, R.drawable.icon_deleteall, appDelegate.getModel().getUser().color("BrandingColourLight", -1)));
            buttons.add(new UtilityButtonDefinition(R.color.kCOLOR_VAL_RED, R.drawable.icon_delete, appDelegate.getModel().getUser().color("BrandingColourLight", -1)));
		}
		
		return buttons;
	}
	
	@Override
	public void didTriggerUtiliyButton(ItemSummary item, int index) {
		super.didTriggerUtiliyButton(item, index);
		
		// Handle button
		if (getContentProvider().context == ContentContext.CONTEXT.CONTEXT_IN) {
			switch (index) {
			case 0: // favourite
				// Toggles the flag and persists it with update(), then reloads the left menu and
				// this list so both reflect the change.
				item.setFavourite(!item.isFavourite());
				item.update();
				((MainActivity)getActivity()).getMenuLeft().reload();
				reload();
				break;
			case 1: // delete
				queryDelete(item);
				break;
			default:
				break;
			}
		}
		else if (getContentProvider().context == ContentContext.CONTEXT.CONTEXT_SENT) {
			
			switch (index) {
			case 0: // archive
				item.setArchived(!item.isArchived());
				item.update();
				((MainActivity)getActivity()).getMenuLeft().reload();
				reload();
				break;
			case 1:
				// We need to delete all items in the folder that are deletable
				String message = String.format(getActivity().getString(R.string.DELETE_ALL), getContentProvider().getMailbox().getName()); 
				new AlertDialog.Builder(getActivity())
					.setMessage(message)
					.setPositiveButton(getActivity().getString(R.string.OK), new DialogInterface.OnClickListener() {										
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Deletes each summary in the current data provider for which
							// canDelete returns null; the rest are skipped without notice.
							for (ItemSummary summary: getDataProvider()) {
								if (getContentProvider().canDelete(summary) == null)
									deleteItem(summary);
							}
						}
					})
					.setNegativeButton(getActivity().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {										
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.show();
				break;
			case 2: // delete					
				// message is the variable declared in case 1; switch cases share one scope, so
				// here it is assigned, not redeclared.
				message = getContentProvider().canDelete(item);
				
				// Show alert can't delete
				if (message != null) {
					new AlertDialog.Builder(getActivity())
					.setMessage(message)
					.setPositiveButton(getActivity().getString(R.string.OK), null)
					.show();					
				}
				else						
				    queryDelete(item);
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	protected void deleteItem(ItemSummary item) {
		super.deleteItem(item);
		
		// After the superclass deletion, logs an app event with the item's type, id, label and
		// context name, then reloads the left menu.
		AppEvent.log("item marked for deletion", item.itemType(), item.itemID(), false, AppEvent.APP, ContentContext.contextToString(getContentProvider().context), item.itemLabel());   
	    ((MainActivity)getActivity()).getMenuLeft().reload();
	}
			
	@Override
	public void updateComplete(String url, Object response) {		
		super.updateComplete(url, response);
		
		reload();
	}
}
