/*
 * Pairs localized text with an optional background image for a text asset.
 */
package com.syrira.syriraSDK.loyalty.model.base;

import com.syrira.syriraSDK.loyalty.model.localization.Localized;

public class WPText extends WPAsset {

    private Localized<String> text;
    private WPImage background;

    public WPImage getBackground() {
        return background;
    }

    public Localized<String> getText() {
        // Returns a new empty Localized when no text is set, so callers never get null; changes
        // made to that object are not stored.
        return text == null ? new Localized<String>() : text;
    }

    public void setBackground(WPImage background) {
        this.background = background;
    }

    public void setText(Localized<String> text) {
        this.text = text;
    }
}
