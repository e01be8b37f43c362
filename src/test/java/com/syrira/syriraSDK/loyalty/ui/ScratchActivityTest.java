package com.syrira.syriraSDK.loyalty.ui;

import static com.syrira.syriraSDK.loyalty.ui.Screens.dialog;
import static com.syrira.syriraSDK.loyalty.ui.Screens.idle;
import static com.syrira.syriraSDK.loyalty.ui.Screens.tap;
import static com.syrira.syriraSDK.loyalty.ui.Screens.text;
import static com.syrira.syriraSDK.loyalty.ui.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.syrira.syriraSDK.R;
import com.syrira.syriraSDK.SdkHost;
import com.syrira.syriraSDK.Syrira;
import com.syrira.syriraSDK.loyalty.ui.scratch.ScratchActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScratchActivityTest {
    private SdkHost host;
    private ScratchActivity activity;

    @Before
    public void setUp() throws Exception {
        host = Screens.session();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void theCardShowsItsTitleAndDescriptionAndTheGridComesAfterItsAnimation() {
        open();
        assertEquals("Scratch & win", text(activity.findViewById(R.id.title_text_view)));
        assertEquals("Pick a card", text(view(R.id.description_text)));
        assertEquals(View.GONE, view(R.id.scratch_view).getVisibility());

        tap(view(R.id.scratchImageCard));
        idle(1000);
        assertEquals(View.VISIBLE, view(R.id.scratch_view).getVisibility());
        assertEquals(0f, view(R.id.scratchImageCard).getAlpha(), 0.01f);
        assertEquals("Scratch 3 alike", text(view(R.id.description_text)));
    }

    @Test
    public void aWinningGridIsClaimedThroughTheScratchRedemptionAndOkFinishes() {
        open();
        scratch();
        assertEquals("You won!", text(view(R.id.description_text)));
        assertEquals(View.VISIBLE, view(R.id.WPTextResizedButton2).getVisibility());
        assertEquals(View.GONE, view(R.id.close_button).getVisibility());

        tap(view(R.id.WPTextResizedButton2));
        assertTrue(until(() -> dialog(activity) != null));
        assertEquals("Success", text(dialog(activity).getView().findViewById(R.id.title_text_view)));
        assertEquals(1, host.backend.requests("sdk/v2/rewards/sr1/start").size());
        assertTrue(host.backend.user(Syrira.getInstance().sSessionHandler.getString("syrira_id")).claimed.contains("sr1"));
        assertFalse(activity.isFinishing());
        tap(dialog(activity).okButton);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRewardOfPointsCompletedAtOnceShowsTheSuccessDialog() throws Exception {
        host.backend.scratch().getJSONObject("reward").put("sku", "points");
        open();
        scratch();
        tap(view(R.id.WPTextResizedButton2));
        assertTrue(until(() -> dialog(activity) != null));
        assertEquals("Your reward has been claimed.", text(dialog(activity).getView().findViewById(R.id.description_text_view)));
        assertTrue(host.backend.requests("sdk/v2/redemptions/red1000/complete").isEmpty());
    }

    @Test
    public void aLosingGridShowsTheLoseTextAndCompletesTheScratch() throws Exception {
        JSONArray icons = host.backend.scratch().getJSONArray("gridIcons");
        for (int i = 0; i < icons.length(); i++) icons.getJSONObject(i).put("count", 2);
        open();
        scratch();
        assertEquals("Try again tomorrow", text(view(R.id.description_text)));
        assertTrue(until(() -> host.backend.events("WP_TACTIC_STATUS_UPDATE_COMMAND").size() == 1));
        JSONObject payload = host.backend.events("WP_TACTIC_STATUS_UPDATE_COMMAND").get(0).getJSONObject("payload");
        assertEquals("scratch1", payload.getString("offerId"));
        assertEquals("completed", payload.getString("status"));
    }

    /** Opens the scratch of offer scratch1, as its tile does, and waits for the card. */
    private void open() {
        activity = Screens.open(ScratchActivity.class, ScratchActivity.createIntent(RuntimeEnvironment.getApplication(), "scratch1"));
        ImageView card = activity.findViewById(R.id.scratchImageCard);
        assertTrue(until(() -> card.getVisibility() == View.VISIBLE && card.getDrawable() != null));
    }

    /** Picks the card and scratches all over the grid in one stroke. */
    private void scratch() {
        tap(view(R.id.scratchImageCard));
        assertTrue(until(() -> view(R.id.scratchImageCard).getAlpha() == 0));
        View grid = view(R.id.scratch_view);
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        for (int y = 0; y <= grid.getHeight(); y += 20) {
            for (int x = 0; x <= grid.getWidth(); x += 20) {
                grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
            }
        }
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle(20);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }
}
