/*
 * Draws text as its own fill and outline StaticLayouts on top of the AppCompatTextView, wrapped to
 * the view width with the alignment from the text_gravity attribute. setDisplayText stores the
 * string and requests a layout. onMeasure then works out the width, builds the layouts with the
 * current paints, and sizes the view to the layout height. onDraw applies the styler's gradients,
 * draws the fill, and draws the outline over it. The layouts use whatever paint sizes exist at
 * measure time, and applyStyle requests no layout, so a style applied later shows up on the next
 * measure.
 */
package com.syrira.syriraSDK.loyalty.base.wrappers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.syrira.syriraSDK.R;
import com.syrira.syriraSDK.loyalty.model.base.WPStyle;
import com.syrira.syriraSDK.utils.SyriraUtils;

/**
 *  A Syrira TextView that draws its text with custom paint objects.
 */
public class WPTextView extends AppCompatTextView {

    /**
     * Text drawn by this view's own layouts, separate from the TextView text that super.onDraw
     * renders.
     */
    public String text = "";
    public int maxLines = -1;
    /**
     * Stays null when text_gravity is outside 1 to 3, or when the view is built without
     * attributes.
     */
    private Layout.Alignment alignment;

    private static final int[] textSizeAttrs = new int[] { android.R.attr.textSize };

    private TextStyler style;

    /**
     * Pixel size: 14 unless the XML gives textSize. applyStyle hands it to the styler as the
     * starting size.
     */
    private float textSize = 14;
    private TextPaint fillPaint;
    private TextPaint strokePaint;
    private StaticLayout fillLayout;
    private StaticLayout strokeLayout;
    int exactWidth;
    Rect textBounds;

    int lineCount;

    private int measuredWidth;
    private int measuredHeight;
    /**
     * Height passed to the gradients in onDraw: the layout height after a layout is built,
     * otherwise the height from the spec.
     */
    private int layoutHeight;

    public WPTextView(Context context) {
        super(context);
        initPaints();
    }

    public final WPTextView applyStyle(WPStyle style) {
        // Resets the styler's size to the XML size before it reads the WPStyle, so the paints end
        // up with the styler's final size.
        this.style.textSize = textSize;

        this.style.applyStyle(style);

        fillPaint.setTypeface(this.style.typeface);
        strokePaint.setTypeface(this.style.typeface);
        fillPaint.setTextSize(this.style.textSize);
        strokePaint.setTextSize(this.style.textSize);
        strokePaint.setStrokeWidth(SyriraUtils.convertDpToPixel(this.style.outlineWidth, getContext()));

        // Shadow and underline go to the stroke paint when there is an outline, since that layout
        // is drawn last, and to the fill paint otherwise.
        if(this.style.hasShadow && !this.style.hasOutline) {
            fillPaint.setShadowLayer(this.style.shadowRadius, this.style.shadowOffsets[0], this.style.shadowOffsets[1], this.style.shadowColor);
        }
        if(this.style.hasShadow && this.style.hasOutline) {
            strokePaint.setShadowLayer(this.style.shadowRadius, this.style.shadowOffsets[0], this.style.shadowOffsets[1], this.style.shadowColor);
        }

        if(this.style.underlined && !this.style.hasOutline) {
            fillPaint.setFlags(Paint.UNDERLINE_TEXT_FLAG);
        }
        if(this.style.underlined && this.style.hasOutline) {
            strokePaint.setFlags(Paint.UNDERLINE_TEXT_FLAG);
        }
        return this;
    }

    public WPTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public final WPTextView setDisplayText(String text) {
        this.text = text;
        // A layout request is needed because the wrapped height is only worked out in onMeasure;
        // invalidate alone would redraw the old layout.
        requestLayout();
        invalidate();
        return this;
    }

    public WPTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray textSizeArray = context.obtainStyledAttributes(attrs, textSizeAttrs);
        TypedArray styleArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TextStyle, defStyle, 0);

        try {
            textSize = textSizeArray.getDimensionPixelSize(0, 14);

            // The default 2 centres the text.
            int gravity = styleArray.getInt(R.styleable.TextStyle_text_gravity, 2);
            switch (gravity) {
                case 1:
                    alignment = Layout.Alignment.ALIGN_NORMAL;
                    break;
                case 2:
                    alignment = Layout.Alignment.ALIGN_CENTER;
                    break;
                case 3:
                    alignment = Layout.Alignment.ALIGN_OPPOSITE;
                    break;
            }
        } finally {
            textSizeArray.recycle();
            styleArray.recycle();
        }

        initPaints();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    private void initPaints() {
        style = new TextStyler(getContext());
        fillPaint = new TextPaint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setTextSize(textSize);

        strokePaint = new TextPaint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setTextSize(textSize);

        textBounds = new Rect();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(style == null) return;

        // Nothing is drawn until onMeasure has built a layout for non-empty text.
        if (text.length() > 0 && fillLayout != null) {
            style.applyGradient(fillPaint, measuredWidth, layoutHeight);
            fillLayout.draw(canvas);
            // strokeLayout exists only if the style had an outline at a measure with text.
            if (strokeLayout != null && style.hasOutline) {
                style.applyOutlineGradient(strokePaint, measuredWidth, layoutHeight);
                strokeLayout.draw(canvas);
            }
        }
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure runs first for TextView's own state; the setMeasuredDimension call at
        // the end overwrites its result.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // If the text is null and the width is not exact, exactWidth keeps its value from the last
        // measure.
        if (widthMode == MeasureSpec.EXACTLY) {
            exactWidth = MeasureSpec.getSize(widthMeasureSpec);
        } else if (text != null) {
            // wrap_content: the text's own width, at most the size an AT_MOST spec allows
            exactWidth = (int) Math.ceil(Layout.getDesiredWidth(text, fillPaint));
            if (widthMode == MeasureSpec.AT_MOST) exactWidth = Math.min(exactWidth, MeasureSpec.getSize(widthMeasureSpec));
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            heightSize = MeasureSpec.getSize(heightMeasureSpec);
        } else if (heightMode == MeasureSpec.AT_MOST) {
            heightSize = measuredHeight;
        }

        measuredWidth = exactWidth;
        layoutHeight = heightSize;

        // With zero width or empty text no layout is built, and the view keeps the height from the
        // previous build, which is zero the first time.
        if (measuredWidth != 0 && text != null && text.length() > 0) {
            // Line spacing multiplier 1 and no extra spacing. exactWidth is the wrap width, so
            // 100px of text in an AT_MOST 60px spec wraps onto more lines.
            fillLayout = new StaticLayout(text, fillPaint, exactWidth, alignment, 1.0f, 0.0f, true);
            if (style.hasOutline) {
                strokeLayout = new StaticLayout(text, strokePaint, exactWidth, alignment, 1.0f, 0.0f, true);
            }
            // The view height follows the text: a two-line layout makes the view two lines tall,
            // whatever the height spec asked for.
            layoutHeight = measuredHeight = fillLayout.getHeight();
            lineCount = fillLayout.getLineCount();
            if (textBounds != null) {
                textBounds.set(0, 0, measuredWidth, layoutHeight);
            }
        }

        setMeasuredDimension(measuredWidth, measuredHeight);
    }
}
