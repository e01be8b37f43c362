/*
 * Parses a detail-view response and feeds its title and gradient background style into the title
 * and background values of the view model. Every path sets both values, including errors and
 * missing fields, so each response counts both sections toward the four-section total of the view
 * model.
 */
package com.syrira.syriraSDK.loyalty.ui.achievement;

import androidx.annotation.Nullable;

import com.syrira.syriraSDK.api.ApiCallback;
import com.syrira.syriraSDK.network.request.NetworkResponse;
import com.syrira.syriraSDK.loyalty.model.loyalty.DetailView;
import com.syrira.syriraSDK.loyalty.model.loyalty.DetailViewQueryModel;
import com.syrira.syriraSDK.utils.json.JsonMapper;
import com.syrira.syriraSDK.utils.json.ModelParseException;

import org.json.JSONException;
import org.json.JSONObject;

final class DetailViewCallback implements ApiCallback {

    final AchievementViewModel viewModel;

    DetailViewCallback(AchievementViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public final void onError(NetworkResponse response) {
        // Sets both values to null rather than leaving them unset, so combinedData can still reach
        // its count and publish.
        viewModel.title.setValue(null);
        viewModel.background.setValue(null);
    }

    @Override
    public final void onSucceed(@Nullable Object obj, NetworkResponse response) {
        try {
            JSONObject json = new JSONObject(response.response);
            DetailViewQueryModel model = JsonMapper.fromJson(DetailViewQueryModel.class, json);
            if (model != null && model.getAssets() != null && model.getAssets().getDetailView() != null) {
                DetailView detailView = model.getAssets().getDetailView();
                viewModel.title.setValue(detailView.getTitle());
                // A missing background or gradient gives a null style while the title is still
                // kept.
                if (detailView.getBackground() != null && detailView.getBackground().getGradient() != null) {
                    viewModel.background.setValue(detailView.getBackground().getGradient().getStyle());
                } else {
                    viewModel.background.setValue(null);
                }
            } else {
                viewModel.title.setValue(null);
                viewModel.background.setValue(null);
            }
        } catch (ModelParseException | JSONException e) {
            e.printStackTrace();
            // Parse failures reuse the error path, so both sections still report.
            onError(response);
        }
    }

}
