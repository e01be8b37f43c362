package com.syrira.syriraSDK.data.network.request.http;

import com.syrira.syriraSDK.network.request.NetworkResponse;

/**
 * Outcome of a NetworkTask, delivered on the main thread: onSuccess for a 2xx status, onError for
 * any other status or a request that got no answer.
 */
public interface ResponseCallback {
    void onSuccess(NetworkResponse response);

    void onError(NetworkResponse response);
}
