package com.syrira.syriraSDK.loyalty.model.loyalty;

/**
 * A step of a quest group.
 */
public class Step {

    /**
     * Shares its simple name with quest.Step, which has no assets.
     */
    private String status;
    private Assets assets;

    public String getStatus() {
        return status;
    }

    public Assets getAssets() {
        return assets;
    }
}
