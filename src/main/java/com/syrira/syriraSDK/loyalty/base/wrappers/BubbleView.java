/*
 * Draws a two-panel rounded "bubble": a top panel over the first 37.5% of the height and a bottom
 * panel below it. Each panel is filled with its own paint and carries one centered line of text
 * with an optional outline. onSizeChanged lays out the padded bounds, the split line and the two
 * panel rects. onDraw turns those rects into cached round-rect paths once the matching radii
 * arrays are set, fills them, lets the two TextStyler objects style the text paints and draws the
 * labels. Callers configure the public strings, paints, radii and stylers, and assigning them does
 * not itself trigger a redraw.
 */
package com.syrira.syriraSDK.loyalty.base.wrappers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.syrira.syriraSDK.utils.SyriraUtils;

public class BubbleView extends View {

    public String topText;
    public String bottomText;

    public TextPaint bottomTextPaint; // bottom text
    public TextPaint topTextPaint;    // top text
    public TextPaint topOutlinePaint;
    public TextPaint bottomOutlinePaint;

    public Paint topFillPaint;
    public Paint bottomFillPaint;

    private Path topPath;
    private RectF topRect;

    private Path bottomPath;
    private RectF bottomRect;

    private RectF bounds = new RectF();

    /**
     * Horizontal inset on both sides: 8dp in pixels, truncated to a whole number by the int cast.
     * getContext() is already set here because field initializers run after the super constructor
     * call.
     */
    private float padding = (int) SyriraUtils.convertDpToPixel(8,getContext());

    public TextStyler topLabel,bottomLabel;

    /**
     * splitY is the y of the boundary between the panels and bottomTextY is the vertical center of
     * the bottom panel; both are set in onSizeChanged.
     */
    float splitY, bottomTextY;

    /**
     * Per-corner radii in the form Path.addRoundRect takes: eight values, an x/y pair for each
     * corner.
     */
    public float[] topRadii;
    public float[] bottomRadii;

    public BubbleView(Context context) {
        this(context,null);
    }

    public BubbleView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private static void drawCenteredText(String text, float centerX, float centerY, TextPaint textPaint, Canvas canvas) {
        float textWidth = textPaint.measureText(text);
        // ascent is negative and descent positive, so their half-sum is the offset of the glyph
        // middle from the baseline. For example, ascent -20 and descent 5 put the baseline 7.5 px
        // below centerY.
        float baseline = centerY - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, centerX - textWidth / 2f, baseline, textPaint);
    }

    public BubbleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        topTextPaint = new TextPaint();
        topTextPaint.setAntiAlias(true);
        topOutlinePaint = new TextPaint();
        topOutlinePaint.setAntiAlias(true);
        topOutlinePaint.setStyle(Paint.Style.STROKE);
        bottomTextPaint = new TextPaint();
        bottomTextPaint.setAntiAlias(true);
        bottomOutlinePaint = new TextPaint();
        bottomOutlinePaint.setAntiAlias(true);
        bottomOutlinePaint.setStrokeWidth(2f);
        bottomOutlinePaint.setStyle(Paint.Style.STROKE);

        topFillPaint = new Paint();
        topFillPaint.setAntiAlias(true);
        bottomFillPaint = new Paint();
        bottomFillPaint.setAntiAlias(true);

        topRect = new RectF();
        bottomRect = new RectF();

        topLabel = new TextStyler(getContext());
        bottomLabel = new TextStyler(getContext());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The path is built once, from whatever topRect holds on the first draw after topRadii is
        // set, and is reused on later draws; the bottom path follows the same rule.
        if (topPath == null && topRadii != null) {
            topPath = new Path();
            topPath.addRoundRect(topRect, topRadii, Path.Direction.CW);
        }

        if (bottomPath == null && bottomRadii != null) {
            bottomPath = new Path();
            bottomPath.addRoundRect(bottomRect, bottomRadii, Path.Direction.CW);
        }

        // Nothing is drawn until both radii arrays are set.
        if (topPath != null && bottomPath != null) {
            canvas.drawPath(topPath, topFillPaint);
            canvas.drawPath(bottomPath, bottomFillPaint);

            // Gradient centers are the middle of each panel.
            topLabel.applyGradient(topTextPaint,((int) bounds.width()/2), ((int) splitY/2));
            topLabel.applyOutlineGradient(topOutlinePaint,((int) bounds.width()/2), ((int) splitY/2));

            bottomLabel.applyGradient(bottomTextPaint,((int) bounds.width()/2), ((int) bottomTextY));
            bottomLabel.applyOutlineGradient(bottomOutlinePaint,((int) bounds.width()/2), ((int) (bottomTextY)));

            if (topText != null) {
                drawCenteredText(topText, bounds.centerX(), splitY / 2f, topTextPaint, canvas);
                if (topLabel.hasOutline) {
                    // The outline uses the same text and position and is drawn after the fill, so
                    // its stroke sits on top of the glyphs.
                    drawCenteredText(topText, bounds.centerX(), splitY / 2f, topOutlinePaint, canvas);
                }
            }
            if (bottomText != null) {
                drawCenteredText(bottomText, bounds.centerX(), bottomTextY, bottomTextPaint, canvas);
                if (bottomLabel.hasOutline) {
                    drawCenteredText(bottomText, bounds.centerX(), bottomTextY, bottomOutlinePaint, canvas);
                }
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The top stays 0, so bounds.bottom equals h.
        bounds.set(padding,0,w-padding,h);
        // With h = 160, splitY = 60 and bottomTextY = 160 * 0.625 / 2 + 60 = 110, which is halfway
        // through the bottom panel spanning 60 to 160.
        splitY = bounds.bottom * 0.375f;
        bottomTextY = bounds.bottom * 0.625f / 2f + splitY;

        // The two rects share the edge at splitY, and they are what onDraw turns into paths.
        topRect.set(bounds.left, bounds.top, bounds.right, splitY);
        bottomRect.set(bounds.left, splitY, bounds.right, bounds.bottom);
    }
}
