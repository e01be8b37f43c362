/*
 * Draws a chip made of several layers. First it draws an embedded WPImageView background. Over
 * that it draws a square backgroundBitmap beside one line of gradient-filled text, which may also
 * have an outline, and an optional icon in a top corner. onMeasure derives every layout size from
 * the measured height and stores viewWidth. onDraw shrinks textSize until the text fits, then
 * draws either a centered bitmap-plus-text group (useTextLayout) or a group pinned to one edge
 * (drawContent), with mirrored swapping the sides. Touches play a short scale animation, and a
 * release is reported to the item click listener together with buttonId.
 */
package com.syrira.syriraSDK.loyalty.base.wrappers;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.syrira.syriraSDK.R;
import com.syrira.syriraSDK.loyalty.model.base.WPColorStyle;
import com.syrira.syriraSDK.loyalty.ui.adapter.OnItemClickListener;
import com.syrira.syriraSDK.utils.SyriraUtils;

import java.util.List;

/**
 * Custom view that draws a background bitmap with a line of text beside it,
 * shrinking the text size until it fits the view width.
 * Also draws iconBitmap if necessary.
 */
public class WPChip extends View {

    /**
     * Single-entry attribute array, so index 0 of the TypedArray obtained with it is
     * android:textSize.
     */
    private static final int[] TEXT_SIZE_ATTRS = new int[]{
            android.R.attr.textSize
    };

    public TextPaint strokeTextPaint;
    public TextPaint fillTextPaint;
    /**
     * When true, the bitmap and the icon trade sides compared with the default layout, where the
     * bitmap is at the left and the icon at the right.
     */
    public boolean mirrored;
    public List<Bitmap> bitmaps;
    /**
     * Selects the centered layout in onDraw instead of the edge-pinned layout in drawContent.
     */
    public boolean useTextLayout;
    /**
     * Current text size in pixels; the resize loops lower it in place, so it never grows back once
     * a fit has been found.
     */
    public float textSize;
    /**
     * While this is null only the embedded background view is drawn; the text, the bitmap and the
     * icon are all skipped.
     */
    public Bitmap backgroundBitmap;
    public Bitmap iconBitmap;
    public TextStyler textStyler;
    public WPImageView backgroundView;
    public WPColorStyle colorStyle;
    /**
     * Starts as an empty, non-null Rect so the first draw enters the resize loop; after that it
     * holds the bounds of the text at its final size.
     */
    public Rect textBounds;
    public String text = "Live Test";
    public int[] colors;
    public float[] positions;
    /**
     * Set in onMeasure as fractions of the padded height h: iconHeight is 0.4h and innerWidth, the
     * side of the square bitmap, is 0.6h.
     */
    float iconHeight;
    float scale = 1.0f;
    float innerWidth;
    private float centerX;
    private float centerY;
    /**
     * Top edge of the bitmap square, 0.2h, which centers a 0.6h square vertically inside h.
     */
    private float topOffset;
    private int state = 0;
    private float horizontalPadding;
    private Paint bitmapPaint;
    private Paint shapePaint;
    private RectF bitmapRect;
    /**
     * Cleared by the first resize pass or by any touch event, after which the text size stays as
     * it is.
     */
    private boolean needsTextResize = true;
    private OnItemClickListener<String> clickListener;
    private String buttonId;
    private int viewWidth;
    private String textStyle;

    public WPChip(Context context) {
        super(context);
        // Chips created in code start at 16dp, and the resize loop only shrinks from there.
        textSize = SyriraUtils.convertDpToPixel(16, context);

        init();
    }

    // Helper to display text vertically centered on the given y
    private static void drawCenteredText(String text, float x, float y, TextPaint paint, Canvas c) {
        // Moves the baseline so the text's middle lands on y: with ascent −30 and descent 8 the
        // offset is −22/2 = −11, so the baseline goes to y + 11.
        c.drawText(text, x, y - ((paint.descent() + paint.ascent()) / 2), paint);
    }

