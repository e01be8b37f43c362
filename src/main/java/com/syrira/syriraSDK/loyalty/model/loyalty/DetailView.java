/*
 * Holds the detail screen of an item: three texts, an image icon and a WPBackground. It has
 * getters only, so unset fields read as null.
 */
package com.syrira.syriraSDK.loyalty.model.loyalty;

import com.syrira.syriraSDK.loyalty.model.base.WPBackground;
import com.syrira.syriraSDK.loyalty.model.base.WPImage;
import com.syrira.syriraSDK.loyalty.model.base.WPText;

/**
 * How an item shows on its own screen or dialog.
 */
public class DetailView {

    private WPText title;
    private WPText subTitle;
    private WPText description;
    private WPImage icon;
    /**
     * A WPBackground, which wraps its gradient asset, rather than the bare WPAsset used by
     * FeaturedView.
     */
    private WPBackground background;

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

    public WPBackground getBackground() {
        return background;
    }
}
