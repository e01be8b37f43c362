/*
 * Holds the RequestApi given at construction and a fixed tag string, with no behaviour.
 */
package com.syrira.syriraSDK.pricing.state;

import com.syrira.syriraSDK.network.request.RequestApi;

public final class PricingState {
    public String tag = "DPService";
    public final RequestApi api;

    public PricingState(RequestApi api) {
        this.api = api;
    }
}
