package com.syrira.syriraSDK.loyalty.model.redeemable;

/**
 * A reward given: how many of its redeemable.
 */
public class Rewards {

    /**
     * Separate from the redeemable's own amount; nothing here relates the two.
     */
    private int amount;
    private Redeemable redeemable;

    public int getAmount() {
        return amount;
    }

    public Redeemable getRedeemable() {
        return redeemable;
    }
}
