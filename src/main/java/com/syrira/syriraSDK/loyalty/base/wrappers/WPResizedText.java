/*
 * Draws one line of text centred in the view, with gradient fill, outline, shadow and underline
 * taken from a TextStyler, and shrinks the font one pixel at a time until the text fits the view
 * width. applyStyle is where the paints get their typeface, size, shadow and underline; before it
 * runs they keep Paint defaults. onSizeChanged supplies the centre and width that both the fit
 * loop and the centred drawing read. The fit itself runs lazily in onDraw, guarded by
 * sizeFitPending.
 */
package com.syrira.syriraSDK.loyalty.base.wrappers;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.syrira.syriraSDK.R;
import com.syrira.syriraSDK.loyalty.model.base.WPStyle;
import com.syrira.syriraSDK.utils.SyriraUtils;

/**
 * A view with auto-adjusting text size to fit the width of the view.
 * The text size is reduced on the first draw after the text was set.
 */
public class WPResizedText extends View {

    private TextPaint textPaint;
    private TextPaint strokePaint;
    private float textSize;
    private String text = "";
    /**
     * Canvas scale applied around the centre in onDraw; nothing in this class changes it from 1.
     */
    float scale = 1.0f;

    private Rect textBounds;

    private TextStyler style;
    /**
     * Starts true, so the first draw with text runs the fit loop; it is cleared once the loop
     * finishes.
     */
    private boolean sizeFitPending = true;
    private float centerX;
    private float centerY;
    /**
     * Set only in onSizeChanged; the fit loop compares the text width against it.
     */
    private int viewWidth;

    public WPResizedText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private static final int[] textSizeAttrs = new int[] { android.R.attr.textSize };

    public WPResizedText(Context context) {
        super(context);
        // Without attributes, the starting size is 18dp converted to pixels.
        textSize = SyriraUtils.convertDpToPixel(18, context);
        initPaints();
    }


    public WPResizedText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray textSizeArray = context.obtainStyledAttributes(attrs, textSizeAttrs);

        TypedArray styleArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TextStyle, defStyle, 0);


        try {
            // The fallback 14 is already in pixels, not dp.
            textSize = textSizeArray.getDimensionPixelSize(0, 14);
        } finally {
            textSizeArray.recycle();
            styleArray.recycle();
        }


        initPaints();
    }

    private void initPaints() {

        style = new TextStyler(getContext());

        strokePaint = new TextPaint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setTextAlign(Paint.Align.LEFT);

        textPaint = new TextPaint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
    }

    public final WPResizedText setText(String val) {
        text = val;
        // Bounds are measured with the fill paint at its current size. Text wider than the view
        // turns the fit back on, while narrower text keeps any size an earlier fit already
        // reduced.
        textBounds = SyriraUtils.textViewSizeCalculator(text, textPaint);
        if (textBounds.width() > viewWidth) sizeFitPending = true;
        invalidate();
        return this;
    }

    public final WPResizedText applyStyle(WPStyle style) {

        this.style.applyStyle(style);

        //reset paints
        textPaint.setTypeface(this.style.typeface);
        strokePaint.setTypeface(this.style.typeface);
        // Uses the current textSize field, which an earlier fit may already have lowered, so
        // restyling does not restore the starting size.
        textPaint.setTextSize(textSize);
        strokePaint.setTextSize(textSize);
        strokePaint.setStrokeWidth(SyriraUtils.convertDpToPixel(this.style.outlineWidth, getContext()));


        // Shadow and underline go on the stroke paint when there is an outline, because that paint
        // is drawn last. Otherwise they go on the fill paint, so each effect is drawn once.
        if(this.style.hasShadow && !this.style.hasOutline) {
            textPaint.setShadowLayer(this.style.shadowRadius, this.style.shadowOffsets[0], this.style.shadowOffsets[1], this.style.shadowColor);
        }
        if(this.style.hasShadow && this.style.hasOutline) {
            strokePaint.setShadowLayer(this.style.shadowRadius, this.style.shadowOffsets[0], this.style.shadowOffsets[1], this.style.shadowColor);
        }

        if(this.style.underlined && !this.style.hasOutline) {
            textPaint.setFlags(Paint.UNDERLINE_TEXT_FLAG);
        }
        if(this.style.underlined && this.style.hasOutline) {
            strokePaint.setFlags(Paint.UNDERLINE_TEXT_FLAG);
        }

        return this;
    }



    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(style == null) return;


        // Empty text skips everything, including the fit.
        if (text.length() > 0) {
            canvas.save();
            canvas.scale(scale, scale, centerX, centerY);
            // The fit runs at the first draw, and again after setText gives a text wider than the
            // view; sizeFitPending is cleared after the loop.
            if (textBounds != null && sizeFitPending) {
                //shrink the text until it fits the view width
                do {
                    // Each pass lowers the size by one pixel and measures again with the stroke
                    // paint. The do-while always takes off at least one pixel, even when the text
                    // already fits. Example: 130px-wide text in a 120px view steps down until the
                    // measured width is at most 120.
                    textSize -= 1;
                    textBounds  = SyriraUtils.textViewSizeCalculator(text, strokePaint);
                    strokePaint.setTextSize(textSize);
                    textPaint.setTextSize(textSize);
                } while (textBounds.width() > viewWidth);
                sizeFitPending = false;
            }

            if (style != null) {
                style.applyGradient(textPaint, (int) centerX, (int) centerY);
                // The fill is drawn first and the outline over it, so the stroke edges sit on top
                // of the fill.
                drawCenteredText(text, centerX, (int) centerY, textPaint, canvas);

                if (style.hasOutline) {
                    style.applyOutlineGradient(strokePaint, (int) centerX, (int) centerY);
                    drawCenteredText(text, centerX, (int) centerY, strokePaint, canvas);
                }
            }
            canvas.restore();
        }

    }

    private  static void drawCenteredText(String text, float xPos, float yPos,
                                          TextPaint paint, Canvas canvas) {
        float measuredTextX = paint.measureText(text);
        // Ascent is negative and descent positive, so their sum is negative for normal fonts, and
        // subtracting half of it moves the baseline down. Example: ascent -30 and descent 8 give
        // -22, so the baseline lands at yPos + 11 and the glyphs span yPos - 19 to yPos + 19.
        float measuredTextY = paint.descent() + paint.ascent();

        // With left alignment, shifting by half the measured width centres the text; text wider
        // than the view gets a negative x.
        float x = xPos - measuredTextX / 2.0f;
        float y = yPos - measuredTextY / 2.0f;

        canvas.drawText(text, x, y, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int viewHeight = 0;
        // This local shadows the viewWidth field; the field is set only in onSizeChanged.
        int viewWidth = 0;

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        // Any mode other than EXACTLY gets a fixed 50dp height and 80dp width, without checking an
        // AT_MOST limit.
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

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2.0f;
        centerY = h / 2.0f;
        viewWidth = w;
    }

}
