package com.syrira.syriraSDK.analytics.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syrira.syriraSDK.api.ApiCallback;
import com.syrira.syriraSDK.loyalty.LoyaltyManager;
import com.syrira.syriraSDK.network.request.NetworkResponse;
import com.syrira.syriraSDK.network.request.RequestApi;
import com.syrira.syriraSDK.session.model.Session;
import com.syrira.syriraSDK.storage.AnalyticsConfig;
import com.syrira.syriraSDK.storage.AppInfo;
import com.syrira.syriraSDK.storage.PrefsStore;
import com.syrira.syriraSDK.utils.json.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {
    private final PrefsStore storage = new PrefsStore(RuntimeEnvironment.getApplication().getSharedPreferences("t", 0));
    /** the analytics payloads the backend received */
    private final List<JSONArray> sent = new CopyOnWriteArrayList<>();
    private int replyCode = 200;
    /** a RequestApi that answers sendAnalytics with replyCode */
    private final RequestApi api = (RequestApi) Proxy.newProxyInstance(RequestApi.class.getClassLoader(),
            new Class<?>[]{RequestApi.class}, (proxy, method, args) -> {
                if (method.getName().equals("sendAnalytics")) {
                    sent.add((JSONArray) args[0]);
                    NetworkResponse response = new NetworkResponse(replyCode, "{}");
                    if (replyCode == 200) ((ApiCallback<?>) args[1]).onSucceed(null, response);
                    else ((ApiCallback<?>) args[1]).onError(response);
                }
                return null;
            });

    @Before
    public void loyaltyLoaded() {
        LoyaltyManager.getInstance().dataLoaded = true;
        SessionManager.getInstance().clearSessions();
    }

    @After
    public void reset() {
        LoyaltyManager.getInstance().dataLoaded = false;
        SessionManager.getInstance().clearSessions();
    }

    @Test
    public void sessionsPersistAndAreSentThroughThePayloadSender() throws Exception {
        AnalyticsConfig config = new AnalyticsConfig();
        config.syriraId = "w-1";
        AnalyticsTracker tracker = tracker(config);
        tracker.startSession("menu");
        tracker.trackViewImpression("Home");
        tracker.trackError("Home", 916, "reward");
        tracker.persistSessions();
        waitUntil(() -> storage.getString("analytics") != null);

        // a new run restores the saved sessions before sending them
        SessionManager.getInstance().clearSessions();
        replyCode = 500;
        tracker = tracker(config);
        tracker.restoreSessions();
        tracker.flushAnalytics();
        waitUntil(() -> sent.size() == 1);
        JSONObject session = sent.get(0).getJSONObject(0);
        assertEquals("menu", session.getString("referrer"));
        assertEquals("w-1", session.getString("syriraId"));
        assertEquals("token", session.getString("app"));
        JSONObject event = session.getJSONArray("events").getJSONObject(1);
        assertEquals("LOY_ERROR", event.getString("type"));
        assertEquals(916, event.getInt("code"));
        // a failed send keeps the sessions, a successful one clears them in memory and storage
        assertNotNull(storage.getString("analytics"));

        replyCode = 200;
        tracker.flushAnalytics();
        waitUntil(() -> sent.size() == 2 && storage.getString("analytics") == null);
        assertEquals(sent.get(0).toString(), sent.get(1).toString());
        waitUntil(() -> SessionManager.getInstance().sessions.isEmpty());
        tracker.flushAnalytics();
        Thread.sleep(100);
        assertEquals(2, sent.size());
    }

    @Test
    public void aSessionKeepsItsClickWhenSavedAndRestored() throws Exception {
        Session clicked = new Session("LOY_ICON_IMPR", "call", "Home");
        clicked.clicked = true;
        String saved = clicked.toJson(new AnalyticsConfig(), new AppInfo("token", "secret")).toString();
        assertTrue(((Session) JsonUtils.fromJson(new Session(), saved)).clicked);
    }

    @Test
    public void nothingIsTrackedBeforeLoyaltyDataHasLoaded() throws Exception {
        LoyaltyManager.getInstance().dataLoaded = false;
        AnalyticsTracker tracker = tracker(new AnalyticsConfig());
        tracker.startSession("menu");
        tracker.persistSessions();
        Thread.sleep(100);
        assertTrue(SessionManager.getInstance().sessions.isEmpty());
        assertNull(storage.getString("analytics"));
    }

    private AnalyticsTracker tracker(AnalyticsConfig config) {
        AnalyticsTracker tracker = new AnalyticsTracker(api, config, new AppInfo("token", "secret"));
        tracker.storage = storage;
        return tracker;
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }
}
