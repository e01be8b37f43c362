/*
 * Tests the custom views of the wrappers packages one at a time: text that shrinks to fit, touch
 * handling on the quest and scratch views, timed animations of the blink loader, spinner, stars
 * and progress bar, fallback sizes when measuring, and several drawing details. Most tests set a
 * view's package-visible fields, pass it through draw, and inspect the calls recorded by
 * ShadowCanvas on the returned canvas. Timed behaviour is advanced with idle, which moves the main
 * looper's clock forward. MeasuringPaint gives text a width in proportion to its length, which the
 * fit-to-width tests depend on.
 */
package com.syrira.syriraSDK.loyalty.base.wrappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Looper;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syrira.syriraSDK.R;
import com.syrira.syriraSDK.loyalty.base.wrappers.particlesystem.WPParticleSystem;
import com.syrira.syriraSDK.loyalty.base.wrappers.progress.CircleDot;
import com.syrira.syriraSDK.loyalty.base.wrappers.progress.WPBlinkLoader;
import com.syrira.syriraSDK.loyalty.base.wrappers.progress.WPProgress;
import com.syrira.syriraSDK.loyalty.model.base.WPColorStyle;
import com.syrira.syriraSDK.loyalty.model.base.WPShape;
import com.syrira.syriraSDK.loyalty.model.base.WPStyle;
import com.syrira.syriraSDK.loyalty.ui.adapter.decor.CustomCardView;
import com.syrira.syriraSDK.loyalty.ui.scratch.ScratchViewModel;
import com.syrira.syriraSDK.utils.json.JsonMapper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPaint;
import org.robolectric.shadow.api.ShadowPicker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The rules of the custom views the loyalty screens rest on. */
@RunWith(RobolectricTestRunner.class)
// instrumentedPackages only keys a sandbox of its own: one that has held other Paint shadows keeps them
@Config(shadows = WrappersTest.MeasuringPaint.class, instrumentedPackages = "measuring.paint")
public class WrappersTest {
    /**
     * The plain application context with no theme; the tests that inflate a layout wrap it in a
     * theme themselves.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Robolectric's own graphics measure no text: here a character is half the text size wide. */
    @Implements(value = Paint.class, shadowPicker = MeasuringPaint.Picker.class)
    public static class MeasuringPaint extends ShadowPaint {
        /**
         * The Paint this shadow is attached to, whose current text size sizes the bounds.
         */
        @RealObject Paint paint;

        /**
         * Always chooses MeasuringPaint as the shadow for Paint.
         */
        public static class Picker implements ShadowPicker<MeasuringPaint> {
            @Override
            public Class<? extends MeasuringPaint> pickShadowClass() {
                return MeasuringPaint.class;
            }
        }

        @Implementation
        protected void getTextBounds(String text, int start, int end, Rect bounds) {
            // Example: text size 14 and 10 characters give bounds of 0,0 to 70,14; the fractional
            // result is truncated to an int.
            bounds.set(0, 0, (int) (paint.getTextSize() * (end - start) / 2), (int) paint.getTextSize());
        }
    }

    @Test
    public void theButtonShrinksItsTextIntoFourFifthsOfItsWidth() {
        WPTextResizedButton button = new WPTextResizedButton(context, null);
        button.setText("1,234,567 points to spend").applyStyle(new WPStyle());
        button.sizeFitPending = true;
        ShadowCanvas.TextHistoryEvent text = shadowOf(draw(button, 160, 50)).getDrawnTextEvent(0);

        assertEquals("1,234,567 points to spend", text.text);
        Rect bounds = new Rect();
        text.paint.getTextBounds(text.text, 0, text.text.length(), bounds);
        // Four fifths of 160 is 128; the 25 characters at size s measure s*25/2, so the text fits
        // only at a size of 10.24 or less, which is also why the size must have dropped below 14.
        assertTrue(bounds.width() + " px", bounds.width() <= 160 * 4 / 5);
        assertTrue(text.paint.getTextSize() < 14);
    }

