/*
 * Drives the quest details screen of quest1 under Robolectric, where list position 0 is the quest
 * group header and position 1 its reward row. Tests edit the backend's quest payload through
 * group() before open() or build(), because the screen reads it when it loads. open() waits until
 * the reward row is bound. In the claim flow the redeem callback registered by LoyaltyScreens
 * collects the redemption id, the test completes it through Syrira, and dismissing the success
 * dialog makes the screen query quest groups again and rebind the list.
 */
package com.syrira.syriraSDK.loyalty.ui;

import static com.syrira.syriraSDK.loyalty.ui.LoyaltyScreens.dialog;
import static com.syrira.syriraSDK.loyalty.ui.LoyaltyScreens.dialogTexts;
import static com.syrira.syriraSDK.loyalty.ui.LoyaltyScreens.field;
import static com.syrira.syriraSDK.loyalty.ui.LoyaltyScreens.text;
import static com.syrira.syriraSDK.SdkHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.syrira.syriraSDK.R;
import com.syrira.syriraSDK.Syrira;
import com.syrira.syriraSDK.loyalty.LoyaltyManager;
import com.syrira.syriraSDK.loyalty.base.wrappers.Indicator;
import com.syrira.syriraSDK.loyalty.ui.quest.QuestDetailsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The quest quest1 (quest.json: one group of two steps, its reward qr1) against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QuestDetailsActivityTest {
    /**
     * Session and redeem callback, plus the text and field readers used below.
     */
    private final LoyaltyScreens screens = new LoyaltyScreens();
    /**
     * Set by open() or build() in each test.
     */
    private QuestDetailsActivity activity;

    @Before
    public void setUp() throws Exception {
        screens.start();
    }

    @After
    public void tearDown() throws Exception {
        screens.stop();
    }

    @Test
    public void theScreenShowsTheGroupAndItsRewardsWithTheirStates() throws Exception {
        // Loads with the group still active, so its reward can't be claimed.
        open();
        assertEquals("Group 1", text(activity.findViewById(R.id.title_text_view)));
        View header = row(0);
        assertEquals("2 steps", text(header.findViewById(R.id.quest_group_title)));
        assertEquals("Win 250 coins", text(header.findViewById(R.id.quest_group_amount)));
        // The group image's bitmaps load asynchronously, so they are polled for.
        assertTrue(until(() -> field(header.findViewById(R.id.quest_group_image), "bitmaps") != null));

        View reward = row(1);
        assertEquals("250 coins", text(reward.findViewById(R.id.reward_title)));
        assertEquals("Win 250 coins", text(reward.findViewById(R.id.reward_description)));
        // The reward's indicator follows the group's active status, and its claim button stays
        // hidden.
        assertEquals("active", state());
        assertEquals(View.GONE, reward.findViewById(R.id.CButton).getVisibility());
    }

    @Test
    public void claimingAnUnlockedRewardRedeemsItAndReloadsOnceTheGameCompletesIt() throws Exception {
        // A completed group unlocks its reward, which shows the claim button.
        group().put("status", "completed");
        open();
        View claim = row(1).findViewById(R.id.CButton);
        assertEquals(View.VISIBLE, claim.getVisibility());
        claim.performClick();
        // The loading dots appear right after the tap, before the redemption starts.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.dotLoading1).getVisibility());
        assertTrue(until(() -> screens.granted.size() == 1));
        // Exactly one start request for qr1 shows the tap started a single claim.
        assertEquals(1, screens.host.backend.requests("sdk/v2/rewards/qr1/start").size());

        Syrira.getInstance().redemptionIsCompleted(true, screens.granted.get(0));
        assertTrue(until(() -> dialogTexts(activity).equals(Arrays.asList("Success", "Your reward has been claimed."))));
        // Dismissing the dialog triggers the reload; state() is null until the reward row is bound
        // again.
        dialog(activity).okButton.performClick();
        assertTrue(until(() -> "claimed".equals(state())));
        // Two quest group queries: the first load and the reload after the dialog.
        assertEquals(2, screens.host.backend.events("WP_LOY_QUESTGROUPS_QUERY").size());
        assertEquals(View.GONE, row(1).findViewById(R.id.CButton).getVisibility());
    }

    @Test
    public void aRedemptionCompletedAtOnceShowsThePointsDialog() throws Exception {
        // With sku "points" the redemption completes without the game, so the success dialog shows
        // while granted stays empty.
        group().put("status", "completed").getJSONObject("reward").put("sku", "points");
        open();
        row(1).findViewById(R.id.CButton).performClick();
        assertTrue(until(() -> dialogTexts(activity).equals(Arrays.asList("Success", "Your reward has been claimed."))));
        assertTrue(screens.granted.isEmpty());
    }

    @Test
    public void aRewardDescriptionWithoutThePlayersLocaleIsShownEmpty() throws Exception {
        // The description is given only in fr_FR, so both the header amount and the reward
        // description come up empty.
        group().getJSONObject("reward").getJSONObject("assets").getJSONObject("infoView").getJSONObject("description")
                .put("text", new JSONObject().put("fr_FR", "Gagnez $$REWARD_AMOUNT$$ pièces"));
        open();
        assertEquals("", text(row(0).findViewById(R.id.quest_group_amount)));
        assertEquals("", text(row(1).findViewById(R.id.reward_description)));
    }

    @Test
    public void aQuestWithNoCurrentGroupShowsAnEmptyHeader() throws Exception {
        // An empty current group list leaves no reward row, so build() is used instead of open(),
        // which would wait for one.
        screens.host.backend.quest().put("currentQuestGroup", new JSONArray());
        activity = build();
        // The hidden progress bar and a bound header row together mark the load as done.
        assertTrue(until(() -> activity.findViewById(R.id.progress_bar).getVisibility() == View.GONE && row(0) != null));
        assertEquals(null, row(1));
    }

    @Test
    public void withoutTheThemesLoyaltySectionTheScreenCloses() throws Exception {
        LoyaltyManager.getInstance().theme.setThemeObject(new JSONObject());   // a later session's theme without it
        // The screen is already finishing right after setup().
        assertTrue(build().isFinishing());
    }

    private JSONObject group() throws Exception {
        // The backend's live quest object; edits made before opening are served on the next load.
        return screens.host.backend.quest().getJSONArray("currentQuestGroup").getJSONObject(0);
    }

    /** Opens the quest quest1 at its first step, as the featured area does, and waits for its rows. */
    private void open() {
        activity = build();
        // A bound reward row means the quest groups have arrived.
        assertTrue(until(() -> row(1) != null));
    }

    private static QuestDetailsActivity build() {
        // Position 0 in the intent opens the quest at its first step.
        return Robolectric.buildActivity(QuestDetailsActivity.class,
                QuestDetailsActivity.createIntent(RuntimeEnvironment.getApplication(), "quest1", 0)).setup().get();
    }

    /** The state the reward row's step indicator shows, or null while the list reloads. */
    private String state() {
        // Reads the indicator's state field; the row is null while the list is being rebound.
        return row(1) == null ? null : ((Indicator) row(1).findViewById(R.id.quest_indicator)).state;
    }

    /** The list's row at position (the group first, then its rewards), or null. */
    private View row(int position) {
        // Null when nothing is bound at that position.
        RecyclerView.ViewHolder holder = ((RecyclerView) activity.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }
}
