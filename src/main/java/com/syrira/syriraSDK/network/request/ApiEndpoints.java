/*
 * Each call here becomes a relative path, an HTTP method, an optional body or query map, an
 * optional model class and a listener, all handed to the inherited synchronized sendRequest, which
 * adds the headers and runs a NetworkTask. The model class matters only for ApiCallback listeners;
 * with null they get onSucceed(null, response) and must read the raw body themselves. Quest,
 * scratch, details and loyalty-item lookups call the Syrira singleton instead, so they need it set
 * up first. trackAd and postNotifications pass a null listener, so their outcome is only logged.
 */
package com.syrira.syriraSDK.network.request;

import android.net.Uri;

import com.syrira.syriraSDK.Syrira;
import com.syrira.syriraSDK.data.network.request.http.HttpMethod;
import com.syrira.syriraSDK.api.EventListener;
import com.syrira.syriraSDK.api.NotificationCallback;
import com.syrira.syriraSDK.loyalty.model.iad.IAdModel;
import com.syrira.syriraSDK.loyalty.model.loyalty.LoyaltyModel;
import com.syrira.syriraSDK.loyalty.model.redeemable.RedeemableModel;
import com.syrira.syriraSDK.storage.UserInfo;
import com.syrira.syriraSDK.storage.AppInfo;
import com.syrira.syriraSDK.utils.json.JsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Maps each RequestApi call to an endpoint path and HTTP method. Some calls are forwarded to
 * Syrira instead of going through sendRequest here.
 */
public final class ApiEndpoints extends ApiRequest implements RequestApi {

    // <editor-fold defaultState="collapsed" desc="Constructors...">
    public ApiEndpoints(String baseUrl, UserInfo userInfo, AppInfo appInfo) {
        super(baseUrl, userInfo, appInfo);
    }
    // </editor-fold>


    // <editor-fold defaultState="collapsed" desc="Start of sdk requests...">
    @Override
    public final void trackAd(Object body) {
        // With no listener the response is only logged, though an error with code 555 still makes
        // sendRequest restart the session.
        super.sendRequest(null, "ad/track", body, null, HttpMethod.POST, null);
    }

    @Override
    public final void getAd(final Object body, final EventListener<?> callback) {
        // IAdModel is parsed only for an ApiCallback listener; a JSONEventListener gets the raw
        // JSONObject and a StringListener the raw text.
        super.sendRequest(IAdModel.class, "ad/get", body, null, HttpMethod.POST, callback);
    }

    @Override
    public final void startSdk(final Object body, final EventListener<?> callback) {
        // No model class is given, so an ApiCallback receives a null model and the NetworkResponse
        // holding the raw body.
        super.sendRequest(null, "sdk/start", body, null, HttpMethod.POST, callback);
    }

    @Override
    public final void getDynamicPricing(final String timeZone, final EventListener<?> callback) {
        // The time zone is wrapped into a JSON body by JsonBuilder and sent as a POST rather than
        // as a query parameter.
        super.sendRequest(null, "sdk/dynamicPricing", JsonBuilder.createTimezoneJson(timeZone), null, HttpMethod.POST, callback);
    }

    @Override
    public final void viewQuest(String questId, int groupIndex, final EventListener<?> listener) {
        // No HTTP call is built here; the listener is passed unchanged to the Syrira singleton.
        Syrira.getInstance().viewQuestDetailsRequest(questId, groupIndex, listener);
    }

    @Override
    public final void startRedemption(final String key, final String ids, final EventListener<?> callback) {
        // The ids become one path segment, so their slashes and other reserved characters
        // must be encoded. The key is inserted unencoded.
        final String encodedIds = Uri.encode(ids);
        // For key "k" and ids "a/b" the path is "sdk/v2/k/a%2Fb/start". The request is a GET with
        // no body.
        super.sendRequest(RedeemableModel.class, "sdk/v2/" + key + "/" + encodedIds + "/start", null, null, HttpMethod.GET, callback);
    }

    @Override
    public final void viewScratch(String scratchId, final EventListener<?> listener) {
        Syrira.getInstance().viewScratchRequest(scratchId, listener);
    }

    @Override
    public final void getLoyalty(final HashMap<String, String> params, final EventListener<?> callback) {
        // The params map is carried as the URL parameters of a GET, and the reply is parsed into
        // LoyaltyModel for ApiCallback listeners.
        super.sendRequest(LoyaltyModel.class, "sdk/loyalty", null, params, HttpMethod.GET, callback);
    }

    /**
     * On success a NotificationCallback gets the "notifications" object parsed into LoyaltyManager
     * and is told the total count.
     */
    @Override
    public final void getNotifications(String id, final NotificationCallback callback) {
        // Reads userInfo without a null check, so a null UserInfo throws here. sendRequest
        // itself tolerates null userInfo.
        super.sendRequest(null, "sdk/notifications", NotificationBodyBuilder.build(userInfo.notificationsId, null, null, id), null, HttpMethod.POST, callback);
    }
    // </editor-fold>

    // <editor-fold defaultState="collapsed" desc="Analytic Events requests...">

    @Override
    public final void sendAnalytics(final JSONArray analytics, final EventListener<?> callback) {
        // The array is posted unchanged as the body.
        super.sendRequest(null, "sdk/analytics", analytics, null, HttpMethod.POST, callback);
    }
    // </editor-fold>


    @Override
    public final void updateScratchStatus(String scratchId, String status) {
        // Forwards to the Syrira singleton with null as the last argument.
        Syrira.getInstance().statusUpdateScratchRequest(scratchId, status, null);
    }

    @Override
    public final void viewDetails(String documentId, String documentType, final EventListener<?> listener) {
        Syrira.getInstance().viewDetailsRequest(documentId, documentType, listener);
    }

    @Override
    public final void postNotifications(final String update, final String schedule, final String... ids) {
        // Same endpoint as getNotifications, but with the update and schedule values and no
        // listener; it also reads userInfo without a null check.
        super.sendRequest(null, "sdk/notifications", NotificationBodyBuilder.build(userInfo.notificationsId, update, schedule, ids), null, HttpMethod.POST, null);
    }

    @Override
    public final void viewLoyaltyItems(final ArrayList<String> ids, final String type, final String level, final String assetLevel, EventListener<?> callback) {
        // Forwards all filters and the callback to the Syrira singleton unchanged.
        Syrira.getInstance().viewLoyaltyItemsQueryRequest(ids, type, level, assetLevel, callback);
    }


    @Override
    public final void getLoyaltyV2(HashMap<String, String> params, EventListener<?> callback) {
        // Same model and handling as getLoyalty, only on the v2 path.
        super.sendRequest(LoyaltyModel.class, "sdk/v2/loyalty", null, params, HttpMethod.GET, callback);
    }

    @Override
    public final void sendEvents(final JSONArray events, final EventListener<?> callback) {
        super.sendRequest(null, "sdk/events", events, null, HttpMethod.POST, callback);
    }

    @Override
    public final void completeRedemption(final boolean success, final String redemptionId, final EventListener<?> callback) {
        // The flag is concatenated into the path as a query string, so redemptionId "r1" with true
        // gives "sdk/v2/redemptions/r1/complete?success=true"; unlike the ids in startRedemption,
        // the id is not encoded.
        super.sendRequest(null, "sdk/v2/redemptions/" + redemptionId + "/complete?success=" + success, null, null, HttpMethod.GET, callback);
    }
}
