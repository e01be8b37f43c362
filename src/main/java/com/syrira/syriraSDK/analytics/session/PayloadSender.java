package com.syrira.syriraSDK.analytics.session;

import org.json.JSONArray;

/**
 * Sends a batch of analytics sessions to the backend.
 */
public interface PayloadSender {
    /**
     * Nothing is returned, so the caller learns of no success or failure.
     */
    void send(JSONArray data);
}
