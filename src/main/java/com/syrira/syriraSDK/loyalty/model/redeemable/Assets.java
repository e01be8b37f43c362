package com.syrira.syriraSDK.loyalty.model.redeemable;

import com.syrira.syriraSDK.loyalty.model.base.WPAsset;

/**
 * The texts and icon of a reward the player got.
 */
public class Assets {

    /**
     * Typed WPAsset, not WPText, so any asset subtype may arrive for the texts.
     */
    private WPAsset title;
    private WPAsset subtitle;
    private WPAsset icon;

    public WPAsset getTitle() {
        return title;
    }

    public WPAsset getSubtitle() {
        return subtitle;
    }

    public WPAsset getIcon() {
        return icon;
    }
}
