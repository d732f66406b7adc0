/*
 * Stand-in written for this project, not the PullToRefresh library: a SwipeListView (the
 * SwipeListView stand-in) under a pull-to-refresh header; see PullToRefreshBase.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.fortysevendeg.swipelistview.SwipeListView;

public class PullToRefreshSwipeListView extends PullToRefreshBase<SwipeListView> {

    public PullToRefreshSwipeListView(Context context) {
        super(context);
    }

    public PullToRefreshSwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected SwipeListView createRefreshableView(Context context) {
        return new SwipeListView(context);
    }

    /** The empty view is put beside the list, in its place; the list shows it while it has no rows. */
    public void setEmptyView(View emptyView) {
        SwipeListView list = getRefreshableView();
        addView(emptyView, indexOfChild(list) + 1, list.getLayoutParams());
        list.setEmptyView(emptyView);
    }

    /** The first row shows in full, or there are no rows. */
    @Override
    protected boolean isReadyForPull() {
        SwipeListView list = getRefreshableView();
        return list.getChildCount() == 0
                || (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop());
    }
}
