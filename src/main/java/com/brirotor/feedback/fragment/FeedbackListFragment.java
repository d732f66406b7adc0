/*
 * Adds feedback behaviour to the shared summary list. The first list created while the delegate's
 * sync-on-initial flag is set triggers one refresh. A tap opens a dialog with the tapped item's
 * feedback. In the inbox context, rightButtons and didTriggerUtiliyButton share one button order,
 * so the tapped index picks favourite or delete; both paths reload the left menu, so the host
 * activity must be a MainActivity.
 */
package com.brirotor.feedback.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.brirotor.feedback.R;
import com.brirotor.feedback.model.base.Feedback;
import com.brirotor.mkmapp.activity.MainActivity;
import com.brirotor.mkmapp.delegate.MKMAppDelegate;
import com.brirotor.mkmapp.fragment.SummaryListFragment;
import com.brirotor.mkmbase.model.ContentContext;
import com.brirotor.mkmbase.model.UtilityButtonDefinition;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.model.base.ItemSummary;
import com.brirotor.mkmbase.model.base.MkmVO;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of feedback items. A tap shows the item's feedback: its title, author and comment.
 */
public class FeedbackListFragment extends SummaryListFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		// If this is the first list loaded after sign-in, sync once
		MKMAppDelegate appDelegate = (MKMAppDelegate)this.appDelegate;
		if (appDelegate.isSyncOnInitial()) {
			// Clearing the flag before refreshing keeps lists created later from syncing again.
			appDelegate.setSyncOnInitial(false);
			refresh();
		}

		return v;
	}

	@Override
	protected void onItemClick(int position) {
		// List positions count header rows; with one header, position 1 maps to data item 0.
		ItemSummary item = getDataProvider().get(position - listView.getHeaderViewsCount());
		super.onItemClick(position);

		// The provider holds the tapped item's feedback only when its content is ready
		MkmVO vo = getContentProvider().valueObject;
		// Comparing item IDs keeps feedback still loaded for an earlier item from showing for this
		// tap.
		if (vo instanceof Feedback && item.itemID().equals(vo.itemID())) {
			Feedback feedback = (Feedback) vo;
			// The message puts the author first, then a blank line, then the comment.
			new AlertDialog.Builder(getActivity())
				.setTitle(feedback.getTitle())
				.setMessage(feedback.getAuthorName() + "\n\n" + feedback.getComment())
				.setPositiveButton(getString(R.string.OK), null)
				.show();
		}
	}

	@Override
	public List<UtilityButtonDefinition> rightButtons(ItemSummary item) {
		// Inbox only: 0 favourite, 1 delete, as didTriggerUtiliyButton expects
		List<UtilityButtonDefinition> buttons = new ArrayList<>();

		if (getContentProvider().context == ContentContext.CONTEXT.CONTEXT_IN) {
			// A favourite item gets a different colour set, so the button shows the current state;
			// a null item counts as not favourite.
			if (item != null && item.isFavourite()) {
				buttons.add(new UtilityButtonDefinition(R.color.off_white, R.drawable.icon_favourite, R.color.kCOLOR_VAL_ORANGE));
			} else {
				buttons.add(new UtilityButtonDefinition(R.color.kCOLOR_VAL_ORANGE, R.drawable.icon_favourite, appDelegate.getModel().getUser().color("BrandingColourLight", -1)));
			}
			buttons.add(new UtilityButtonDefinition(R.color.kCOLOR_VAL_RED, R.drawable.icon_delete, appDelegate.getModel().getUser().color("BrandingColourLight", -1)));
		}

		return buttons;
	}

	@Override
	public void didTriggerUtiliyButton(ItemSummary item, int index) {
		super.didTriggerUtiliyButton(item, index);

		if (getContentProvider().context == ContentContext.CONTEXT.CONTEXT_IN) {
			switch (index) {
			case 0: // favourite
				// Flips the flag, then reloads the left menu and this list so both show the new
				// state.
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
	}

	@Override
	protected void deleteItem(ItemSummary item) {
		super.deleteItem(item);

		// The context string records which mailbox list the deletion came from.
		AppEvent.log("item marked for deletion", item.itemType(), item.itemID(), false, AppEvent.APP, ContentContext.contextToString(getContentProvider().context), item.itemLabel());
		((MainActivity)getActivity()).getMenuLeft().reload();
	}
}
