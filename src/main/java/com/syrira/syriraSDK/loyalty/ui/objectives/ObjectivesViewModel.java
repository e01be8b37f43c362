package com.syrira.syriraSDK.loyalty.ui.objectives;

import androidx.lifecycle.ViewModel;

import com.syrira.syriraSDK.network.request.RequestApi;

/**
 * Holds only the request API used by ObjectivesActivity to query offer items.
 */
public class ObjectivesViewModel extends ViewModel {

    RequestApi repository;

    public ObjectivesViewModel(RequestApi repository) {
        this.repository = repository;
    }

}
