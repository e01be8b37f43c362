package com.syrira.syriraSDK.network.request;

import com.syrira.syriraSDK.api.EventListener;
import com.syrira.syriraSDK.api.NotificationCallback;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Network operations the SDK exposes. Each call that takes an EventListener routes the result by
 * the listener's concrete type, so pick the listener interface to match the payload you want.
 */
public interface RequestApi {

    void sendAnalytics(JSONArray analytics, EventListener<?> callback);

    void sendEvents(JSONArray params, EventListener<?> callback);

    void startSdk(Object body, EventListener<?> callback);

    void startRedemption(String id, String url, EventListener<?> httpCallback);

    void completeRedemption(boolean userWatched, String redeemableID, EventListener<?> httpCallback);

    void viewLoyaltyItems(ArrayList<String> nearby, String type, String timezone, String method, EventListener<?> callback);

    void getLoyalty(HashMap<String, String> params, EventListener<?> callback);

    void getLoyaltyV2(HashMap<String, String> params, EventListener<?> callback);

    void viewScratch(String scratchId, EventListener<?> callback);

    /**
     * Has no listener, so the outcome is not reported to the caller.
     */
    void updateScratchStatus(String scratchId, String url);

    void viewDetails(String url, String type, EventListener<?> listener);

    void viewQuest(String questId, int questProgramId, EventListener<?> listener);

    void getDynamicPricing(String timezone, EventListener<?> callback);

    // Sent without a listener
    void postNotifications(String notificationId, String notificationValue, String... userId);

    void getNotifications(final String status, final NotificationCallback callback);

    /**
     * Fire-and-forget; no result is delivered.
     */
    void trackAd(Object body);

    void getAd(Object body, EventListener<?> callback);
}
