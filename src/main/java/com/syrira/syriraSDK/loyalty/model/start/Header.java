/*
 * Holds the popup header's title and images, which JsonMapper fills from keys named as the fields
 * when the theme is mapped. Any key left out of the JSON leaves its field null.
 */
package com.syrira.syriraSDK.loyalty.model.start;

import com.syrira.syriraSDK.loyalty.model.base.WPImage;
import com.syrira.syriraSDK.loyalty.model.base.WPText;

/**
 * The popup header: title, images (portrait / landscape), icons either side and the separator.
 */
public class Header {

    private WPText title;
    private WPImage image;
    /**
     * This is the landscape counterpart of image; the two are separate fields with separate keys,
     * so a theme can set one without the other.
     */
    private WPImage imageLandscape;
    private WPImage leftIcon;
    private WPImage rightIcon;
    private WPImage separator;

    public WPText getTitle() {
        return title;
    }

    public WPImage getImage() {
        return image;
    }

    public WPImage getImageLandscape() {
        return imageLandscape;
    }

    public WPImage getLeftIcon() {
        return leftIcon;
    }

    public WPImage getRightIcon() {
        return rightIcon;
    }

    public WPImage getSeparator() {
        return separator;
    }
}