    private void init() {

        // The background view is never added as a child; this view measures it in onMeasure and
        // paints it onto its own canvas in onDraw.
        backgroundView = new WPImageView(getContext());

        bitmapPaint = new Paint();
        bitmapPaint.setFilterBitmap(true);
        strokeTextPaint = new TextPaint();
        strokeTextPaint.setAntiAlias(true);
        strokeTextPaint.setStyle(Paint.Style.STROKE);
        strokeTextPaint.setTextAlign(Paint.Align.LEFT);

        shapePaint = new Paint();
        shapePaint.setAntiAlias(true);
        fillTextPaint = new TextPaint();
        fillTextPaint.setStyle(Paint.Style.FILL);
        fillTextPaint.setAntiAlias(true);
        fillTextPaint.setTextAlign(Paint.Align.LEFT);

        textStyler = new TextStyler(getContext());
        bitmapRect = new RectF();
        textBounds = new Rect();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Drawn first so that the bitmap, the text and the icon all paint over it.
        backgroundView.draw(canvas);

        if (textStyler != null && backgroundBitmap != null) {

            // viewWidth stays 0 until onMeasure runs, and returning here keeps the resize loop
            // from fitting text against a zero width; the icon is skipped as well.
            if (viewWidth == 0) {
                return;
            }
            if (useTextLayout) {
                if (textBounds != null && needsTextResize) {

                    // The text is measured with the stroke paint after the new size is applied,
                    // down to 1px when even no text would fit. The loop always lowers textSize by
                    // at least 1, even when the text already fits.
                    do {
                        textSize -= 1;
                        strokeTextPaint.setTextSize(textSize);
                        fillTextPaint.setTextSize(textSize);
                        textBounds = SyriraUtils.textViewSizeCalculator(text, strokeTextPaint);
                    }
                    while (textSize > 1 && textBounds.width() + innerWidth + horizontalPadding * 2 > viewWidth);
                    needsTextResize = false;
                }

                // The group is drawn only when the text plus the bitmap is narrower than the view;
                // otherwise this layout shows nothing but the icon.
                if (textBounds.width() + innerWidth < viewWidth) {

                    // Example: viewWidth 300, text width 100 and innerWidth 40 give padding 80 and
                    // positionX 220. The bitmap then spans 80–120 and the text starts at 120. When
                    // mirrored, the bitmap spans 180–220 and the text starts at 180.
                    float padding = (viewWidth - textBounds.width() - innerWidth) / 2;

                    float positionX = viewWidth - padding;

                    RectF rectF = new RectF();
                    if (mirrored) {
                        rectF.set(positionX - innerWidth, topOffset, positionX, innerWidth + topOffset);
                    } else {
                        rectF.set(padding, topOffset, padding + innerWidth, innerWidth + topOffset);
                    }

                    // Draw Background
                    canvas.drawBitmap(backgroundBitmap, null, rectF, null);

                    // Draw text

                    //Fill text
                    textStyler.applyGradient(fillTextPaint, (int) (rectF.width() + padding), (int) centerY);
                    if (mirrored) {
                        drawCenteredText(text, positionX - innerWidth, (int) centerY, fillTextPaint, canvas);
                    } else {
                        drawCenteredText(text, (int) (padding) + innerWidth, (int) centerY, fillTextPaint, canvas);
                    }

                    // Text outline
                    if (textStyler.hasOutline) {
                        textStyler.applyOutlineGradient(strokeTextPaint, (int) (bitmapRect.width() + horizontalPadding), (int) centerY);
                        if (mirrored) {
                            drawCenteredText(text, positionX - innerWidth, (int) centerY, strokeTextPaint, canvas);
                        } else {
                            drawCenteredText(text, (int) (padding) + innerWidth, (int) centerY, strokeTextPaint, canvas);
                        }
                    }
                }

            } else {
                drawContent(canvas);
            }
            // The icon is rescaled to iconHeight on every draw. When mirrored it goes at the
            // top-left corner; otherwise it goes at the top with x = viewWidth − iconHeight.
            if (iconBitmap != null) {

                if (mirrored) {
                    // Draw iconBitmap
                    canvas.drawBitmap(SyriraUtils.scaleToFitHeight(iconBitmap, iconHeight), 0, 0, null);
                } else {
                    // Draw iconBitmap
                    canvas.drawBitmap(SyriraUtils.scaleToFitHeight(iconBitmap, iconHeight), viewWidth - iconHeight, 0, null);
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An EXACTLY height uses the given size, AT_MOST uses 50dp, and UNSPECIFIED leaves the
        // height at 0.
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int height = 0;
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (heightMode == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = (int) SyriraUtils.convertDpToPixel(50, getContext());
        }
        float paddingFactor = .1f;

        // h is 90% of the chosen height. For example, an exact height of 100 gives h 90, topOffset
        // 18, horizontalPadding 9, iconHeight 36 and a 54px bitmap square spanning y 18–72.
        int h = (int) (height - (height * paddingFactor));
        topOffset = h * .2f;
        horizontalPadding = h * .1f;
        iconHeight = h * .4f;
        innerWidth = h - topOffset * 2;
        // Stored for onDraw and drawContent, which lay out against this value rather than
        // getWidth().
        viewWidth = width;

        int innerHeightSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        // The raw width is passed as a spec, so its mode bits are zero (UNSPECIFIED);
        // WPImageView.onMeasure reads only the size.
        backgroundView.measure(width, innerHeightSpec);
        // The view reports h rather than the full height, so the 10% cut comes off its own
        // measured height.
        setMeasuredDimension(width, h);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
        centerX = ((float) width) / 2f;
        // centerY is the line every text draw is vertically centered on.
        centerY = ((float) height) / 2f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Any touch freezes the current text size by clearing the resize flag.
        needsTextResize = false;
        switch (motionEvent.getAction()) {

            case MotionEvent.ACTION_DOWN:


                // The scale runs 0.8 → 1.0 → 1.025 → 1.0 over 100ms, and each frame stores the
                // value in scale and invalidates the view.
                ValueAnimator bounceAnimator = ValueAnimator.ofFloat(.8f, 1.0f, 1.025f, 1.f);
                bounceAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                bounceAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        scale = (float) animation.getAnimatedValue();
                        invalidate();
                    }
                });


                AnimatorSet visibleSet = new AnimatorSet();
                visibleSet
                        .playSequentially(bounceAnimator);
                visibleSet.setDuration(100);
                visibleSet.start();
                // Consuming DOWN is what makes the matching UP arrive at this view.
                return true;
            case MotionEvent.ACTION_UP:

                scale = 1;
                invalidate();
                if (clickListener != null) {
                    // Reports position 0 together with buttonId, which is null unless setButtonId
                    // was called.
                    clickListener.onClick(0, buttonId);
                }
                return true;
            // CANCEL and move events land here: they are consumed but fire no click, and they
            // leave scale unchanged.
            default:
                return true;
        }

    }

