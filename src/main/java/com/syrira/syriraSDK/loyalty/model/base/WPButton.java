package com.syrira.syriraSDK.loyalty.model.base;

/**
 * A button: its title and its background (a colour or an image).
 */
public class WPButton {

    private WPText title;
    /**
     * Typed WPAsset, so either a colour or an image subtype fits.
     */
    private WPAsset background;

    public WPText getTitle() {
        return title;
    }

    public WPAsset getBackground() {
        return background;
    }
}
