/*
 * Draws a spinner: a full ring in one paint and, over it, a short arc in another paint that
 * circles the ring. An endless 1200 ms animator, created in onFinishInflate, drives startAngle and
 * sweepAngle and invalidates the view. onSizeChanged fixes the center and arc bounds that onDraw
 * uses, and attach and detach restart or cancel the animator.
 */
package com.syrira.syriraSDK.loyalty.base.wrappers.progress;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.syrira.syriraSDK.utils.SyriraUtils;

public class WPProgress extends View {
  private RectF arcBounds = new RectF();
  private ValueAnimator animator;
  private Paint arcPaint;
  private Paint circlePaint;
  private float strokeWidth;
  float sweepAngle;
  float startAngle = 270;
  float centerX;
  float centerY;

  public WPProgress(Context context) {
    super(context);
    initPaints();
  }

  public WPProgress(Context context, AttributeSet attrs) {
    super(context, attrs);
    initPaints();
  }

  public WPProgress(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initPaints();
  }

  private void initPaints() {
    strokeWidth = SyriraUtils.convertDpToPixel(6, getContext());
    sweepAngle = SyriraUtils.convertDpToPixel(6, getContext());

    arcPaint = new Paint();
    arcPaint.setColor(Color.parseColor("#FEF295"));
    arcPaint.setAntiAlias(true);
    arcPaint.setStrokeWidth(strokeWidth);
    arcPaint.setStyle(Paint.Style.STROKE);

    circlePaint = new Paint();
    circlePaint.setColor(Color.parseColor("#2841B2"));
    circlePaint.setAntiAlias(true);
    circlePaint.setStrokeWidth(strokeWidth);
    circlePaint.setStyle(Paint.Style.STROKE);
    circlePaint.setStrokeJoin(Paint.Join.ROUND);
    circlePaint.setStrokeCap(Paint.Cap.ROUND);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // A reattached spinner turns again.
    if (animator != null && !animator.isStarted()) animator.start();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    if (animator != null) animator.cancel();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // The ring's radius comes from the width alone, minus half the stroke, so the stroke stays
    // inside the view.
    canvas.drawCircle(centerX, centerY, centerX - strokeWidth / 2, circlePaint);

    // The arc starts sweepAngle before startAngle and covers twice sweepAngle, so it is centered
    // on startAngle.
    canvas.drawArc(
        arcBounds,
        startAngle - sweepAngle,
        sweepAngle * 2,
        false, arcPaint);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    // The animator is created only after inflation, so a view built in code has none and does
    // not turn.
    clearAnimation();

    animator = ValueAnimator.ofFloat(0, 1);
    animator.setDuration(1200);
    animator.setRepeatCount(ValueAnimator.INFINITE);
    animator.setInterpolator(new AccelerateDecelerateInterpolator());
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        final float progress = (float) animation.getAnimatedValue();

        if (progress <= 1f) {
          // 270 degrees is straight up on the canvas; one cycle turns the arc once clockwise from
          // there, wrapped to 0 to 360: progress 0.25 gives 360, stored as 0.
          startAngle = 270 + progress * 360;
          if (startAngle >= 360) startAngle = startAngle - 360;

          // sweepAngle grows from 20 at the start of the cycle to 40 at its middle and falls back,
          // so the arc spans 40 to 80 degrees; progress 0.25 gives 30.
          if (progress <= 0.5)
            sweepAngle = 20 + progress * 2 * 20;
          else
            sweepAngle = 20 + (1 - progress) * 2 * 20;

          invalidate();
        }
      }
    });
    animator.start();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    this.centerX = w / 2;
    this.centerY = h / 2;

    // Insetting by half the stroke keeps the arc's stroke inside the view, matching the ring.
    this.arcBounds.set(strokeWidth / 2, strokeWidth / 2, w - strokeWidth / 2, h - strokeWidth / 2);
  }
}
