package com.syrira.syriraSDK.api;

import com.syrira.syriraSDK.loyalty.model.redeemable.Redeemable;

import java.util.List;

/**
 * Told of the rewards the server unlocked, with the event that caused it.
 */
public interface RewardUnlockListener extends EventListener<List<Redeemable>> {
    /**
     * One call lists every reward that the same event unlocked.
     */
    void onRewardUnlocked(String event, List<Redeemable> redeemables);
}
