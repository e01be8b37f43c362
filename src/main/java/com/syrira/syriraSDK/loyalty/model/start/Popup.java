/*
 * Holds the look of the popup screens and dialogs, which JsonMapper fills from keys named as the
 * fields. Nested Header and SideView objects are built the same way when their keys are present,
 * and left null otherwise.
 */
package com.syrira.syriraSDK.loyalty.model.start;

import com.syrira.syriraSDK.loyalty.model.base.WPBackground;
import com.syrira.syriraSDK.loyalty.model.base.WPImage;
import com.syrira.syriraSDK.loyalty.model.base.WPText;

/**
 * The popup screens and dialogs: backgrounds, header, description and button text, side view.
 */
public class Popup {

    private WPImage backgroundPortrait;
    /**
     * Unlike backgroundPortrait, which must map onto a WPImage, this field is typed WPBackground,
     * so the two keys expect different JSON shapes.
     */
    private WPBackground background;
    private Header header;
    private WPText description;
    private WPText button;
    private SideView sideView;

    public WPImage getBackgroundPortrait() {
        return backgroundPortrait;
    }

    public WPBackground getBackground() {
        return background;
    }

    public Header getHeader() {
        return header;
    }

    public WPText getDescription() {
        return description;
    }

    public WPText getButton() {
        return button;
    }

    public SideView getSideView() {
        return sideView;
    }
}
