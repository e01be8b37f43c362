package com.syrira.syriraSDK.loyalty.model.loyalty;

/**
 * The balances of the loyalty card.
 */
public class Balances {

    /**
     * Null unless set; current and total are read through Points.
     */
    private Points points;

    public Points getPoints() {
        return points;
    }
}
