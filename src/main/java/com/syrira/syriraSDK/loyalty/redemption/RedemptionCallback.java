/*
 * Lets RedemptionBase.redeem return the start request's result to whoever began it.
 */
package com.syrira.syriraSDK.loyalty.redemption;

import com.syrira.syriraSDK.network.request.NetworkResponse;
import com.syrira.syriraSDK.loyalty.model.transaction.LoyTransaction;

public interface RedemptionCallback {
    void onFailure(NetworkResponse response);

    void onSuccess(LoyTransaction startedTransaction);
}
