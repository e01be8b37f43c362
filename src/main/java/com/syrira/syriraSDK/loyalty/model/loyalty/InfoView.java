package com.syrira.syriraSDK.loyalty.model.loyalty;

import com.syrira.syriraSDK.loyalty.model.base.WPAsset;
import com.syrira.syriraSDK.loyalty.model.base.WPImage;
import com.syrira.syriraSDK.loyalty.model.base.WPText;

/**
 * How an item shows in a list or tile: title, description, icon, background, the info box and the look once completed.
 */
public class InfoView {

    private WPText title;
    private WPText description;
    private WPImage icon;
    /**
     * Plain WPAsset, so a colour or an image may arrive.
     */
    private WPAsset background;
    private InfoBox infoBox;
    /**
     * Null unless set, so an item may have no completed look.
     */
    private Completed completed;

    public WPText getTitle() {
        return title;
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

    public InfoBox getInfoBox() {
        return infoBox;
    }

    public Completed getCompleted() {
        return completed;
    }

    /**
     * The look of a completed offer in the main menu bubble.
     */
    public static class Completed {
        private WPText title;
        private WPText subTitle;
        /**
         * Typed WPImage here, unlike the outer WPAsset background, so only an image fits.
         */
        private WPImage background;

        public WPText getTitle() {
            return title;
        }

        public WPText getSubTitle() {
            return subTitle;
        }

        public WPImage getBackground() {
            return background;
        }
    }
}
