package com.syrira.syriraSDK.api;

import androidx.annotation.Nullable;

import com.syrira.syriraSDK.network.request.NetworkResponse;

/**
 * Τ is the type of the parsed result handed to onSucceed, and that result may be null.
 */
public interface ApiCallback<Τ> extends EventListener<Τ> {

    void onError(NetworkResponse response);

    void onSucceed(@Nullable Τ result, NetworkResponse response);
}
