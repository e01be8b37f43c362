package com.syrira.syriraSDK.api;

import com.syrira.syriraSDK.loyalty.model.redeemable.Redeemable;

/**
 * Asks the game to grant a redeemed reward; the game answers with Syrira.redemptionIsCompleted
 * and the redemption id.
 */
public interface RedeemListener {
    /**
     * Pass redemptionId back unchanged to Syrira.redemptionIsCompleted.
     */
    void redeemCallback(Redeemable redeemable, String redemptionId, int amount);
}
