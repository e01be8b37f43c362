package com.syrira.syriraSDK.loyalty.model.iad;

import com.syrira.syriraSDK.loyalty.model.base.WPStyle;

/**
 * A child of an ad: an "IMAGE" or a "BUTTON", named by its tag ("mainImg", "closeBtn", "actionBtn"), with its style, assets and the action a button sends.
 */
public class IAdChild {

    /**
     * Plain strings; nothing here restricts type or tag to the listed values.
     */
    private String type;
    private String tag;
    private WPStyle style;
    private String action;
    /**
     * The child's own background, kept apart from its style.
     */
    private IAdAsset assets;

    public String getType() {
        return type;
    }

    public String getTag() {
        return tag;
    }

    public WPStyle getStyle() {
        return style;
    }

    public String getAction() {
        return action;
    }

    public IAdAsset getAssets() {
        return assets;
    }
}