    @Test
    public void aTapOffTheQuestStepsReachesNoCallback() {
        // Three steps with progress 1, left to right; the draw below lays the steps out over
        // 600x400 before the tap.
        QuestView quest = new QuestView(context);
        quest.rightToLeft = false;
        quest.stepCount = 3;
        quest.progress = 1;
        quest.questType = "GROUPS";
        quest.questId = "q1";
        Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        quest.stepIcons = Arrays.asList(icon, icon, icon);
        quest.labels = Arrays.asList("1", "2", "3");
        quest.gradientColors = new int[]{Color.GREEN, Color.BLUE};
        List<String> events = new ArrayList<>();
        quest.setQuestCallback((step, id, progress, type) -> events.add(step + " " + id + " " + progress + " " + type));
        draw(quest, 600, 400);

        // The top-left corner is away from every step, so the callback must not fire.
        tap(quest, 1, 1);
        assertEquals(0, events.size());
    }

    @Test
    public void theBlinkLoaderLightsItsDotsInTurnUntilStopped() {
        WPBlinkLoader loader = new WPBlinkLoader(context, null);
        int neutral = loader.getNeutralColor();
        int blinking = loader.getBlinkingColor();
        loader.start();
        // After 340 ms the first dot has turned on.
        idle(340);
        assertEquals(blinking, dot(loader, 0));
        // At 690 ms the light has moved on: dot 0 is back to neutral and dot 1 is lit.
        idle(350);
        assertEquals(neutral, dot(loader, 0));
        assertEquals(blinking, dot(loader, 1));

        loader.stop();
        // Two more seconds change nothing after stop: dot 1 keeps the blinking colour, and dot 2
        // is never lit.
        idle(2000);
        assertEquals(neutral, dot(loader, 2));
        assertEquals(blinking, dot(loader, 1));
    }

    @Test
    public void thePickedScratchCardReportsTheEndOfItsAnimation() throws Exception {
        ScratchImageCard card = new ScratchImageCard(context, null);
        AtomicInteger ended = new AtomicInteger();
        card.setAnimationListener(ended::incrementAndGet);
        Bitmap image = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        card.setBitmaps(Arrays.asList(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), image));
        // org.json accepts unquoted keys and single-quoted strings, so this short form parses to a
        // solid colour style.
        card.setOverLay(JsonMapper.fromJson(WPColorStyle.class, new JSONObject("{type:'solid',colors:['#80000000']}")));
        card.drawCard();
        // Of the two bitmaps given, the card shows the 30x20 one, so its drawable is 30 wide.
        assertEquals(30, card.getDrawable().getIntrinsicWidth());

