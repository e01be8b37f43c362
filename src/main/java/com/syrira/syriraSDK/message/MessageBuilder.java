/*
 * Builds the JSON messages the SDK sends, one static builder per message kind, with no shared
 * state of its own. Each builder fills a payload object and hands it to wrapMessage, which returns
 * {"type": code, "payload": payload}. buildMessageHeader builds a separate header from identity,
 * version and time values, and appendHeaderToMessage attaches it to a wrapped body under "header".
 * JSON errors inside a builder are caught and logged or printed, so every builder still returns a
 * wrapped message, possibly with a partial or empty payload.
 */
package com.syrira.syriraSDK.message;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.syrira.syriraSDK.Syrira;
import com.syrira.syriraSDK.api.IAppOptions;
import com.syrira.syriraSDK.api.StoreItem;
import com.syrira.syriraSDK.pricing.dpt.Dpt;
import com.syrira.syriraSDK.loyalty.LoyaltyManager;
import com.syrira.syriraSDK.storage.UserInfo;
import com.syrira.syriraSDK.utils.ScreenInfo;
import com.syrira.syriraSDK.utils.SyriraUtils;
import com.syrira.syriraSDK.utils.json.JsonBuilder;
import com.syrira.syriraSDK.utils.log.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final public class MessageBuilder {

    /**
     * Both times must be non-empty for either to be written; if one is empty or null, a FIRST_RUN
     * message with an empty payload is still returned.
     */
    public static JSONObject buildFirstRunMessage(String downloadTime, String firstRunTime) {
        JSONObject payload = new JSONObject();
        if (!TextUtils.isEmpty(downloadTime) && !TextUtils.isEmpty(firstRunTime)) {
            try {
                payload.put("downloadTime", downloadTime);
                payload.put("firstRunTime", firstRunTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return wrapMessage(payload, "FIRST_RUN");
    }

    public static JSONObject buildTimeSpentMessage(String timeSpent) {
        JSONObject payload = new JSONObject();
        // An empty or null timeSpent gives a TIME_SPENT message with an empty payload rather than
        // no message.
        if (!TextUtils.isEmpty(timeSpent)) {
            try {
                payload.put("timeSpent", timeSpent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return wrapMessage(payload, "TIME_SPENT");
    }

    public static JSONObject buildOpenMessage(UserInfo config) {
        JSONObject payload = new JSONObject();
        // With a null config the OPEN message carries an empty payload and no "build" object.
        if (config != null) {
            try {
                payload.put("build",
                        JsonBuilder.createDeviceInfoJson(config.carrier, config.language, config.countryCode));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return wrapMessage(payload, "OPEN");
    }

    public static JSONObject buildAddTagMessage(String tag) {
        JSONObject payload = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so a null tag yields an empty
            // payload.
            payload.put("tag", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return wrapMessage(payload, "WP_ADD_TAG_COMMAND");
    }

    public static JSONObject buildRemoveTagMessage(String tag) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("tag", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return wrapMessage(payload, "WP_REMOVE_TAG_COMMAND");
    }

    public static JSONObject buildRewardForEventQueryMessage(String event, Object data) {
        JSONObject payload = new JSONObject();
        try {
            // The action is written before data is examined, so a data conversion failure below
            // still leaves "action" in the payload.
            payload.put("action", SyriraUtils.transformStringToEnglishLocale(event));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The emptiness check uses data.toString(), so an object whose string form is empty is
        // skipped before any JSON parsing is attempted.
        if(data != null && !TextUtils.isEmpty(data.toString())) {
            try {
                // Lists become a JSONArray, HashMaps (and their subclasses) a JSONObject, and
                // anything else is parsed from its toString(); text that is not a JSON object
                // throws JSONException, which is caught so the message goes out with "action"
                // only.
                payload.put("data", data instanceof List ? SyriraUtils.objectToJSONArray(data) : data instanceof HashMap ? SyriraUtils.hashMapToJSONObject(data) : new JSONObject(data.toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return wrapMessage(payload, "WP_REWARD_FOR_EVENT_QUERY");
    }

    public static JSONObject buildPurchaseMessage(double price,
                                                  String currency,
                                                  String signedReceipt,
                                                  String productId,
                                                  String purchaseToken,
                                                  String purchaseType,
                                                  @Nullable Dpt appliedDpt) {

        JSONObject payload = new JSONObject();
        try {
            // JSONObject.put rejects NaN or infinite doubles with a JSONException; since revenue
            // is written first, such a price leaves the whole payload empty.
            payload.put("revenue", price);
            payload.put("purchaseType", purchaseType);
            payload.put("currency", currency);

            payload.put("iApReceipt", signedReceipt);

            // Product id and purchase token are nested under "purchaseData" rather than placed at
            // the top level of the payload.
            final JSONObject data = new JSONObject()
                    .put("productId", productId)
                    .put("purchaseToken", purchaseToken);
            payload.put("purchaseData", data);

            // The pricing-test block is optional; without an applied Dpt the purchase is reported
            // with no "dpData" key.
            if(appliedDpt != null) {
                final JSONObject dpData = new JSONObject();
                dpData.put("pricingTestId", appliedDpt.testId);
                dpData.put("group", appliedDpt.group);
                dpData.put("productId", appliedDpt.productId);

                payload.put("dpData", dpData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return wrapMessage(payload, "PURCHASE");
    }

    public static JSONObject buildStartSessionMessage(UserInfo config, long lastStringTable, HashMap<String, String> KVPs) {
        JSONObject payload = new JSONObject();
        try {
            // Publisher is fixed, and campaign and referrer are sent as the literal string "null",
            // not as JSON null.
            payload.put("publisher", "Syrira");
            payload.put("campaign", "null");
            payload.put("referrer", "null");
            payload.put("lastStringTable", lastStringTable);
            // The key-value pairs are serialized by JsonBuilder and always sent, before any
            // config-dependent fields.
            payload.put("KVPs", JsonBuilder.createJsonFromMap(KVPs));
            // Device info, locale and billing price are added only when config is present;
            // otherwise the session start carries just the fixed fields, lastStringTable and KVPs.
            if (config != null) {
                payload.put("build",
                        JsonBuilder.createDeviceInfoJson(config.carrier, config.language, config.countryCode));
                payload.put("locale", config.locale.toString());
                // -1 marks an unknown billing price, so that value is left out; any other value,
                // including 0, is sent.
                if (config.billingLocalePrice != -1) {
                    payload.put("billingLocalePrice", config.billingLocalePrice);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return wrapMessage(payload, "WP_START_SESSION_COMMAND");
    }

    public static JSONObject buildMessageHeader(String username, String syriraId, String apiKey, String app,
                                                String sdkVersion, String timezone, String appVersion,
                                                String clientId, String deviceId, String sessionId) {
        // The catch covers any Exception, so a failure in one of the singleton lookups leaves a
        // header holding only the keys written before it, and the header is still returned.
        JSONObject header = new JSONObject();
        try {
            header.put("syriraId", syriraId);
            header.put("username", username);
            header.put("clientId", clientId);
            // The sequence is read from the Syrira singleton while the header is built, so each
            // header records the counter value at build time, not at send time.
            header.put("clientSequence", String.valueOf(Syrira.getInstance().getSequence()));
            header.put("apiKey", apiKey);
            header.put("app", app);
            header.put("platform", "android");
            header.put("sdkVersion", sdkVersion);
            header.put("clientSha", "e0cedcdb");
            header.put("timezone", timezone);
            // unixTime is the wall-clock time in milliseconds, sent as a string like
            // clientSequence.
            header.put("unixTime", String.valueOf(System.currentTimeMillis()));
            header.put("appVersion", appVersion);
            // The header language comes from LoyaltyManager's locale, not from the timezone or
            // locale passed by the caller.
            header.put("language", LoyaltyManager.getInstance().getLoyaltyLocale());
            header.put("deviceId", deviceId);
            header.put("sessionId", sessionId);
        } catch (Exception e) {
            Logger2.error("buildMessageHeader error: " + e);
        }
        return header;
    }

    public static JSONObject buildDetailViewQueryMessage(String documentId, String documentType) {
        JSONObject payload = new JSONObject();

        try {
            payload.put("documentId", documentId);
            payload.put("documentType", documentType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return wrapMessage(payload, "WP_DETAIL_VIEW_QUERY");
    }

    public static JSONObject buildBannerQueryMessage(IAppOptions appOptions, ScreenInfo screenInfo) {
        JSONObject payload = new JSONObject();
        try {
            // Without app options the banner query omits html, image, adType and tag entirely;
            // with options, a null or empty adType or tag is sent as an empty string.
            if(appOptions != null) {
                payload.put("html", appOptions.isHtml());
                payload.put("image", appOptions.isImage());
                payload.put("adType", !TextUtils.isEmpty(appOptions.getAdType()) ? appOptions.getAdType() : "");
                payload.put("tag", !TextUtils.isEmpty(appOptions.getTag()) ? appOptions.getTag() : "");
            }

            // Screen dimensions and orientation go in a nested "screen" object only when screen
            // info is supplied.
            if(screenInfo != null) {
                JSONObject screenInfoObject = new JSONObject();

                screenInfoObject.put("width", screenInfo.width);
                screenInfoObject.put("height", screenInfo.height);
                screenInfoObject.put("orientation", screenInfo.orientation);

                payload.put("screen", screenInfoObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return wrapMessage(payload, "WP_GET_BANNER_QUERY");
    }


    public static JSONObject buildItemsForTagQueryMessage(List<String> tags){
        JSONObject payload = new JSONObject();
        try {
            // The query type is always "pricing"; a null or empty tag list omits "tags" instead of
            // sending an empty array.
            payload.put("type", "pricing");
            if (tags != null && !tags.isEmpty()) {
                JSONArray tagsArray = new JSONArray();
                for (String tag : tags) tagsArray.put(tag);

                payload.put("tags", tagsArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return wrapMessage(payload, "WP_ITEMS_FOR_TAG_QUERY");
    }

    public static JSONObject buildPurchaseIntentMessage(StoreItem item, String storeSessionId) {
        JSONObject payload = new JSONObject();

        try {
            // A null item throws NullPointerException here, which the broad catch logs, leaving
            // the payload empty.
            payload.put("item", item.toJson());
            // A null or empty store session id is left out so the message is not tied to a store
            // session.
            if (!TextUtils.isEmpty(storeSessionId)) {
                payload.put("storeSessionId", storeSessionId);
            }
        } catch (Exception e) {
            Logger2.error("buildMessageBody error: " + e);
        }

        return wrapMessage(payload, "WP_PURCHASE_INTENT_EVENT");
    }

    /**
     * Shared by every builder; a null payload or code is dropped by put, so the result may lack
     * "payload" or "type".
     */
    public static JSONObject wrapMessage(JSONObject payload,
                                         String messageCode) {
        JSONObject dataToSend = new JSONObject();

        try {
            dataToSend.put("type", messageCode);
            dataToSend.put("payload", payload);
        } catch (Exception e) {
            Logger2.error("buildMessageBody error: " + e);
        }

        return dataToSend;
    }

    /**
     * Mutates messageBody in place and returns the same instance, so callers holding the body see
     * the header too; calling it again replaces the previous header.
     */
    public static JSONObject appendHeaderToMessage(JSONObject messageHeader,
                                                   JSONObject messageBody) {
        try {
            messageBody.put("header", messageHeader);
        } catch (Exception e) {
            Logger2.error("appendHeaderToMessage error: " + e);
        }
        return messageBody;
    }

    public static JSONObject buildLotteryRewardQueryMessage(String offerId) {
        JSONObject payload = new JSONObject();
        try {
            // A null offerId removes the key, sending an empty payload.
            payload.put("offerId", offerId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return wrapMessage(payload, "WP_REWARD_FOR_LOTTERY_QUERY");
    }

    public static JSONObject buildQuestGroupsQueryMessage(String offerId, int groupIndex) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("offerId", offerId);
            // groupIndex is sent as a JSON number, unlike the string-valued header fields.
            payload.put("groupIndex", groupIndex);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return wrapMessage(payload, "WP_LOY_QUESTGROUPS_QUERY");
    }

    public static JSONObject buildBalanceChangedMessage(String balanceType, long amount, long newBalance, String reason) {
        JSONObject payload = new JSONObject();
        try {
            // Null or empty balance type and reason are normalized to empty strings so both keys
            // are always present.
            payload.put("balanceType", TextUtils.isEmpty(balanceType) ? "" : balanceType);
            payload.put("reason", TextUtils.isEmpty(reason) ? "" : reason);
            // amount is the change and currentBalance the resulting total; both are passed through
            // unchecked, so a negative amount is sent as is.
            payload.put("amount", amount);
            payload.put("currentBalance", newBalance);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return wrapMessage(payload, "WP_BALANCE_CHANGED_EVENT");
    }

    /**
     * DP_EVENT is also used by buildDpEventProductsMessage and buildDptFetchMessage; the "action"
     * field tells the variants apart.
     */
    public static JSONObject buildDpEventMessage(String actionName, Dpt dpt) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("action", actionName);
            // With a null Dpt only the action name is sent.
            if(dpt != null) {
                payload.put("productId", dpt.productId);
                payload.put("pricingTestId", dpt.testId);
                payload.put("group", dpt.group);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return wrapMessage(payload, "DP_EVENT");
    }

    public static JSONObject buildInAppActionMessage(String action, Object data) {
        JSONObject payload = new JSONObject();
        // A null action omits the "action" key, but the INAPP_ACTION message is still built.
        if( action != null) {
            try {
                payload.put("action", SyriraUtils.transformStringToEnglishLocale(action));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Unlike the reward query, only an empty String is excluded here; any other object whose
        // toString is not a JSON object fails parsing and the data key is dropped.
        if( data != null && !data.equals("")) {
            try {
                payload.put("data", data instanceof List ? SyriraUtils.objectToJSONArray(data) : data instanceof HashMap ? SyriraUtils.hashMapToJSONObject(data) : new JSONObject(data.toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return wrapMessage(payload, "INAPP_ACTION");
    }

    public static JSONObject buildInventoryQueryMessage(@Nullable int[] invTypes, @Nullable int[] itemStatus) {
        JSONObject payload = new JSONObject();
        try {
            // Both arrays are annotated nullable, but a null array throws NullPointerException in
            // its loop; the catch logs a warning, and a null invTypes leaves both keys out while a
            // null itemStatus leaves only "itemStatuses" out.
            JSONArray invTypesJson = new JSONArray();
            for (int invType : invTypes) {
                invTypesJson.put(invType);
            }
            payload.put("invTypes", invTypesJson);

            JSONArray statusesJson = new JSONArray();
            for (int itemStatu : itemStatus) {
                statusesJson.put(itemStatu);
            }
            payload.put("itemStatuses", statusesJson);
        } catch (JSONException  | NullPointerException e) {
            Logger2.warn(String.valueOf(e));
        }

        return wrapMessage(payload, "WP_GET_INVENTORY_QUERY");
    }

    public static JSONObject buildLoyItemsQueryMessage(ArrayList<String> itemIds, String type, String mobileLevel, String mobileAssetLevel) {
        // This payload wraps a one-element "items" array holding the ids, type and level fields,
        // e.g. {"items":[{"ids":["a","b"],"type":t,"level":l,"assetLevel":al}]}.
        JSONObject dataToSend = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            JSONObject messageBody = new JSONObject();
            JSONArray idArray = new JSONArray();
            // itemIds must be non-null: only JSONException is caught, so a NullPointerException
            // here propagates to the caller.
            for(String id: itemIds) {
                idArray.put(id);
            }
            messageBody.put("ids", idArray);
            messageBody.put("type", type);
            messageBody.put("level", mobileLevel);
            messageBody.put("assetLevel", mobileAssetLevel);
            array.put(messageBody);
            dataToSend.put("items", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return wrapMessage(dataToSend, "WP_LOY_ITEMS_QUERY");
    }

    public static JSONObject buildTacticStatusUpdateMessage(String offerId, String tacticStatus) {
        JSONObject payload = new JSONObject();

        try {
            // Offer id and status are passed through unvalidated; a null in either removes that
            // key.
            payload.put("offerId", offerId);
            payload.put("status", tacticStatus);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return wrapMessage(payload, "WP_TACTIC_STATUS_UPDATE_COMMAND");
    }

    public static JSONObject buildStoreExitMessage(String storeName,
                                                   String storeSessionId,
                                                   long storeSessionDuration) {
        JSONObject payload = new JSONObject();

        try {
            payload.put("storeName", storeName);

            // Session id and duration are optional; a null or empty id is omitted.
            if (!TextUtils.isEmpty(storeSessionId)) {
                payload.put("storeSessionId", storeSessionId);
            }

            // A duration of zero or less is treated as unknown and not sent.
            if (storeSessionDuration > 0) {
                payload.put("duration", storeSessionDuration);
            }
        } catch (Exception e) {
            Logger2.error("buildMessageBody error: " + e);
        }

        return wrapMessage(payload, "WP_STORE_EXIT_EVENT");
    }

    public static JSONObject buildBannerTrackingMessage(String action, String contentInstanceId, String elementTag) {
        JSONObject payload = new JSONObject();

        try {
            payload.put("action", action);
            payload.put("contentInstanceId", contentInstanceId);
            // Only null suppresses elementTag; an empty string is still written.
            if (elementTag != null) {
                payload.put("elementTag", elementTag);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return wrapMessage(payload, "WP_TRACK_BANNER_EVENT");
    }

    public static JSONObject buildDpEventProductsMessage(String actionName, List<Dpt> products) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("action", actionName);
            JSONArray productsJsonArray = new JSONArray();
            // Each Dpt becomes {"productId","pricingTestId","group"}; an empty list sends an empty
            // "products" array, while a null list throws NullPointerException, which is not caught
            // here.
            for(Dpt product : products) {
                JSONObject productJsonObject = new JSONObject();
                productJsonObject.put("productId", product.productId);
                productJsonObject.put("pricingTestId", product.testId);
                productJsonObject.put("group", product.group);

                productsJsonArray.put(productJsonObject);
            }
            payload.put("products", productsJsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return wrapMessage(payload, "DP_EVENT");
    }

    public static JSONObject buildStoreImpressionMessage(String storeName,
                                                         List<StoreItem> items,
                                                         String storeSessionId) {
        JSONObject payload = new JSONObject();

        try {
            // Name and session id are written before the items, so if items is null the caught
            // NullPointerException leaves those two fields but no "availableItems".
            payload.put("storeName", storeName);
            payload.put("storeSessionId", storeSessionId);

            JSONArray itemsJson = new JSONArray();
            for (StoreItem item : items) {
                itemsJson.put(item.toJson());
            }

            payload.put("availableItems", itemsJson);
        } catch (Exception e) {
            Logger2.error("buildMessageBody error: " + e);
        }

        return wrapMessage(payload, "WP_STORE_IMPRESSION_EVENT");
    }
    
    public static JSONObject buildDptFetchMessage(List<String> productIds) {
        JSONObject payload = new JSONObject();
        try {
            // The action is fixed to "DPT_FETCH" so the server can tell this request apart from
            // other DP_EVENT messages.
            payload.put("action", "DPT_FETCH");

            // A null list omits "productIds", while an empty list sends an empty array, unlike the
            // tag query which drops empty lists.
            if (productIds != null) {
                JSONArray productIdsArray = new JSONArray();
                for (String productId : productIds) {
                    productIdsArray.put(productId);
                }
                payload.put("productIds", productIdsArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return wrapMessage(payload, "DP_EVENT");
    }
}
