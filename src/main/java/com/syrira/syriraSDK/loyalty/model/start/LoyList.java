package com.syrira.syriraSDK.loyalty.model.start;

/**
 * The look of the list screens.
 */
public class LoyList {

    /**
     * May be null; RewardsAdapter checks the row before using it.
     */
    private Row row;

    public Row getRow() {
        return row;
    }
}
