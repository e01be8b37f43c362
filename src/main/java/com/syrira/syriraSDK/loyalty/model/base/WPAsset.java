package com.syrira.syriraSDK.loyalty.model.base;

import com.syrira.syriraSDK.utils.json.annotation.JsonSubtypes;

/**
 * An asset of the server theme: an image, a text or a colour, told apart by its "type".
 */
@JsonSubtypes(key = "type", names = {"image", "text", "color"}, types = {WPImage.class, WPText.class, WPColor.class})
public abstract class WPAsset {

    // The value must be one of the three names in @JsonSubtypes to pick a subclass.
    private String type;
    private WPStyle style;

    public String getType() {
        return type;
    }

    public WPStyle getStyle() {
        return style;
    }
}
