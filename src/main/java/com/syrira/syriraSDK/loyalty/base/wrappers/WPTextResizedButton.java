/*
 * A touchable button that draws a WPImageView background, then centred one-line text styled by a
 * TextStyler, then a notification badge in the top-right corner. initViews builds the styler,
 * background view and paints. applyStyle fills the paints from a WPStyle, starting at the XML or
 * default text size. The setters pass colour, images and corners to the background view and ask
 * for a new layout and redraw. onMeasure fixes the view size and the badge size, onSizeChanged
 * supplies the centre and width, and onDraw shrinks the text only when sizeFitPending is set. A
 * touch plays a short scale animation through the shared scale field, which onDraw applies around
 * the centre.
 */
package com.syrira.syriraSDK.loyalty.base.wrappers;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.syrira.syriraSDK.R;
import com.syrira.syriraSDK.loyalty.model.base.WPColorStyle;
import com.syrira.syriraSDK.loyalty.model.base.WPShape;
import com.syrira.syriraSDK.loyalty.model.base.WPStyle;
import com.syrira.syriraSDK.utils.SyriraUtils;

import java.util.List;

/**
 * A button with auto-adjusting text size to fit the width of the view.
 * Plays a short scale animation when touched.
 */
public class WPTextResizedButton extends View {

    private TextPaint textPaint;
    private TextPaint strokePaint;

    //scale applied to the canvas while the press animation runs
    float scale = 1.0f;

    /**
     * Badge edge length in pixels, set in onMeasure to 40% of 90% of the height.
     */
    float notificationSize;

    private Rect textBounds;

    private Bitmap notificationBitmap;
    private WPImageView backgroundView;
    private TextStyler style;

    /**
     * Public and false by default; nothing in this class sets it true, so shrinking runs only when
     * a caller sets it. onDraw clears it after every draw, and the press animation clears it on
     * each frame.
     */
    public boolean sizeFitPending;
    private float centerX;
    private float centerY;
    private String text = "";
    private int viewWidth;
    /**
     * Starting text size for every applyStyle call. It is final, so reductions made by the fit
     * loop live in style.textSize, not here.
     */
    private final float defaultTextSize;

    public WPTextResizedButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private static final int[] textSizeAttrs = new int[] { android.R.attr.textSize };

    public WPTextResizedButton(Context context) {
        super(context);
        // 18dp in pixels when the view is created from code.
        defaultTextSize = SyriraUtils.convertDpToPixel(18, context);
        initViews();
    }


    public WPTextResizedButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray textSizeArray = context.obtainStyledAttributes(attrs, textSizeAttrs);

