package com.syrira.syriraSDK.loyalty.model.base;

import com.syrira.syriraSDK.loyalty.model.loyalty.Assets;

/**
 * The offer a confirmation dialog asks about: its assets (detail view) and amount.
 */
public class DialogModel {

    /**
     * With no setters or constructor, amount stays 0 and assets null unless set reflectively.
     */
    private int amount;
    private Assets assets;

    public int getAmount() {
        return amount;
    }

    public Assets getAssets() {
        return assets;
    }
}
