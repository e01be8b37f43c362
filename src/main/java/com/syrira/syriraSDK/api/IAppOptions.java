package com.syrira.syriraSDK.api;

/**
 * What kind of interstitial the game asks for; sent with the ad request and used to validate the
 * answer (an image ad needs a center image, an html ad its html).
 */
public interface IAppOptions {
    /**
     * The two flags are independent; each one that is set adds its own check on the answer.
     */
    boolean isHtml();

    boolean isImage();

    String getAdType();

    String getTag();
}
