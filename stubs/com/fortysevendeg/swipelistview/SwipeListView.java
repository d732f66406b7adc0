/*
 * Stand-in written for this project, not the SwipeListView library: a ListView whose rows slide
 * sideways to show a view behind them. Each row layout holds a view with id "front" over one
 * with id "back" (e.g. a FrameLayout with the back first). Dragging a row sideways moves its
 * front view; let go past half way it stays open, showing the back, else it slides shut. A
 * row opened to the left keeps offsetLeft pixels of its front in view, one opened to the right
 * offsetRight pixels. Taps on the front and back views are reported to the listener with the
 * row's list position. Only the members this app calls are here.
 */
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Map;
import java.util.WeakHashMap;

public class SwipeListView extends ListView {

    private static final long ANIMATION_MS = 200;

    /** 0: no row slides; 1: rows slide both ways; 2: only to the right; 3: only to the left. */
    private int swipeMode = 1;
    /**
     * The action of a swipe to the right: only 0, reveal, opens the row to show its back view. A
     * swipe to the left always reveals.
     */
    private int swipeActionRight = 0;
    private float offsetLeft;
    private float offsetRight;
    private BaseSwipeListViewListener listener;

    private final int frontId;
    private final int backId;
    private final int touchSlop;
    /** Open rows by list position: -1 opened to the left, 1 to the right. */
    private final SparseIntArray opened = new SparseIntArray();
    /** Where each front view was last sent, so that layout only moves the ones out of place. */
    private final Map<View, Float> targets = new WeakHashMap<View, Float>();

    private float downX;
    private float downY;
    private int downPosition = INVALID_POSITION;
    private View draggedRow;
    private View dragged;
    private float startX;
    private boolean swiping;

    private final OnClickListener clicks = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = getPositionForView(v);
            if (listener == null || position == INVALID_POSITION) {
                return;
            }
            if (v.getId() == frontId) {
                listener.onClickFrontView(position);
            } else {
                listener.onClickBackView(position);
            }
        }
    };

    public SwipeListView(Context context) {
        this(context, null);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        frontId = getResources().getIdentifier("front", "id", context.getPackageName());
        backId = getResources().getIdentifier("back", "id", context.getPackageName());
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeListViewListener(BaseSwipeListViewListener listener) {
        this.listener = listener;
    }

    public void setSwipeMode(int swipeMode) {
        this.swipeMode = swipeMode;
    }

    public void setSwipeActionRight(int swipeActionRight) {
        this.swipeActionRight = swipeActionRight;
    }

    public void setOffsetLeft(float offsetLeft) {
        this.offsetLeft = offsetLeft;
        requestLayout();
    }

    public void setOffsetRight(float offsetRight) {
        this.offsetRight = offsetRight;
        requestLayout();
    }

    /** Slides every open row shut. */
    public void closeOpenedItems() {
        int first = getFirstVisiblePosition();
        for (int i = 0; i < opened.size(); i++) {
            int position = opened.keyAt(i);
            if (position >= first && position < first + getChildCount()) {
                View front = getChildAt(position - first).findViewById(frontId);
                if (front != null) {
                    moveFront(front, 0, true);
                }
            }
        }
        opened.clear();
    }

    /** A new adapter brings new rows, all closed. */
    @Override
    public void setAdapter(ListAdapter adapter) {
        opened.clear();
        super.setAdapter(adapter);
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        syncRows();
    }

    /** The list calls this when it scrolled, and rows may have come into view. */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        syncRows();
    }

    /** Puts each row's front view where its open or closed state says, and wires the taps. */
    private void syncRows() {
        int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            View row = getChildAt(i);
            View front = row.findViewById(frontId);
            if (front == null) {
                continue;
            }
            front.setOnClickListener(clicks);
            View back = row.findViewById(backId);
            if (back != null) {
                back.setOnClickListener(clicks);
            }
            if (front == dragged && swiping) {
                continue;
            }
            float x = openX(row, opened.get(first + i));
            Float target = targets.get(front);
            if (target == null || target != x) {
                moveFront(front, x, false);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept = super.onInterceptTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!swiping && startSwipeIfSideways(ev)) {
                    return true;
                }
                break;
            default:
                break;
        }
        return swiping || intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (!swiping) {
            if (action == MotionEvent.ACTION_DOWN) {
                touchDown(ev);
            }
            if (action != MotionEvent.ACTION_MOVE || !startSwipeIfSideways(ev)) {
                return super.onTouchEvent(ev);
            }
            // The list itself had the touch: it stops scrolling or tapping while the row slides.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        View row = draggedRow;
        switch (action) {
            case MotionEvent.ACTION_MOVE: {
                float x = Math.max(openX(row, -1), Math.min(openX(row, 1), startX + ev.getX() - downX));
                dragged.setTranslationX(x);
                targets.put(dragged, x);
                if (listener != null) {
                    listener.onMove(downPosition, x);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                float x = dragged.getTranslationX();
                float left = openX(row, -1);
                float right = openX(row, 1);
                int side = 0;
                if (action == MotionEvent.ACTION_UP && left < 0 && x <= left / 2) {
                    side = -1;
                } else if (action == MotionEvent.ACTION_UP && right > 0 && x >= right / 2) {
                    side = 1;
                }
                if (side != 0) {
                    opened.put(downPosition, side);
                }
                moveFront(dragged, side == 0 ? 0 : side < 0 ? left : right, true);
                swiping = false;
                dragged = null;
                draggedRow = null;
                break;
            }
            default:
                break;
        }
        return true;
    }

    private void touchDown(MotionEvent ev) {
        swiping = false;
        downX = ev.getX();
        downY = ev.getY();
        downPosition = pointToPosition((int) downX, (int) downY);
        draggedRow = downPosition == INVALID_POSITION ? null : getChildAt(downPosition - getFirstVisiblePosition());
        dragged = draggedRow == null ? null : draggedRow.findViewById(frontId);
    }

    /**
     * Takes the touch for the row when the finger moved sideways; the row moves only as far as
     * it may go that way.
     */
    private boolean startSwipeIfSideways(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (dragged == null || swipeMode == 0 || Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy)) {
            return false;
        }
        startX = dragged.getTranslationX();
        boolean canMove = dx > 0 ? startX < openX(draggedRow, 1) : startX > openX(draggedRow, -1);
        swiping = true;
        dragged.animate().cancel();
        downX = ev.getX();
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        boolean wasOpen = opened.get(downPosition) != 0;
        opened.delete(downPosition);
        if (!wasOpen && canMove && listener != null) {
            listener.onStartOpen(downPosition, dx > 0 ? swipeActionRight : 0, dx > 0);
        }
        return true;
    }

    /**
     * The front view's offset for a row opened to one side (-1 left, 1 right) or closed (0); a
     * side that the mode or its action doesn't allow stays at 0.
     */
    private float openX(View row, int side) {
        int width = row.getWidth();
        if (side < 0 && (swipeMode == 1 || swipeMode == 3)) {
            return Math.min(0, -(width - offsetLeft));
        }
        if (side > 0 && (swipeMode == 1 || swipeMode == 2) && swipeActionRight == 0) {
            return Math.max(0, width - offsetRight);
        }
        return 0;
    }

    private void moveFront(View front, float x, boolean animate) {
        targets.put(front, x);
        front.animate().cancel();
        if (animate) {
            front.animate().translationX(x).setDuration(ANIMATION_MS);
        } else {
            front.setTranslationX(x);
        }
    }
}
