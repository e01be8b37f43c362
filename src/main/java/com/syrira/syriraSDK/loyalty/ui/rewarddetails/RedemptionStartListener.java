/*
 * Receives the outcome of starting a reward redemption and reports it through the view model's
 * redemptionResult.
 */
package com.syrira.syriraSDK.loyalty.ui.rewarddetails;

import android.util.Pair;

import com.syrira.syriraSDK.Syrira;
import com.syrira.syriraSDK.loyalty.model.RedemptionStartResultListener;
import com.syrira.syriraSDK.loyalty.model.transaction.LoyTransaction;
import com.syrira.syriraSDK.network.request.NetworkResponse;
import com.syrira.syriraSDK.session.SessionManager;

final class RedemptionStartListener implements RedemptionStartResultListener {
    final RewardDetailsViewModel viewModel;

    RedemptionStartListener(RewardDetailsViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public void success(Object object) {
        LoyTransaction transaction = (LoyTransaction) object;
        // Only a status of exactly "complete" is reported; any other status emits nothing.
        if (transaction.getRedeem().getRedemption().getStatus().equals("complete")) {
            viewModel.redemptionResult.setValue(new Pair<>("completed_points", null));
        }
    }

    @Override
    public void failure(NetworkResponse networkResponse) {
        // For code 555 a new session is started before the failure is reported, when a
        // SessionManager is available.
        if (networkResponse.code == 555) {
            SessionManager sessionManager = Syrira.getInstance().getStartConfigCallback();
            if (sessionManager != null) {
                sessionManager.startSession();
            }
        }
        // Every failure, 555 included, reaches the view with its response.
        viewModel.redemptionResult.setValue(new Pair<>("failed", networkResponse));
    }
}
