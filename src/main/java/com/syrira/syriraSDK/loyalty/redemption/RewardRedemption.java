/*
 * Starts a reward redemption. startReward tags the inherited transaction as LOY_REWARD and calls
 * RedemptionBase.redeem with this object as callback. The price is not passed in; it is taken from
 * the server's redemption points once the start succeeds. Completion runs through the inherited
 * onTransaction to the listener given to the constructor.
 */
package com.syrira.syriraSDK.loyalty.redemption;

import com.syrira.syriraSDK.network.request.NetworkResponse;
import com.syrira.syriraSDK.network.request.RequestApi;
import com.syrira.syriraSDK.loyalty.model.RedemptionCompleteResultListener;
import com.syrira.syriraSDK.loyalty.model.RedemptionStartResultListener;
import com.syrira.syriraSDK.loyalty.model.transaction.LoyTransaction;

public final class RewardRedemption extends RedemptionBase implements RedemptionCallback {

    private RedemptionStartResultListener<LoyTransaction> startListener;

    public RewardRedemption(RedemptionCompleteResultListener listener, RequestApi redemptionApi) {
        this.completeListener = listener;
        this.redemptionApi = redemptionApi;
    }

    @Override
    public final void clearListener(){
        // Public here so callers can drop the completion listener; the start listener is kept.
        super.clearListener();
    }

    @Override
    public final void onFailure(NetworkResponse response) {
        // The start listener is told first, then the error is recorded and the transaction
        // committed as not complete.
        startListener.failure(response);
        transaction.setError(response.getError()).setComplete(false).commit();
    }

    @Override
    public final void onSuccess(LoyTransaction startedTransaction) {
        startListener.success(startedTransaction);
        // The price is set after the listener returns, so the listener sees the transaction
        // without it; for example, 250 points become the price "250".
        transaction.setPrice(String.valueOf(startedTransaction.getRedeem().getRedemption().getPoints()));
    }

    public final void startReward(String id, RedemptionStartResultListener<LoyTransaction> listener) {
        // Assigned before redeem because redeem's callbacks use it; an empty id means it is never
        // called.
        this.startListener = listener;
        transaction.setType("LOY_REWARD");
        this.redeem("rewards", id, this);
    }

}
