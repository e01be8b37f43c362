package com.syrira.syriraSDK.loyalty.ui;

import static com.syrira.syriraSDK.loyalty.ui.Screens.dialog;
import static com.syrira.syriraSDK.loyalty.ui.Screens.field;
import static com.syrira.syriraSDK.loyalty.ui.Screens.tap;
import static com.syrira.syriraSDK.loyalty.ui.Screens.text;
import static com.syrira.syriraSDK.loyalty.ui.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.syrira.syriraSDK.R;
import com.syrira.syriraSDK.SdkHost;
import com.syrira.syriraSDK.Syrira;
import com.syrira.syriraSDK.loyalty.base.wrappers.Indicator;
import com.syrira.syriraSDK.loyalty.ui.quest.QuestDetailsActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuestDetailsActivityTest {
    private SdkHost host;
    private QuestDetailsActivity activity;

    @Before
    public void setUp() throws Exception {
        host = Screens.session();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void theScreenShowsTheGroupAndItsRewardsWithTheirStates() throws Exception {
        open();
        assertEquals("Group 1", text(activity.findViewById(R.id.title_text_view)));
        View header = row(0);
        assertEquals("2 steps", text(header.findViewById(R.id.quest_group_title)));
        assertEquals("Win 250 coins", text(header.findViewById(R.id.quest_group_amount)));
        assertTrue(until(() -> field(header.findViewById(R.id.quest_group_image), "bitmaps") != null));

        View reward = row(1);
        assertEquals("250 coins", text(reward.findViewById(R.id.reward_title)));
        assertEquals("Win 250 coins", text(reward.findViewById(R.id.reward_description)));
        assertEquals("active", state());
        assertEquals(View.GONE, reward.findViewById(R.id.CButton).getVisibility());
    }

    @Test
    public void claimingAnUnlockedRewardRedeemsItAndReloadsOnceTheGameCompletesIt() throws Exception {
        group().put("status", "completed");
        open();
        View claim = row(1).findViewById(R.id.CButton);
        assertEquals(View.VISIBLE, claim.getVisibility());
        tap(claim);
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.dotLoading1).getVisibility());

        assertTrue(until(() -> dialog(activity) != null));
        assertEquals("Success", text(dialog(activity).getView().findViewById(R.id.title_text_view)));
        assertEquals(1, host.backend.requests("sdk/v2/rewards/qr1/start").size());
        assertTrue(host.backend.user(Syrira.getInstance().sSessionHandler.getString("syrira_id")).claimed.contains("qr1"));

        tap(dialog(activity).okButton);
        assertTrue(until(() -> "claimed".equals(state())));
        assertEquals(2, host.backend.events("WP_LOY_QUESTGROUPS_QUERY").size());
        assertEquals(View.GONE, row(1).findViewById(R.id.CButton).getVisibility());
    }

    @Test
    public void aRedemptionCompletedAtOnceShowsThePointsDialog() throws Exception {
        group().put("status", "completed").getJSONObject("reward").put("sku", "points");
        open();
        tap(row(1).findViewById(R.id.CButton));
        assertTrue(until(() -> dialog(activity) != null));
        assertEquals("Your reward has been claimed.", text(dialog(activity).getView().findViewById(R.id.description_text_view)));
        assertTrue(host.backend.user(Syrira.getInstance().sSessionHandler.getString("syrira_id")).claimed.contains("qr1"));
    }

    private JSONObject group() throws Exception {
        return host.backend.quest().getJSONArray("currentQuestGroup").getJSONObject(0);
    }

    /** Opens the quest quest1 at its first step, as the featured area does, and waits for its rows. */
    private void open() {
        activity = Screens.open(QuestDetailsActivity.class, QuestDetailsActivity.createIntent(RuntimeEnvironment.getApplication(), "quest1", 0));
        assertTrue(until(() -> row(1) != null));
    }

    /** The state the reward row's step indicator shows, or null while the list reloads. */
    private String state() {
        return row(1) == null ? null : ((Indicator) row(1).findViewById(R.id.quest_indicator)).state;
    }

    /** The list's row at position (the group first, then its rewards), or null. */
    private View row(int position) {
        RecyclerView.ViewHolder holder = ((RecyclerView) activity.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }
}
