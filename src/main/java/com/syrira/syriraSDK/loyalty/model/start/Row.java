package com.syrira.syriraSDK.loyalty.model.start;

import com.syrira.syriraSDK.loyalty.model.base.WPAsset;

/**
 * A list row: its background and the colour under it.
 */
public class Row {

    /**
     * RewardsAdapter loads this only when it is a WPImage and ignores other asset kinds.
     */
    private WPAsset background;
    private WPAsset defaultBackgroundColor;

    public WPAsset getBackground() {
        return background;
    }

    public WPAsset getDefaultBackgroundColor() {
        return defaultBackgroundColor;
    }
}
