package com.syrira.syriraSDK.loyalty.model.start;

import com.syrira.syriraSDK.loyalty.model.base.WPAsset;

/**
 * The bubble of the main menu: title and subtitle backgrounds.
 */
public class Bubble {

    /**
     * No method of this class assigns these fields; they are only read through the getters.
     */
    private WPAsset titleBackground;
    private WPAsset subTitleBackground;

    public WPAsset getTitleBackground() {
        return titleBackground;
    }

    public WPAsset getSubTitleBackground() {
        return subTitleBackground;
    }
}
