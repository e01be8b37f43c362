package com.syrira.syriraSDK.loyalty.model.start;

import com.syrira.syriraSDK.loyalty.model.base.WPAsset;

/**
 * The side panel of the landscape popups.
 */
public class SideView {

    /**
     * Typed as a general asset rather than as a specific image.
     */
    private WPAsset background;

    public WPAsset getBackground() {
        return background;
    }
}
