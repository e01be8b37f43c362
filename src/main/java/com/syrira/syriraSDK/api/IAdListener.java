package com.syrira.syriraSDK.api;

/**
 * Follows one interstitial ad from the request to its close.
 */
public interface IAdListener {
    void onLoaded();

    /**
     * The failure comes as text only, with no numeric code.
     */
    void onFailed(String error);

    void onOpened();

    /**
     * @param action the action of the clicked button
     */
    void onClick(String action);

    void onClosed();
}
