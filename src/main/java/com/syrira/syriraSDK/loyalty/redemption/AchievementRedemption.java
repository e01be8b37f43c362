/*
 * Starts an achievement redemption. startAchievement tags the inherited transaction as
 * LOY_ACHIEVEMENT with the caller's price, then passes this object to RedemptionBase.redeem as the
 * callback, so the server's answer comes back through onSuccess or onFailure to the start
 * listener. Completion later runs through the inherited onTransaction and is reported to the
 * listener given to the constructor.
 */
package com.syrira.syriraSDK.loyalty.redemption;

import com.syrira.syriraSDK.network.request.NetworkResponse;
import com.syrira.syriraSDK.network.request.RequestApi;
import com.syrira.syriraSDK.loyalty.model.RedemptionCompleteResultListener;
import com.syrira.syriraSDK.loyalty.model.RedemptionStartResultListener;
import com.syrira.syriraSDK.loyalty.model.transaction.LoyTransaction;

public final class AchievementRedemption extends RedemptionBase implements RedemptionCallback {

    private RedemptionStartResultListener<LoyTransaction> startListener;

    public AchievementRedemption(RedemptionCompleteResultListener listener, RequestApi redemptionApi) {
        this.completeListener = listener;
        this.redemptionApi = redemptionApi;
    }

    @Override
    public final void clearListener(){
        super.clearListener();
    }

    @Override
    public final void onFailure(NetworkResponse response) {
        // The start listener is told first, then the shared transaction is marked with the error
        // and committed as not complete.
        startListener.failure(response);
        transaction.setError(response.getError()).setComplete(false).commit();
    }

    @Override
    public final void onSuccess(LoyTransaction startedTransaction) {
        startListener.success(startedTransaction);
    }

    public final void startAchievement(String id, String price, RedemptionStartResultListener<LoyTransaction> listener) {
        // Stored before redeem because redeem's callbacks read it; with an empty id redeem returns
        // silently and this listener is never called.
        this.startListener = listener;
        transaction.setType("LOY_ACHIEVEMENT");
        transaction.setPrice(price);
        this.redeem("rewards", id, this);
    }
}