        TypedArray styleArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TextStyle, defStyle, 0);


        try {
            // The fallback 14 is in pixels.
            defaultTextSize = textSizeArray.getDimensionPixelSize(0, 14);

        } finally {
            textSizeArray.recycle();
            styleArray.recycle();
        }

        initViews();
    }
    public final WPTextResizedButton setText(String val) {
        text = val;
        // Unlike the resized text view, setting text does not turn the fit on. A non-null
        // textBounds is just one of the two conditions the fit in onDraw needs.
        textBounds = SyriraUtils.textViewSizeCalculator(text, textPaint);
        invalidate();
        return this;
    }



    public final WPTextResizedButton applyStyle(WPStyle wpStyle) {
        if(style == null) {
            style = new TextStyler(getContext());
        }

        // Resets the size before the styler reads the WPStyle, so each restyle starts from the XML
        // or default size rather than a size the fit loop reduced. The paints then take whatever
        // size the styler ends with.
        this.style.textSize = defaultTextSize;

        this.style.applyStyle(wpStyle);


        //reset paints
        textPaint.setTypeface(style.typeface);
        strokePaint.setTypeface(style.typeface);
        textPaint.setTextSize(this.style.textSize);
        strokePaint.setTextSize(this.style.textSize);
        strokePaint.setStrokeWidth(SyriraUtils.convertDpToPixel(style.outlineWidth, getContext()));

        // Shadow and underline go to the stroke paint when there is an outline, since that paint
        // is drawn last, and to the fill paint otherwise.
        if(style.hasShadow && !style.hasOutline) {
            textPaint.setShadowLayer(style.shadowRadius, style.shadowOffsets[0], style.shadowOffsets[1], style.shadowColor);
        }
        if(style.hasShadow && style.hasOutline) {
            strokePaint.setShadowLayer(style.shadowRadius, style.shadowOffsets[0], style.shadowOffsets[1], style.shadowColor);
        }

        if(style.underlined && !style.hasOutline) {
            textPaint.setFlags(Paint.UNDERLINE_TEXT_FLAG);
        }
        if(style.underlined && style.hasOutline) {
            strokePaint.setFlags(Paint.UNDERLINE_TEXT_FLAG);
        }

        return this;
    }

    /**
     * requestLayout re-runs onMeasure, which measures the background view again. postInvalidate
     * schedules a redraw and can be called off the UI thread.
     */
    public final WPTextResizedButton setBackgroundImages(List<Bitmap> bitmap) {
        backgroundView.setBackgroundImage(bitmap);
        requestLayout();
        postInvalidate();
        return  this;
    }



    /**
     * Public: a later call replaces the styler, background view and paints, dropping any style,
     * images or colour set before.
     */
    public final void initViews() {
        //This is a custom compound view (background image + text)
        style = new TextStyler(getContext());
        // This view is not a ViewGroup, so the background view is not a child; onMeasure measures
        // it and onDraw draws it straight onto this view's canvas.
        backgroundView = new WPImageView(getContext());

        Paint tempPaint = new Paint();
        tempPaint.setFilterBitmap(true);

        strokePaint = new TextPaint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setTextAlign(Paint.Align.LEFT);

        Paint backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(Color.YELLOW);

        Paint textPaint2 = new TextPaint();
        textPaint2.setColor(Color.BLACK);
        textPaint2.setTextSize(16 * getResources().getDisplayMetrics().density);

        textPaint = new TextPaint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
    }



    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(style == null) return;

        canvas.save();
        // Scaling around the centre makes the press animation grow or shrink the background and
        // text together. The badge is drawn after restore and stays unscaled.
        canvas.scale(scale, scale, centerX, centerY);
        if (textBounds != null && sizeFitPending) {
            // Each pass takes one pixel off style.textSize and measures again with the fill paint,
            // until the text is at most 80% of the view width. Example: a 200px view stops once
            // the text is 160px or narrower. The do-while removes at least one pixel even when the
            // text already fits.
            do {
                style.textSize -= 1;
                textBounds  = SyriraUtils.textViewSizeCalculator(text, textPaint);
                strokePaint.setTextSize(style.textSize);
                textPaint.setTextSize(style.textSize);
            } while (textBounds.width() > viewWidth - viewWidth * 0.2f);
        }
        // Cleared after every draw, so each request causes a fit on one frame at most.
        sizeFitPending = false;
        backgroundView.draw(canvas);

        if (style != null) {
            style.applyGradient(textPaint, (int) centerX, (int) centerY);
            drawCenteredText(text, centerX, (int) centerY, textPaint, canvas);

            if (style.hasOutline) {
                style.applyOutlineGradient(strokePaint, (int) centerX, (int) centerY);
                drawCenteredText(text, centerX, (int) centerY, strokePaint, canvas);
            }
        }
        canvas.restore();

        if (notificationBitmap != null) {
            // The badge is scaled to notificationSize and placed flush with the top-right corner.
            // For a 200 by 100px view the size is 36, so it is drawn at x 164, y 0.
            canvas.drawBitmap(SyriraUtils.scaleToFitHeight(notificationBitmap, notificationSize), viewWidth - notificationSize, 0, null);
        }
    }

    private  static void drawCenteredText(String text, float xPos, float yPos,
                                          TextPaint paint, Canvas canvas) {
        float measuredTextX = paint.measureText(text);
        float measuredTextY = paint.descent() + paint.ascent();

        float x = xPos - measuredTextX / 2.0f;
        float y = yPos - measuredTextY / 2.0f;

        canvas.drawText(text, x, y, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int viewHeight = 0;
        int viewWidth = 0;

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        // Any mode other than EXACTLY gets a fixed 50dp height and 80dp width, ignoring an AT_MOST
        // limit.
        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        } else if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED) {
            //Can't be bigger than...
            viewHeight = (int) SyriraUtils.convertDpToPixel(50, getContext());
        }

        if (widthMode == MeasureSpec.EXACTLY) {
            viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        } else if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.UNSPECIFIED) {
            viewWidth = (int) SyriraUtils.convertDpToPixel(80, getContext());
        }

        // Example: a 100px height gives (int)(100 - 10) = 90, and 90 times 0.4 is 36px.
        notificationSize = ((int) (viewHeight - 0.1f * viewHeight)) * 0.4f;

        int heightSpec = MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY);
        int widthSpec = MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY);


        // The background view gets the same exact size as this view.
        backgroundView.measure(widthSpec, heightSpec);

        setMeasuredDimension(widthSpec, heightSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2.0f;
        centerY = h / 2.0f;
        viewWidth = w;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Keyframes go 0.8, 1, 1.025, 1: the button springs back from 80% with a slight
                // overshoot, all within the 100ms set on the AnimatorSet.
                final ValueAnimator valueAnimator = ValueAnimator.ofFloat(.8f, 1, 1.025f, 1f);
                valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                valueAnimator.addUpdateListener(animation -> applyAnimatedScale(animation));
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playSequentially(valueAnimator);
                animatorSet.setDuration(100);
                animatorSet.start();

                // Consuming ACTION_DOWN is what lets the view receive the later ACTION_UP.
                return true;
            }
            case MotionEvent.ACTION_UP: {
                // Snaps back to full size, but a still-running animation can write scale again on
                // its remaining frames.
                scale = 1f;
                invalidate();
                // Click listeners fire only here, through performClick; other actions fall through
                // to the final return true without a click.
                return performClick();
            }

        }
        return true;
    }

    private void applyAnimatedScale(final ValueAnimator valueAnimator) {
        // Each frame writes the shared scale, clears any pending fit so an animation frame never
        // shrinks the text, and redraws.
        scale = (float) valueAnimator.getAnimatedValue();
        sizeFitPending = false;
        invalidate();
    }





    public void setColor(WPColorStyle color) {
        backgroundView.setColorStyle(color);
        requestLayout();
        postInvalidate();
    }

    /**
     * A null bitmap hides the badge, since onDraw draws it only when set.
     */
    public void setNotificationBitmap(Bitmap bitmap) {
        notificationBitmap = bitmap;
        requestLayout();
        postInvalidate();
    }

    public void setRoundCorners(WPShape parseShape) {
        backgroundView.setRoundCorners(parseShape);
        requestLayout();
        postInvalidate();
    }

}
