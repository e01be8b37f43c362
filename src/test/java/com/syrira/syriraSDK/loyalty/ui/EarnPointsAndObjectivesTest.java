/*
 * Drives the earn points screen for a reward group and the objectives screen for offer obj1 under
 * Robolectric, reading earn points rows as "title: description". setUp starts a session through
 * LoyaltyScreens, and each test opens its screen with a helper that runs the lifecycle through
 * setup(). answer() swaps the SDK's networkManager for a dynamic proxy that hands queued bodies
 * straight to the callback of the named API methods and falls through to the real RequestApi once
 * a method's queue is empty. Tests can therefore script a failed or malformed response first and
 * let the backend answer every later call.
 */
package com.syrira.syriraSDK.loyalty.ui;

import static com.syrira.syriraSDK.loyalty.ui.LoyaltyScreens.field;
import static com.syrira.syriraSDK.loyalty.ui.LoyaltyScreens.text;
import static com.syrira.syriraSDK.SdkHost.recreate;
import static com.syrira.syriraSDK.SdkHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.syrira.syriraSDK.R;
import com.syrira.syriraSDK.SdkHost;
import com.syrira.syriraSDK.Syrira;
import com.syrira.syriraSDK.api.ApiCallback;
import com.syrira.syriraSDK.loyalty.LoyaltyManager;
import com.syrira.syriraSDK.loyalty.base.LoyaltyPopupActivity;
import com.syrira.syriraSDK.loyalty.model.base.WPStyle;
import com.syrira.syriraSDK.loyalty.ui.earnpoints.EarnPointsActivity;
import com.syrira.syriraSDK.loyalty.ui.objectives.ObjectivesActivity;
import com.syrira.syriraSDK.network.request.NetworkResponse;
import com.syrira.syriraSDK.network.request.RequestApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The earn points screen of reward group group1 (items.json) and the objectives screen of offer obj1 (loyalty.json), against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EarnPointsAndObjectivesTest {
    /**
     * Starts and stops the session per test and supplies the text and field readers used in the
     * assertions.
     */
    private final LoyaltyScreens screens = new LoyaltyScreens();

    @Before
    public void setUp() throws Exception {
        screens.start();
    }

    @After
    public void tearDown() throws Exception {
        screens.stop();
    }

    @Test
    public void earnPointsShowsTheFirstGroupsTitleAndBackgroundAndARowPerWayToEarn() throws Exception {
        // the group's background is its glow, drawn in layout 2
        screens.host.backend.start.getJSONObject("loyalty").getJSONObject("theme").getJSONObject("loyalty").put("layout", 2);
        // The layout change sits in the start payload, so the session is restarted and started
        // again to pick it up.
        SdkHost.restart();
        screens.host.start("token-1", "alice");
        // Waits for the host to record two calls before the screen opens against the restarted
        // session.
        assertTrue(until(() -> screens.host.calls.size() == 2));

        EarnPointsActivity activity = earnPoints("group1").get();
        // group1 holds four rewards; rows are polled because items arrive asynchronously.
        assertTrue(until(() -> rows(activity).size() == 4));
        assertEquals("Coins", text(activity.findViewById(R.id.title_text_view)));
        // glowStyle is private, so it is read by reflection; its gradient runs from opaque white
        // to fully transparent white.
        WPStyle glow = (WPStyle) field(activity.backgroundImageView, "glowStyle");
        assertEquals(Arrays.asList("#FFFFFFFF", "#00FFFFFF"), glow.getColor().getColors());
        View background = activity.backgroundImageView;
        // Drawing into a bitmap the view's size runs the glow drawing path; no pixel is checked.
        background.draw(new Canvas(Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888)));
        // Amounts are shown with a grouping separator, so 1000 appears as "1,000".
        assertEquals(Arrays.asList("100 coins: Get 100 coins", "500 coins: Get 500 coins", "1000 coins: Get 1,000 coins",
                "2000 coins: Get 2,000 coins"), rows(activity));
        // The first items query event's first item must name the group as a REWARD_GROUP.
        JSONObject query = screens.host.backend.events("WP_LOY_ITEMS_QUERY").get(0).getJSONObject("payload").getJSONArray("items").getJSONObject(0);
        assertEquals("REWARD_GROUP", query.getString("type"));
    }

    @Test
    public void aLoadRetriedOnRotationShowsTheRowsOnceTheyArrive() {
        // Each queue holds one body: the detail view gets an empty object and the items call gets
        // text that is not JSON.
        answer("viewDetails", "{}");   // no assets
        answer("viewLoyaltyItems", "not json");
        ActivityController<EarnPointsActivity> controller = earnPoints("group1");
        // An empty viewLoyaltyItems queue means the malformed body was consumed by the first load.
        assertTrue(until(() -> answers.get("viewLoyaltyItems").isEmpty()));
        // The recreated activity loads again, and with both queues empty the proxy now forwards to
        // the backend.
        EarnPointsActivity activity = recreate(controller);   // the backend's answers this time
        assertTrue(until(() -> rows(activity).size() == 4));
        assertEquals("Coins", text(activity.findViewById(R.id.title_text_view)));
    }

    @Test
    public void aFailedDetailViewAndADescriptionWithoutThePlayersLocaleStillShowTheRows() {
        // One solid white style, reused for both the title and the description.
        String white = "\"style\": {\"color\": {\"type\": \"solid\", \"colors\": [\"#FFFFFF\"]}}";
        // "error" makes the proxy call onError with status 500, so the title stays at the default
        // "How to win points".
        answer("viewDetails", "error");
        answer("viewLoyaltyItems", "{\"items\": [{\"id\": \"group1\", \"rewards\": [{\"id\": \"r1\", \"amount\": 100, \"assets\": {\"infoView\": {"
                + "\"title\": {\"type\": \"text\", \"text\": {\"en_US\": \"100 coins\"}, " + white + "}, "
                + "\"description\": {\"type\": \"text\", \"text\": {\"fr_FR\": \"100 pièces\"}, " + white + "}}}}]}]}");
        EarnPointsActivity activity = earnPoints("group1").get();
        // The description has only an fr_FR text, so it shows empty while the en_US title still
        // shows.
        assertTrue(until(() -> rows(activity).equals(Collections.singletonList("100 coins: "))));
        assertEquals("How to win points", text(activity.findViewById(R.id.title_text_view)));
    }

    @Test
    public void aGroupTheItemsQueryDoesNotAnswerShowsTheDefaultTitle() {
        // group9 is absent from the items answer, so the screen keeps its default title and binds
        // no rows.
        EarnPointsActivity activity = earnPoints("group9").get();
        assertTrue(until(() -> "How to win points".equals(text(activity.findViewById(R.id.title_text_view)))));
        assertTrue(rows(activity).isEmpty());
    }

    @Test
    public void withoutTheThemesLoyaltySectionEarnPointsCloses() throws Exception {
        LoyaltyManager.getInstance().theme.setThemeObject(new JSONObject());   // a later session's theme without it
        // The activity is already finishing right after setup().
        assertTrue(earnPoints("group1").get().isFinishing());
    }

    @Test
    public void objectivesSendsTheItemsQueryForItsOfferAndShowsItsHeader() throws Exception {
        ObjectivesActivity activity = objectives();
        // Polled because the items query is sent after the screen opens.
        assertTrue(until(() -> screens.host.backend.events("WP_LOY_ITEMS_QUERY").size() == 1));
        JSONObject query = screens.host.backend.events("WP_LOY_ITEMS_QUERY").get(0).getJSONObject("payload").getJSONArray("items").getJSONObject(0);
        // The query carries only obj1's id and marks it as an OFFER.
        assertEquals("[\"obj1\"]", query.getJSONArray("ids").toString());
        assertEquals("OFFER", query.getString("type"));
        // the popup's background (nine slices) and its header
        assertTrue(until(() -> field(activity.backgroundImageView, "headerBitmap") != null));
    }

    @Test
    public void theCloseButtonFinishesTheScreen() {
        // closeButton belongs to the shared popup base class, so the objectives screen stands for
        // every popup screen here.
        LoyaltyPopupActivity activity = objectives();
        activity.closeButton.performClick();
        assertTrue(activity.isFinishing());
    }

    /** Opens earn points with a reward group (earn1's is group1), as the main menu's info button does. */
    private ActivityController<EarnPointsActivity> earnPoints(String group) {
        // setup() runs the lifecycle to resumed; callers then wait for rows themselves.
        return Robolectric.buildActivity(EarnPointsActivity.class, EarnPointsActivity.newIntent(RuntimeEnvironment.getApplication(),
                new ArrayList<>(Collections.singletonList(group)))).setup();
    }

    /** The bodies the next calls of the SDK's API method take in turn ("error": the request fails), before the backend's. */
    private final Map<String, Deque<String>> answers = new HashMap<>();

    /**
     * The first call installs the proxy around the networkManager in place at that moment; entries
     * are never removed from answers, so later calls only set their method's queue.
     */
    private void answer(String method, String... bodies) {
        if (answers.isEmpty()) {
            RequestApi api = Syrira.getInstance().networkManager;
            Syrira.getInstance().networkManager = (RequestApi) Proxy.newProxyInstance(RequestApi.class.getClassLoader(),
                    new Class<?>[]{RequestApi.class}, (proxy, called, args) -> {
                        // poll() returns null on an empty queue, and methods without a queue get
                        // null too, so both fall through to the real call.
                        String body = answers.containsKey(called.getName()) ? answers.get(called.getName()).poll() : null;
                        if (body == null) return called.invoke(api, args);
                        // The callback is taken to be the call's last argument.
                        ApiCallback<?> callback = (ApiCallback<?>) args[args.length - 1];
                        if (body.equals("error")) callback.onError(new NetworkResponse(500, null));
                        else callback.onSucceed(null, new NetworkResponse(200, body));
                        // Scripted calls return null in place of whatever the real method returns.
                        return null;
                    });
        }
        // Replaces any bodies left over from an earlier answer() for the same method.
        answers.put(method, new ArrayDeque<>(Arrays.asList(bodies)));
    }

    /** Opens the objectives of offer obj1, as its tile does. */
    private ObjectivesActivity objectives() {
        // setup() runs the lifecycle to resumed before the activity is returned.
        return Robolectric.buildActivity(ObjectivesActivity.class, ObjectivesActivity.createIntent(RuntimeEnvironment.getApplication(), "obj1")).setup().get();
    }

    /** Each row as "title: description". */
    private static List<String> rows(Activity activity) {
        List<String> rows = new ArrayList<>();
        RecyclerView recycler = activity.findViewById(R.id.recycler_view);
        // Only attached children are read, in screen order, with empty rows giving "title: ".
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            rows.add(text(row.findViewById(R.id.title)) + ": " + text(row.findViewById(R.id.description)));
        }
        return rows;
    }
}
