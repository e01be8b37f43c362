package com.syrira.syriraSDK.api;

import java.util.List;

/**
 * Receives the tags of a pricing offer message.
 */
public interface OfferTagListener extends EventListener<List<String>> {
    /**
     * Unlike AdsListener, no message type is passed, only the tags.
     */
    void onTags(List<String> tags);
}
