/*
 * Horizontal progress bar that fills a rounded track and draws a rounded progress rect whose width
 * is currentProgress / targetProgress of the view width, filling from the right when reversed is
 * set. The setters only store values. The fill width is computed by updateProgress, which runs on
 * every size change and on the first draw after setRecycled(true), either at once or through a
 * two-second animation from 0. Paints are created lazily on the first draw where the colors are
 * non-zero, and nothing is drawn until both exist.
 */
package com.syrira.syriraSDK.loyalty.base.wrappers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.annotation.Nullable;

import com.syrira.syriraSDK.utils.SyriraUtils;

public class ProgressBar extends View {

    /**
     * When true, the progress rect is anchored to the right edge instead of the left.
     */
    public boolean reversed;

    private boolean animated;
    private float targetProgress;
    private float progressWidth;
    private float currentProgress;
    private float barCornerRadius;
    private float progressCornerRadius;
    private float viewHeight;
    private float viewWidth;

    private int barColor;
    private int progressColor;

    private Paint barPaint;
    private Paint progressPaint;

    private RectF barRect;
    private RectF progressRect;

    /**
     * One-shot flag: the next onDraw reruns updateProgress and then clears it.
     */
    private boolean recycled;

    public ProgressBar(Context context) {
        this(context, null);
    }

    public ProgressBar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void updateProgress() {
        if (animated) {
            // Animates 0 to currentProgress over 2 seconds; transient state is set at the start
            // and cleared at the end so the view is kept through recycling.
            setHasTransientState(true);
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, currentProgress);
            valueAnimator.setDuration(2000);
            valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            valueAnimator.addUpdateListener(this::updateFromAnimator);
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    setHasTransientState(false);
                }
            });
            valueAnimator.start();
        } else {
            // The int cast drops the fraction, so 40.7 is applied as 40.
            applyProgress((int) currentProgress);
            invalidate();
        }
    }

    private void setProgressWidthValue(float value) {
        // targetProgress must be non-zero. For example, viewWidth 300, targetProgress 100 and
        // value 40 give 40 * 3 = 120 px.
        progressWidth = value * (viewWidth / targetProgress);
    }

    public void setTargetProgress(float targetProgress) {
        this.targetProgress = targetProgress;
    }

    public void setCurrentProgress(float currentProgress) {
        this.currentProgress = currentProgress;
    }

    public void setFlagAnimation(boolean flagAnimation) {
        this.animated = flagAnimation;
    }

    public void setRoundCornerBar(float radius) {
        barCornerRadius = SyriraUtils.convertDpToPixel(radius, getContext());
    }

    public void setRoundCornerProgress(float radius) {
        progressCornerRadius = SyriraUtils.convertDpToPixel(radius, getContext());
    }

    /**
     * The color is read only when the paint is created, so a later call leaves an existing bar
     * paint unchanged. A color of 0 means no paint is created and nothing is drawn;
     * setColorProgress follows the same rule.
     */
    public void setColorBar(int color) {
        barColor = color;
    }

    public void setColorProgress(int color) {
        progressColor = color;
    }

    public void setRecycled(boolean recycled) {
        this.recycled = recycled;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewHeight = h;
        viewWidth = w;

        // Recomputes the fill for the new width; with animation on, the fill animates again from 0
        // on each size change.
        updateProgress();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (recycled) {
            // Runs before painting, so the recomputed width applies; with animation on, the fill
            // animates again from 0.
            updateProgress();
            recycled = false;
        }

        // Colors are captured once here, and the paints are never rebuilt.
        if (barPaint == null && barColor != 0) {
            barPaint = new Paint();
            barPaint.setAntiAlias(true);
            barPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            barPaint.setColor(barColor);
        }

        if (progressPaint == null && progressColor != 0) {
            progressPaint = new Paint();
            progressPaint.setAntiAlias(true);
            progressPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            progressPaint.setStrokeJoin(Paint.Join.ROUND);
            progressPaint.setStrokeCap(Paint.Cap.ROUND);
            progressPaint.setColor(progressColor);
        }

        if (barPaint != null && progressPaint != null) {
            canvas.drawRoundRect(0, 0, viewWidth, viewHeight, barCornerRadius, barCornerRadius, barPaint);

            // With a width of 300 and a progressWidth of 120, the rect spans 180 to 300 when
            // reversed and 0 to 120 otherwise.
            if (reversed) {
                canvas.drawRoundRect(viewWidth - progressWidth, 0, viewWidth, viewHeight, progressCornerRadius, progressCornerRadius, progressPaint);
            } else {
                canvas.drawRoundRect(0, 0, progressWidth, viewHeight, progressCornerRadius, progressCornerRadius, progressPaint);
            }
        }
    }

    private void updateFromAnimator(ValueAnimator valueAnimator) {
        float progressVal = (float) valueAnimator.getAnimatedValue();
        // Each animation frame sets the width and requests a redraw.
        applyProgress(progressVal);
        invalidate();
    }

    private void applyProgress(float progressVal) {
        // Values above currentProgress are ignored, leaving the previous width in place.
        if (progressVal <= currentProgress) {
            setProgressWidthValue(progressVal);
        }
    }
}