    public void setButtonId(String id) {
        this.buttonId = id;
    }

    /**
     * This overloads View.setOnClickListener rather than overriding it, because the parameter type
     * differs. The listener is reached only through onTouchEvent, which does not call super.
     */
    public void setOnClickListener(OnItemClickListener listener) {
        clickListener = listener;
    }

    public WPChip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    // Draw the content of the view
    private void drawContent(Canvas canvas) {


        // The bitmap square sits horizontalPadding in from the left edge, or from the right edge
        // when mirrored, at the same vertical offset as in the centered layout.
        if (mirrored) {
            bitmapRect.set(viewWidth - horizontalPadding - innerWidth, topOffset,
                    viewWidth - horizontalPadding, topOffset + innerWidth);
        } else {
            bitmapRect.set(horizontalPadding, topOffset,
                    horizontalPadding + innerWidth, topOffset + innerWidth);
        }


        // Draw background
        canvas.drawBitmap(backgroundBitmap, null, bitmapRect, null);


        // The loop requires the text plus twice the padding on both sides of the bitmap to fit the
        // view width, down to 1px when even no text would fit.
        if (textBounds != null && needsTextResize) {

            // Example: with viewWidth 200, padding 9 and a 54px bitmap, the text must shrink to at
            // most 110px wide (200 − 36 − 54).
            do {
                textSize -= 1;
                strokeTextPaint.setTextSize(textSize);
                fillTextPaint.setTextSize(textSize);
                textBounds = SyriraUtils.textViewSizeCalculator(text, strokeTextPaint);
            }
            while (textSize > 1 && textBounds.width() + horizontalPadding * 2 + bitmapRect.width() + horizontalPadding * 2 > viewWidth);
            needsTextResize = false;
        }
        // Draw gradient text
        textStyler.applyGradient(fillTextPaint, (int) (bitmapRect.width() + horizontalPadding), (int) centerY);
        // The text starts at the bitmap's right edge, x = 54 + 9 = 63, when the bitmap spans 9–63.
        // When mirrored it starts at viewWidth − 63, which is the bitmap's left edge.
        if (mirrored) {
            drawCenteredText(text, viewWidth - horizontalPadding - innerWidth, (int) (centerY), fillTextPaint, canvas);
        } else {
            drawCenteredText(text, (int) (bitmapRect.width() + horizontalPadding), (int) (centerY), fillTextPaint, canvas);
        }

        if (textStyler.hasOutline) {
            textStyler.applyOutlineGradient(strokeTextPaint, (int) (bitmapRect.width() + horizontalPadding), (int) centerY);
            if (mirrored) {
                drawCenteredText(text, viewWidth - horizontalPadding - innerWidth, (int) centerY, strokeTextPaint, canvas);
            } else {
                drawCenteredText(text, (int) (bitmapRect.width() + horizontalPadding), (int) centerY, strokeTextPaint, canvas);
            }

        }

    }

    public WPChip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // android:textSize is read through the framework attribute array; when it is missing the
        // size falls back to 12px, not the 16dp used by the code-only constructor.
        final TypedArray textSizeArray = context.obtainStyledAttributes(attrs, TEXT_SIZE_ATTRS);
        final TypedArray styleArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TextStyle, defStyle, 0);
        try {
            textStyle = styleArray.getString(R.styleable.TextStyle_text_style);
            textSize = textSizeArray.getDimensionPixelSize(0, 12);
        } finally {
            // Both arrays are recycled even when one of the reads throws.
            textSizeArray.recycle();
            styleArray.recycle();
        }
        init();
    }

}
