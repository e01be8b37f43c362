/*
 * Holds four float insets with getters only; any side left unset reads as 0.
 */
package com.syrira.syriraSDK.loyalty.model.base;

/**
 * Insets in pixels.
 */
public class WPMargin {

    private float left, top, right, bottom;

    public float getLeft() {
        return left;
    }

    public float getTop() {
        return top;
    }

    public float getRight() {
        return right;
    }

    public float getBottom() {
        return bottom;
    }
}
