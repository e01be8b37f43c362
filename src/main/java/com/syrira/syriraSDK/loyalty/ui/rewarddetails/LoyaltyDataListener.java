/*
 * Forwards the JSON of a requested reward detail view to the view model's loyaltyData event; a
 * failed request publishes nothing.
 */
package com.syrira.syriraSDK.loyalty.ui.rewarddetails;

import com.syrira.syriraSDK.api.JSONEventListener;

import org.json.JSONObject;

final class LoyaltyDataListener implements JSONEventListener {
    final RewardDetailsViewModel viewModel;
    LoyaltyDataListener(RewardDetailsViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public void onError() {
    }

    @Override
    public void onSuccess(JSONObject result) {
        viewModel.loyaltyData.setValue(result);
    }
}
