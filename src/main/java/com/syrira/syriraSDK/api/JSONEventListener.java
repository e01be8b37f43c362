package com.syrira.syriraSDK.api;

import org.json.JSONObject;

/**
 * Receives a response or an event payload as parsed JSON.
 */
public interface JSONEventListener extends EventListener<JSONObject> {
    void onSuccess(JSONObject result);

    /**
     * No detail is passed, so the cause of the failure is not reported.
     */
    void onError();
}
