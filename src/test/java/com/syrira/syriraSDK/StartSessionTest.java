/*
 * Tests session start from the game's side. Each test rebuilds the SDK as on a new process start,
 * points BaseUrls at a fresh BackendServer and starts through SdkHost.start. It then waits for the
 * StartListener calls collected in host.calls. Replies are shaped per test (fields removed, or
 * replyNext status codes 503, 555, 556, or a stopped server), and the test checks the start
 * request, the stored syrira_id, LoyaltyManager.loyaltyEnabled and lockSDK. host.calls belongs to
 * the SdkHost object, so it keeps growing across SdkHost.restart() within one test, and the
 * expected sizes count every start made so far.
 */
package com.syrira.syriraSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import backend.BackendServer;

import com.syrira.syriraSDK.loyalty.LoyaltyManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StartSessionTest {
    private SdkHost host;

    @Before
    public void setUp() throws Exception {
        // Clears the Syrira singletons before the host is built, so each test begins from a
        // cleared SDK rather than one left by an earlier test in the same JVM.
        SdkHost.restart();
        host = new SdkHost();
    }

    @After
    public void tearDown() throws Exception {
        // stop() restarts first, which shuts the SDK executors and unregisters its network
        // callbacks, and only then stops the backend.
        host.stop();
    }

    @Test
    public void startSessionSendsTokenAndUserAndTakesTheReply() throws Exception {
        Syrira syrira = host.start("token-1", "alice");
        // waitUntil gives up after 30 s and returns false, so a missing callback fails here
        // instead of hanging the test.
        assertTrue(SdkHost.waitUntil(() -> !host.calls.isEmpty()));
        assertEquals(Collections.singletonList("onSessionStarted"), host.calls);

        BackendServer.Request start = host.backend.requests("sdk/start").get(0);
        assertEquals("token-1", start.appToken);
        JSONObject header = start.json().getJSONObject("header");
        assertEquals("alice", header.getString("username"));
        assertEquals("token-1", header.getString("apiKey"));
        // The session handler holds the syrira_id taken from the start reply; the backend's user
        // record under that id must carry the name sent in the header.
        String syriraId = syrira.sSessionHandler.getString("syrira_id");
        assertNotNull(host.backend.user(syriraId));
        assertEquals("alice", host.backend.user(syriraId).name);
        assertTrue(LoyaltyManager.getInstance().loyaltyEnabled);
    }

    @Test
    public void anAppWithoutMetaDataStarts() throws Exception {
        // Nulls the application's meta-data bundle so the start path runs with no meta-data at
        // all.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData = null;
        host.start("token-1", "alice");
        assertTrue(SdkHost.waitUntil(() -> !host.calls.isEmpty()));
        assertEquals(Collections.singletonList("onSessionStarted"), host.calls);
    }

    @Test
    public void aStartReplyWithoutImagesNotificationsOrLoyaltyStartsTheSession() throws Exception {
        // loyalty without its images key
        host.backend.start.getJSONObject("loyalty").remove("images");
        Syrira syrira = host.start("token-1", "alice");
        assertTrue(SdkHost.waitUntil(() -> !host.calls.isEmpty()));
        assertTrue(LoyaltyManager.getInstance().loyaltyEnabled);

        // no notifications object while the game listens for them: the session a 555 answer restarts
        syrira.setNotificationListener(total -> { });
        host.backend.start.remove("notifications");
        host.backend.replyNext("sdk/v2/loyalty", 555);
        // The loyalty request gets the queued 555 reply; the wait for two calls means a second
        // onSessionStarted arrived after it.
        syrira.getLoyaltyDetails(null);
        assertTrue(SdkHost.waitUntil(() -> host.calls.size() == 2));
        assertTrue(LoyaltyManager.getInstance().loyaltyEnabled);

        // no loyalty object: loyalty is off
        SdkHost.restart();
        host.backend.start.remove("loyalty");
        host.start("token-1", "alice");
        assertTrue(SdkHost.waitUntil(() -> host.calls.size() == 3));
        assertEquals(Arrays.asList("onSessionStarted", "onSessionStarted", "onSessionStarted"), host.calls);
        assertFalse(LoyaltyManager.getInstance().loyaltyEnabled);
    }

    @Test
    public void anEmptyAppTokenIsRefused() {
        // The empty token is refused synchronously inside startSession, so no listener or backend
        // is involved.
        assertThrows(IllegalArgumentException.class,
                () -> Syrira.getInstance().startSession(RuntimeEnvironment.getApplication(), "", Locale.US, "alice"));
    }

    @Test
    public void aServerErrorOrNoServerGivesStartSessionError() throws Exception {
        // replyNext affects only the next sdk/start request.
        host.backend.replyNext("sdk/start", 503);
        Syrira syrira = host.start("token-1", "alice");
        assertTrue(SdkHost.waitUntil(() -> !host.calls.isEmpty()));
        assertEquals(Collections.singletonList("onStartSessionError"), host.calls);
        // A 503 leaves no syrira_id stored and, unlike 556 below, does not set lockSDK.
        assertEquals(null, syrira.sSessionHandler.getString("syrira_id"));
        assertFalse(LoyaltyManager.getInstance().loyaltyEnabled);
        assertFalse(syrira.lockSDK);

        // a backend that can't be reached answers no status at all
        SdkHost.restart();
        // With the server stopped the request cannot connect at all, and this must also end in
        // onStartSessionError.
        host.backend.stop();
        host.start("token-1", "alice");
        assertTrue(SdkHost.waitUntil(() -> host.calls.size() == 2));
        assertEquals(Arrays.asList("onStartSessionError", "onStartSessionError"), host.calls);
    }

    @Test
    public void code556LocksTheSdkAcrossRestarts() throws Exception {
        host.start("token-1", "alice");
        // Waits until the first start's OPEN event was received and the database is empty, so
        // nothing is left to resend after the restart.
        assertTrue(SdkHost.waitUntil(() -> host.backend.events("OPEN").size() == 1 && SdkHost.pending() == 0));

        // the next process start is answered 556: the SDK locks and drops what the game tracks
        SdkHost.restart();
        host.backend.replyNext("sdk/start", 556);
        Syrira syrira = host.start("token-1", "alice");
        assertTrue(SdkHost.waitUntil(() -> host.calls.size() == 2));
        assertEquals(Arrays.asList("onSessionStarted", "onStartSessionError"), host.calls);
        assertTrue(syrira.lockSDK);
        // The syrira_id saved by the first start is still stored after the restart and the 556
        // reply.
        assertNotNull(syrira.sSessionHandler.getString("syrira_id"));
        syrira.trackAction("level_up", null);
        // drain waits for the SDK's API thread, so the pending count is read after trackAction has
        // been handled; zero means the event was dropped.
        SdkHost.drain();
        assertEquals(0, SdkHost.pending());

        // and a later start does not even ask the backend while the lock lasts
        SdkHost.restart();
        syrira = host.start("token-1", "alice");
        SdkHost.drain();
        assertTrue(syrira.lockSDK);
        // Still two sdk/start requests: the third start, made while locked, sent none.
        assertEquals(2, host.backend.requests("sdk/start").size());
        syrira.forceTrackOpen();
        SdkHost.drain();
        assertEquals(0, SdkHost.pending());
        // The OPEN count stays at the one from the first start, so forceTrackOpen sent nothing
        // while locked.
        assertEquals(1, host.backend.events("OPEN").size());
    }
}
