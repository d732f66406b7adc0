/*
 * Stand-in written for this project, not the SwipeListView library: what a SwipeListView
 * (this folder) tells about its rows. Every method does nothing until overridden.
 */
package com.fortysevendeg.swipelistview;

public class BaseSwipeListViewListener {

    /** A closed row starts to slide; right is true when it slides to the right. */
    public void onStartOpen(int position, int action, boolean right) {
    }

    /** A row's front view was dragged to x (its horizontal offset in pixels). */
    public void onMove(int position, float x) {
    }

    public void onClickFrontView(int position) {
    }

    public void onClickBackView(int position) {
    }
}
