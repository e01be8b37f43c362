package com.syrira.syriraSDK.loyalty.ui;

import static com.syrira.syriraSDK.loyalty.ui.LoyaltyScreens.text;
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
import com.syrira.syriraSDK.loyalty.base.LoyaltyPopupActivity;
import com.syrira.syriraSDK.loyalty.base.wrappers.WPImageView;
import com.syrira.syriraSDK.loyalty.model.base.WPStyle;
import com.syrira.syriraSDK.loyalty.ui.earnpoints.EarnPointsActivity;
import com.syrira.syriraSDK.loyalty.ui.objectives.ObjectivesActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The earn points screen of reward group group1 (items.json) and the objectives screen of offer obj1 (loyalty.json), against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EarnPointsAndObjectivesTest {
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
        SdkHost.restart();
        screens.host.start("token-1", "alice");
        assertTrue(until(() -> screens.host.calls.size() == 2));

        EarnPointsActivity activity = earnPoints();
        assertTrue(until(() -> rows(activity).size() == 4));
        assertEquals("Coins", text(activity.findViewById(R.id.title_text_view)));
        WPStyle glow = (WPStyle) field(activity.backgroundImageView, "glowStyle");
        assertEquals(Arrays.asList("#FFFFFFFF", "#00FFFFFF"), glow.getColor().getColors());
        View background = activity.backgroundImageView;
        background.draw(new Canvas(Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals(Arrays.asList("100 coins: Get 100 coins", "500 coins: Get 500 coins", "1000 coins: Get 1,000 coins",
                "2000 coins: Get 2,000 coins"), rows(activity));
        JSONObject query = screens.host.backend.events("WP_LOY_ITEMS_QUERY").get(0).getJSONObject("payload").getJSONArray("items").getJSONObject(0);
        assertEquals("REWARD_GROUP", query.getString("type"));
    }

    @Test
    public void objectivesSendsTheItemsQueryForItsOfferAndShowsItsHeader() throws Exception {
        ObjectivesActivity activity = objectives();
        assertTrue(until(() -> screens.host.backend.events("WP_LOY_ITEMS_QUERY").size() == 1));
        JSONObject query = screens.host.backend.events("WP_LOY_ITEMS_QUERY").get(0).getJSONObject("payload").getJSONArray("items").getJSONObject(0);
        assertEquals("[\"obj1\"]", query.getJSONArray("ids").toString());
        assertEquals("OFFER", query.getString("type"));
        // the popup's background (nine slices) and its header
        assertTrue(until(() -> field(activity.backgroundImageView, "headerBitmap") != null));
    }

    @Test
    public void theCloseButtonFinishesTheScreen() {
        LoyaltyPopupActivity activity = objectives();
        activity.closeButton.performClick();
        assertTrue(activity.isFinishing());
    }

    /** Opens earn points with the how-to offer earn1's reward groups, as the main menu's info button does. */
    private EarnPointsActivity earnPoints() {
        return Robolectric.buildActivity(EarnPointsActivity.class, EarnPointsActivity.newIntent(RuntimeEnvironment.getApplication(),
                new ArrayList<>(Collections.singletonList("group1")))).setup().get();
    }

    /** Opens the objectives of offer obj1, as its tile does. */
    private ObjectivesActivity objectives() {
        return Robolectric.buildActivity(ObjectivesActivity.class, ObjectivesActivity.createIntent(RuntimeEnvironment.getApplication(), "obj1")).setup().get();
    }

    /** Each row as "title: description". */
    private static List<String> rows(Activity activity) {
        List<String> rows = new ArrayList<>();
        RecyclerView recycler = activity.findViewById(R.id.recycler_view);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            rows.add(text(row.findViewById(R.id.title)) + ": " + text(row.findViewById(R.id.description)));
        }
        return rows;
    }

    private static Object field(WPImageView view, String name) {
        try {
            Field field = WPImageView.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
