package com.syrira.syriraSDK.loyalty.model.start;

import com.syrira.syriraSDK.loyalty.model.base.WPAsset;

/**
 * The featured offer container: corner radius and the background of its status label.
 */
public class Container {

    /**
     * A float here, while LoyTheme keeps its own corner radius as an int.
     */
    private float cornerRadius;
    private WPAsset statusBackground;

    public float getCornerRadius() {
        return cornerRadius;
    }

    public WPAsset getStatusBackground() {
        return statusBackground;
    }
}
