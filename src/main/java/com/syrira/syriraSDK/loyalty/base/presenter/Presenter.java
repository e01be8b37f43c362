package com.syrira.syriraSDK.loyalty.base.presenter;

/**
 * A screen's loader, started once the popup images have loaded.
 */
public interface Presenter {
    /**
     * The call does not report which assets loaded or whether any failed.
     */
    void onAssetsDownloaded();
}
