package com.syrira.syriraSDK.loyalty.model.iad;

import com.syrira.syriraSDK.loyalty.model.base.WPAsset;

/**
 * The assets of an ad or of one of its children.
 */
public class IAdAsset {

    /**
     * Typed WPAsset, so the background may be a colour or an image.
     */
    private WPAsset background;

    public WPAsset getBackground() {
        return background;
    }
}
