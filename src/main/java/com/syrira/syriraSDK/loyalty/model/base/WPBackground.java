package com.syrira.syriraSDK.loyalty.model.base;

/**
 * A background with the gradient of its glow (a colour asset).
 */
public class WPBackground {

    /**
     * Typed as WPAsset, so parsing may put any asset subtype here.
     */
    private WPAsset gradient;

    public WPAsset getGradient() {
        return gradient;
    }
}
