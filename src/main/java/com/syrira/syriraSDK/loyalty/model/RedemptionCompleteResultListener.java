/*
 * Reports a finished redemption: JSON data on success, the network response on failure.
 */
package com.syrira.syriraSDK.loyalty.model;

import com.syrira.syriraSDK.network.request.NetworkResponse;

import org.json.JSONObject;

public interface RedemptionCompleteResultListener {
    void success(JSONObject data);

    void failure(NetworkResponse response);
}
