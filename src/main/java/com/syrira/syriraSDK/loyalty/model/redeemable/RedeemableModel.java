package com.syrira.syriraSDK.loyalty.model.redeemable;

import com.syrira.syriraSDK.loyalty.model.redeem.Redemption;

/**
 * A started redemption (GET sdk/v2/{key}/{ids}/start): the redemption record and the reward it gives.
 */
public class RedeemableModel {

    private Redemption redemption;
    /**
     * Typed Rewards despite the singular name: one reward with its amount.
     */
    private Rewards reward;

    public Redemption getRedemption() {
        return redemption;
    }

    public Rewards getReward() {
        return reward;
    }
}
