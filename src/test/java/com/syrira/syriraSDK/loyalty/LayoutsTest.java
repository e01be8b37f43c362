/*
 * Checks that each layout resource inflates under an AppCompat theme, that every id the screens
 * look up resolves to a view of the expected class, and that the inflated tree then measures, lays
 * out and draws at a fixed size. Each layout's expectations are one space-separated string of
 * "id:Class" entries, built by joining shared pieces such as POPUP. check splits these strings,
 * resolves each id by name, and hands the class name to type, which tries the package prefixes in
 * order. The single test runs the portrait table at 480x800, then adds the landscape qualifier and
 * runs the portrait and landscape tables at 800x480.
 */
package com.syrira.syriraSDK.loyalty;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.syrira.syriraSDK.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each layout the screens inflate, with the ids they look up and the classes they cast them to.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    /**
     * Ids shared by the popup-style screens; BASE, ACHIEVEMENTS, REDEEM and SCRATCH each start
     * with it and append a space and their own entries.
     */
    private static final String POPUP = "screen_background:WPImageView image_view_star:WPParticleSystem"
            + " close_button:ImageView title_text_view:WPResizedText background_image_view:WPImageView"
            + " imageViewLeft:WPImageView imageViewRight:WPImageView imageViewBottom:WPImageView";
    private static final String BASE = POPUP + " recycler_view:RecyclerView progress_bar:View points_textView:WPTextView";
    private static final String ACHIEVEMENTS = POPUP + " tablayout:TabLayout framelayout:ViewGroup progress_bar:View linearLayout:View";
    /**
     * The dotted class name is used as it stands by type, so this progressBar must be the platform
     * ProgressBar, while a bare "ProgressBar" entry resolves to the first package in PACKAGES that
     * has one.
     */
    private static final String REDEEM = POPUP + " reward_item_image:ImageView description_text_view:WPTextView"
            + " progressBar:android.widget.ProgressBar ok_button:WPTextResizedButton dotLoading1:WPBlinkLoader";
    /**
     * Not built on POPUP: the main menu shares only the first two entries with it and has no close
     * button or title.
     */
    private static final String MAIN_MENU = "screen_background:WPImageView image_view_star:WPParticleSystem"
            + " recycler_view:RecyclerView containerGroup:Group spendPoints_constraint:ConstraintLayout"
            + " latest_points:WPTextResizedButton life_time_points:WPTextResizedButton progress_main_menu_bar:WPProgress"
            + " toolbar_how_to_win_button:WPImageView spend_points_bg:WPImageView toolbar_close_button:WPImageView"
            + " tactic_title:WPTextView spend_points_title:WPTextView spend_points_view_more:WPTextView"
            + " toolbar_title:WPTextView bubble_view:BubbleView chips_view:FrameLayout fragmentContainerView:ViewGroup";
    private static final String SCRATCH = POPUP + " WPTextResizedButton2:WPTextResizedButton description_text:WPTextView"
            + " scratchImageCard:ScratchImageCard scratch_view:ScratchView dotLoading1:WPBlinkLoader progress_bar:View";
    private static final String ACHIEVEMENT = "imageview_achievement_item_image:WPImageView"
            + " textview_achievement_item_title:WPTextView textview_achievement_item_description:WPTextView";
    /**
     * Padded with a space on both sides so it can sit between two other pieces, as in ACHIEVEMENT
     * + CARD + "achievements_item_background:...", without adding separators.
     */
    private static final String CARD = " item_layout:CardView ";

    /**
     * Pairs of layout resource name and expected views; the "2" variants reuse the same string as
     * their first version, plus CARD and a background where they differ.
     */
    private static final String[][] PORTRAIT = {
            {"activity_base", BASE}, {"activity_base2", BASE},
            {"activity_achievement", ACHIEVEMENTS}, {"activity_achievement2", ACHIEVEMENTS},
            {"dialog_redeem", REDEEM}, {"dialog_redeem2", REDEEM}, {"activity_scratch", SCRATCH},
            {"activity_main_menu", MAIN_MENU},
            {"fragment_available", "recycler_view:RecyclerView"}, {"fragment_history", "recycler_view:RecyclerView"},
            {"fragment_featured", "featured_view:ConstraintLayout featured_view_bg:WPImageView featured_view_icon:ImageView"
                    + " featured_view_active_time:FrameLayout active_time_bg:WPImageView active_time_text:WPResizedText"
                    + " featured_view_description:WPResizedText"},
            {"fragment_quest", "space_new:QuestView"}, {"fragment_completed", "completed_image:ImageView"},
            {"item_achievement", ACHIEVEMENT + " view_button:ViewGroup achievement_progress_bar:ProgressBar"},
            {"item_achievement2", ACHIEVEMENT + CARD + "achievements_item_background:WPImageView view_button:ViewGroup"
                    + " achievement_progress_bar:ProgressBar"},
            {"item_achievement_completed", ACHIEVEMENT + " imageview_tick:WPImageView"},
            {"item_achievement_completed2", ACHIEVEMENT + CARD + "achievements_item_background:WPImageView imageview_tick:WPImageView"},
            {"item_earn_points", "title:WPTextView description:WPTextView"},
            {"item_earn_points2", "title:WPTextView description:WPTextView" + CARD + "earn_points_item_background:WPImageView"},
            {"item_quest", "quest_group_image:WPImageView quest_group_title:WPTextView view_button:ViewGroup"
                    + " quest_group_reward:WPImageView quest_group_amount:WPTextView"},
            {"item_quest2", "quest_group_image:WPImageView quest_group_title:WPTextView view_button:ViewGroup"},
            {"item_reward", "reward_title:WPTextView reward_description:WPTextView reward_image:WPImageView CButton:WPTextResizedButton"},
            {"item_reward2", "reward_title:WPTextView reward_description:WPTextView reward_image:WPImageView"
                    + " CButton:WPTextResizedButton" + CARD + "spend_points_item_background:WPImageView"},
            {"item_tactic", "card_view:CustomCardView tactic_title:WPResizedText tactic_image:WPImageView"
                    + " tactic_count_down:WPResizedText bg_imageView:WPImageView tactic_count_down_bg:WPImageView"
                    + " constraint:ConstraintLayout notification_icon:WPImageView overlay:WPImageView"},
    };
    // the views looked up only in landscape
    private static final String[][] LANDSCAPE = {
            {"activity_main_menu", MAIN_MENU + " left_shadow:ShadowView right_shadow:ShadowView"},
            {"dialog_redeem", REDEEM + " side_view:WPImageView"}, {"dialog_redeem2", REDEEM + " side_view:WPImageView"},
            {"activity_scratch", SCRATCH + " side_view:WPImageView"},
    };

    /**
     * Searched in order and the first class found wins, so a wrapper class with the same simple
     * name as a platform widget is chosen over it; "CardView", for example, misses the first seven
     * prefixes and is found under androidx.cardview.widget.
     */
    private static final String[] PACKAGES = {"com.syrira.syriraSDK.loyalty.base.wrappers.",
            "com.syrira.syriraSDK.loyalty.base.wrappers.progress.", "com.syrira.syriraSDK.loyalty.base.wrappers.particlesystem.",
            "com.syrira.syriraSDK.loyalty.ui.adapter.decor.", "android.view.", "android.widget.", "androidx.cardview.widget.",
            "androidx.constraintlayout.widget.", "androidx.recyclerview.widget.", "com.google.android.material.tabs."};

    @Test
    public void everyLayoutHoldsTheViewsTheCodeLooksUp() {
        // Default qualifiers, so the portrait resource folders are used.
        check(PORTRAIT, 480, 800);
        // "+land" adds to the current qualifiers, and the setting stays for both calls below, so
        // landscape layout variants are picked wherever they exist.
        RuntimeEnvironment.setQualifiers("+land");
        // The portrait ids must still be present in every layout's landscape variant, because the
        // screens look them up in either orientation.
        check(PORTRAIT, 800, 480);
        check(LANDSCAPE, 800, 480);
    }

    /**
     * Inflates each named layout, asserts every listed view is present with the listed type, then
     * measures it exactly at width x height, lays it out and draws it onto a new bitmap, so an
     * exception thrown by any custom view fails the test.
     */
    private static void check(String[][] layouts, int width, int height) {
        // the app theme (the manifest's)
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_AppCompat_Light_NoActionBar);
        for (String[] layout : layouts) {
            // getIdentifier returns 0 for an unknown resource name; the assertion uses the layout
            // name as its message so the missing layout is named.
            int layoutId = context.getResources().getIdentifier(layout[0], "layout", context.getPackageName());
            assertNotEquals(layout[0], 0, layoutId);
            // View.inflate with a non-null parent attaches the inflated tree to the FrameLayout
            // and returns the parent, so the layout's own root is its first child; having a parent
            // also lets the root's layout_ attributes be read.
            View root = ((ViewGroup) View.inflate(context, layoutId, new FrameLayout(context))).getChildAt(0);
            // trim removes the leading space left by strings that start with CARD, and splitting
            // on runs of whitespace keeps doubled spaces from producing empty entries.
            for (String entry : layout[1].trim().split("\\s+")) {
                String[] idAndClass = entry.split(":");
                View view = root.findViewById(context.getResources().getIdentifier(idAndClass[0], "id", context.getPackageName()));
                // isInstance is false for null, so an id missing from the layout fails here with
                // the layout name and entry; it also accepts subclasses, so an entry such as
                // progress_bar:View passes for any view.
                assertTrue(layout[0] + " " + entry, type(idAndClass[1]).isInstance(view));
            }
            // the custom views measure, lay out and draw before any data is bound
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, width, height);
            root.draw(new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
        }
    }

    /**
     * Maps a simple class name to a Class, or fails the test if no prefix finds it.
     */
    private static Class<?> type(String name) {
        for (String prefix : PACKAGES) {
            try {
                // A name that contains a dot skips the prefixes; "android.widget.ProgressBar" is
                // loaded directly on the first pass.
                return Class.forName(name.contains(".") ? name : prefix + name);
            } catch (ClassNotFoundException e) {
                // next package
            }
        }
        // Reached only when every prefix in PACKAGES gave ClassNotFoundException.
        throw new AssertionError(name);
    }
}
