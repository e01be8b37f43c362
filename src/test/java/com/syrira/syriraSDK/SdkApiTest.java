/*
 * Each test starts a session with pricing enabled in the backend's start reply and checks how the
 * answers reach the game. Callbacks store results in got under a key. await polls until that key
 * appears, then removes it, so a later delivery under the same key can be noticed. user() reads
 * the backend's record for the session's id, for checking points and redemptions on the server
 * side.
 */
package com.syrira.syriraSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import backend.BackendServer;

import com.syrira.syriraSDK.api.ApiCallback;
import com.syrira.syriraSDK.api.JSONEventListener;
import com.syrira.syriraSDK.api.NotificationBalanceListener;
import com.syrira.syriraSDK.api.NotificationCallback;
import com.syrira.syriraSDK.api.OfferTagListener;
import com.syrira.syriraSDK.api.RewardUnlockListener;
import com.syrira.syriraSDK.api.StringListener;
import com.syrira.syriraSDK.loyalty.model.RedemptionCompleteResultListener;
import com.syrira.syriraSDK.loyalty.model.RedemptionStartResultListener;
import com.syrira.syriraSDK.loyalty.model.loyalty.ItemsQueryModel;
import com.syrira.syriraSDK.loyalty.model.loyalty.LoyaltyModel;
import com.syrira.syriraSDK.loyalty.model.loyalty.Reward;
import com.syrira.syriraSDK.loyalty.model.redeemable.Redeemable;
import com.syrira.syriraSDK.loyalty.model.transaction.LoyTransaction;
import com.syrira.syriraSDK.loyalty.redemption.RewardRedemption;
import com.syrira.syriraSDK.network.request.NetworkResponse;
import com.syrira.syriraSDK.utils.json.JsonMapper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The game's calls that get answers: queries over the event channel, loyalty REST, redemptions, pricing, notifications. */
@RunWith(RobolectricTestRunner.class)
public class SdkApiTest {
    private SdkHost host;
    private Syrira syrira;
    /**
     * A concurrent map, because callbacks write to it from other threads while await polls.
     */
    private final Map<String, Object> got = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws Exception {
        SdkHost.restart();
        host = new SdkHost();
        host.backend.start.getJSONObject("pricing").put("enabled", true);
        start();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    /**
     * Waits until host.calls grows past its size before the start, so the session has made its
     * first callback. It is called again after a restart in the pricing test.
     */
    private void start() {
        int started = host.calls.size();
        syrira = host.start("token-1", "alice");
        // (the pricing reply's DP events wait in the database for the next flush)
        assertTrue(SdkHost.waitUntil(() -> host.calls.size() > started));
    }

    /**
     * Looks up the backend user by the syrira_id kept in the session handler.
     */
    private BackendServer.User user() {
        return host.backend.user(syrira.sSessionHandler.getString("syrira_id"));
    }

    private Object await(String key) {
        assertTrue(key, SdkHost.waitUntil(() -> got.containsKey(key)));
        return got.remove(key);
    }

    /**
     * merge stores the first result and replaces it with "twice" if a second arrives before await
     * takes it, so a listener firing twice fails the check.
     */
    private JSONEventListener json(String key) {
        return new JSONEventListener() {
            @Override
            public void onSuccess(JSONObject result) {
                got.merge(key, result, (a, b) -> "twice");
            }

            @Override
            public void onError() {
            }
        };
    }

    /**
     * onError stores the NetworkResponse, while onSucceed stores the parsed result, or the raw
     * response body when the result is null.
     */
    private <T> ApiCallback<T> api(String key) {
        return new ApiCallback<T>() {
            @Override
            public void onError(NetworkResponse response) {
                got.put(key, response);
            }

            @Override
            public void onSucceed(T result, NetworkResponse response) {
                got.put(key, result != null ? result : response.response);
            }
        };
    }

    @Test
    public void eachQueryHandsTheAnswerToItsListenerKind() throws Exception {
        syrira.addTag("vip");
        syrira.registerListener("WP_REWARD_FOR_EVENT_COMMAND", json("byType"));
        syrira.queryPointsForEvent("level_up", null, json("points"));
        syrira.queryPointsForEvent("win_game", null, json("points2"));
        syrira.viewDetailsRequest("r1", "REWARD", api("detail"));
        syrira.viewLoyaltyItemsQueryRequest(new ArrayList<>(Collections.singletonList("group1")), "REWARD_GROUP", "2", "1",
                (StringListener) result -> got.put("items", result));
        syrira.getOffers(Arrays.asList("vip", "gold"), (OfferTagListener) tags -> got.put("tags", tags));

        // level_up is worth 60 points, and win_game is worth 100.
        assertEquals(60, ((JSONObject) await("points")).getInt("points"));
        assertEquals(100, new JSONObject((String) await("detail")).getInt("amount"));
        List<Reward> rewards = JsonMapper.fromJson(ItemsQueryModel.class, new JSONObject((String) await("items"))).getItems().get(0).getRewards();
        // 150 points: r1 (50) is unlocked, r3 (200) locked
        assertEquals(Arrays.asList("unlocked", "claimed", "locked"),
                Arrays.asList(rewards.get(0).getStatus(), rewards.get(1).getStatus(), rewards.get(2).getStatus()));
        // Of the tags asked for, only "vip", the one added, comes back.
        assertEquals(Collections.singletonList("vip"), await("tags"));
        // registered by type: the first answer of that type only
        JSONObject byType = (JSONObject) await("byType");
        assertEquals(100, ((JSONObject) await("points2")).getInt("points"));
        assertTrue(byType.has("points"));
        // await removed the first byType answer, so any later answer of that type would be stored
        // again. Null here means the by-type listener heard only once.
        assertEquals(null, got.get("byType"));
    }

    @Test
    public void loyaltyGivesTheModelWithThePlayersPoints() throws Exception {
        syrira.trackAction("level_up", null);
        // level_up adds 60 to the starting 150, giving 210.
        assertTrue(SdkHost.waitUntil(() -> user().points == 210));
        syrira.getLoyalty("1", api("loyalty"));
        syrira.getLoyaltyDetails(api("details"));
        for (String key : new String[]{"loyalty", "details"}) {
            LoyaltyModel model = (LoyaltyModel) await(key);
            assertEquals(210, model.getBalances().getPoints().getCurrent());
            assertEquals(1260, model.getBalances().getPoints().getTotal());
            assertEquals("HeaderSection", model.getCard().getSections().get(0).getType());
            assertEquals("scratch1", model.getTactics().get(0).getId());
        }
        // The level passed to getLoyalty is sent as the assetLevel query parameter.
        assertEquals("1", host.backend.requests("sdk/loyalty").get(0).query.replace("assetLevel=", ""));

        // a card that does not fit the model: the callback hears an error
        host.backend.loyalty.put("card", "none");
        syrira.getLoyaltyDetails(api("broken"));
        // The broken card still comes back with HTTP 200, but it cannot be mapped to the model, so
        // onError receives that response.
        assertEquals(200, ((NetworkResponse) await("broken")).code);
    }

    @Test
    public void aRedemptionIsCompletedByTheGameOrFailsAfterSevenSeconds() throws Exception {
        syrira.registerRedeemCallback((redeemable, id, amount) -> got.put("redeem", Arrays.asList(redeemable, id, amount)));
        // The complete listener stores the status string on success, or the response code on
        // failure. Either way the test awaits "complete".
        RewardRedemption redemption = new RewardRedemption(new RedemptionCompleteResultListener() {
            @Override
            public void success(JSONObject data) {
                got.put("complete", data.optString("status"));
            }

            @Override
            public void failure(NetworkResponse response) {
                got.put("complete", response.code);
            }
        }, syrira.networkManager);
        RedemptionStartResultListener<LoyTransaction> started = new RedemptionStartResultListener<LoyTransaction>() {
            @Override
            public void success(LoyTransaction result) {
            }

            @Override
            public void failure(NetworkResponse response) {
                got.put("complete", "start failed " + response.code);
            }
        };

        // no answer from the game: after 7 s it is completed as failed and the points stay
        redemption.startReward("r1", started);
        // The game's redeem callback gets the redeemable (sku coins), the redemption id and the
        // amount of 100.
        List<?> call = (List<?>) await("redeem");
        assertEquals("coins", ((Redeemable) call.get(0)).getSku());
        assertEquals(100, call.get(2));
        assertEquals(1000, await("complete"));
        assertEquals("failed", user().redemptions.get((String) call.get(1)).getString("status"));
        // The failed redemption leaves the balance at 150. After the completed one, it drops to
        // 100, since r1 costs 50.
        assertEquals(150, user().points);

        redemption.startReward("r1", started);
        call = (List<?>) await("redeem");
        syrira.redemptionIsCompleted(true, (String) call.get(1));
        assertEquals("completed", await("complete"));
        assertEquals(100, user().points);
        assertEquals("success=true", host.backend.requests("sdk/v2/redemptions/" + call.get(1) + "/complete").get(0).query);

        // the inventory: completed rewards (the stand-in's codes: type 0 reward, status 1 completed)
        syrira.getInventoryRequest(new int[]{0}, new int[]{1}, json("inventory"));
        // Only the completed second redemption is in the inventory, not the failed first one.
        JSONArray items = ((JSONObject) await("inventory")).getJSONArray("items");
        assertEquals(1, items.length());
        assertEquals(call.get(1), items.getJSONObject(0).getString("_id"));
    }

    @Test
    public void pricingTestsMapSkusAndTheirChangesReachTheBackend() throws Exception {
        // The start reply's pricing tests are written to the pricing center's storage
        // asynchronously, so the check waits for gems_100's entry first. getSkus maps each sku to
        // its test sku, or to itself when the test is not running.
        assertTrue(SdkHost.waitUntil(() -> syrira.sPricingCenter.storage.getString("gems_100", null) != null));
        HashMap<String, String> expected = new HashMap<>();
        expected.put("gems_100", "gems_100_b");
        // coins_500's test window has passed
        expected.put("coins_500", "coins_500");
        assertEquals(expected, syrira.getSkus(Arrays.asList("gems_100", "coins_500")));
        assertEquals("gems_100_b", dpEvent("DPT_ASSIGN").getJSONArray("products").getJSONObject(0).getString("pricingTestId"));
        // a purchase of the sku carries its test
        syrira.trackPurchase(0.99, "USD", "GPA.3", "gems_100", "purchase-token", "signature");
        // The purchase event's dpData carries the test id of the sku bought.
        assertTrue(SdkHost.waitUntil(() -> host.backend.events("PURCHASE").size() == 1));
        assertEquals("gems_100_b", host.backend.events("PURCHASE").get(0).getJSONObject("payload").getJSONObject("dpData").getString("pricingTestId"));

        // the test's window closes: the next start updates it, and the next lookup turns it off
        host.backend.pricing.getJSONObject("gems_100").put("end", 1700000001L);
        SdkHost.restart();
        start();
        // The restart's start reply carries the new end value, which is stored under gems_100 and
        // reported as DPT_UPDATE. The next getSkus call then maps gems_100 to itself and sends
        // DPT_OFF with the old test id.
        assertTrue(SdkHost.waitUntil(() -> syrira.sPricingCenter.storage.getString("gems_100", "").contains("1700000001")));
        assertEquals("gems_100", dpEvent("DPT_UPDATE").getJSONArray("products").getJSONObject(0).getString("productId"));
        assertEquals(Collections.singletonMap("gems_100", "gems_100"), syrira.getSkus(Collections.singletonList("gems_100")));
        assertEquals("gems_100_b", dpEvent("DPT_OFF").getString("pricingTestId"));
    }

    /**
     * dumpEvents flushes the queued events to the backend. The method then polls until a DP_EVENT
     * with the given action arrives and returns the payload of the first such event.
     */
    private JSONObject dpEvent(String action) throws Exception {
        syrira.dumpEvents();
        assertTrue(action, SdkHost.waitUntil(() -> host.backend.events("DP_EVENT").stream()
                .anyMatch(e -> e.optJSONObject("payload").optString("action").equals(action))));
        for (JSONObject event : host.backend.events("DP_EVENT"))
            if (event.getJSONObject("payload").getString("action").equals(action)) return event.getJSONObject("payload");
        return null;
    }

    @Test
    public void notificationsAndStatusListenersFollowTheBackend() throws Exception {
        // A synchronized list, because the notification listener is called from other threads.
        List<Object> totals = Collections.synchronizedList(new ArrayList<>());
        syrira.setNotificationListener(totals::add);
        // the start reply's total: scratch1 and r1
        assertEquals(Collections.singletonList(2), totals);
        syrira.clearNotification("r1", (NotificationCallback) count -> got.put("count", count));
        // Clearing r1 takes the total from 2 to 1.
        assertEquals(1, await("count"));

        // merge turns two deliveries before an await into a list. The first await sees only the
        // current true, and the later one sees false once the backend disables loyalty.
        syrira.setLoyaltyListener(enabled -> got.merge("loyalty", enabled, (a, b) -> Arrays.asList(a, b)));
        assertEquals(true, await("loyalty"));
        syrira.setBalanceIncreasedListener((NotificationBalanceListener) (event, list) -> got.put("balance", Arrays.asList(event, list.get(0))));
        syrira.setRewardUnlockedListener((RewardUnlockListener) (event, list) -> got.put("unlocked", list.get(0)));
        host.backend.setLoyaltyEnabled(user().syriraId, false);
        // 60 points for LEVEL_UP: 210 unlocks r3 (200)
        syrira.trackAction("level_up", null);

        List<?> balance = (List<?>) await("balance");
        assertEquals("LEVEL_UP", balance.get(0));
        assertEquals(60, ((Redeemable) balance.get(1)).getAmount());
        Redeemable unlocked = (Redeemable) await("unlocked");
        assertEquals(1000, unlocked.getAmount());
        assertEquals("1000 coins", unlocked.getTitle().get("en_US"));
        assertEquals(false, await("loyalty"));
        // The last total is back to 2, since r3 was unlocked after r1 was cleared.
        assertEquals(2, totals.get(totals.size() - 1));
    }
}
