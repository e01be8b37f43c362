package com.syrira.syriraSDK.loyalty.model.start;

import com.syrira.syriraSDK.loyalty.model.base.WPAsset;

/**
 * The progress bar of an achievement: bar and progress colours and corners.
 */
public class Accumulator {

    /**
     * Both typed WPAsset, so a colour or an image may arrive.
     */
    private WPAsset background;
    private WPAsset progress;

    public WPAsset getBackground() {
        return background;
    }

    public WPAsset getProgress() {
        return progress;
    }
}
