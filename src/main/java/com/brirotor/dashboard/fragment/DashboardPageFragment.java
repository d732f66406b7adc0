/*
 * Shows one dashboard as a list of widgets inside the pager owned by PagedView, and opens the
 * content behind a tapped completion target. onCreateView builds a DashboardWidgetAdapter from the
 * Dashboard passed to the constructor. Taps that land on a CompletionTarget go to clickThrough,
 * which looks up the target's remote items and hands the first ready one to the content provider
 * that owns its type. Sync and update callbacks received here are forwarded to the PagedView so it
 * can rebuild its pages.
 */
package com.brirotor.dashboard.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brirotor.dashboard.R;
import com.brirotor.dashboard.adapter.DashboardWidgetAdapter;
import com.brirotor.dashboard.model.base.CompletionTarget;
import com.brirotor.dashboard.model.base.Dashboard;
import com.brirotor.mkmapp.delegate.MKMAppDelegate;
import com.brirotor.mkmapp.fragment.MKMFragment;
import com.brirotor.mkmbase.model.ContentProvider;
import com.brirotor.mkmbase.model.base.ItemSummary;
import com.brirotor.mkmbase.model.base.MkmVO;
import com.brirotor.mkmbase.model.base.User;
import com.brirotor.mkmbase.sync.listener.ISyncCompleteListener;
import com.brirotor.mkmbase.utils.Utils;

public class DashboardPageFragment extends MKMFragment implements ISyncCompleteListener {

    View view;
    ListView list;

    /**
     * Back-reference to the pager fragment, used only to forward sync callbacks; null when the
     * empty constructor was used.
     */
    PagedView pagedView;
    private Dashboard data;
    private DashboardWidgetAdapter adapter;

    /**
     * Leaves pagedView and data null, so onCreateView attaches no adapter and sync callbacks are
     * not forwarded.
     */
    public DashboardPageFragment(){}
    public DashboardPageFragment(PagedView pagedView, Dashboard data) {
        this.pagedView = pagedView;
        this.data = data;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = (ViewGroup) inflater.inflate(R.layout.fragment_dashboard, container, false);

        list = (ListView) view.findViewById(R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // An adapter exists only when data was present, and the list has no rows to tap
                // without one. Rows that are not a CompletionTarget are ignored.
                MkmVO item = (MkmVO) adapter.getItem(position);
                if (item instanceof CompletionTarget) {
                    CompletionTarget completionTarget = (CompletionTarget) item;
                    clickThrough(completionTarget);
                }

            }
        });

        if(data != null) {
            adapter = new DashboardWidgetAdapter(getActivity(), data, list);
            list.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void applyStyles() {
        super.applyStyles();

        User user = appDelegate.getModel().getUser();
        view.setBackgroundColor(user.color("BackgroundColour", "#dbdee2"));

    }

    @Override
    public void applySettings() {
        super.applySettings();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void syncComplete() {
        // The inherited handling runs first, then the pager rebuilds its pages.
        super.syncComplete();
        if (pagedView != null) {
            pagedView.syncComplete();
        }
    }

    @Override
    public void updateComplete(String itemLabel, Object object) {
        super.updateComplete(itemLabel, object);
        // A resumed page is the activity's content, so fetched dashboards reach the pager through it.
        if (pagedView != null) {
            pagedView.updateComplete(itemLabel, object);
        }
    }

    /**
     * When an owning provider is found, appDelegate is cast to MKMAppDelegate without a check, so
     * it must be one.
     */
    public void clickThrough(CompletionTarget completionTarget) {
        ItemSummary itemSummary = null;
        // use the first remote item whose content is ready
        for (String remoteId : completionTarget.remoteIDs()) {
            itemSummary =
                    (ItemSummary) ItemSummary.selectById(remoteId, appDelegate.getModel().getUser().getUserID());
            if (itemSummary != null && itemSummary.isContentReady()) { break; }
        }

        // The check is repeated because, when no ID yields a ready summary, the loop ends holding
        // the last lookup, which is null or not ready. With no remote IDs at all it stays null. In
        // both cases the not-ready message is shown.
        if (itemSummary != null && itemSummary.isContentReady()) {
            // The cleared new flag is saved through update() before any navigation, so it persists
            // even when no provider owns the item type.
            itemSummary.setIsNew(false);
            itemSummary.update();
            ContentProvider contentProvider = appDelegate.contentProviderThatOwns(itemSummary.itemType());

            if (contentProvider != null) {
                // Selects the provider's menu item first, then gives the provider the summary to
                // show.
                MKMAppDelegate mkmApp = (MKMAppDelegate)appDelegate;
                mkmApp.menuItemSelected(mkmApp.menuItemForProvider(contentProvider));
                contentProvider.setValueObjectByItemSummary(itemSummary);
            }

        } else {
            Utils.showMessage(getActivity(), getString(R.string.CONTENT_NOT_READY));
        }
    }
}
