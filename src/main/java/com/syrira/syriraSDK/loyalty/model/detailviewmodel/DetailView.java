/*
 * Holds the themed pieces of the scratch screen, built from the shared base types WPText, WPImage,
 * WPBackground and WPAsset, with two nested holders for choosing a card and for the card itself.
 * It has getters only, with no setters or constructor, so any field left unset reads as null.
 */
package com.syrira.syriraSDK.loyalty.model.detailviewmodel;

import com.syrira.syriraSDK.loyalty.model.base.WPAsset;
import com.syrira.syriraSDK.loyalty.model.base.WPBackground;
import com.syrira.syriraSDK.loyalty.model.base.WPImage;
import com.syrira.syriraSDK.loyalty.model.base.WPText;

/**
 * The scratch screen: title, background, the card selection, the scratcher and the win / lose texts.
 */
public class DetailView {

    private WPText title;
    private WPBackground background;
    private CardSelection cardSelection;
    private Scratcher scratcher;
    private WPText winText;
    private WPText loseText;
    /**
     * A generic WPAsset, so the icon may be an image, text or colour, unlike the WPImage icon of
     * CardSelection.
     */
    private WPAsset loseIcon;

    public WPText getTitle() {
        return title;
    }

    public WPBackground getBackground() {
        return background;
    }

    public CardSelection getCardSelection() {
        return cardSelection;
    }

    public Scratcher getScratcher() {
        return scratcher;
    }

    public WPText getWinText() {
        return winText;
    }

    public WPText getLoseText() {
        return loseText;
    }

    public WPAsset getLoseIcon() {
        return loseIcon;
    }

    /**
     * Pairs a description text with an image icon for the card choice.
     */
    public static class CardSelection {
        private WPText description;
        private WPImage icon;

        public WPText getDescription() {
            return description;
        }

        public WPImage getIcon() {
            return icon;
        }
    }

    /**
     * The card being scratched: its background, the overlay scratched off and the description.
     */
    public static class Scratcher {
        /**
         * Both background and overlay are generic WPAssets, so either may be an image, text or
         * colour, chosen by the type key on WPAsset.
         */
        private WPAsset background;
        private WPAsset overlay;
        private WPText description;

        public WPAsset getBackground() {
            return background;
        }

        public WPAsset getOverlay() {
            return overlay;
        }

        public WPText getDescription() {
            return description;
        }
    }
}