        tap(card, 5, 5); // not enabled until the screen's data has loaded
        idle(500);
        assertEquals(0, ended.get());
        card.setEnabled(true);
        tap(card, 5, 5);
        // Two taps once enabled still give a single end-of-animation callback, as asserted below.
        tap(card, 5, 5);
        idle(500);
        assertEquals(1, ended.get());
    }

    @Test
    public void aStrokeOverOneCornerOfTheScratchViewDecidesNothing() {
        List<String> outcome = new ArrayList<>();
        ScratchView view = scratchView(new ScratchViewModel(null), outcome);
        draw(view, 300, 200);

        // Touches fall at (0,0), (20,0), (0,20) and (20,20), only in the top-left corner of a
        // 300x200 view.
        stroke(view, 20, 20); // uncovers a cell at most: no outcome yet
        assertEquals(0, outcome.size());
    }

    @Test
    public void aRestoredScratchViewCountsTheCellsRevealedBeforeOnce() {
        // Uses its own model, so nothing it sets up reaches the model checked below.
        draw(scratchView(new ScratchViewModel(null), new ArrayList<>()), 100, 300); // portrait: its cells still fit

        // The same model is handed to the restored view, as a view model kept across the recreated
        // activity would be.
        ScratchViewModel model = new ScratchViewModel(null);
        List<String> outcome = new ArrayList<>();
        ScratchView view = scratchView(model, outcome);
        draw(view, 600, 300);
        SparseArray<Parcelable> saved = new SparseArray<>();
        // Hierarchy state is saved only for views with an id, which is why scratchView calls
        // setId(1).
        view.saveHierarchyState(saved);
        List<Rect> alike = new ArrayList<>();
        // pixelRegions pairs an icon key with the cell's rectangle; grid gives key 0 a count of 3,
        // so three cells are expected to share it.
        for (Pair<Integer, Rect> cell : model.pixelRegions) if (cell.first == 0) alike.add(cell.second);
        rub(view, alike.get(0));
        rub(view, alike.get(1));
        // Saved again after two cells are uncovered, replacing the earlier state under the same
        // id.
        view.saveHierarchyState(saved);

        ScratchView restored = scratchView(model, outcome); // the activity recreated
        restored.restoreHierarchyState(saved);
        draw(restored, 600, 300);
        assertEquals(0, outcome.size()); // two of three alike
        rub(restored, alike.get(2));
        // Exactly one "win" shows that the two cells restored from the saved state were counted
        // once, together with the third.
        assertEquals(Arrays.asList("win"), outcome);
    }

    @Test
    public void viewsGivenAnUnspecifiedOrAtMostWidthTakeAWidth() {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // The expected fallback is 80 dp in pixels: 80 at density 1, 120 at density 1.5.
        int fallback = (int) (80 * context.getResources().getDisplayMetrics().density);
        for (View view : new View[]{new AnimatedImageView(context), new WPTextResizedButton(context), new WPResizedText(context)}) {
            view.measure(unspecified, unspecified); // as in a horizontal scroll view
            assertEquals(view.getClass().getSimpleName(), fallback, view.getMeasuredWidth());
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        WPTextView label = new WPTextView(context).setDisplayText("Spend points");
        // With AT_MOST the label must take a positive width no wider than 200.
        label.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST), unspecified); // wrap_content
        assertTrue(label.getMeasuredWidth() + " px", label.getMeasuredWidth() > 0 && label.getMeasuredWidth() <= 200);
    }

    @Test
    public void theBubbleDrawsOnceBothPanelsAreShapedWithItsTextCentred() {
        BubbleView bubble = new BubbleView(context);
        bubble.topText = "New";
        bubble.topRadii = new float[8];
        // The first draw has only the top panel shaped; the draw below follows after the bottom
        // one is set too.
        draw(bubble, 200, 100);
        bubble.bottomRadii = new float[8];
        ShadowCanvas.TextHistoryEvent text = shadowOf(draw(bubble, 200, 100)).getDrawnTextEvent(0);
        // The text is centred on a 200-wide view when its start x plus half its measured width is
        // 100.
        assertEquals(100, text.x + text.paint.measureText(text.text) / 2, 0.01);
    }

    @Test
    public void anAnimatedProgressBarGivesUpItsTransientStateWhenFilled() {
        ProgressBar bar = new ProgressBar(context);
        bar.setFlagAnimation(true);
        bar.setTargetProgress(10);
        // Animates from 5 up to the target of 10; the 2500 ms idle below lets the animation
        // finish.
        bar.setCurrentProgress(5);
        draw(bar, 100, 10);
        idle(2500);
        assertFalse(bar.hasTransientState());
    }

    @Test
    public void aQuestDrawsBeforeItsIconsAndGradientArriveWithItsStepsInTheFillColour() {
        QuestView quest = new QuestView(context);
        quest.rightToLeft = false; // what QuestsFragment sets before the step icons load
        quest.stepCount = 2;
        quest.questType = "GROUPS";
        draw(quest, 600, 400);
        Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        quest.stepIcons = Arrays.asList(icon, icon);
        quest.labels = Arrays.asList("1", "2");
        quest.fillColor = Color.RED;
        // The fill colour is set after the first draw and must appear on the second circle drawn.
        assertEquals(Color.RED, shadowOf(draw(quest, 600, 400)).getDrawnCircle(1).paint.getColor());
    }

    @Test
    public void theShadowTakesANewColourAndWidth() {
        ShadowView shadow = new ShadowView(context);
        shadow.setBackgroundColor("#FF0000");
        Shader red = shadowOf(draw(shadow, 100, 50)).getDrawnPaint().getShader();
        shadow.setBackgroundColor("#0000FF");
        Shader blue = shadowOf(draw(shadow, 100, 50)).getDrawnPaint().getShader();
        // A new colour must give a new shader, and the next assertion checks the same after the
        // width changes from 100 to 60.
        assertNotSame(red, blue);
        assertNotSame(blue, shadowOf(draw(shadow, 60, 50)).getDrawnPaint().getShader());
    }

    @Test
    public void aChipShrinksItsTextToFitAndANarrowChipStopsAtOnePixel() {
        WPChip chip = new WPChip(context);
        chip.backgroundBitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        chip.text = "A reward group with a forty letter title";
        chip.strokeTextPaint.setTextSize(5); // the style's size, under the chip's own
        ShadowCanvas.TextHistoryEvent text = shadowOf(draw(chip, 300, 100)).getDrawnTextEvent(0);
        Rect bounds = new Rect();
        text.paint.getTextBounds(text.text, 0, text.text.length(), bounds);
        assertTrue(bounds.width() + " px", bounds.width() + 90 <= 300); // bitmap 54, paddings 4 x 9

        WPChip narrow = new WPChip(context);
        narrow.backgroundBitmap = chip.backgroundBitmap;
        // Text fitted into a 40-wide chip would shrink below one pixel, so the size stops at 1.
        draw(narrow, 40, 100);
        assertEquals(1, narrow.textSize, 0);
    }

    @Test
    public void aSpinnerTurnsAgainOnceReattached() {
        FrameLayout window = window();
        // A spinner attached and then removed before the one under test, which goes through the
        // same steps.
        window.addView(new WPProgress(context));
        window.removeViewAt(0);
        Context themed = new ContextThemeWrapper(context, R.style.Theme_AppCompat_Light_NoActionBar);
        // Inflated from a real layout with a themed context; it must leave its parent before it
        // can be added to the window, since addView throws for a view that already has one.
        WPProgress spinner = View.inflate(themed, R.layout.activity_main_menu, null).findViewById(R.id.progress_main_menu_bar);
        ((ViewGroup) spinner.getParent()).removeView(spinner);
        window.addView(spinner);
        window.removeView(spinner);
        window.addView(spinner);
        // The start angle drawn right after the second attachment, compared below with the angle
        // 320 ms later.
        float angle = shadowOf(draw(spinner, 50, 50)).getDrawnArc(0).startAngle;
        idle(20); // the first frame sets the animation's start time
        idle(300);
        assertNotEquals(angle, shadowOf(draw(spinner, 50, 50)).getDrawnArc(0).startAngle, 0.01);
    }

    @Test
    public void theStarsMoveAgainOnceReattached() {
        FrameLayout window = window();
        WPParticleSystem stars = new WPParticleSystem(context);
        window.addView(stars, 100, 100);
        window.removeView(stars);
        window.addView(stars, 100, 100);
        // Circle centres at the moment of reattachment; the loop below keeps idling in 20 ms
        // steps, for at most 5 seconds of real time, until they change.
        List<Float> start = centres(draw(stars, 100, 100));
        long end = System.currentTimeMillis() + 5000;
        while (start.equals(centres(draw(stars, 100, 100))) && System.currentTimeMillis() < end) idle(20);
        assertNotEquals(start, centres(draw(stars, 100, 100)));
        window.removeView(stars);
    }

    @Test
    public void aRoundedImageDrawsOnlyItsCurrentShapeAndAWideHeaderTakesSixTenths() throws Exception {
        // Drawn first at 100x50, then at 60x30; the path drawn first on the second canvas must
        // span the new width of 60.
        WPImageView image = new WPImageView(context);
        image.setColorStyle(JsonMapper.fromJson(WPColorStyle.class, new JSONObject("{type:'solid',colors:['#80000000']}")));
        image.setRoundCorners(JsonMapper.fromJson(WPShape.class, new JSONObject("{cornerRadius:4}")));
        draw(image, 100, 50);
        RectF bounds = new RectF();
        shadowOf(draw(image, 60, 30)).getDrawnPath(0).computeBounds(bounds, true);
        assertEquals(60, bounds.width(), 0);

        WPImageView popup = new WPImageView(context);
        popup.setHasHeader(true);
        List<Bitmap> slices = new ArrayList<>();
        for (int i = 0; i < 10; i++) slices.add(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        popup.setBackgroundImage(slices);
        draw(popup, 400, 200);
        // With the header on and ten image slices, the header takes 6/10 of the 400 px width, 240
        // px.
        assertEquals(240, popup.headerRect.width(), 1);
    }

    @Test
    public void aTextSizeInSpFollowsTheFontScaleOnce() {
        // At a font scale of 1.5, 20sp comes to 30 px at density 1; a size scaled twice would be
        // 45, far outside the 0.5 tolerance.
        RuntimeEnvironment.setFontScale(1.5f);
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.textSize, "20sp").build();
        assertEquals(new TextView(context, attrs).getTextSize(), new SyriraTextView(context, attrs).getTextSize(), 0.5);
    }

    @Test
    public void aResizedTextRefitsALongerText() {
        WPResizedText title = new WPResizedText(context);
        title.setText("Short").applyStyle(new WPStyle());
        draw(title, 100, 50);
        title.setText("A much longer title");
        ShadowCanvas.TextHistoryEvent text = shadowOf(draw(title, 100, 50)).getDrawnTextEvent(0);
        Rect bounds = new Rect();
        text.paint.getTextBounds(text.text, 0, text.text.length(), bounds);
        assertTrue(bounds.width() + " px", bounds.width() <= 100);
    }

    @Test
    public void aCentredBadgeSitsMidHeight() {
        // The badge is 40 high, so its circle is centred at y = 20.
        assertEquals(20, shadowOf(draw(new CircleTextView(context), 100, 40)).getDrawnCircle(0).centerY, 0);
    }

    @Test
    public void aGiftPackClickWithACallbackReadsNoMissingField() {
        GiftPackInput input = new GiftPackInput(context);
        // The anonymous callback overrides nothing, so the click runs only the callback's default
        // methods.
        input.setGiftpackInputCallBack(new GiftPackInputCallback() { });
        input.setOnClickListener(input);
        // performClick returns true when a click listener is set, so the test fails only if
        // handling the click throws.
        assertTrue(input.performClick());
    }

    /**
     * Builds a ScratchView wired to the given model, with a listener that appends "lose" or "win"
     * to outcome, and calls setup with a 30x20 bitmap, a grey colour and three icon keys whose
     * grid counts are 3, 2 and 1.
     */
    private ScratchView scratchView(ScratchViewModel model, List<String> outcome) {
        ScratchView view = new ScratchView(context);
        view.setId(1);
        view.setScratchListener(new ScratchListener() {
            @Override
            public void onScratchLost() {
                outcome.add("lose");
            }

            @Override
            public void onScratchWon() {
                outcome.add("win");
            }
        });
        view.setViewModel(model);
        HashMap<Integer, Integer> grid = new HashMap<>();
        HashMap<Integer, Bitmap> icons = new HashMap<>();
        for (int i = 0; i < 3; i++) {
            grid.put(i, 3 - i);
            icons.put(i, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        }
        return view.setup(Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888), icons.get(0), null, Color.GRAY, grid, icons);
    }

    /** A finger set down beside the cell's centre and moved onto it. */
    private static void rub(View view, Rect cell) {
        // Touches down 5 px left of the centre, so the move onto the centre is a real stroke.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cell.centerX() - 5, cell.centerY(), 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, cell.centerX(), cell.centerY(), 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, cell.centerX(), cell.centerY(), 0));
    }

    private static FrameLayout window() {
        ShadowChoreographer.setPaused(true); // frames only as the clock runs on: the particle view animates without end
        // The window needs an attached activity so that its views are attached, which the
        // reattachment tests rely on.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout window = new FrameLayout(activity);
        activity.setContentView(window);
        idle(20); // the first frame attaches it
        return window;
    }

    /**
     * Flattens the x and y of every circle drawn on the canvas into one list, so two frames can be
     * compared whole.
     */
    private static List<Float> centres(Canvas canvas) {
        List<Float> centres = new ArrayList<>();
        for (int i = 0; i < shadowOf(canvas).getCirclePaintHistoryCount(); i++) {
            centres.add(shadowOf(canvas).getDrawnCircle(i).centerX);
            centres.add(shadowOf(canvas).getDrawnCircle(i).centerY);
        }
        return centres;
    }

    @Test
    @Config(qualifiers = "land")
    public void aCardInLandscapeIsItsRatioTimesItsHeightWide() {
        // A ratio of 2 with an exact height of 100 gives a width of 200, well inside the AT_MOST
        // limit of 1000.
        CustomCardView card = new CustomCardView(context, Robolectric.buildAttributeSet().addAttribute(R.attr.ratio, "2").build());
        card.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        assertEquals(200, card.getMeasuredWidth());
    }

    /**
     * Touches down at the origin, moves over a 20 px grid, row by row, from (0,0) to
     * (width,height), then lifts at the far corner.
     */
    private static void stroke(View view, int width, int height) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        for (int y = 0; y <= height; y += 20) {
            for (int x = 0; x <= width; x += 20) {
                view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
            }
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, width, height, 0));
    }

    /**
     * A new bitmap and canvas for each call, so the canvas shadow's history holds only this one
     * draw.
     */
    private static Canvas draw(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Canvas canvas = new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return canvas;
    }

    private static void tap(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down, which is short enough to count as a tap rather
        // than a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static int dot(WPBlinkLoader loader, int index) {
        // The loader's children are its dots in order, so index picks the dot's position.
        return ((CircleDot) loader.getChildAt(index)).getColor();
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward by millis and runs every task that falls due in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
