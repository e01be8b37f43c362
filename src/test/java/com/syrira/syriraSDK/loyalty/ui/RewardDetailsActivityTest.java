/*
 * Drives RewardDetailsActivity under Robolectric against the scripted loyalty backend that
 * LoyaltyScreens runs, and checks the reward list, the redeem dialog and the points label. Before
 * each test, setUp builds the activity for group1 with 150 points and waits until four rows are
 * bound, so every test starts with the list laid out. A confirmed claim is handed to the game as
 * an entry in screens.granted. The test then answers it through Syrira.redemptionIsCompleted to
 * bring up the success or failure dialog. The helpers tap a row's button and read each row back as
 * text, judging its enabled state by the button's style object.
 */
package com.syrira.syriraSDK.loyalty.ui;

import static com.syrira.syriraSDK.loyalty.ui.LoyaltyScreens.dialog;
import static com.syrira.syriraSDK.loyalty.ui.LoyaltyScreens.dialogTexts;
import static com.syrira.syriraSDK.loyalty.ui.LoyaltyScreens.field;
import static com.syrira.syriraSDK.loyalty.ui.LoyaltyScreens.text;
import static com.syrira.syriraSDK.SdkHost.recreate;
import static com.syrira.syriraSDK.SdkHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.syrira.syriraSDK.R;
import com.syrira.syriraSDK.Syrira;
import com.syrira.syriraSDK.loyalty.LoyaltyManager;
import com.syrira.syriraSDK.loyalty.ui.rewarddetails.RewardDetailsActivity;
import com.syrira.syriraSDK.network.request.NetworkResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Spending points on reward group group1 (rewards r1..r4 priced 50, 400, 200, 1000) with the player's 150 points. */
@RunWith(RobolectricTestRunner.class)
public class RewardDetailsActivityTest {
    /**
     * Started in setUp and stopped in tearDown; it gives access to the host, its backend's
     * recorded events and the grants the game received.
     */
    private final LoyaltyScreens screens = new LoyaltyScreens();
    private ActivityController<RewardDetailsActivity> controller;
    private RewardDetailsActivity activity;

    @Before
    public void setUp() throws Exception {
        screens.start();
        // The intent carries the group id and the player's points; setup() takes the activity
        // through create, start and resume.
        controller = Robolectric.buildActivity(RewardDetailsActivity.class,
                RewardDetailsActivity.createIntent(RuntimeEnvironment.getApplication(), "group1", 150)).setup();
        activity = controller.get();
        // Rows bind only once the group's rewards are loaded, and tap(row) needs their view
        // holders, so every test waits here; until reports success as a boolean, hence assertTrue.
        assertTrue(until(() -> rows().size() == 4));
    }

    @After
    public void tearDown() throws Exception {
        screens.stop();
    }

    @Test
    public void showsTheGroupThePointsAndThePricesAffordableOnesEnabled() {
        assertEquals("Coins", text(activity.findViewById(R.id.title_text_view)));
        assertEquals("You have 150 points", text(activity.findViewById(R.id.points_textView)));
        // Only r1's 50 is within the 150 points; 400, 200 and 1000 are above it, and 1000 is shown
        // with a grouping separator.
        assertEquals(Arrays.asList("100 coins: 50 points, enabled", "500 coins: 400 points, disabled",
                "1000 coins: 200 points, disabled", "2000 coins: 1,000 points, disabled"), rows());
    }

    @Test
    public void aConfirmedRewardIsClaimedThroughTheGameAndThePointsDrop() {
        tap(0);
        assertTrue(until(() -> dialogTexts(activity).equals(Arrays.asList("100 coins", "Get 100 coins"))));
        assertEquals("Yes", text(dialog(activity).okButton));
        assertTrue(until(() -> dialog(activity).isVisible()));
        dialog(activity).okButton.performClick();
        // The click switches the dialog into claiming: the OK button is hidden and the loader
        // shown until the game answers.
        assertTrue(dialog(activity).isClaiming);
        assertEquals(View.INVISIBLE, dialog(activity).okButton.getVisibility());
        assertEquals(View.VISIBLE, dialog(activity).loader.getVisibility());

        // The claim reaches the game as exactly one grant, which the test completes on the game's
        // behalf.
        assertTrue(until(() -> screens.granted.size() == 1));
        Syrira.getInstance().redemptionIsCompleted(true, screens.granted.get(0));
        assertTrue(until(() -> dialogTexts(activity).equals(Arrays.asList("Success", "Your reward has been claimed."))));
        dialog(activity).okButton.performClick();
        // After the success dialog is dismissed, the label drops by r1's price: 150 - 50 = 100.
        assertTrue(until(() -> text(activity.findViewById(R.id.points_textView)).equals("You have 100 points")));
    }

    @Test
    public void aFailedRedemptionShowsTheError() {
        tap(0);
        assertTrue(until(() -> dialog(activity) != null));
        dialog(activity).okButton.performClick();
        assertTrue(until(() -> screens.granted.size() == 1));
        Syrira.getInstance().redemptionIsCompleted(false, screens.granted.get(0));
        assertTrue(until(() -> dialogTexts(activity).equals(Arrays.asList("Reward unavailable", "This reward could not be claimed."))));
    }

