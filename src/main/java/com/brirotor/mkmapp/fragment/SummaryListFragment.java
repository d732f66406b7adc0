/*
 * Shows the content provider's item summaries in a swipeable, pull-to-refresh list and keeps that
 * list current. Data flows from getContentProvider().items() through reload into dataProvider, and
 * dataProviderChamged wraps it in a new SummaryListAdapter that uses this fragment as both button
 * provider and button listener. A pull gesture calls refresh, which starts a sync; syncComplete
 * stops the spinner and reloads, and an item_update broadcast, received between onResume and
 * onPause, also reloads. Tapping an item clears its new flag and passes it to the content
 * provider, while queryDelete asks for confirmation before deleteItem removes an item and reloads.
 */
package com.brirotor.mkmapp.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshSwipeListView;
import com.brirotor.mkmapp.R;
import com.brirotor.mkmbase.adapter.SummaryListAdapter;
import com.brirotor.mkmbase.adapter.interfaces.ISummaryListButtonListener;
import com.brirotor.mkmbase.adapter.interfaces.ISummaryListButtonProvider;
import com.brirotor.mkmbase.component.ProgressView;
import com.brirotor.mkmbase.model.UtilityButtonDefinition;
import com.brirotor.mkmbase.model.base.AppEvent;
import com.brirotor.mkmbase.model.base.ItemSummary;
import com.brirotor.mkmbase.sync.SyncDelegate.SyncProgressDelegate;
import com.brirotor.mkmbase.sync.listener.ISyncCompleteListener;
import com.brirotor.mkmbase.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SummaryListFragment extends NotificationFragment implements ISyncCompleteListener, ISummaryListButtonProvider, ISummaryListButtonListener {
	
    /**
     * Items currently shown, replaced wholesale by reload and read by row index in onItemClick, so
     * it must stay the same list the adapter was built with.
     */
    private List<ItemSummary> dataProvider;
    /**
     * Rebuilt by dataProviderChamged on every reload rather than updated in place.
     */
    protected SummaryListAdapter adapter;

    protected SwipeListView listView;
    protected PullToRefreshSwipeListView pullToRefreshView;
	View view;
	/**
	 * Created anew in each onResume and unregistered in onPause; the two calls must stay paired,
	 * since unregistering a receiver that was never registered throws.
	 */
	private ItemUpdateReceiver itemUpdateReceiver;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// The last two arguments ensure LayoutParams are inflated properly.
		view = (LinearLayout) inflater.inflate(R.layout.fragment_summary_list, container, false);
		this.pullToRefreshView = (PullToRefreshSwipeListView) view.findViewById(R.id.pull_to_refresh_listview);
		
		// Both the enabled and the disabled state map to black, so the pull-to-refresh label stays
		// black whatever its state.
		int[][] states = new int[][] { new int[] { android.R.attr.state_enabled }, new int[] { -android.R.attr.state_enabled }, };
		int[] colors = new int[] { Color.BLACK, Color.BLACK };
		ColorStateList myColorStateList = new ColorStateList(states, colors);
		pullToRefreshView.getLoadingLayoutProxy().setTextColor(myColorStateList);
		
		// Pulling the list down starts a sync; the pull animation is ended later by syncComplete,
		// updateComplete or syncAlreadyInProgress.
		this.pullToRefreshView.setOnRefreshListener(new OnRefreshListener<SwipeListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<SwipeListView> refreshView) {
				refresh();
			}
		});
		
		listView = pullToRefreshView.getRefreshableView();
		listView.setDivider(null);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// A fully transparent selector hides the default highlight on tapped rows.
		this.listView.setSelector(new ColorDrawable(0x00000000));

        // The list has no width until it is laid out, so the left offset is computed in a posted
        // runnable. For example, with a 1080 px wide list and 300 dp converting to 900 px, the
        // offset is 180 px. Once it runs, this value replaces the fixed 100 set just below.
        listView.post(new Runnable() {
        	@Override
        	public void run() {
        		listView.setOffsetLeft(listView.getWidth() - Utils.convertDpToPixel(300));    
        	}
        });

        listView.setSwipeActionRight(1);
        listView.setOffsetLeft(100);
        listView.setOffsetRight(0);
        listView.setSwipeMode(3);
		// Starting to open a row or dragging one closes any row already open, so at most one stays
		// open; front-view taps go to onItemClick and back-view taps are ignored.
		listView.setSwipeListViewListener(new BaseSwipeListViewListener(){
            @Override public void onStartOpen(int position, int action, boolean right) {
				try {
					listView.closeOpenedItems();
				} catch (Exception e) {
					e.printStackTrace();
				} }
            @Override public void onMove(int position, float x) {listView.closeOpenedItems();   }
            @Override public void onClickFrontView(int position) {   onItemClick(position); }
            @Override public void onClickBackView(int position) {} });
        
		// Inflated without attaching. The pull-to-refresh view adds it to its layout and shows it when the adapter is empty.
		pullToRefreshView.setEmptyView(inflater.inflate(getEmptyViewID(), container, false));
		
		TextView noItemsLabel = (TextView)view.findViewById(R.id.no_items_label);
		if (noItemsLabel != null) {
			noItemsLabel.setTextColor(Color.DKGRAY);
		}
		
		// Fills the list straight away from the content provider, before the fragment is resumed.
		reload();
		return view;
	}

	/**
	 * Subclasses can override this to supply a different layout for the empty list.
	 */
	protected int getEmptyViewID() {
		return R.layout.empty_list;
	}
	
	@Override
	public void applyStyles() {	super.applyStyles(); }	
	
	@Override
	public void applySettings() {
		super.applySettings();
		// Pull-down sync is enabled only when the current user's stored preference is exactly
		// "YES"; a missing value or any other value disables the gesture.
		String enablePullDownToSync = Utils.retrieveUserPreference("enablePullDownToSync", appDelegate.getModel().getUser().getUserID());
		boolean isEnabled = "YES".equals(enablePullDownToSync);
		// Guards calls made before onCreateView has created the view.
		if (pullToRefreshView != null) {
			pullToRefreshView.setMode(isEnabled ? Mode.PULL_FROM_START : Mode.DISABLED);
		}
	} 
	
	@Override
	public void onResume() {
		super.onResume();
		
		itemUpdateReceiver = new ItemUpdateReceiver();
        IntentFilter intentFilter = new IntentFilter("com.brirotor.item_update");
        getActivity().registerReceiver(itemUpdateReceiver, intentFilter);
        // Set after layout, as in onCreateView, because the width is zero until then.
        this.listView.post(new Runnable() {
        	
        	@Override
        	public void run() {
        		listView.setOffsetRight(listView.getWidth());
        	}
        });
        
		// Re-reads the preference on each resume, so a changed setting takes effect when the user
		// returns.
		applySettings();
	}

	@Override
	public void onPause() {
		getActivity().unregisterReceiver(itemUpdateReceiver);
		super.onPause();
	}
	
	// ItemUpdateReceiver
	public class ItemUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any matching broadcast rebuilds the whole list; the intent's extras are not read.
			reload();
		}
	}
	
	protected void onItemClick(int index) {
		// Row positions include header views, so they are shifted back. For example, with one
		// header, row position 3 maps to dataProvider index 2.
		ItemSummary item = dataProvider.get(index-this.listView.getHeaderViewsCount());
		// A tap does nothing when the item's content is not ready or its status is 99.
		if (item.isContentReady() && 99 != item.status()) {
			// The first open of a new item logs an event, clears its new flag and saves the
			// change.
			if (item.isNew()) {
                AppEvent.log("new item opened", item.itemType(), item.itemID(), false, AppEvent.APP, item.itemLabel());
				item.setIsNew(false);
				item.update();
			}
			
			// Hands the item to the content provider, then redraws the rows so they reflect the
			// changed item.
			this.getContentProvider().setValueObjectByItemSummary(item);
	        this.adapter.notifyDataSetChanged();
		}
	}

	
	/**
	 * With no content provider, the current dataProvider is kept, but the adapter is still
	 * rebuilt.
	 */
	public void reload() {
		if (this.getContentProvider() != null) {
			setDataProvider(this.getContentProvider().items());
		}
		dataProviderChamged();
	}
	
	public SummaryListAdapter getAdapter() {
		return this.adapter;
	}

	/**
	 * Does nothing while the fragment is detached. The adapter is created here, but attaching it
	 * is posted to the UI thread, because reload is also reached from syncComplete and from
	 * broadcasts.
	 */
	protected void dataProviderChamged() {
		if (this.getActivity() != null) {
	        this.adapter = new SummaryListAdapter(this.getActivity(), R.layout.summary_list_cell, this.dataProvider, this, this);
	        
	        getActivity().runOnUiThread(new Runnable() {

	            @Override
	            public void run() {
	            	listView.destroyDrawingCache();
	            	// Toggle visibility to force the list to fully redraw
	            	listView.setVisibility(View.INVISIBLE);
	            	listView.setVisibility(View.VISIBLE);	            	
	            	listView.setAdapter(adapter);
            		listView.invalidateViews();
            		listView.scrollBy(0, 0);
	            }
	        });
		}
	}
	
	/****
	 * Sync
	 */
	protected void refresh() {
		//
		// Progress delegate is the activity
		// Callback is the fragment
		//
		SyncProgressDelegate progressDelegate = (SyncProgressDelegate)getActivity();
		// The hosting activity must implement SyncProgressDelegate or the cast above throws
		// ClassCastException; this fragment receives syncComplete.
		this.appDelegate.sync(progressDelegate, this);
	}

	@Override
	public void syncComplete() {
		// The pull animation and the progress view are stopped on the UI thread only while
		// attached, but reload runs either way and leaves the list untouched when detached.
		super.syncComplete();
		if (this.getActivity() != null) {
			this.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					syncProgressDelegateComplete();
				}
			});
		}
		reload();
	}

	public void syncProgressDelegateComplete() {
		// Failures while ending the pull animation are printed and ignored, so the progress view
		// is still hidden.
		try {
			this.pullToRefreshView.onRefreshComplete();
		} catch (Exception e) {
			e.printStackTrace();
		}

		ProgressView.hideProgress(true);

	}

	/****
	 * ISummaryListButtonProvider
	 */
	@Override
	public List<UtilityButtonDefinition> rightButtons(ItemSummary item) {
		// A new empty list on each call, so this class supplies no right-side buttons; subclasses
		// can override it to add some.
		List<UtilityButtonDefinition> rightButtons = new ArrayList<UtilityButtonDefinition>();
		return rightButtons;
	}

	
	/***
	 * ISummaryListButtonListener
	 */
	@Override
	public void didTriggerUtiliyButton(ItemSummary item, int index) {
		// Open rows are closed after any utility button fires.
		listView.closeOpenedItems();
	}

	/**
	 * Builds the message from the DELETE string and the item's name in quotes. Only OK calls
	 * deleteItem; Cancel just closes the dialog.
	 */
	protected void queryDelete(final ItemSummary item) {
		String w =  getActivity().getString(R.string.DELETE);
		String question = w + " '" + item.getName() + "'?";
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setMessage(question);
		alert.setPositiveButton(getActivity().getString(R.string.OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				deleteItem(item); } });

		alert.setNegativeButton(getActivity().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) { // Canceled.
			} });
		alert.show();
	}

	/**
	 * Removes the item through the content provider, marks it for deletion and saves that flag,
	 * then reloads the list from the provider.
	 */
	protected void deleteItem(ItemSummary item) {
		this.getContentProvider().deleteItemByItemSummary(item);
		item.setMarkedForDeletion(true);
		item.update();
		reload();
	}
	
	////////////////
	// Delegate
	/////////////////
	@Override
	public void updateComplete(String operationId, Object result) {
		// Ends the pull animation after an update finishes and re-reads the pull-to-sync
		// preference.
		super.updateComplete(operationId, result);
		if (pullToRefreshView != null) { pullToRefreshView.onRefreshComplete();	}
		applySettings();
	}
	
	@Override
	public void syncAlreadyInProgress() {
		super.syncAlreadyInProgress();
		// Ends the pull animation right away when a sync is already running, since this pull
		// started none.
		if (pullToRefreshView != null) { pullToRefreshView.onRefreshComplete();	}
	}	
	
	public List<ItemSummary> getDataProvider() {
		return dataProvider;
	}
	
	public void setDataProvider(List<ItemSummary> dataProvider) {
		this.dataProvider = dataProvider;
	}
}
