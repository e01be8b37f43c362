/*
 * Draws a press-animated view. The inner WPImageView is drawn as an unscaled background. On top of
 * it come an offscreen bitmap and an optional overlay bitmap, both scaled about the view centre. A
 * touch-down starts a short scale animation, and a touch-up resets the scale and fires a click.
 * Measuring gives the inner view the same exact size as this view, and each size change recomputes
 * the centre and allocates a new buffer. The setters return this so calls can be chained.
 */
package com.syrira.syriraSDK.loyalty.base.wrappers;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.syrira.syriraSDK.utils.SyriraUtils;

import java.util.List;

public final class AnimatedImageView extends View {

    /**
     * Replaced on every size change with a bitmap the size of the view, and drawn at the origin
     * under the current scale.
     */
    Bitmap buffer;
    private float centerX;
    private float centerY;

    /**
     * The factor onDraw applies around the centre, where 1 means unscaled. The press animator
     * writes it on each frame, and ACTION_UP sets it back to 1.
     */
    float scale = 1.0F;

    private Bitmap overlayImage;

    private Paint paint;

    private RectF overlayBounds;

    private WPImageView imageView;

    public AnimatedImageView(Context context) {
        super(context);
        // The inner view is never added as a child; this view measures and draws it itself.
        imageView = new WPImageView(getContext());
        paint = new Paint();
        paint.setFilterBitmap(true);
        overlayBounds = new RectF();
    }

    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn before canvas.save, so the press scale does not affect the background.
        this.imageView.draw(canvas);
        canvas.save();
        canvas.scale(this.scale, this.scale, this.centerX, this.centerY);
        if (this.buffer != null) {
            canvas.drawBitmap(this.buffer, 0.0F, 0.0F, this.paint);
        }
        if (this.overlayImage != null) {
            // The overlay bounds are a centred square with a side of 1.6 × centerY, which is 80%
            // of the view height. Both half-sides use centerY, so a wide view still gets a square;
            // for example, a 160×100 view gives (40,10)-(120,90).
            this.overlayBounds.set(this.centerX - 0.8F *
                    this.centerY, this.centerY -
                    0.8F *
                            this.centerY, this.centerX +
                    0.8F *
                            this.centerY, this.centerY +
                    0.8F *
                            this.centerY);

            // A null source rect stretches the whole bitmap into the bounds.
            canvas.drawBitmap(this.overlayImage, null, this.overlayBounds, null);
        }
        canvas.restore();
    }

    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int hm = MeasureSpec.getMode(heightMeasureSpec);
        int wm = MeasureSpec.getMode(widthMeasureSpec);
        int h = 0;
        // An EXACTLY spec is honoured as given, while AT_MOST and UNSPECIFIED both fall back to
        // 50dp without checking the AT_MOST limit.
        if (hm == MeasureSpec.EXACTLY) {
            h = MeasureSpec.getSize(heightMeasureSpec);
        } else if ((hm == MeasureSpec.AT_MOST) || (hm == MeasureSpec.UNSPECIFIED)) {
            h = (int) SyriraUtils.convertDpToPixel(50.0F, getContext());
        }

        int w = 0;
        if (wm == MeasureSpec.EXACTLY) {
            w = MeasureSpec.getSize(widthMeasureSpec);
        } else if ((wm == MeasureSpec.AT_MOST) || (wm == MeasureSpec.UNSPECIFIED)) {
            w = (int) SyriraUtils.convertDpToPixel(80.0F, getContext());
        }

        // Both sizes are rewrapped as EXACTLY specs, so the inner view is forced to match this
        // view.
        int widthSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);

        this.imageView.measure(widthSpec, heightSpec);

        setMeasuredDimension(widthSpec, heightSpec);
    }

    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        this.centerX = (w / 2.0F);
        this.centerY = (h / 2.0F);

        this.buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    }

    @SuppressLint("ClickableViewAccessibility")
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {

            case MotionEvent.ACTION_UP:
                // Release jumps straight to full size. An animator that is still running can
                // overwrite the scale until its 100 ms run ends.
                this.scale = 1F;
                invalidate();
                return performClick();

            case MotionEvent.ACTION_DOWN:

                // The keyframes snap to 80%, grow back to full size, overshoot to 102.5%, then
                // settle at 1.
                final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.8F, 1F, 1.025F, 1F);
                valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                valueAnimator.addUpdateListener(animation -> applyAnimatedScale(animation));

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playSequentially(valueAnimator);
                // The duration set on the AnimatorSet applies to its single child, so the whole
                // press animation takes 100 ms.
                animatorSet.setDuration(100);
                animatorSet.start();
                break;
        }
        // Returning true for every action, ACTION_DOWN included, keeps the rest of the gesture
        // coming to this view.
        return true;
    }

    public final AnimatedImageView setOverlayImage(Bitmap bitmap) {
        this.overlayImage = bitmap;
        invalidate();
        return this;
    }

    public final AnimatedImageView setBackgroundImages(List<Bitmap> images) {
        // requestLayout re-measures the view after its content changes. postInvalidate queues a
        // redraw and can also be called off the UI thread.
        this.imageView.setBackgroundImage(images);
        requestLayout();
        postInvalidate();
        return this;
    }

    private void applyAnimatedScale(ValueAnimator valueAnimator) {
        // On each animation frame the animated float becomes the scale and the view redraws.
        this.scale = (Float) valueAnimator.getAnimatedValue();
        invalidate();
    }

}