    @Test
    public void aRewardPricedAboveThePointsCannotBeClaimed() throws Exception {
        // Row 2 is r3 at 200, above the 150 points, so its tap must not start a confirmation; row
        // 0 (r1) then does.
        tap(2);
        tap(0);
        assertTrue(until(() -> dialog(activity) != null));
        // only r1 was asked for its confirmation
        int asked = 0;
        // Only detail queries whose payload documentType is REWARD are counted, so other detail
        // queries do not change the total.
        for (JSONObject event : screens.host.backend.events("WP_DETAIL_VIEW_QUERY")) {
            if (event.getJSONObject("payload").getString("documentType").equals("REWARD")) asked++;
        }
        assertEquals(1, asked);
        assertEquals(Arrays.asList("100 coins", "Get 100 coins"), dialogTexts(activity));
    }

    @Test
    public void theConfirmationOfARewardWithoutIconShowsItsTexts() throws Exception {
        // A reward built by hand with no icon; the description's $$REWARD_AMOUNT$$ placeholder is
        // filled from amount, giving "Get 100 coins".
        activity.showRedeemDialog(new JSONObject("{amount: 100, assets: {detailView: {title: {type: 'text', text: {en_US: '100 coins'}},"
                + " description: {type: 'text', text: {en_US: 'Get $$REWARD_AMOUNT$$ coins'}}}}}"));
        assertTrue(until(() -> dialogTexts(activity).equals(Arrays.asList("100 coins", "Get 100 coins"))));
        assertEquals("Yes", text(dialog(activity).okButton));
    }

    @Test
    public void theRedeemDialogShowsTheTextsOfEachResult() {
        // Each row holds a status code, an error body, the expected title and the expected
        // description: 2000 gives the achievement success text, a 400 whose body is JSON shows its
        // en_US texts, and a body that is not JSON falls back to the generic error.
        String[][] results = {
                {"555", "", "Server error", "The server could not be reached. Please try again later."},
                {"105", "", "No internet connection", "Please check your connection and try again."},
                {"2000", "", "Success", "Your achievement reward has been collected."},
                {"400", "{\"title\": {\"en_US\": \"Sold out\"}, \"description\": {\"en_US\": \"Come back tomorrow\"}}", "Sold out", "Come back tomorrow"},
                {"400", "not json", "Error", "Something went wrong. Please try again later."},
        };
        // The texts taken from a JSON error body are chosen by this locale, so the Sold out row
        // depends on it being en_US.
        assertEquals("en_US", LoyaltyManager.getInstance().getLoyaltyLocale());
        for (String[] result : results) {
            NetworkResponse response = new NetworkResponse(Integer.parseInt(result[0]), null);
            response.error = result[1];
            activity.showFragment(response);
            // The failure message names the code and body, so a failing row can be told apart from
            // the others.
            assertTrue(result[0] + " " + result[1], until(() -> dialogTexts(activity).equals(Arrays.asList(result[2], result[3]))));
            assertEquals("OK", text(dialog(activity).okButton));
            // Closed so that each row starts with no result dialog left open.
            dialog(activity).dismiss();
        }
    }

    @Test
    public void recreatedWithoutTheThemesLoyaltySectionTheScreenCloses() throws Exception {
        activity.showRedeemDialog(new JSONObject("{amount: 100, assets: {detailView: {title: {type: 'text', text: {en_US: '100 coins'}},"
                + " description: {type: 'text', text: {en_US: 'Get $$REWARD_AMOUNT$$ coins'}}}}}"));
        assertTrue(until(() -> dialog(activity) != null));   // the retained dialog is shown again
        LoyaltyManager.getInstance().theme.setThemeObject(new JSONObject());   // a later session's theme without it
        assertTrue(recreate(controller).isFinishing());   // its view model still holds the group
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so only rows
     * bound in the view can be tapped.
     */
    private void tap(int row) {
        ((RecyclerView) activity.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(row).itemView
                .findViewById(R.id.CButton).performClick();
    }

    /** Each row as "title: price button, enabled or disabled" (the button takes the theme's enabled or disabled title style). */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        RecyclerView recycler = activity.findViewById(R.id.recycler_view);
        // Rows are compared by identity (==) with this object, so a row counts as enabled only
        // when its button holds the theme's enabled title style itself.
        Object enabled = LoyaltyManager.getInstance().theme.getLoyalty().getButtons().getEnabledButton().getTitle().getStyle();
        // Only attached children are read, and a missing recycler gives an empty list; this is why
        // setUp waits for four rows.
        for (int i = 0; recycler != null && i < recycler.getChildCount(); i++) {
            View button = recycler.getChildAt(i).findViewById(R.id.CButton);
            // The style sits two levels deep, in the style field of the button's style field.
            rows.add(text(recycler.getChildAt(i).findViewById(R.id.reward_title)) + ": " + text(button) + ", "
                    + (field(field(button, "style"), "style") == enabled ? "enabled" : "disabled"));
        }
        return rows;
    }
}
