/*
 * Holds the loyalty screens' styles, which JsonMapper fills when it maps the loyalty key of the
 * theme JSON. Each field is read from the key of the same name, and nested models are built the
 * same way down the tree. A missing or null key leaves an object field null, an int at 0 and a
 * boolean at false.
 */
package com.syrira.syriraSDK.loyalty.model.start;

import com.syrira.syriraSDK.loyalty.model.base.WPImage;

/**
 * The styles and assets of the loyalty screens (the theme's "loyalty").
 */
public class LoyaltyTheme {

    /**
     * JsonMapper accepts either a JSON number or a numeric string here; a value such as "2"
     * becomes 2, and a non-numeric string fails the whole mapping.
     */
    private int layout;
    /**
     * JsonMapper accepts a JSON boolean or the strings "true"/"false" in any case; any other value
     * throws ModelParseException.
     */
    private boolean enableParticles;
    private Card card;
    private Popup popup;
    private Buttons buttons;
    private Icons icons;
    private LoyList list;
    private Tabs tabs;
    private Accumulator accumulator;
    private TacticTiles tacticTiles;
    private FeaturedViewStyle featuredView;
    private SpendPointsStart spendPoints;
    private QuestStyle quest;
    /**
     * These two images are top-level fields of this object and are not nested in popup or icons.
     */
    private WPImage redemptionRandomSuccess;
    private WPImage redemptionRandomFailure;

    public int getLayout() {
        return layout;
    }

    public boolean isEnableParticles() {
        return enableParticles;
    }

    public Card getCard() {
        return card;
    }

    public Popup getPopup() {
        return popup;
    }

    public Buttons getButtons() {
        return buttons;
    }

    public Icons getIcons() {
        return icons;
    }

    public LoyList getList() {
        return list;
    }

    public Tabs getTabs() {
        return tabs;
    }

    public Accumulator getAccumulator() {
        return accumulator;
    }

    public TacticTiles getTacticTiles() {
        return tacticTiles;
    }

    public FeaturedViewStyle getFeaturedView() {
        return featuredView;
    }

    public SpendPointsStart getSpendPoints() {
        return spendPoints;
    }

    public QuestStyle getQuest() {
        return quest;
    }

    public WPImage getRedemptionRandomSuccess() {
        return redemptionRandomSuccess;
    }

    public WPImage getRedemptionRandomFailure() {
        return redemptionRandomFailure;
    }
}
