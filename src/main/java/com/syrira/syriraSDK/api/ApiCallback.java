package com.syrira.syriraSDK.api;

import androidx.annotation.Nullable;

import com.syrira.syriraSDK.network.request.NetworkResponse;

/**
 * T is the type of the parsed result handed to onSucceed, and that result may be null.
 */
public interface ApiCallback<T> extends EventListener<T> {

    void onError(NetworkResponse response);

    void onSucceed(@Nullable T result, NetworkResponse response);
}
