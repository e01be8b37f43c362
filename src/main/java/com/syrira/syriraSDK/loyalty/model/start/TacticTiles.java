package com.syrira.syriraSDK.loyalty.model.start;

import com.syrira.syriraSDK.loyalty.model.base.WPAsset;
import com.syrira.syriraSDK.loyalty.model.base.WPText;

/**
 * The offer tiles of the main menu: their title and the colour of disabled offers.
 */
public class TacticTiles {

    private WPText title;
    /**
     * Typed as an asset although it names a colour, like Card's navigation bar colours.
     */
    private WPAsset disabledOfferColor;

    public WPText getTitle() {
        return title;
    }

    public WPAsset getDisabledOfferColor() {
        return disabledOfferColor;
    }
}
