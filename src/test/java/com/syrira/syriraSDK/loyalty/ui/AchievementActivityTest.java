/*
 * Drives the achievements screen of offer ach1 under Robolectric, opened with reward group group1,
 * and reads its recycler back as "title: state" strings through rows(). Each test first starts a
 * session through LoyaltyScreens in setUp and then calls open(), which waits until three rows are
 * bound, so test bodies can read rows at once. Claims go through claim(), and the game's answer is
 * played back with Syrira.redemptionIsCompleted, using the id that the registered redeem callback
 * collected in screens.granted. Theme tests edit the backend's start payload, push it into
 * LoyaltyManager's theme and reopen the screen.
 */
package com.syrira.syriraSDK.loyalty.ui;

import static com.syrira.syriraSDK.loyalty.ui.LoyaltyScreens.dialogTexts;
import static com.syrira.syriraSDK.loyalty.ui.LoyaltyScreens.field;
import static com.syrira.syriraSDK.loyalty.ui.LoyaltyScreens.text;
import static com.syrira.syriraSDK.SdkHost.recreate;
import static com.syrira.syriraSDK.SdkHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.syrira.syriraSDK.R;
import com.syrira.syriraSDK.Syrira;
import com.syrira.syriraSDK.loyalty.LoyaltyManager;
import com.syrira.syriraSDK.loyalty.base.wrappers.AnimatedImageView;
import com.syrira.syriraSDK.loyalty.base.wrappers.WPTextResizedButton;
import com.syrira.syriraSDK.loyalty.model.loyalty.Reward;
import com.syrira.syriraSDK.loyalty.ui.achievement.AchievementActivity;
import com.syrira.syriraSDK.loyalty.ui.achievement.AchievementAdapter;
import com.syrira.syriraSDK.loyalty.ui.achievement.AchievementViewModel;
import com.syrira.syriraSDK.loyalty.ui.dialog.RedeemDialog;
import com.syrira.syriraSDK.utils.json.JsonMapper;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The achievements screen of offer ach1 (reward group group1) against the backend stand-in; the player has 150 points. */
@RunWith(RobolectricTestRunner.class)
public class AchievementActivityTest {
    /**
     * Owns the session and the list of redemption ids the game was asked to grant; tests read
     * granted to know a claim reached the game.
     */
    private final LoyaltyScreens screens = new LoyaltyScreens();
    /**
     * Kept alongside the activity so the recreate test can rebuild the same screen through its
     * controller.
     */
    private ActivityController<AchievementActivity> controller;
    private AchievementActivity activity;

    @Before
    public void setUp() throws Exception {
        // Must run before open(), because the screen needs a started session and a loaded theme.
        screens.start();
        // Every test begins with the list loaded, since open() blocks until three rows are bound.
        open();
    }

    @After
    public void tearDown() throws Exception {
        screens.stop();
    }

    @Test
    public void showsTheTitleAndTheRewardsByProgressAndTheClaimedOnesInHistory() {
        // The title text comes from the offer's info view, read through the text field that
        // LoyaltyScreens.text uses.
        assertEquals("Collector", text(activity.findViewById(R.id.title_text_view)));
        // r1 can be claimed, r3 has no progress yet (locked icon), r4 is a quarter done
        assertEquals(Arrays.asList("100 coins: Claim", "1000 coins: locked", "2000 coins: 25%"), rows());
        ((TabLayout) activity.findViewById(R.id.tablayout)).getTabAt(1).select();
        // Switching tabs rebinds the list asynchronously, so the history rows are polled for
        // rather than asserted at once.
        assertTrue(until(() -> rows().equals(Collections.singletonList("500 coins: claimed"))));
    }

