/*
 * Receives the scratch card response and puts the parsed Scratch into
 * ScratchViewModel.scratchData, the second source of its combinedData.
 */
package com.syrira.syriraSDK.loyalty.ui.scratch;

import androidx.annotation.Nullable;

import com.syrira.syriraSDK.api.ApiCallback;
import com.syrira.syriraSDK.loyalty.model.scratch.Scratch;
import com.syrira.syriraSDK.network.request.NetworkResponse;
import com.syrira.syriraSDK.utils.json.JsonMapper;
import com.syrira.syriraSDK.utils.json.ModelParseException;

import org.json.JSONException;
import org.json.JSONObject;

final class ScratchCallback implements ApiCallback {

    final ScratchViewModel viewModel;

    ScratchCallback(final ScratchViewModel viewModel) {
        this.viewModel = viewModel;
    }

    /**
     * On error the loading flag is cleared and scratchData keeps whatever value it had.
     */
    @Override
    public final void onError(final NetworkResponse networkResponse) {
        viewModel.loading.setValue(false);

    }

    @Override
    public final void onSucceed(@Nullable final Object o, final NetworkResponse networkResponse) {
        // Here the whole response body is the Scratch model, unlike the nested detail view. A
        // parse failure is printed and sets no value.
        try {
            final Scratch data = JsonMapper.fromJson(Scratch.class, new JSONObject(networkResponse.response));
            viewModel.scratchData.setValue(data);
        } catch (ModelParseException | JSONException e) {
            e.printStackTrace();
        }

    }
}
