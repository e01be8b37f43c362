package com.syrira.syriraSDK.loyalty.model.iad;

import java.util.List;

/**
 * The content of an ad: its assets (background) and its children (images, buttons).
 */
public class IAdContent {

    private IAdAsset assets;
    /**
     * Unlike other lists in these models, not initialised: null unless set.
     */
    private List<IAdChild> children;

    public IAdAsset getAssets() {
        return assets;
    }

    public List<IAdChild> getChildren() {
        return children;
    }
}