    @Test
    public void claimingARewardRedeemsItThroughTheGameAndMovesItToHistory() {
        // Row 0 is the claimable "100 coins" reward.
        claim(0);
        // The redeem callback records a redemption id only once the claim has started, so one
        // entry means the game was asked once.
        assertTrue(until(() -> screens.granted.size() == 1));
        // requests() filters by path, so get(0) is the first start call for r1.
        assertEquals("sdk/v2/rewards/r1/start", screens.host.backend.requests("sdk/v2/rewards/r1/start").get(0).path);
        // Answers as the game would; true reports that the grant succeeded.
        Syrira.getInstance().redemptionIsCompleted(true, screens.granted.get(0));
        assertTrue(until(() -> dialogTexts(activity).equals(Arrays.asList("Success", "Your reward has been claimed."))));

        // Dismissing the success dialog is what refreshes the list, so the claimed row leaves the
        // progress tab.
        LoyaltyScreens.dialog(activity).okButton.performClick();
        assertTrue(until(() -> rows().equals(Arrays.asList("1000 coins: locked", "2000 coins: 25%"))));
        ((TabLayout) activity.findViewById(R.id.tablayout)).getTabAt(1).select();
        // The history tab now lists the newly claimed reward ahead of the one claimed before.
        assertTrue(until(() -> rows().equals(Arrays.asList("100 coins: claimed", "500 coins: claimed"))));
    }

    @Test
    public void aFailedRedemptionShowsTheRewardError() {
        claim(0);
        assertTrue(until(() -> screens.granted.size() == 1));
        // Reporting failure must lead to the error dialog instead of the success one.
        Syrira.getInstance().redemptionIsCompleted(false, screens.granted.get(0));
        assertTrue(until(() -> dialogTexts(activity).equals(Arrays.asList("Reward unavailable", "This reward could not be claimed."))));
    }

    @Test
    public void aLockedRewardCannotBeClaimed() {
        // Row 1 is locked; its first child may have no listener, so claim() falls back to the
        // holder's own onClick.
        claim(1);
        // no claim started: the claiming state is never set
        assertEquals(null, new ViewModelProvider(activity).get(AchievementViewModel.class).claiming.getValue());
    }

    @Test
    public void aPopupThemeWithOneHeaderIconAndNoTitleStyleOrWithoutHeaderShowsTheScreen() throws Exception {
        // The theme is edited in place and pushed into LoyaltyManager, so each later open() reads
        // the changed object.
        JSONObject theme = screens.host.backend.start.getJSONObject("loyalty").getJSONObject("theme");
        JSONObject popup = theme.getJSONObject("loyalty").getJSONObject("popup");
        popup.getJSONObject("header").remove("rightIcon");
        popup.getJSONObject("header").remove("title");
        // Only screens opened after this call see the change, which is why open() follows.
        LoyaltyManager.getInstance().theme.setThemeObject(theme);
        open();
        assertEquals("NoTitle", text(activity.findViewById(R.id.title_text_view)));
        // The left header icon's bitmap loads asynchronously and is polled for; the right one,
        // removed from the theme, stays null.
        assertTrue(until(() -> field(activity.findViewById(R.id.imageViewLeft), "firstBitmap") != null));
        assertEquals(null, field(activity.findViewById(R.id.imageViewRight), "firstBitmap"));

        // Second case: the popup has no header section at all.
        popup.remove("header");
        LoyaltyManager.getInstance().theme.setThemeObject(theme);
        open();
        assertEquals("NoTitle", text(activity.findViewById(R.id.title_text_view)));
        // The redeem dialog is shown by hand to check that it also builds under this theme; its OK
        // button must still carry its label.
        activity.getSupportFragmentManager().beginTransaction().add(RedeemDialog.newInstance("hh1"), null).commit();
        assertTrue(until(() -> LoyaltyScreens.dialog(activity) != null && "OK".equals(text(LoyaltyScreens.dialog(activity).okButton))));
    }

    @Test
    public void anUnreadableDetailViewLeavesTheDefaultTitleOverTheRewards() throws Exception {
        // Sets ach1's info view title to a plain string rather than a text object, so the screen
        // keeps its default "Achievements" title.
        JSONArray tactics = screens.host.backend.loyalty.getJSONArray("tactics");
        for (int i = 0; i < tactics.length(); i++) {
            JSONObject offer = tactics.getJSONObject(i);
            if (offer.getString("id").equals("ach1")) offer.getJSONObject("assets").getJSONObject("infoView").put("title", "Collector");
        }
        open();
        assertEquals("Achievements", text(activity.findViewById(R.id.title_text_view)));
    }

