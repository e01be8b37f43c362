/*
 * Holds the request API for the objectives screen and a callback that maps an item query response
 * to ItemsQueryModel and writes it to the debug log. The activity calls the repository directly
 * and passes this callback in.
 */
package com.syrira.syriraSDK.loyalty.ui.objectives;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModel;

import com.syrira.syriraSDK.api.ApiCallback;
import com.syrira.syriraSDK.network.request.NetworkResponse;
import com.syrira.syriraSDK.network.request.RequestApi;
import com.syrira.syriraSDK.loyalty.model.loyalty.ItemsQueryModel;
import com.syrira.syriraSDK.utils.json.JsonMapper;
import com.syrira.syriraSDK.utils.json.ModelParseException;
import com.syrira.syriraSDK.utils.log.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

public class ObjectivesViewModel extends ViewModel {

    /**
     * Package-private so that ObjectivesActivity can issue the item query itself.
     */
    RequestApi repository;

    public ObjectivesViewModel(RequestApi repository) {
        this.repository = repository;
    }

    static final class ItemsQueryCallback implements ApiCallback {
        final ObjectivesViewModel viewModel;

        ItemsQueryCallback(ObjectivesViewModel viewModel) {
            this.viewModel = viewModel;
        }

        @Override
        public final void onError(NetworkResponse response) {
        }

        @Override
        public final void onSucceed(@Nullable Object o, NetworkResponse response) {
            try {
                // The raw response text must be a JSON object; a JSON error or a mapping error is
                // caught, its stack trace printed, and nothing else happens.
                ItemsQueryModel itemsQuery = JsonMapper.fromJson(ItemsQueryModel.class, new JSONObject(response.response));
                Logger2.debug("ItemsQuery : ".concat(String.valueOf(itemsQuery)));
            } catch (ModelParseException | JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
