/*
 * Holds the featured tile of an offer: three texts, an image icon and a background. It has getters
 * only, so unset fields read as null.
 */
package com.syrira.syriraSDK.loyalty.model.loyalty;

import com.syrira.syriraSDK.loyalty.model.base.WPAsset;
import com.syrira.syriraSDK.loyalty.model.base.WPImage;
import com.syrira.syriraSDK.loyalty.model.base.WPText;

/**
 * How an offer shows in the featured area of the main menu.
 */
public class FeaturedView {

    private WPText title;
    private WPText subTitle;
    private WPText description;
    private WPImage icon;
    /**
     * A generic WPAsset, so the background may be an image, text or colour, chosen by its type
     * key.
     */
    private WPAsset background;

    public WPText getTitle() {
        return title;
    }

    public WPText getSubTitle() {
        return subTitle;
    }

    public WPText getDescription() {
        return description;
    }

    public WPImage getIcon() {
        return icon;
    }

    public WPAsset getBackground() {
        return background;
    }
}
