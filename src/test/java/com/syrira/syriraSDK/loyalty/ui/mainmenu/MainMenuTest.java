/*
 * Exercises MainMenuActivity and SyriraButton under Robolectric with a fresh SdkHost per test.
 * Tests edit host.backend's start and loyalty replies, start a session, and then open the menu
 * through showLoyaltyView. Robolectric records started activities instead of launching them, so
 * open() takes the recorded intent and builds the menu from it, and nextStarted() checks which
 * screen each tile, chip or button would open. Because the choreographer is paused, frames advance
 * only with the main looper's clock, which idle and until move on. The helpers find tiles, chips,
 * the featured fragment and dialogs by view id and through the fragment manager.
 */
package com.syrira.syriraSDK.loyalty.ui.mainmenu;

import static com.syrira.syriraSDK.SdkHost.recreate;
import static com.syrira.syriraSDK.loyalty.ui.LoyaltyScreens.field;
import static com.syrira.syriraSDK.SdkHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.syrira.syriraSDK.R;
import com.syrira.syriraSDK.SdkHost;
import com.syrira.syriraSDK.Syrira;
import com.syrira.syriraSDK.loyalty.LoyaltyManager;
import com.syrira.syriraSDK.loyalty.Position;
import com.syrira.syriraSDK.loyalty.base.LoyaltyRefresher;
import com.syrira.syriraSDK.loyalty.base.wrappers.QuestView;
import com.syrira.syriraSDK.loyalty.ui.SyriraButton;
import com.syrira.syriraSDK.loyalty.ui.achievement.AchievementActivity;
import com.syrira.syriraSDK.loyalty.ui.dialog.RedeemDialog;
import com.syrira.syriraSDK.loyalty.ui.earnpoints.EarnPointsActivity;
import com.syrira.syriraSDK.loyalty.ui.objectives.ObjectivesActivity;
import com.syrira.syriraSDK.loyalty.ui.quest.QuestDetailsActivity;
import com.syrira.syriraSDK.loyalty.ui.rewarddetails.RewardDetailsActivity;
import com.syrira.syriraSDK.loyalty.ui.scratch.ScratchActivity;
import com.syrira.syriraSDK.utils.NetworkStateCallback;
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
import org.robolectric.shadows.ShadowNetwork;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The loyalty main menu as the game opens it (Syrira.showLoyaltyView or the SyriraButton), with
 * its card served by the backend stand-in (stubs/backend/loyalty.json).
 */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    /**
     * Built anew for each test after SdkHost.restart(); tests change its backend replies before
     * start().
     */
    private SdkHost host;
    /**
     * Set by open() and kept so tests can pause, resume, destroy or recreate the menu.
     */
    private ActivityController<MainMenuActivity> controller;

    @Before
    public void setUp() throws Exception {
        // frames only as the looper's clock runs on: the screens' particle animation never ends
        ShadowChoreographer.setPaused(true);
        SdkHost.restart();
        host = new SdkHost();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void showLoyaltyViewOpensTheMenuWithTheCardOnce() throws Exception {
        start();   // a new player: the sample card's 150 points, 1200 in all
        MainMenuActivity menu = open();
        // A second call while the menu is open starts nothing; this is the "once" in the test's
        // name.
        Syrira.getInstance().showLoyaltyView("shop");
        assertNull(nextStarted());

        assertEquals("My rewards", text(menu.findViewById(R.id.toolbar_title)));
        // Lifetime total with a grouping separator, and the latest gain shown with a plus sign.
        assertEquals("1,200 points", text(menu.findViewById(R.id.life_time_points)));
        assertEquals("+150", text(menu.findViewById(R.id.latest_points)));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.latest_points).getVisibility());
        List<String> tiles = new ArrayList<>();
        // Reads the titles of adapter positions 0 to 3, which must all be bound.
        for (int i = 0; i < 4; i++) tiles.add(text(tile(menu, i).findViewById(R.id.tactic_title)));
        assertEquals(Arrays.asList("Scratch & win", "Collector", "Happy hour", "Objectives"), tiles);
        assertEquals("Offers", text(menu.findViewById(R.id.tactic_title)));
        // The chips sit inside the first child of chips_view.
        ViewGroup chips = (ViewGroup) ((ViewGroup) menu.findViewById(R.id.chips_view)).getChildAt(0);
        assertEquals(1, chips.getChildCount());
        assertEquals("Coins", text(chips.getChildAt(0)));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.toolbar_how_to_win_button).getVisibility());
        // An open quest puts QuestsFragment in the featured container.
        assertTrue(featured(menu) instanceof QuestsFragment);
    }

    @Test
    public void withLoyaltyDisabledNothingOpens() throws Exception {
        // Turning loyalty off in the start reply keeps showLoyaltyView from starting any screen.
        host.backend.start.getJSONObject("loyalty").put("enabled", false);
        start();
        Syrira.getInstance().showLoyaltyView("shop");
        assertNull(nextStarted());
    }

    @Test
    public void tilesChipsAndButtonsOpenTheirScreensAndCloseEndsTheMenu() throws Exception {
        start();
        MainMenuActivity menu = open();
        // Each click's intent is taken off the queue before the next, so positions map to screens
        // in order: 0 scratch, 1 achievement, 3 objectives.
        tile(menu, 0).performClick();
        assertEquals(ScratchActivity.class.getName(), nextStarted().getComponent().getClassName());
        tile(menu, 1).performClick();
        Intent achievement = nextStarted();
        assertEquals(AchievementActivity.class.getName(), achievement.getComponent().getClassName());
        tile(menu, 3).performClick();
        assertEquals(ObjectivesActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Happy hour opens a dialog inside the menu rather than a new activity, so the queue stays
        // empty.
        tile(menu, 2).performClick();   // happy hour
        // Matches a RedeemDialog with any tag and waits for its view to be created.
        assertTrue(until(() -> dialog(menu, null) != null && dialog(menu, null).getView() != null));
        assertNull(nextStarted());

        View chip = chip(menu);
        tap(chip, 1, 1);
        Intent details = nextStarted();
        assertEquals(RewardDetailsActivity.class.getName(), details.getComponent().getClassName());
        menu.findViewById(R.id.toolbar_how_to_win_button).performClick();
        assertEquals(EarnPointsActivity.class.getName(), nextStarted().getComponent().getClassName());

        menu.findViewById(R.id.toolbar_close_button).performClick();
        assertTrue(menu.isFinishing());
        controller.pause().stop().destroy();   // the system's part once the activity finishes
        // Once the first menu is destroyed, showLoyaltyView starts a menu again, unlike the call
        // made while it was open.
        Syrira.getInstance().showLoyaltyView("shop");
        assertEquals(MainMenuActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void withNoNetworkATileShowsTheNoInternetDialog() throws Exception {
        start();
        MainMenuActivity menu = open();
        ConnectivityManager cm = (ConnectivityManager) menu.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the SDK's NetworkStateCallback is told the network was lost; other registered
        // callbacks are left alone.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            if (callback instanceof NetworkStateCallback) callback.onLost(ShadowNetwork.newInstance(1));
        }
        tile(menu, 0).performClick();
        // The offline error is looked up by its ErrorDialog tag, and no scratch screen is started.
        assertTrue(until(() -> dialog(menu, "ErrorDialog") != null && dialog(menu, "ErrorDialog").getView() != null));
        assertNull(nextStarted());
        assertEquals("No internet connection", text(dialog(menu, "ErrorDialog").requireView().findViewById(R.id.title_text_view)));
    }

    @Test
    public void anOpenQuestShowsItsStepsAndAStepOpensTheQuestDetails() throws Exception {
        start();
        MainMenuActivity menu = open();
        QuestsFragment quests = (QuestsFragment) featured(menu);
        QuestView view = quests.questView;
        // Steps can only be hit once their labels exist and the view has a width.
        assertTrue(until(() -> view.labels != null && view.getWidth() > 0));
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(Arrays.asList("Start", "Go on"), view.labels);
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        // Index 1 is the second step, "Go on"; the tap goes to the centre of its hit rectangle.
        RectF step = ((List<RectF>) field(view, "hitRects")).get(1);
        tap(view, step.centerX(), step.centerY());
        Intent intent = nextStarted();
        assertEquals(QuestDetailsActivity.class.getName(), intent.getComponent().getClassName());
        // The quest id travels in the intent's extras.
        assertTrue(intent.getExtras().toString().contains("quest1"));
    }

    @Test
    public void aCompletedQuestShowsItsImage() throws Exception {
        // Marking tactic 2 completed switches the featured fragment to ImageFragment.
        host.backend.loyalty.getJSONArray("tactics").getJSONObject(2).put("completed", true);
        start();
        MainMenuActivity menu = open();
        assertTrue(featured(menu) instanceof ImageFragment);
        ImageView image = featured(menu).requireView().findViewById(R.id.completed_image);
        assertTrue(until(() -> image.getDrawable() instanceof BitmapDrawable));
        assertEquals(48, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());   // loyalty_quest_done.png
    }

    @Test
    public void aFeaturedOfferShowsItsCountdownAndThenActive() throws Exception {
        JSONObject scratch = host.backend.loyalty.getJSONArray("tactics").getJSONObject(0);
        // The offer becomes inactive with its time set 2 h 30 s from now, so the time left stays
        // at two hours or more through the wait below.
        scratch.put("status", "inactive").put("timeLeft", System.currentTimeMillis() + Duration.ofHours(2).plusSeconds(30).toMillis());
        JSONObject featuredSection = host.backend.loyalty.getJSONObject("card").getJSONArray("sections").getJSONObject(2);
        // Pointing the featured section's first component at scratch1 makes the featured slot show
        // that offer.
        featuredSection.getJSONArray("components").getJSONObject(0).getJSONObject("data").put("ids", new JSONArray().put("scratch1"));
        start();
        MainMenuActivity menu = open();
        assertTrue(featured(menu) instanceof FeaturedFragment);
        FeaturedFragment fragment = (FeaturedFragment) featured(menu);
        View countdown = fragment.requireView().findViewById(R.id.active_time_text);
        assertTrue(until(() -> "2 hours".equals(text(countdown))));
        assertEquals("Today only", text(fragment.requireView().findViewById(R.id.featured_view_description)));

        // the refresher's next tick once the time has run out
        fragment.update(null, new Pair<>("inactive", System.currentTimeMillis() - 1000));
        // A time already in the past turns the countdown into the active text.
        assertEquals("Active now", text(countdown));

        // the fragment removed while the menu stays: the menu's refresher lets it go
        LoyaltyRefresher refresher = new ViewModelProvider(menu).get(FeaturedViewModel.class).refresher;
        // The refresher lives in the menu's view model, so it outlives the fragment and must drop
        // it when the fragment is removed.
        assertTrue(refresher.isRegistered(fragment));
        menu.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        assertFalse(refresher.isRegistered(fragment));
    }

    @Test
    public void aCardWithoutHeaderSectionInfoBoxOrChipGroupsStillShowsItsTiles() throws Exception {
        host.backend.loyalty.getJSONObject("card").getJSONArray("sections").remove(0);   // HeaderSection
        JSONArray tactics = host.backend.loyalty.getJSONArray("tactics");
        tactics.getJSONObject(0).getJSONObject("assets").getJSONObject("infoView").remove("infoBox");   // scratch1's countdown box
        tactics.getJSONObject(6).put("rewardGroups", new JSONArray());   // spend1, the chips' offer
        start();
        MainMenuActivity menu = open();
        assertEquals("Scratch & win", text(tile(menu, 0).findViewById(R.id.tactic_title)));
        // Without the header section the lifetime points are hidden, and with no reward groups the
        // spend points area is gone.
        assertEquals(View.GONE, menu.findViewById(R.id.life_time_points).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.spendPoints_constraint).getVisibility());
    }

    @Test
    public void withAThemeWithoutIconsAChipWithNotificationsShowsAndAReloadDropsARemovedSection() throws Exception {
        // The theme loses its icons and the first reward group gets one notification; the chip
        // must still show its title.
        host.backend.start.getJSONObject("loyalty").getJSONObject("theme").getJSONObject("loyalty").remove("icons");
        host.backend.loyalty.getJSONArray("tactics").getJSONObject(6).getJSONArray("rewardGroups").getJSONObject(0).put("notifications", 1);
        start();
        MainMenuActivity menu = open();
        assertEquals("Coins", text(chip(menu)));

        JSONArray sections = host.backend.loyalty.getJSONObject("card").getJSONArray("sections");
        sections.remove(sections.length() - 1);   // ChipsCarouselSection
        controller.pause().resume();   // reloads the card
        // The reload is asynchronous, so the test waits for the spend points area to disappear.
        assertTrue(until(() -> menu.findViewById(R.id.spendPoints_constraint).getVisibility() == View.GONE));
    }

    @Test
    public void aRecreatedMenuSizesItsChipsOnceLaidOutAndClosesWithoutTheThemesLoyaltySection() throws Exception {
        start();
        open();
        host.backend.replyNext("sdk/v2/loyalty", 500);   // the menu shows the offers its view model holds
        MainMenuActivity menu = recreate(controller);
        assertTrue(until(() -> ((ViewGroup) menu.findViewById(R.id.chips_view)).getChildCount() > 0));
        // A recreated menu gives its chip a positive width once laid out.
        assertTrue(chip(menu).getLayoutParams().width > 0);

        LoyaltyManager.getInstance().theme.setThemeObject(new JSONObject());   // a later session's theme without it
        // With the theme's loyalty section gone, a recreated menu finishes at once.
        assertTrue(recreate(controller).isFinishing());
    }

    @Test
    public void theButtonShowsThePendingBadgeOpensTheMenuAndHides() throws Exception {
        start();   // the start reply's notification total: scratch1 and r1
        // A game activity to host the button, as a game screen would.
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        SyriraButton button = new SyriraButton(game);
        // Starting invisible makes the change made by showLoyIcon observable.
        button.setVisibility(View.INVISIBLE);
        game.addContentView(button, new ViewGroup.LayoutParams(60, 60));

        button.showLoyIcon("shop");
        // The badge appears through posted work, so the main looper clock moves 20 ms before the
        // checks.
        idle(20);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertTrue(button.isShowNotification());
        // The badge shows the pending total from the start reply: 2.
        assertEquals(2, button.getBadgeNumber());

        button.performClick();
        assertEquals(MainMenuActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Opening the menu hides the button and clears its badge.
        assertEquals(View.INVISIBLE, button.getVisibility());
        assertFalse(button.isShowNotification());

        button.showLoyIcon("shop");
        idle(20);
        // Shown again, then hidden: hideLoyIcon leaves it invisible after the looper runs.
        button.hideLoyIcon();
        idle(20);
        assertEquals(View.INVISIBLE, button.getVisibility());
    }

    @Test
    public void theButtonDrawsItsSetColorAndSitsAtItsParentsEdgesWhereverTheParentIs() {
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        FrameLayout parent = new FrameLayout(game);
        SyriraButton button = new SyriraButton(game);
        parent.addView(button, new FrameLayout.LayoutParams(60, 60));
        game.addContentView(parent, new ViewGroup.LayoutParams(300, 400));
        // The parent is moved to (100, 50), yet the button's coordinates stay relative to it:
        // top-left gives (0, 0) and setPosition(10, 20) gives (10, 20).
        parent.setX(100);
        parent.setY(50);

        button.setPosition(Position.TOP, Position.LEFT);
        assertEquals(Arrays.asList(0f, 0f), Arrays.asList(button.getX(), button.getY()));
        button.setPosition(10, 20);
        assertEquals(Arrays.asList(10f, 20f), Arrays.asList(button.getX(), button.getY()));

        button.setmBackgroundColor(Color.RED);
        Canvas canvas = new Canvas(Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888));
        button.draw(canvas);
        // The first circle drawn on the canvas uses the colour that was set.
        assertEquals(Color.RED, shadowOf(canvas).getDrawnCircle(0).paint.getColor());
    }

    private void start() {
        // Starts a session with a token and a player id, then waits until the host has recorded
        // the onSessionStarted callback.
        host.start("token-1", "alice");
        assertTrue(until(() -> host.calls.contains("onSessionStarted")));
    }

    /** showLoyaltyView starts the main menu; the system's part: its activity is created and shown. */
    private MainMenuActivity open() {
        Syrira.getInstance().showLoyaltyView("shop");
        Intent intent = nextStarted();
        assertEquals(MainMenuActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainMenuActivity.class, intent).setup();
        MainMenuActivity menu = controller.get();
        RecyclerView tiles = menu.findViewById(R.id.recycler_view);
        // Waits for four tiles and a featured fragment, and then either chips or a hidden spend
        // points area, so cards without chip groups also finish opening.
        assertTrue(until(() -> tiles.getChildCount() == 4 && featured(menu) != null
                && (((ViewGroup) menu.findViewById(R.id.chips_view)).getChildCount() > 0
                        || menu.findViewById(R.id.spendPoints_constraint).getVisibility() == View.GONE)));
        return menu;
    }

    private static View chip(MainMenuActivity menu) {
        // Returns the first chip; fails if chips_view has no children yet.
        return ((ViewGroup) ((ViewGroup) menu.findViewById(R.id.chips_view)).getChildAt(0)).getChildAt(0);
    }

    private static View tile(MainMenuActivity menu, int position) {
        // Returns the tile's item view; fails if that position is not bound.
        return ((RecyclerView) menu.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static Fragment featured(MainMenuActivity menu) {
        return menu.getSupportFragmentManager().findFragmentById(R.id.fragmentContainerView);
    }

    /**
     * A null tag matches any RedeemDialog; returns the first match in the fragment manager's list,
     * or null when none is found.
     */
    private static RedeemDialog dialog(MainMenuActivity menu, String tag) {
        for (Fragment fragment : menu.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RedeemDialog && (tag == null || tag.equals(fragment.getTag()))) return (RedeemDialog) fragment;
        }
        return null;
    }

    private static Intent nextStarted() {
        // Takes the next recorded start off the queue and returns null once it is empty, so each
        // call uses up one intent and tests check starts in order.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void tap(View view, float x, float y) {
        // A press and a release at the same point, 50 ms apart, followed by a 20 ms looper advance
        // so posted click work can run.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(20);
    }

    private static void idle(long millis) {
        // Advances the main looper's clock and runs the tasks that fall due; with the
        // choreographer paused, this also moves frames on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The text a loyalty text view, resized text or button shows (its text field). */
    private static String text(View view) {
        // Reads the view's text field by reflection instead of through a getter.
        return (String) field(view, "text");
    }
}
