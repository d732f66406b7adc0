/*
 * Stand-in written for this project, not the carousel library: lays an adapter's items out in a
 * row, each in an equal share of the width (HorizontalCarouselStyle), and scrolls so that the
 * current item sits in the middle. scrollTo(index) slides to an item; when enabled, a sideways
 * drag scrolls too and lets go on the nearest item. The listener hears of each new current
 * item. Only the members this app calls are here.
 */
package com.touchmenotapps.carousel.simple;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class HorizontalCarouselLayout extends ViewGroup {

    public interface CarouselInterface {
        void onItemChangedListener(View content, int position);
    }

    private HorizontalCarouselStyle style;
    private BaseAdapter adapter;
    private CarouselInterface listener;
    private int current;
    private ObjectAnimator scroller;
    private final int touchSlop;
    private float downX;
    private float lastX;
    private boolean dragging;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };

    public HorizontalCarouselLayout(Context context) {
        this(context, null);
    }

    public HorizontalCarouselLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        style = new HorizontalCarouselStyle(context, 0);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setStyle(HorizontalCarouselStyle style) {
        this.style = style;
        requestLayout();
    }

    public void setOnCarouselViewChangedListener(CarouselInterface listener) {
        this.listener = listener;
    }

    public void setAdapter(BaseAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        populate();
    }

    /** Slides to the item at index (kept within the items; before they come, it is kept for them). */
    public void scrollTo(int index) {
        int count = getChildCount();
        index = Math.max(0, count > 0 ? Math.min(count - 1, index) : index);
        boolean changed = index != current;
        current = index;
        if (getWidth() > 0 && count > 0) {
            if (scroller != null) {
                scroller.cancel();
            }
            scroller = ObjectAnimator.ofInt(this, "scrollX", getScrollX(), scrollXFor(current));
            scroller.setDuration(200);
            scroller.start();
        }
        if (changed && count > 0 && listener != null) {
            listener.onItemChangedListener(getChildAt(current), current);
        }
    }

    private void populate() {
        removeAllViews();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            addView(adapter.getView(i, null, this));
        }
        if (count > 0) {
            current = Math.min(count - 1, current);
        }
        requestLayout();
    }

    private int slotWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / style.getHowManyViews();
    }

    /** The scroll that puts the item at index in the middle. */
    private int scrollXFor(int index) {
        int slot = slotWidth();
        return index * slot - (getWidth() - getPaddingLeft() - getPaddingRight() - slot) / 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int slot = (width - getPaddingLeft() - getPaddingRight()) / style.getHowManyViews();
        int childWidth = MeasureSpec.makeMeasureSpec(Math.round(slot * style.getChildSizeRatio()), MeasureSpec.EXACTLY);
        int childHeight = getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), LayoutParams.WRAP_CONTENT);
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(childWidth, childHeight);
            height = Math.max(height, child.getMeasuredHeight());
        }
        setMeasuredDimension(width, resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int slot = slotWidth();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int left = getPaddingLeft() + i * slot + (slot - child.getMeasuredWidth()) / 2;
            child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        }
        if (!dragging && (scroller == null || !scroller.isRunning())) {
            setScrollX(scrollXFor(current));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            lastX = downX;
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop) {
            startDrag(ev);
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || getChildCount() == 0) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                lastX = downX;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    startDrag(ev);
                }
                if (dragging) {
                    int x = getScrollX() + Math.round(lastX - ev.getX());
                    setScrollX(Math.max(scrollXFor(0), Math.min(scrollXFor(getChildCount() - 1), x)));
                    lastX = ev.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    int slot = Math.max(1, slotWidth());
                    scrollTo(Math.round((getScrollX() - scrollXFor(0)) / (float) slot));
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void startDrag(MotionEvent ev) {
        dragging = true;
        lastX = ev.getX();
        if (scroller != null) {
            scroller.cancel();
        }
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }
}
