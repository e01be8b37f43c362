/*
 * Declares the request operations the SDK can issue; ApiEndpoints implements each one as an HTTP
 * call or a forward to the Syrira singleton. The concrete type of the listener passed in decides
 * how sendRequest delivers the result, such as raw JSON, raw text or a parsed model.
 */
package com.syrira.syriraSDK.network.request;

import com.syrira.syriraSDK.api.EventListener;
import com.syrira.syriraSDK.api.NotificationCallback;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public interface RequestApi {

    void sendAnalytics(JSONArray analytics, EventListener<?> callback);

    void sendEvents(JSONArray events, EventListener<?> callback);

    void startSdk(Object body, EventListener<?> callback);

    /**
     * ids are encoded into a single path segment by the implementation, while key is inserted as
     * given.
     */
    void startRedemption(String key, String ids, EventListener<?> callback);

    void completeRedemption(boolean success, String redemptionId, EventListener<?> callback);

    void viewLoyaltyItems(ArrayList<String> ids, String type, String level, String assetLevel, EventListener<?> callback);

    void getLoyalty(HashMap<String, String> params, EventListener<?> callback);

    void getLoyaltyV2(HashMap<String, String> params, EventListener<?> callback);

    void viewScratch(String scratchId, EventListener<?> callback);

    /**
     * Takes no listener, so the caller gets no result.
     */
    void updateScratchStatus(String scratchId, String status);

    void viewDetails(String documentId, String documentType, EventListener<?> listener);

    void viewQuest(String questId, int groupIndex, EventListener<?> listener);

    void getDynamicPricing(String timezone, EventListener<?> callback);

    // Sent without a listener
    void postNotifications(String update, String schedule, String... ids);

    void getNotifications(final String id, final NotificationCallback callback);

    /**
     * Sent without a listener.
     */
    void trackAd(Object body);

    void getAd(Object body, EventListener<?> callback);
}
