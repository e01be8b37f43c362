/*
 * Starts a quest redemption. startQuest stores the start listener, tags the inherited transaction
 * as LOY_QUEST and calls RedemptionBase.redeem with this object as callback, so the start result
 * returns through onSuccess or onFailure. Unlike the achievement and scratch starts, no price is
 * set on the transaction. Completion runs through the inherited onTransaction to the listener
 * given to the constructor.
 */
package com.syrira.syriraSDK.loyalty.redemption;

import com.syrira.syriraSDK.network.request.NetworkResponse;
import com.syrira.syriraSDK.network.request.RequestApi;
import com.syrira.syriraSDK.loyalty.model.RedemptionCompleteResultListener;
import com.syrira.syriraSDK.loyalty.model.RedemptionStartResultListener;
import com.syrira.syriraSDK.loyalty.model.transaction.LoyTransaction;

public final class QuestRedemption extends RedemptionBase implements RedemptionCallback {

    private RedemptionStartResultListener<LoyTransaction> startListener;

    public QuestRedemption(RedemptionCompleteResultListener listener, RequestApi redemptionApi) {
        this.completeListener = listener;
        this.redemptionApi = redemptionApi;
    }

    @Override
    public final void clearListener(){
        // Public here, so outside code can drop the completion listener; the start listener stays
        // set.
        super.clearListener();
    }


    //-----------------------------------------------
    //Redemption Callback methods
    //-----------------------------------------------

    @Override
    public final void onFailure(NetworkResponse response) {
        // The start listener hears of the failure before the shared transaction records the error
        // and is committed as not complete.
        startListener.failure(response);
        transaction.setError(response.getError()).setComplete(false).commit();
    }

    @Override
    public final void onSuccess(LoyTransaction startedTransaction) {
        // startedTransaction is this instance's own transaction, now holding the server's
        // redeemable.
        startListener.success(startedTransaction);
    }


    //-----------------------------------------------
    //Quest start method
    //-----------------------------------------------
    public final void startQuest(String id, RedemptionStartResultListener<LoyTransaction> listener) {
        // Must be assigned before redeem, whose callbacks call it; an empty id makes redeem return
        // without calling it at all.
        this.startListener = listener;
        transaction.setType("LOY_QUEST");
        this.redeem("rewards", id, this);
    }
}