    @Test
    public void anUpdateTakesRewardsWithoutDescriptionOrProgressOrAnIconForTheLocale() throws Exception {
        // The adapter of the open screen; submitList replaces its rows asynchronously, hence the
        // poll on rows().
        AchievementAdapter adapter = (AchievementAdapter) recycler().getAdapter();
        // Each pair is a reward status and the state column it should give: "locked" shows the
        // lock icon and "unlocked" shows the Claim button.
        for (String[] status : new String[][]{{"locked", "locked"}, {"unlocked", "Claim"}}) {
            List<Reward> rewards = new ArrayList<>();
            // n1 has no description, no accumulators and an icon only for fr_FR; n2 has an empty
            // accumulators list and an en_US icon.
            for (String reward : new String[]{
                    "{id: 'n1', status: '" + status[0] + "', assets: {infoView: {title: {type: 'text', text: {en_US: 'Five'}},"
                            + " icon: {type: 'image', url: {fr_FR: ['images/coins.png']}}}}}",
                    "{id: 'n2', status: 'locked', accumulators: [], assets: {infoView: {title: {type: 'text', text: {en_US: 'Six'}},"
                            + " description: {type: 'text', text: {en_US: 'Soon'}}, icon: {type: 'image', url: {en_US: ['images/coins.png']}}}}}"}) {
                rewards.add(JsonMapper.fromJson(Reward.class, new JSONObject(reward)));
            }
            adapter.submitList(rewards);
            assertTrue(until(() -> rows().equals(Arrays.asList("Five: " + status[1], "Six: locked"))));
        }
    }

    @Test
    public void recreatedWithoutTheThemesLoyaltySectionTheScreenCloses() throws Exception {
        LoyaltyManager.getInstance().theme.setThemeObject(new JSONObject());   // a later session's theme without it
        assertTrue(recreate(controller).isFinishing());   // its view model still holds the header and rewards
    }

    private void open() {
        // setup() takes the activity through create, start and resume, with the offer id and a
        // one-item group list in its intent.
        controller = Robolectric.buildActivity(AchievementActivity.class, AchievementActivity.newIntent(RuntimeEnvironment.getApplication(),
                "ach1", new ArrayList<>(Collections.singletonList("group1")))).setup();
        activity = controller.get();
        // Three bound rows mean the offer's rewards arrived; reopening also replaces both the
        // controller and activity fields.
        assertTrue(until(() -> rows().size() == 3));
    }

    /** Taps the row's button (its holder's click, for a row that shows none). */
    private void claim(int row) {
        // Runs the main looper's clock on by a second first, so tasks it has scheduled within that
        // time run before the tap.
        LoyaltyScreens.later(1000);
        // The row must already be laid out, since findViewHolderForAdapterPosition returns null
        // for an unbound position.
        RecyclerView.ViewHolder holder = recycler().findViewHolderForAdapterPosition(row);
        View button = ((ViewGroup) holder.itemView.findViewById(R.id.view_button)).getChildAt(0);
        // A button without a listener is routed to the holder's onClick, so the holder must
        // implement View.OnClickListener.
        if (button.hasOnClickListeners()) button.performClick();
        else ((View.OnClickListener) holder).onClick(button);
    }

    private RecyclerView recycler() {
        return activity.findViewById(R.id.recycler_view);
    }

    /** Each row as "title: state" (the claim button's text, "locked", or "claimed" for a row with the tick). */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        RecyclerView recycler = recycler();
        // Returns an empty list before the recycler or its adapter exists, so polls through
        // until() keep waiting instead of throwing.
        if (recycler == null || recycler.getAdapter() == null) return rows;
        // Only attached children are read, so rows() reflects what is laid out on screen, in
        // screen order.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            // A row without the view_button container counts as "claimed"; a first child that is
            // neither button nor animated image gives "-".
            ViewGroup buttons = row.findViewById(R.id.view_button);
            View state = buttons == null ? null : buttons.getChildAt(0);
            rows.add(text(row.findViewById(R.id.textview_achievement_item_title)) + ": " + (buttons == null ? "claimed"
                    : state instanceof WPTextResizedButton ? text(state) : state instanceof AnimatedImageView ? "locked" : "-"));
        }
        return rows;
    }
}
