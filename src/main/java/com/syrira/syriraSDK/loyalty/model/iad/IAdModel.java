package com.syrira.syriraSDK.loyalty.model.iad;

/**
 * The answer to an ad request (POST ad/get).
 */
public class IAdModel {

    /**
     * The ad itself sits under payload, which is null unless set.
     */
    private IAdResponse payload;

    public IAdResponse getPayload() {
        return payload;
    }
}
