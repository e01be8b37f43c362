/*
 * Receives the response to the offer detail request and puts the parsed detail view into
 * ScratchViewModel.detailView, one of the two sources that its combinedData merges.
 */
package com.syrira.syriraSDK.loyalty.ui.scratch;

import androidx.annotation.Nullable;

import com.syrira.syriraSDK.api.ApiCallback;
import com.syrira.syriraSDK.loyalty.model.detailviewmodel.DetailView;
import com.syrira.syriraSDK.network.request.NetworkResponse;
import com.syrira.syriraSDK.utils.json.JsonMapper;
import com.syrira.syriraSDK.utils.json.ModelParseException;

import org.json.JSONException;
import org.json.JSONObject;

final class DetailViewCallback implements ApiCallback {

    final ScratchViewModel viewModel;

    DetailViewCallback(final ScratchViewModel viewModel) {
        this.viewModel = viewModel;
    }

    /**
     * A failed request only clears the loading flag, and detailView gets no value from it.
     */
    @Override
    public final void onError(final NetworkResponse networkResponse) {
        viewModel.loading.setValue(false);
    }

    @Override
    public final void onSucceed(@Nullable final Object o, final NetworkResponse networkResponse) {

        // The detail view sits under assets.detailView in the response body. A missing key or a
        // model that will not parse is printed and sets nothing, which leaves detailView and the
        // loading flag as they were.
        try {
            final DetailView data = JsonMapper.fromJson(DetailView.class, new JSONObject(networkResponse.response).getJSONObject("assets").getJSONObject("detailView"));
            viewModel.detailView.setValue(data);
        } catch (ModelParseException | JSONException e) {
            e.printStackTrace();
        }
    }
}
