package com.syrira.syriraSDK.loyalty.base.wrappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.syrira.syriraSDK.R;
import com.syrira.syriraSDK.loyalty.base.wrappers.progress.CircleDot;
import com.syrira.syriraSDK.loyalty.base.wrappers.progress.WPBlinkLoader;
import com.syrira.syriraSDK.loyalty.model.base.WPColorStyle;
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
    private final Context context = RuntimeEnvironment.getApplication();

    /** Robolectric's own graphics measure no text: here a character is half the text size wide. */
    @Implements(value = Paint.class, shadowPicker = MeasuringPaint.Picker.class)
    public static class MeasuringPaint extends ShadowPaint {
        @RealObject Paint paint;

        public static class Picker implements ShadowPicker<MeasuringPaint> {
            @Override
            public Class<? extends MeasuringPaint> pickShadowClass() {
                return MeasuringPaint.class;
            }
        }

        @Implementation
        protected void getTextBounds(String text, int start, int end, Rect bounds) {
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
        assertTrue(bounds.width() + " px", bounds.width() <= 160 * 4 / 5);
        assertTrue(text.paint.getTextSize() < 14);
    }

    @Test
    public void aTapOffTheQuestStepsReachesNoCallback() {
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

        tap(quest, 1, 1);
        assertEquals(0, events.size());
    }

    @Test
    public void theBlinkLoaderLightsItsDotsInTurnUntilStopped() {
        WPBlinkLoader loader = new WPBlinkLoader(context, null);
        int neutral = loader.getNeutralColor();
        int blinking = loader.getBlinkingColor();
        loader.start();
        idle(340);
        assertEquals(blinking, dot(loader, 0));
        idle(350);
        assertEquals(neutral, dot(loader, 0));
        assertEquals(blinking, dot(loader, 1));

        loader.stop();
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
        card.setOverLay(JsonMapper.fromJson(WPColorStyle.class, new JSONObject("{type:'solid',colors:['#80000000']}")));
        card.drawCard();
        assertEquals(30, card.getDrawable().getIntrinsicWidth());

        tap(card, 5, 5); // not enabled until the screen's data has loaded
        idle(500);
        assertEquals(0, ended.get());
        card.setEnabled(true);
        tap(card, 5, 5);
        tap(card, 5, 5);
        idle(500);
        assertEquals(1, ended.get());
    }

    @Test
    public void aStrokeOverOneCornerOfTheScratchViewDecidesNothing() {
        int[] counts = {3, 2, 1};
        ScratchView view = new ScratchView(context);
        List<String> outcome = new ArrayList<>();
        view.setScratchListener(new StateListener() {
            @Override
            public void onStart2() {
                outcome.add("lose");
            }

            @Override
            public void onStop2() {
                outcome.add("win");
            }
        });
        view.setViewModel(new ScratchViewModel(null));
        HashMap<Integer, Integer> grid = new HashMap<>();
        HashMap<Integer, Bitmap> icons = new HashMap<>();
        for (int i = 0; i < counts.length; i++) {
            grid.put(i, counts[i]);
            icons.put(i, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        }
        view.setup(Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888), icons.get(0), null, Color.GRAY, grid, icons);
        draw(view, 300, 200);

        stroke(view, 20, 20); // uncovers a cell at most: no outcome yet
        assertEquals(0, outcome.size());
    }

    @Test
    @Config(qualifiers = "land")
    public void aCardInLandscapeIsItsRatioTimesItsHeightWide() {
        CustomCardView card = new CustomCardView(context, Robolectric.buildAttributeSet().addAttribute(R.attr.ratio, "2").build());
        card.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        assertEquals(200, card.getMeasuredWidth());
    }

    private static void stroke(View view, int width, int height) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        for (int y = 0; y <= height; y += 20) {
            for (int x = 0; x <= width; x += 20) {
                view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
            }
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, width, height, 0));
    }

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
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static int dot(WPBlinkLoader loader, int index) {
        return ((CircleDot) loader.getChildAt(index)).getColor();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
