/*
 * Starts a scratch redemption. startScratch tags the inherited transaction as LOY_SCRATCH with the
 * caller's price and calls RedemptionBase.redeem with this object as callback, so the server's
 * answer reaches the start listener through onSuccess or onFailure. Completion runs through the
 * inherited onTransaction to the listener given to the constructor.
 */
package com.syrira.syriraSDK.loyalty.redemption;

import com.syrira.syriraSDK.network.request.NetworkResponse;
import com.syrira.syriraSDK.network.request.RequestApi;
import com.syrira.syriraSDK.loyalty.model.RedemptionCompleteResultListener;
import com.syrira.syriraSDK.loyalty.model.RedemptionStartResultListener;
import com.syrira.syriraSDK.loyalty.model.transaction.LoyTransaction;

public final class ScratchRedemption extends RedemptionBase implements RedemptionCallback {

    private RedemptionStartResultListener<LoyTransaction> startListener;

    public ScratchRedemption(RedemptionCompleteResultListener listener, RequestApi redemptionApi) {
        this.completeListener = listener;
        this.redemptionApi = redemptionApi;
    }

    @Override
    public final void clearListener(){
        // Public here so callers can drop the completion listener; the start listener stays.
        super.clearListener();
    }

    @Override
    public final void onFailure(NetworkResponse response) {
        // The start listener is told before the error is recorded and the transaction committed as
        // not complete.
        startListener.failure(response);
        transaction.setError(response.getError()).setComplete(false).commit();
    }

    @Override
    public final void onSuccess(LoyTransaction startedTransaction) {
        startListener.success(startedTransaction);
    }

    public final void startScratch(String id, String price, RedemptionStartResultListener<LoyTransaction> listener) {
        // Set before redeem, whose callbacks call it; an empty id makes redeem return without ever
        // calling it.
        this.startListener = listener;
        transaction.setType("LOY_SCRATCH");
        transaction.setPrice(price);
        this.redeem("rewards", id, this);
    }

}
