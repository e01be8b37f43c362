package com.syrira.syriraSDK.loyalty.model.loyalty;

/**
 * The answer to a detail view query.
 */
public class DetailViewQueryModel {

    private Assets assets;

    public Assets getAssets() {
        return assets;
    }
}
