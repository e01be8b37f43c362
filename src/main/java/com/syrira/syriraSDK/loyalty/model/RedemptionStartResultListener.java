/*
 * Reports a started redemption: a typed result, or the failing network response.
 */
package com.syrira.syriraSDK.loyalty.model;

import com.syrira.syriraSDK.network.request.NetworkResponse;

public interface RedemptionStartResultListener<T> {
    void success(T result);

    void failure(NetworkResponse response);
}
