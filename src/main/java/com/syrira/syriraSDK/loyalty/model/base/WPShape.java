package com.syrira.syriraSDK.loyalty.model.base;

/**
 * The shape of a styled element: corner radius (dp) and the centre offset (fractions of the size).
 */
public class WPShape {

    /**
     * Units differ from WPMargin: this radius is in dp, the margins in pixels.
     */
    private float cornerRadius;
    private WPOffset offset;

    public float getCornerRadius() {
        return cornerRadius;
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public WPOffset getOffset() {
        return offset;
    }
}
