/*
 * Stand-in written for this project, not the PullToRefresh library: a vertical layout with a
 * header above the view that it makes refreshable. Pulling down while that view is at its top
 * opens the header; let go once the header is fully open, it stays open with a spinner and the
 * listener is told to refresh, until onRefreshComplete closes it. Only the members this app
 * calls are here.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Whether a pull from the top of the view refreshes it. */
    public enum Mode {
        DISABLED,
        PULL_FROM_START
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /** The header opens by half the distance the finger moved. */
    private static final float FRICTION = 2f;

    private final T refreshableView;
    private final LinearLayout header;
    private final ProgressBar spinner;
    private final TextView label;
    private final int headerHeight;
    private final int touchSlop;

    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> onRefreshListener;
    private boolean refreshing;
    private boolean pulling;
    private float downX;
    private float downY;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        float density = getResources().getDisplayMetrics().density;
        headerHeight = Math.round(56 * density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER);
        spinner = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        spinner.setVisibility(GONE);
        header.addView(spinner);
        label = new TextView(context);
        label.setPadding(Math.round(8 * density), 0, 0, 0);
        header.addView(label);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

        refreshableView = createRefreshableView(context);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    /** Makes the view that this layout holds under its header. */
    protected abstract T createRefreshableView(Context context);

    /** Whether the view is scrolled to its top, so that a pull down opens the header. */
    protected abstract boolean isReadyForPull();

    public T getRefreshableView() {
        return refreshableView;
    }

    /** The header's text, e.g. to set its colour. */
    public TextView getLoadingLayoutProxy() {
        return label;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
        if (mode == Mode.DISABLED && pulling) {
            pulling = false;
            setHeaderHeight(0);
        }
    }

    /** Closes the header that a refresh left open. */
    public void onRefreshComplete() {
        refreshing = false;
        spinner.setVisibility(GONE);
        setHeaderHeight(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mode == Mode.DISABLED || refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                startPullIfDown(ev);
                break;
            default:
                break;
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mode == Mode.DISABLED || refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Nothing under the finger took the touch, e.g. over an empty list.
                touchDown(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pulling || startPullIfDown(ev)) {
                    int height = (int) Math.max(0, (ev.getY() - downY) / FRICTION);
                    setHeaderHeight(height);
                    label.setText(height >= headerHeight ? "Release to refresh" : "Pull to refresh");
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean release = pulling && ev.getActionMasked() == MotionEvent.ACTION_UP
                        && header.getLayoutParams().height >= headerHeight;
                pulling = false;
                if (release) {
                    refreshing = true;
                    setHeaderHeight(headerHeight);
                    spinner.setVisibility(VISIBLE);
                    label.setText("Refreshing…");
                    if (onRefreshListener != null) {
                        onRefreshListener.onRefresh(this);
                    }
                } else {
                    setHeaderHeight(0);
                }
                return true;
            default:
                return true;
        }
    }

    private void touchDown(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        pulling = false;
    }

    private boolean startPullIfDown(MotionEvent ev) {
        float dy = ev.getY() - downY;
        if (!pulling && dy > touchSlop && dy > Math.abs(ev.getX() - downX) && isReadyForPull()) {
            pulling = true;
            downY = ev.getY();
        }
        return pulling;
    }

    private void setHeaderHeight(int height) {
        LayoutParams params = (LayoutParams) header.getLayoutParams();
        if (params.height != height) {
            params.height = height;
            header.setLayoutParams(params);
        }
    }
}
