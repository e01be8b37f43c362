package com.syrira.syriraSDK.api;

import java.util.List;

/**
 * Receives the tags of an ad campaign message whose type is one of the allowed AdTypes.
 */
public interface AdsListener extends EventListener<List<String>> {
    /**
     * type names the campaign type that matched; tags come from the same message.
     */
    void onTags(String type, List<String> tags);
}
