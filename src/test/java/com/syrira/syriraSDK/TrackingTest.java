/*
 * Tests tracking calls end to end. setUp starts a session and waits until the first start's OPEN
 * event reached BackendServer and the event database is empty, so each test begins with nothing
 * pending. Tests call Syrira's tracking methods and read what the backend received by event type
 * through payload(). They check payload fields, acknowledgement by clientId clearing the database,
 * a batch held until the next flush, events excluded by the start reply, and background detection
 * by SyriraActivityMonitor.
 */
package com.syrira.syriraSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syrira.syriraSDK.api.StoreItem;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private SdkHost host;
    /**
     * The Syrira returned by setUp's start, shared by the test methods.
     */
    private Syrira syrira;

    @Before
    public void setUp() throws Exception {
        SdkHost.restart();
        host = new SdkHost();
        syrira = host.start("token-1", "alice");
        // the first start sends FIRST_RUN and OPEN
        assertTrue(SdkHost.waitUntil(() -> host.backend.events("OPEN").size() == 1 && SdkHost.pending() == 0));
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    /**
     * Waits for exactly one event of the type: if a second one arrived, the condition never holds
     * and the assert fails after 30 s. It also checks the header's syriraId against the stored
     * session id before returning the payload object.
     */
    private JSONObject payload(String type) throws Exception {
        assertTrue(type, SdkHost.waitUntil(() -> host.backend.events(type).size() == 1));
        JSONObject event = host.backend.events(type).get(0);
        assertEquals(syrira.sSessionHandler.getString("syrira_id"), event.getJSONObject("header").getString("syriraId"));
        return event.getJSONObject("payload");
    }

    @Test
    public void eachTrackingCallReachesTheBackendAndLeavesTheDatabase() throws Exception {
        // The string map is expected back as the event's "data" object.
        HashMap<String, String> weight = new HashMap<>();
        weight.put("level", "5");
        syrira.trackAction("level_up", weight);
        syrira.trackPurchase(0.99, "USD", "GPA.1", "gems_100", "purchase-token", "signature");
        syrira.trackBalance("coins", 10, 30, "quest");
        syrira.trackStoreImpression("shop", Collections.singletonList(
                new StoreItem.Builder().withSku("gems_100").withCurrency("USD").withPrice(0.99).build()));
        syrira.trackStoreExit("shop");
        syrira.trackKVP("house", "blue");
        syrira.addTag("vip");

        // The action name arrives upper-cased: "level_up" is sent as "LEVEL_UP".
        assertEquals("LEVEL_UP", payload("INAPP_ACTION").getString("action"));
        assertEquals("5", payload("INAPP_ACTION").getJSONObject("data").getString("level"));
        JSONObject purchase = payload("PURCHASE");
        assertEquals(0.99, purchase.getDouble("revenue"), 0);
        assertEquals("USD", purchase.getString("currency"));
        assertEquals("gems_100", purchase.getJSONObject("purchaseData").getString("productId"));
        assertEquals("purchase-token", purchase.getJSONObject("purchaseData").getString("purchaseToken"));
        assertEquals("coins", payload("WP_BALANCE_CHANGED_EVENT").getString("balanceType"));
        // The third argument of trackBalance (30) arrives as currentBalance.
        assertEquals(30, payload("WP_BALANCE_CHANGED_EVENT").getLong("currentBalance"));
        JSONObject impression = payload("WP_STORE_IMPRESSION_EVENT");
        assertEquals("shop", impression.getString("storeName"));
        assertEquals(1, impression.getJSONArray("availableItems").length());
        JSONObject exit = payload("WP_STORE_EXIT_EVENT");
        assertEquals("shop", exit.getString("storeName"));
        // Exit and impression of the same store share a storeSessionId, which is how the backend
        // can pair them.
        assertEquals(impression.getString("storeSessionId"), exit.getString("storeSessionId"));
        assertEquals("blue", payload("WP_TRACK_KVP_COMMAND").getString("house"));
        assertEquals("vip", payload("WP_ADD_TAG_COMMAND").getString("tag"));

        // acknowledged by clientId, so none is left to send
        assertTrue(SdkHost.waitUntil(() -> SdkHost.pending() == 0));
    }

    @Test
    public void aBatchTheBackendDoesNotAcknowledgeWaitsForTheNextFlush() throws Exception {
        // Baseline count of sdk/events requests already made by setUp's start.
        int sent = host.backend.requests("sdk/events").size();
        // a reply that names no clientId: the batch is not sent again at once
        host.backend.replyNext("sdk/events", 200);
        syrira.trackAction("level_up", null);
        assertTrue(SdkHost.waitUntil(() -> host.backend.requests("sdk/events").size() == sent + 1));
        // After draining the API thread the request count is still sent + 1 and the event is still
        // in the database, so the unacknowledged batch was kept but not resent.
        SdkHost.drain();
        assertEquals(sent + 1, host.backend.requests("sdk/events").size());
        assertEquals(1, SdkHost.pending());

        // dumpEvents flushes again; this reply is the default one, so the event is acknowledged
        // and the database empties.
        syrira.dumpEvents();
        assertEquals("LEVEL_UP", payload("INAPP_ACTION").getString("action"));
        assertTrue(SdkHost.waitUntil(() -> SdkHost.pending() == 0));
    }

    @Test
    public void aNewInstanceOfTheSameActivityKeepsTheAppInTheForeground() {
        List<String> seen = new CopyOnWriteArrayList<>();
        SyriraActivityMonitor.getInstance().addListener(new SyriraActivityMonitor.ActivityListenerAdapter() {
            @Override
            public void onBackground() {
                seen.add("background");
            }
        });
        // setup() takes the activity through create, start and resume.
        ActivityController<UnityPlayerActivity> first = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        first.pause();
        // The second instance resumes before the first stops, so the app never has zero visible
        // activities.
        ActivityController<UnityPlayerActivity> second = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        first.stop();
        // Advances the main looper's clock by a second so tasks due within it run before the
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Collections.emptyList(), seen);

        // Stopping the last activity must produce exactly one background notification.
        second.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Collections.singletonList("background"), seen);
    }

    @Test
    public void excludedEventsAndUnknownCurrenciesAreNotSent() throws Exception {
        // start.json excludes WP_REMOVE_TAG_COMMAND and the actions "DEBUG_*" (actions are sent upper-cased)
        syrira.removeTag("vip");
        syrira.trackAction("debug_fps", null);
        // "XYZ" is expected to be refused as a currency, so no PURCHASE event is sent.
        syrira.trackPurchase(0.99, "XYZ", "GPA.2", "gems_100", "purchase-token", "signature");
        // Tracked last, so once its event arrives and the API thread is drained, the three calls
        // before it have been handled and the zero counts below mean they were not sent.
        syrira.trackAction("level_up", null);

        assertEquals("LEVEL_UP", payload("INAPP_ACTION").getString("action"));
        SdkHost.drain();
        assertTrue(SdkHost.waitUntil(() -> SdkHost.pending() == 0));
        assertEquals(0, host.backend.events("WP_REMOVE_TAG_COMMAND").size());
        assertEquals(0, host.backend.events("PURCHASE").size());
    }
}
