package com.syrira.syriraSDK.analytics.session;

import static com.syrira.syriraSDK.SdkHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.syrira.syriraSDK.R;
import com.syrira.syriraSDK.SdkHost;
import com.syrira.syriraSDK.Syrira;
import com.syrira.syriraSDK.loyalty.ui.SyriraButton;
import com.syrira.syriraSDK.loyalty.ui.mainmenu.MainMenuActivity;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;
import java.util.List;

/** The loyalty analytics sessions as the game shows the loyalty button and menu, as the backend stand-in receives them at sdk/analytics. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {
    private SdkHost host;
    private Syrira syrira;

    @Before
    public void setUp() throws Exception {
        // frames only as the looper's clock runs on: the screens' particle animation never ends
        ShadowChoreographer.setPaused(true);
        // Restarted before the sessions are cleared and the host is built, so each test begins
        // from a new SDK.
        SdkHost.restart();
        SessionManager.getInstance().clearSessions();   // a new process holds no sessions
        host = new SdkHost();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void sessionsReachTheBackendAndAFailedSendKeepsThem() throws Exception {
        start();
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        SyriraButton button = new SyriraButton(game);
        button.setVisibility(View.INVISIBLE);
        game.addContentView(button, new ViewGroup.LayoutParams(60, 60));

        // the button's impression is sent at once; the backend fails it
        host.backend.replyNext("sdk/analytics", 500);
        button.showLoyIcon("shop");
        assertTrue(until(() -> sent() == 1));
        JSONObject impression = sent(0).getJSONObject(0);
        assertEquals("LOY_ICON_IMPR", impression.getString("type"));
        assertEquals("shop", impression.getString("referrer"));
        // Each session carries the player's syrira_id, as stored by the session handler, and the
        // host app's package name.
        assertEquals(syrira.sSessionHandler.getString("syrira_id"), impression.getString("syriraId"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), impression.getString("app"));

        // a tap ends that session by a click and the menu opens in a new one; closing the menu sends both
        button.performClick();
        // openAndClose takes the next started activity, so the tap must have started the main
        // menu.
        openAndClose();
        assertTrue(until(() -> sent() == 2));
        // The failed impression session is sent again, now marked as clicked, together with the
        // menu's session: two entries in one payload.
        assertEquals(2, sent(1).length());
        assertEquals("LOY_ICON_IMPR", sent(1).getJSONObject(0).getString("type"));
        assertTrue(sent(1).getJSONObject(0).getBoolean("click"));
        assertEquals("click", sent(1).getJSONObject(1).getString("source"));
        assertEquals("LOY_ICON_CLICK LOY_VIEW_IMPR:Home LOY_VIEW_CLOSE:Home", events(sent(1).getJSONObject(1)));
        // The saved copy is removed only after a send succeeds. The first send failed, so it had
        // kept the session.
        assertTrue(until(() -> syrira.sSessionHandler.getString("analytics") == null));

        // the sent sessions are gone: the next menu sends only its own
        syrira.showLoyaltyView("shop");
        openAndClose();
        assertTrue(until(() -> sent() == 3));
        // The second payload was accepted, so only the new menu's session is sent.
        assertEquals(1, sent(2).length());
        assertEquals("shop", sent(2).getJSONObject(0).getString("referrer"));
        assertEquals("LOY_VIEW_OPEN LOY_VIEW_IMPR:Home LOY_VIEW_CLOSE:Home", events(sent(2).getJSONObject(0)));
    }

    @Test
    public void aSessionTrackedWhileASendIsInFlightIsKept() throws Exception {
        start();
        // the icon's impression is sent, and the menu opened before the answer is handled
        syrira.trackLoyIconDisplay("shop");
        syrira.showLoyaltyView("home");
        // the answer clears the sent session only: the menu's stays, saved too
        assertTrue(until(() -> String.valueOf(syrira.sSessionHandler.getString("analytics")).contains("\"home\"")));
        openAndClose();
        assertTrue(until(() -> sent() == 2));
        // The first answer removed only the icon session. The menu's session is the only one left
        // to send.
        assertEquals(1, sent(1).length());
        assertEquals("home", sent(1).getJSONObject(0).getString("referrer"));
        assertEquals("LOY_VIEW_OPEN LOY_VIEW_IMPR:Home LOY_VIEW_CLOSE:Home", events(sent(1).getJSONObject(0)));
    }

    @Test
    public void nothingIsTrackedWhenTheStartReplyDisablesAnalytics() throws Exception {
        // The start reply is edited before start(), because the analytics switch is read from that
        // reply.
        host.backend.start.getJSONObject("loyalty").getJSONObject("analytics").put("enabled", false);
        start();
        syrira.showLoyaltyView("shop");
        openAndClose();
        // There is no event to wait on when nothing should happen, so the test gives any stray
        // send time to show up first.
        Thread.sleep(200);
        assertTrue(SessionManager.getInstance().sessions.isEmpty());
        assertNull(syrira.sSessionHandler.getString("analytics"));
        assertEquals(0, sent());
    }

    private void start() {
        syrira = host.start("token-1", "alice");
        // Tracking before the start reply is handled would run without the reply's analytics
        // settings.
        assertTrue(until(() -> host.calls.contains("onSessionStarted")));
    }

    /** The system's part: the started menu is created and shown; then the player closes it and it is destroyed. */
    private void openAndClose() {
        // This takes the intent off the queue, so each call needs a fresh start. It returns null
        // when nothing was started.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class, intent).setup();
        controller.get().findViewById(R.id.toolbar_close_button).performClick();
        assertTrue(controller.get().isFinishing());
        // Robolectric does not act on finish(): the rest of the lifecycle is driven here so the
        // close is tracked.
        controller.pause().stop().destroy();
    }

    /** How many payloads the backend got at sdk/analytics, failed ones too. */
    private int sent() {
        return host.backend.requests("sdk/analytics").size();
    }

    private JSONArray sent(int index) throws Exception {
        // Index is the order of arrival, counting failed requests too.
        return new JSONArray(host.backend.requests("sdk/analytics").get(index).body);
    }

    /** A session's events as "type" or "type:page". */
    private static String events(JSONObject session) throws Exception {
        List<String> events = new ArrayList<>();
        JSONArray array = session.getJSONArray("events");
        for (int i = 0; i < array.length(); i++) {
            JSONObject event = array.getJSONObject(i);
            // Only events that have a page get the ":page" suffix.
            events.add(event.getString("type") + (event.has("page") ? ":" + event.getString("page") : ""));
        }
        return String.join(" ", events);
    }
}
