/*
 * Turns a detail-view response into the view model's title, subtitle and background LiveData. The
 * body is parsed as JSON and mapped to a DetailViewQueryModel. When the detail view is present,
 * its fields are copied over; otherwise all three are cleared. A request error, or a parse error
 * (only logged), leaves them as they were.
 */
package com.syrira.syriraSDK.loyalty.ui.rewarddetails;

import android.util.Pair;

import androidx.annotation.Nullable;

import com.syrira.syriraSDK.api.ApiCallback;
import com.syrira.syriraSDK.loyalty.model.loyalty.DetailView;
import com.syrira.syriraSDK.loyalty.model.loyalty.DetailViewQueryModel;
import com.syrira.syriraSDK.network.request.NetworkResponse;
import com.syrira.syriraSDK.utils.json.JsonMapper;
import com.syrira.syriraSDK.utils.json.ModelParseException;

import org.json.JSONException;
import org.json.JSONObject;

final class DetailCallback implements ApiCallback {
    final RewardDetailsViewModel viewModel;

    DetailCallback(RewardDetailsViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public void onError(NetworkResponse response) {
    }

    @Override
    public void onSucceed(@Nullable Object result, NetworkResponse networkResponse) {
        try {
            JSONObject json = new JSONObject(networkResponse.response);
            DetailViewQueryModel model = JsonMapper.fromJson(DetailViewQueryModel.class, json);
            if (model != null && model.getAssets() != null &&
                    model.getAssets().getDetailView() != null) {
                DetailView detailView = model.getAssets().getDetailView();

                this.viewModel.title.setValue(detailView.getTitle());
                // The subtitle travels with the view model's current points, so the screen shows
                // both together.
                this.viewModel.subTitle.setValue(new Pair<>(this.viewModel.points, detailView.getSubTitle()));

                // A background without a gradient is published as null rather than skipped, so
                // this source still reports once.
                if (detailView.getBackground() == null || detailView.getBackground().getGradient() == null) {
                    this.viewModel.background.setValue(null);
                } else {
                    this.viewModel.background.setValue(detailView.getBackground().getGradient().getStyle());
                }
            } else {
                // Clearing still fires each source once, which counts toward the four updates the
                // merged state waits for.
                this.viewModel.title.setValue(null);
                this.viewModel.subTitle.setValue(null);
                this.viewModel.background.setValue(null);
            }
        } catch (ModelParseException | JSONException e) {
            e.printStackTrace();
        }
    }
}
