/*
 * Turns the outcome of starting a points redemption into view model events. A failure clears the
 * claiming flag and emits "failed", while a success emits "completed_points" only when the
 * redemption status is complete.
 */
package com.syrira.syriraSDK.loyalty.ui.achievement;

import android.util.Pair;

import com.syrira.syriraSDK.loyalty.model.RedemptionStartResultListener;
import com.syrira.syriraSDK.loyalty.model.transaction.LoyTransaction;
import com.syrira.syriraSDK.network.request.NetworkResponse;
import com.syrira.syriraSDK.utils.log.Logger2;

public final class RedemptionStartCallback implements RedemptionStartResultListener {

    final AchievementViewModel viewModel;

    public RedemptionStartCallback(AchievementViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public final void failure(NetworkResponse response) {
        Logger2.log("Failure : " + response.code);
        viewModel.claiming.setValue(Boolean.FALSE);
        viewModel.redemptionResult.setValue(new Pair<>("failed", response));
    }

    @Override
    public final void success(Object result) {
        // Expects result to be a LoyTransaction; any status other than "complete" emits nothing
        // and leaves claiming unchanged.
        if (((LoyTransaction) result).getRedeem().getRedemption().getStatus().equals("complete")) {
            viewModel.redemptionResult.setValue(new Pair<>("completed_points", null));
        }
    }
}
