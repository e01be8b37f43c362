/*
 * Sends stored events to the server in batches and routes the messages in each response to
 * listeners. flush checks for a stored syrira id and queues flushAll on the executor. flushAll
 * reads pending events from eventStore and sends up to 30 through sender. It then waits on
 * flushSemaphore until the network callback returns. On success, the callback deletes the
 * acknowledged events and routes each message by type, either to a fixed listener field or to
 * listenersByType. It also hands notifications to LoyaltyManager, and dispatch adapts each payload
 * to the listener's kind. On error, hasError stops any further sends.
 */
package com.syrira.syriraSDK.events;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.syrira.syriraSDK.Syrira;
import com.syrira.syriraSDK.api.ApiCallback;
import com.syrira.syriraSDK.api.AdsListener;
import com.syrira.syriraSDK.api.EventListener;
import com.syrira.syriraSDK.api.JSONEventListener;
import com.syrira.syriraSDK.api.LoyaltyListener;
import com.syrira.syriraSDK.api.NotificationBalanceListener;
import com.syrira.syriraSDK.api.NotificationListener;
import com.syrira.syriraSDK.api.OfferTagListener;
import com.syrira.syriraSDK.api.RewardUnlockListener;
import com.syrira.syriraSDK.api.StringListener;
import com.syrira.syriraSDK.network.request.NetworkResponse;
import com.syrira.syriraSDK.network.request.RequestApi;
import com.syrira.syriraSDK.storage.events.EventStore;
import com.syrira.syriraSDK.loyalty.LoyaltyManager;
import com.syrira.syriraSDK.loyalty.model.base.WPImage;
import com.syrira.syriraSDK.loyalty.model.base.WPText;
import com.syrira.syriraSDK.loyalty.model.redeemable.Assets;
import com.syrira.syriraSDK.loyalty.model.redeemable.Redeemable;
import com.syrira.syriraSDK.loyalty.model.redeemable.Rewards;
import com.syrira.syriraSDK.session.SessionManager;
import com.syrira.syriraSDK.utils.json.JsonMapper;
import com.syrira.syriraSDK.utils.json.ModelParseException;
import com.syrira.syriraSDK.utils.log.Logger2;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EventDispatcher {

    /**
     * Fixed listener fields; when the one chosen for a message is null, that message is dropped
     * after the switch.
     */
    public EventListener<?> campaignListener;
    public EventListener<?> pricingListener;
    public NotificationListener notificationListener;
    public LoyaltyListener loyaltyListener;
    public EventStore eventStore;
    /**
     * Listeners keyed by client id or by message type, used for message types the switch does not
     * name; a key's set is removed after one delivery.
     */
    public ListenerRegistry listenersByType;
    public RequestApi sender;
    public SessionManager sessionManager;
    public RewardUnlockListener rewardUnlockListener;
    public NotificationBalanceListener balanceListener;
    public EventListener<?> inventoryListener;
    public EventListener<?> lotteryListener;
    public EventListener<?> itemsListener;
    /**
     * Held by flushAll while a batch is in flight and returned by the network callback, so the
     * loop has at most one batch outstanding.
     */
    public Semaphore flushSemaphore;
    public ScheduledThreadPoolExecutor executor;
    /**
     * Set by the error callback and checked before and during each flush; nothing in this class
     * clears it, so once set every later flushAll returns at once.
     */
    public boolean hasError;

    /**
     * Ad tag types that dispatchAdsTags passes on; must be non-null when an AdsListener is
     * dispatched.
     */
    public List<String> allowedTypes;

    /**
     * Collects every element of the required tags array as text, so numbers and other values
     * arrive in their string form; a missing array throws JSONException. dispatch calls this only
     * for OfferTagListener instances, which the cast relies on.
     */
    private static void dispatchOfferTags(EventListener<?> listener, JSONObject message) throws JSONException {

        List<String> tagData = new ArrayList<>();
        JSONArray tags = message.getJSONArray("tags");
        int tagsSize = tags.length();

        for (int i = 0; i < tagsSize; i++) {
            tagData.add(tags.get(i).toString());
        }
        ((OfferTagListener) listener).onTags(tagData);
    }

    /**
     * Runs on the executor. The loop holds the semaphore for each batch, and the network callback
     * releases it, so the next batch waits until the previous response arrives. The loop stops on
     * the error flag, on an empty store, after a failed batch, or when the last batch was not
     * acknowledged and would only be sent again.
     */
    private void flushAll() {
        if (hasError) {
            return;
        }

        Logger2.debug("flushAll");
        String lastBatch = null;
        while (true) {
            try {
                // Blocks until the callback of the previous batch releases the permit.
                flushSemaphore.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Rechecked after the wait because the error callback sets the flag before it
            // releases, so a failed batch stops the loop here.
            if (hasError) {
                Logger2.info("Error flag is Enabled i will not send events");
                break;
            }

            // Re-read from the store on each pass, so events deleted by the last callback are gone
            // and newly stored ones are included.
            List<JSONObject> pendingEvents = eventStore.getPendingEvents();
            if (pendingEvents.size() == 0) {
                Logger2.info("No more events to send");
                break;
            }

            // events are sent in batches of at most 30
            List<JSONObject> eventsToFlush;
            // Example: with 45 pending, 30 are sent; once their ids are deleted, the next pass
            // sends the other 15.
            if (30 <= pendingEvents.size()) {
                eventsToFlush = pendingEvents.subList(0, 30);
            } else {
                eventsToFlush = pendingEvents.subList(0, pendingEvents.size());
            }

            JSONArray jsonEvents = new JSONArray();
            for (JSONObject event : eventsToFlush) {
                jsonEvents.put(event);
            }
            // None of the last batch was deleted: it waits in the store for the next flush.
            if (jsonEvents.toString().equals(lastBatch)) {
                break;
            }
            // Kept as text so the next pass can compare its batch the same way.
            lastBatch = jsonEvents.toString();
            if (jsonEvents.length() > 0) {
                Logger2.info("Sending database events...");
                // When sender is null, no request is made and the loop ends, releasing the permit.
                if (sender != null) {
                    // The response arrives in a callback; the loop moves on to the next acquire
                    // and waits there for it.
                    sender.sendEvents(jsonEvents, new ApiCallback() {

                        // Parses the body, deletes acknowledged events, routes each message, then
                        // hands notifications to LoyaltyManager. The finally block always releases
                        // the permit, even when parsing throws, so the loop is never left blocked.
                        @Override
                        public final void onSucceed(@Nullable Object obj, NetworkResponse response) {
                            try {
                                JSONObject responseJson = new JSONObject(response.response);
                                // Ids come from both success and error entries, so events the
                                // server rejected are removed from the store too rather than sent
                                // again.
                                List<String> idsList = extractClientIds(responseJson);
                                if (eventStore != null && idsList.size() > 0) {
                                    eventStore.deleteEvents(idsList);
                                }

                                if (responseJson.has("messages")) {
                                    // Tracks whether a notification count was delivered; if none
                                    // was, the listener is told 0 after the loop.
                                    boolean isUpdateNotification = false;
                                    JSONArray messages = responseJson.getJSONArray("messages");
                                    for (int i = 0; i < messages.length(); i++) {

                                        JSONObject message = messages.getJSONObject(i);
                                        // A message without payload, header, clientId or type
                                        // throws here, which skips the remaining messages and the
                                        // notifications block.
                                        JSONObject payload = message.getJSONObject("payload");
                                        String id = message.getJSONObject("header").getString("clientId");
                                        String type = message.getString("type");

                                        // Named command types pick one of the fixed listener
                                        // fields; the notification and loyalty commands call their
                                        // listener directly and leave this null.
                                        EventListener<?> listener = null;
                                        switch (type) {
                                            case "WP_NOTIFICATION_REWARD_UNLOCKED_COMMAND":
                                                listener = rewardUnlockListener;
                                                break;
                                            case "WP_NOTIFICATION_BALANCE_INCREASED_COMMAND":
                                                listener = balanceListener;
                                                break;
                                            case "WP_REWARD_FOR_LOTTERY_COMMAND":
                                                listener = lotteryListener;
                                                break;
                                            case "WP_GET_INVENTORY_COMMAND":
                                                listener = inventoryListener;
                                                break;
                                            case "WP_ITEMS_FOR_TAG_COMMAND":
                                                listener = itemsListener;
                                                break;
                                            case "WP_UPDATE_NOTIFICATIONS_COMMAND":
                                                if (notificationListener != null) {
                                                    isUpdateNotification = true;
                                                    notificationListener.onNotificationsChanged(payload.getInt("total"));
                                                }
                                                break;
                                            case "WP_UPDATE_LOYALTY_STATUS_COMMAND":
                                                if (loyaltyListener != null) {
                                                    loyaltyListener.onLoyaltyStatusChanged(payload.getBoolean("enabled"));
                                                }
                                                break;
                                            case "WP_NOTIFICATION_GET_TAG_COMMAND":
                                                // Payload types other than campaign and pricing
                                                // leave the listener null, so nothing is dispatched.
                                                String eventType = payload.getString("type");
                                                if (eventType.equals("campaign")) {
                                                    listener = campaignListener;
                                                } else if (eventType.equals("pricing")) {
                                                    listener = pricingListener;
                                                }
                                                break;
                                            default:
                                                // unknown types go to the listeners registered by client id or type
                                                if (listenersByType != null) {
                                                    // Listeners waiting on this client id get the
                                                    // payload first, then those registered for the type;
                                                    // each set is removed after use, so it fires once.
                                                    Set<EventListener<?>> eventListenersByClientId =
                                                            listenersByType.get(id);
                                                    if (eventListenersByClientId != null) {
                                                        for (EventListener<?> eventListenerByClientId : eventListenersByClientId) {
                                                            dispatch(eventListenerByClientId, payload);
                                                        }
                                                        listenersByType.removeListeners(id);
                                                    }

                                                    Set<EventListener<?>> eventListenersByType =
                                                            listenersByType.get(type);
                                                    if (eventListenersByType != null) {
                                                        for (EventListener<?> eventListenerByType : eventListenersByType) {
                                                            dispatch(eventListenerByType, payload);
                                                        }
                                                        listenersByType.removeListeners(type);
                                                    }
                                                }
                                                break;
                                        }
                                        if (listener != null) {
                                            dispatch(listener, payload);
                                        }
                                    }
                                    // Runs only when the response carries a messages array.
                                    if (!isUpdateNotification && notificationListener != null) {
                                        notificationListener.onNotificationsChanged(0);
                                    }
                                }
                                if (responseJson.has("notifications")) {
                                    LoyaltyManager manager = LoyaltyManager.getInstance();
                                    // getInstance may give null; notifications are parsed only
                                    // when loyalty is enabled.
                                    if (manager != null && manager.loyaltyEnabled) {
                                        manager.parseNotifications(responseJson.getJSONObject("notifications"));
                                    }
                                }
                            } catch (JSONException | ModelParseException e2) {
                                e2.printStackTrace();
                            } finally {
                                flushSemaphore.release();
                            }
                        }

                        @Override
                        public final void onError(NetworkResponse errorResponse) {
                            // Set before the release so the loop, waking at acquire, sees the flag
                            // and stops.
                            EventDispatcher.this.hasError = true;
                            flushSemaphore.release();
                            // Code 555 starts a new session and 556 locks the SDK; any other code
                            // only stops flushing.
                            switch (errorResponse.code) {
                                case 555:
                                    sessionManager.startSession();
                                    break;
                                case 556:
                                    Syrira.getInstance().lockSDK = true;
                                    break;
                            }
                        }
                    });
                } else {
                    break;
                }
            } else {
                flushSemaphore.release();
            }
            // eventsToFlush is never empty here, so the loop only ends through hasError or the
            // breaks above.
            if (eventsToFlush.size() <= 0 || hasError) {
                return;
            }
        }
        // Releases the permit taken on the pass that broke out, so the next flush can start.
        flushSemaphore.release();
    }

    /**
     * Messages without a type, or whose type is not in allowedTypes, are ignored; otherwise every
     * tag is read with getString and passed along with the type. Called only for AdsListener
     * instances.
     */
    private void dispatchAdsTags(EventListener<?> listener, JSONObject message) throws JSONException {
        if (!message.has("type")) {
            return;
        }

        String type = message.getString("type");
        if (!allowedTypes.contains(type)) {
            return;
        }
        JSONArray jsonArray = message.getJSONArray("tags");

        List<String> data = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            data.add(jsonArray.getString(i));
        }
        ((AdsListener) listener).onTags(type, data);
    }

    /**
     * Adapts a payload to the listener's kind, checking interfaces in this order, so a listener
     * that implements several gets only the first match. JSONEventListener receives the object and
     * StringListener its JSON text. An ApiCallback receives a constructed response with code 200
     * and the payload text.
     */
    final void dispatch(EventListener<?> eventListener, JSONObject jsonObject) throws ModelParseException, JSONException {
        if (eventListener instanceof JSONEventListener) {
            ((JSONEventListener) eventListener).onSuccess(jsonObject);
        } else if (eventListener instanceof StringListener) {
            ((StringListener) eventListener).onSuccess(jsonObject.toString());
        } else if (eventListener instanceof NotificationBalanceListener || eventListener instanceof RewardUnlockListener) {
            // Payloads without a rewards array deliver nothing.
            if (jsonObject.has("rewards")) {
                List<Redeemable> redeemables = new ArrayList<>();
                String eventType = jsonObject.getString("event");
                JSONArray rewards = jsonObject.getJSONArray("rewards");

                for (int i = 0; i < rewards.length(); i++) {
                    final Rewards reward = JsonMapper.fromJson(Rewards.class, rewards.getJSONObject(i));
                    // If one reward fails to map or lacks a redeemable, the method returns and the
                    // listener gets none of the rewards, earlier ones included.
                    if (reward == null || reward.getRedeemable() == null) {
                        return;
                    }

                    // Scales the unit amount by the reward count: a redeemable amount of 5 with a
                    // reward amount of 3 becomes 15.
                    reward.getRedeemable().setAmount(
                            reward.getRedeemable().getAmount() * reward.getAmount());

                    // Each reward needs an assets object, or JSONException is thrown; title and
                    // subtitle are read as WPText and the icon as WPImage to fill the redeemable's
                    // text and image.
                    JSONObject rewardJsonObject = rewards.getJSONObject(i).getJSONObject("assets");
                    final Assets assets = JsonMapper.fromJson(Assets.class, rewardJsonObject);
                    if (assets != null) {
                        if (assets.getTitle() != null) {
                            reward.getRedeemable().setTitle(((WPText) assets.getTitle()).getText());
                        }
                        if (assets.getSubtitle() != null) {
                            reward.getRedeemable().setDescription(((WPText) assets.getSubtitle()).getText());
                        }
                        if (assets.getIcon() != null) {
                            reward.getRedeemable().setImage(((WPImage) assets.getIcon()).getUrl());
                        }
                    }
                    redeemables.add(reward.getRedeemable());
                }
                if (eventListener != null) {
                    if (eventListener instanceof NotificationBalanceListener) {
                        ((NotificationBalanceListener) eventListener).onBalanceIncreased(eventType, redeemables);
                    } else if (eventListener instanceof RewardUnlockListener) {
                        ((RewardUnlockListener) eventListener).onRewardUnlocked(eventType, redeemables);
                    }
                }
            }
        } else if (eventListener instanceof AdsListener) {
            dispatchAdsTags(eventListener, jsonObject);
        } else if (eventListener instanceof OfferTagListener) {
            dispatchOfferTags(eventListener, jsonObject);
        } else if (eventListener instanceof ApiCallback) {
            ((ApiCallback) eventListener).onSucceed(null, new NetworkResponse(200, jsonObject.toString()));
        }
    }

    /**
     * Flushing is skipped until a syrira id has been stored, so events keep building up in the
     * store until then.
     */
    public final void flush() {
        // TextUtils.isEmpty treats null and empty strings alike, so a missing id also skips the
        // flush.
        if (TextUtils.isEmpty(Syrira.getInstance().sSessionHandler.getString("syrira_id"))) {
            Logger2.info("** Syrira Id has not been set yet, will not flush events. **");
            return;
        }
        // Runs on the executor so the semaphore waits never block the caller.
        executor.execute(EventDispatcher.this::flushAll);
    }

    /**
     * Reads the required events array and uses each entry's success object, or else its error
     * object, adding its clientId when present. Example:
     * [{"success":{"clientId":"a"}},{"error":{"clientId":"b"}},{}] gives ["a","b"].
     */
    public static List<String> extractClientIds(JSONObject object) throws JSONException {
        List<String> idsList = new ArrayList<>();
        JSONArray jsonArray = object.getJSONArray("events");
        for (int i = 0; i < jsonArray.length(); i++) {

            JSONObject current = jsonArray.getJSONObject(i);
            String key = "success";
            JSONObject success = null;

            if (!current.has(key)) {
                key = "error";
                if (current.has(key)) {
                    success = current.getJSONObject(key);
                }
            } else {
                success = current.getJSONObject(key);
            }

            if (success != null && success.has("clientId")) {
                idsList.add(success.getString("clientId"));
            }
        }
        return idsList;
    }
}
