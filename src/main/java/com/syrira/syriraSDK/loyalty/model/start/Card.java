/*
 * Holds the main menu card's look as read from the theme JSON. JsonMapper fills each field by
 * reflection from the key of the same name, because the class has no setters or constructor. Each
 * visual value comes as a portrait and a landscape variant, and the caller picks one by
 * orientation.
 */
package com.syrira.syriraSDK.loyalty.model.start;

import com.syrira.syriraSDK.loyalty.model.base.WPAsset;
import com.syrira.syriraSDK.loyalty.model.base.WPButton;
import com.syrira.syriraSDK.loyalty.model.base.WPText;

/**
 * The main menu card: backgrounds and navigation bar colours per orientation (P portrait, L landscape), title and points buttons.
 */
public class Card {

    /**
     * A key that is missing or null in the JSON leaves its field null, so any of these getters can
     * return null.
     */
    private WPAsset backgroundP;
    private WPAsset backgroundL;
    private WPAsset navigationBarColorP;
    private WPAsset navigationBarColorL;
    private WPText title;
    private WPButton latestPoints;
    private WPButton totalPoints;

    public WPAsset getBackgroundP() {
        return backgroundP;
    }

    public WPAsset getBackgroundL() {
        return backgroundL;
    }

    public WPAsset getNavigationBarColorP() {
        return navigationBarColorP;
    }

    public WPAsset getNavigationBarColorL() {
        return navigationBarColorL;
    }

    public WPText getTitle() {
        return title;
    }

    public WPButton getLatestPoints() {
        return latestPoints;
    }

    public WPButton getTotalPoints() {
        return totalPoints;
    }
}
