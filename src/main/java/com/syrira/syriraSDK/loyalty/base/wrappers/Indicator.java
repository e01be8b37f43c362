package com.syrira.syriraSDK.loyalty.base.wrappers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * Draws one step of a vertical step indicator: a bar above and a bar below a central dot. Each
 * part picks its paint from the step's state string and from how position compares with
 * selectedPosition. Callers must set the public fields, including all four paints and the bar
 * dimensions, before layout, because onSizeChanged builds the bar rects from barHalfWidth, gapHalf
 * and extraGap. Position 0 gets no top bar and position count - 1 no bottom bar. The "locked"
 * state paints both bars and the dot with lockedPaint.
 */
public class Indicator extends View {

    private RectF topRect;
    private RectF bottomRect;

    public float barHalfWidth;
    public float gapHalf;
    public float extraGap = 0f;
    public int spacing;
    public int count;
    public int position;
    public int selectedPosition;
    public float dotRadius = 0f;
    public String state;
    public Paint gradientPaint;
    public Paint selectedPaint;
    public Paint lockedPaint;
    public Paint inactivePaint;
    public int baseColor;
    public int highlightColor;
    public String label;

    private Bitmap questImage;

    public Indicator(Context context) {
        super(context);
    }

    public Indicator(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public Indicator(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A null or empty state draws nothing at all.
        if (!TextUtils.isEmpty(state)) {
            if (state.equals("locked")) {
                // For the locked state the dot is drawn here first and drawn again after the bars.
                canvas.drawCircle(getWidth() / 2, getHeight() / 2, dotRadius, lockedPaint);
            }

            if (position != 0) {
                RectF rect = topRect;
                Paint paint = inactivePaint;

                // Top bar rules: the selected step gets the gradient, an "unlocked" step gets
                // inactivePaint, a later step gets lockedPaint, and any other step keeps
                // inactivePaint.
                if (position == selectedPosition) {
                    // The gradient runs from baseColor at y 0 to highlightColor at a quarter of
                    // the height (stop 0.5 of a line ending at mid-height) and clamps to
                    // highlightColor below that.
                    LinearGradient shader = new LinearGradient(0, 0, 0, getHeight() / 2,
                            new int[]{baseColor, highlightColor},
                            new float[]{0f, 0.5f},
                            Shader.TileMode.CLAMP);

                    gradientPaint.setShader(shader);
                    rect = topRect;
                    paint = gradientPaint;
                } else if (state.equals("unlocked")) {
                    paint = inactivePaint;
                } else if (position > selectedPosition) {
                    paint = lockedPaint;
                }

                canvas.drawRect(rect, paint);
            }

            // In the locked state, whatever bar was drawn above is painted over with lockedPaint.
            if (state.equals("locked") && position != 0) {
                canvas.drawRect(topRect, lockedPaint);
            }

            if (position != count - 1) {
                RectF rect = bottomRect;
                Paint paint = inactivePaint;

                if (position == selectedPosition) {
                    // Both stops use highlightColor, so the selected step's bottom bar is a solid
                    // highlight.
                    LinearGradient shader = new LinearGradient(0, getHeight() / 2, 0, getHeight(),
                            new int[]{highlightColor, highlightColor},
                            new float[]{0.6f, 1f},
                            Shader.TileMode.CLAMP);

                    gradientPaint.setShader(shader);
                    rect = bottomRect;
                    paint = gradientPaint;
                } else if (state.equals("unlocked")) {
                    paint = inactivePaint;
                } else if (position >= selectedPosition) {
                    paint = lockedPaint;
                }

                canvas.drawRect(rect, paint);
            }

            if (state.equals("locked") && position != count - 1) {
                canvas.drawRect(bottomRect, lockedPaint);
            }

            if (!state.equals("locked")) {
                // Outside the locked state, the selected step gets selectedPaint. Earlier steps
                // get inactivePaint, as do all steps when selectedPosition is negative, and later
                // steps get no dot; with selectedPosition 2, step 3 shows only its bars.
                if (position == selectedPosition) {
                    canvas.drawCircle(getWidth() / 2, getHeight() / 2, dotRadius, selectedPaint);
                } else if (position < selectedPosition || selectedPosition < 0) {
                    canvas.drawCircle(getWidth() / 2, getHeight() / 2, dotRadius, inactivePaint);
                }
            } else {
                canvas.drawCircle(getWidth() / 2, getHeight() / 2, dotRadius, lockedPaint);
            }
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // For example, w = 40, h = 100, barHalfWidth 2, gapHalf 10 and extraGap 0 give a topRect
        // from 18,0 to 22,40 and a bottomRect from 18,60 to 22,100, leaving a 20 px gap around the
        // dot.
        float centerX = w / 2f;
        float centerY = h / 2f;

        topRect = new RectF(centerX - barHalfWidth,
                0,
                centerX + barHalfWidth,
                centerY - (gapHalf + extraGap));

        bottomRect = new RectF(centerX - barHalfWidth,
                centerY + (gapHalf + extraGap),
                centerX + barHalfWidth,
                getHeight());
    }

    public void setQuestImage(Bitmap bitmap) {
        questImage = bitmap;
        invalidate();
    }
}
