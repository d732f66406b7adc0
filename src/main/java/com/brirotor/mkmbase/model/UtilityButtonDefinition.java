/*
 * Keeps three int values for one button, set by the constructor and stored in public fields that
 * any caller can change later.
 */
package com.brirotor.mkmbase.model;

/**
 * Container for swipeable item utility buttons.
 *
 */
public class UtilityButtonDefinition
{

    public UtilityButtonDefinition(int backgroundColor, int drawable, int tintColor) {
        this.backgroundColor = backgroundColor;
        this.drawable = drawable;
        this.tintColor = tintColor;
    }

    public int backgroundColor;
    public int drawable;
    public int tintColor;
}
