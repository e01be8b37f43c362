/*
 * Runs ScratchActivity for offer scratch1 under Robolectric and follows one card from its closed
 * state to a win or a loss. Tests that change backend.scratch() do so before open(), so the
 * activity reads the changed reply. The helpers must be called in order: open() waits for the
 * card, pick() taps it until the grid fades in, and scratch() strokes across that grid. A winning
 * grid is claimed with the claim button, handed to the game and completed by the test, except that
 * a points reward completes at once; a losing grid reports the offer completed through a status
 * event.
 */
package com.syrira.syriraSDK.loyalty.ui;

import static com.syrira.syriraSDK.loyalty.ui.LoyaltyScreens.dialog;
import static com.syrira.syriraSDK.loyalty.ui.LoyaltyScreens.dialogTexts;
import static com.syrira.syriraSDK.loyalty.ui.LoyaltyScreens.later;
import static com.syrira.syriraSDK.loyalty.ui.LoyaltyScreens.text;
import static com.syrira.syriraSDK.SdkHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.syrira.syriraSDK.R;
import com.syrira.syriraSDK.Syrira;
import com.syrira.syriraSDK.loyalty.ui.scratch.ScratchActivity;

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

/** The scratch card of offer scratch1 (scratch.json's grid: three of the winning icon) against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScratchActivityTest {
    /**
     * Started before each test and stopped after it; gives access to the backend's requests and
     * events and to the grants the game received.
     */
    private final LoyaltyScreens screens = new LoyaltyScreens();
    /**
     * Set by open(); view() reads through it, so any test must call open() before looking up
     * views.
     */
    private ScratchActivity activity;

    @Before
    public void setUp() throws Exception {
        screens.start();
    }

    @After
    public void tearDown() throws Exception {
        screens.stop();
    }

    @Test
    public void theCardShowsItsTitleAndDescriptionAndTheGridComesAfterItsAnimation() {
        open();
        assertEquals("Scratch & win", text(activity.findViewById(R.id.title_text_view)));
        assertEquals("Pick a card", text(view(R.id.description_text)));
        // The grid stays hidden until the card is picked.
        assertEquals(View.GONE, view(R.id.scratch_view).getVisibility());

        pick();
        assertEquals(View.VISIBLE, view(R.id.scratch_view).getVisibility());
        assertEquals("Scratch 3 alike", text(view(R.id.description_text)));
    }

    @Test
    public void aWinningGridIsClaimedThroughTheScratchRedemptionAndOkFinishes() {
        open();
        pick();
        scratch();
        assertEquals("You won!", text(view(R.id.description_text)));
        // After a win the claim button appears and the close button goes, so the only way forward
        // is to claim.
        assertEquals(View.VISIBLE, view(R.id.WPTextResizedButton2).getVisibility());
        assertEquals(View.GONE, view(R.id.close_button).getVisibility());

        view(R.id.WPTextResizedButton2).performClick();
        assertTrue(until(() -> screens.granted.size() == 1));
        // Claiming posts exactly one start request for the reward before the game is asked to
        // grant it.
        assertEquals(1, screens.host.backend.requests("sdk/v2/rewards/sr1/start").size());
        Syrira.getInstance().redemptionIsCompleted(true, screens.granted.get(0));
        assertTrue(until(() -> dialogTexts(activity).equals(Arrays.asList("Success", "Your reward has been claimed."))));
        // The activity stays open until the success dialog's OK is pressed.
        assertFalse(activity.isFinishing());
        dialog(activity).okButton.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRewardOfPointsCompletedAtOnceShowsTheSuccessDialog() throws Exception {
        // A reward whose sku is points is completed without the game, so granted must stay empty.
        screens.host.backend.scratch().getJSONObject("reward").put("sku", "points");
        open();
        pick();
        scratch();
        view(R.id.WPTextResizedButton2).performClick();
        assertTrue(until(() -> dialogTexts(activity).equals(Arrays.asList("Success", "Your reward has been claimed."))));
        assertTrue(screens.granted.isEmpty());
    }

    @Test
    public void aLosingGridShowsTheLoseTextAndCompletesTheScratch() throws Exception {
        JSONArray icons = screens.host.backend.scratch().getJSONArray("gridIcons");
        // With every icon's count at 2, no icon appears three times and the grid loses.
        for (int i = 0; i < icons.length(); i++) icons.getJSONObject(i).put("count", 2);
        open();
        pick();
        scratch();
        assertEquals("Try again tomorrow", text(view(R.id.description_text)));
        // The status event is sent asynchronously, so the test waits for it before reading its
        // payload.
        assertTrue(until(() -> screens.host.backend.events("WP_TACTIC_STATUS_UPDATE_COMMAND").size() == 1));
        JSONObject payload = screens.host.backend.events("WP_TACTIC_STATUS_UPDATE_COMMAND").get(0).getJSONObject("payload");
        assertEquals("scratch1", payload.getString("offerId"));
        assertEquals("completed", payload.getString("status"));
    }

    /** Opens the scratch of offer scratch1, as its tile does, and waits for the card. */
    private void open() {
        activity = Robolectric.buildActivity(ScratchActivity.class,
                ScratchActivity.createIntent(RuntimeEnvironment.getApplication(), "scratch1")).setup().get();
        ImageView card = activity.findViewById(R.id.scratchImageCard);
        // The card is ready only once it is visible and its image drawable is set.
        assertTrue(until(() -> card.getVisibility() == View.VISIBLE && card.getDrawable() != null));
    }

    /** Taps the card and waits for its animation and the grid's fading in. */
    private void pick() {
        View card = view(R.id.scratchImageCard);
        // A press at (10, 10) with event time 0 and a release at the same point at time 50 form
        // one tap.
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // Alpha 0 means the card's animation has finished and it has faded out.
        assertTrue(until(() -> card.getAlpha() == 0));
    }

    /** Scratches all over the grid in one stroke. */
    private void scratch() {
        View grid = view(R.id.scratch_view);
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Moves every 20 px across the full width and height, edges included, so the whole grid is
        // scratched.
        for (int y = 0; y <= grid.getHeight(); y += 20) {
            for (int x = 0; x <= grid.getWidth(); x += 20) {
                grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
            }
        }
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Gives the grid's posted result work time to run before the tests read the description.
        later(20);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }
}
