package com.syrira.syriraSDK.api;

import com.syrira.syriraSDK.loyalty.model.redeemable.Redeemable;

import java.util.List;

/**
 * Told of the rewards whose balance the server increased, with the event that caused it.
 */
public interface NotificationBalanceListener extends EventListener<List<Redeemable>> {
    /**
     * One call covers, as a list, every reward the same event raised.
     */
    void onBalanceIncreased(String event, List<Redeemable> redeemables);
}
