/*
 * Stand-in written for this project, not the carousel library: how a HorizontalCarouselLayout
 * (this folder) sizes its items: how many share its width, and what part of its share each one
 * takes.
 */
package com.touchmenotapps.carousel.simple;

import android.content.Context;

public class HorizontalCarouselStyle {

    private int howManyViews = 3;
    private float childSizeRatio = 1f;

    /** The style number is kept for the callers; this stand-in has the one plain style. */
    public HorizontalCarouselStyle(Context context, int style) {
    }

    public void setHowManyViews(int howManyViews) {
        this.howManyViews = Math.max(1, howManyViews);
    }

    public void setChildSizeRation(float childSizeRatio) {
        this.childSizeRatio = childSizeRatio;
    }

    int getHowManyViews() {
        return howManyViews;
    }

    float getChildSizeRatio() {
        return childSizeRatio;
    }
}
