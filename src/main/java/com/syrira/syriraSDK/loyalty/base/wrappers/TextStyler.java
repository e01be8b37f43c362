/*
 * Collects text styling from a WPStyle into fields: size, underline, typeface, fill and outline
 * colours, and shadow. It then paints the fill or outline onto a TextPaint sized to a given width
 * and height. applyStyle has to run first, because the gradient methods use the colour and
 * position tables it stores. The public fields are read directly by callers.
 */
package com.syrira.syriraSDK.loyalty.base.wrappers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.syrira.syriraSDK.loyalty.LoyaltyManager;
import com.syrira.syriraSDK.loyalty.model.base.WPStyle;
import com.syrira.syriraSDK.utils.SyriraUtils;
import com.syrira.syriraSDK.utils.log.Logger2;

public final class TextStyler {

    private final Context context;

    /**
     * Parallel arrays of colours and stop positions that are passed straight to the Android
     * gradient shaders.
     */
    private int[] gradientColors;
    private float[] gradientPositions;
    private String gradientType;
    private int[] outlineColors;
    private float[] outlinePositions;

    private String outlineGradientType;
    private WPStyle style;

    public int shadowRadius;
    public int shadowColor;

    public Typeface typeface;
    public boolean underlined;
    public boolean hasOutline;
    public boolean hasShadow;

    public float[] shadowOffsets;

    /**
     * Held in pixels. applyStyle adds the font adjustment to the current value, whereas
     * setTextSize overwrites it.
     */
    public float textSize = 0.0F;
    public int outlineWidth;

    public TextStyler(Context context) {
        this.context = context;
    }

    /**
     * Builds a horizontal shader for "linear" or a centred one for "radial"; for example, width
     * 200 and height 40 give centre (100,20) and radius 100. "solid" sets the first colour, and an
     * unknown type leaves the paint unchanged. Only when no type is stored is the paint set to
     * black.
     */
    public final TextPaint applyGradient(TextPaint textPaint, int width, int height) {
        if ((this.gradientType != null) && (this.gradientType.length() > 0)) {
            switch (this.gradientType) {
                case "linear":
                    textPaint.setShader(new LinearGradient(0.0F, 0.0F, width, 0.0F, this.gradientColors, this.gradientPositions, Shader.TileMode.CLAMP));
                    break;
                case "radial": {
                    float radius = width / 2.0F;
                    Shader shader = new RadialGradient(radius, height / 2.0F, radius, this.gradientColors, this.gradientPositions, Shader.TileMode.CLAMP);
                    textPaint.setShader(shader);
                    break;
                }
                case "solid":
                    textPaint.setColor(this.gradientColors[0]);
                    break;
                default:
                    break;
            }
            return textPaint;

        }
        if (textPaint != null) {
            textPaint.setColor(Color.BLACK);
        }
        return textPaint;
    }

    /**
     * Adds the font adjustment when a style with a font is stored; for example, 14dp plus an
     * adjustment of 2 gives 16dp in pixels. Calling applyStyle before or after this yields the
     * adjustment once, but applyStyle after setTextSize with a style already stored adds it twice.
     */
    public final void setTextSize(float size) {
        if (this.style != null && this.style.getFont() != null) {
            textSize = SyriraUtils.convertDpToPixel(size + this.style.getFont().getSizeAdjustment(), this.context);
        } else {
            this.textSize = SyriraUtils.convertDpToPixel(size, this.context);
        }
    }

    /**
     * Unlike applyGradient, an empty outline type gives no fallback colour and leaves the paint as
     * it was.
     */
    public final void applyOutlineGradient(TextPaint textPaint, int width, int height) {
        if ((this.outlineGradientType != null) && (this.outlineGradientType.length() > 0))
        {
            switch (this.outlineGradientType)
            {
                case "linear":
                    textPaint.setShader(new LinearGradient(0.0F, 0.0F, width, 0.0F, this.outlineColors, this.outlinePositions, Shader.TileMode.CLAMP));
                    break;

                case "radial": {
                    float radius = width / 2.0F;
                    Shader shader = new RadialGradient(radius, height / 2.0F, radius, this.outlineColors, this.outlinePositions, Shader.TileMode.CLAMP);
                    textPaint.setShader(shader);
                    break;
                }
                case "solid":
                    textPaint.setColor(this.outlineColors[0]);
                    break;
                default:
                    break;
            }
        }
    }

    public final void applyStyle(WPStyle style) {
        if (style == null) {
            // A null style leaves every field as it was.
            Logger2.log("WPStyle is Empty...");
            return;
        }
        this.style = style;

        if (style.getFont() != null) {
            // Added on top of whatever textSize already holds; see setTextSize for how the order
            // of calls matters.
            textSize += SyriraUtils.convertDpToPixel(style.getFont().getSizeAdjustment(), this.context);
            if ((style.getFont().getStyle() != null) &&
                    (style.getFont().getStyle().equals("underline"))) {
                // Set only for the exact string "underline", and never cleared by a later style.
                underlined = true;
            }

            if (style.getFont().getFontName() != null) {
                String fontName = style.getFont().getFontName();
                // The typeface is looked up by name in the LoyaltyManager singleton.
                typeface = LoyaltyManager.getInstance().getTypeface(fontName);
            }
        }

        if (style.getColor() != null) {
            this.gradientType = style.getColor().getType();
            this.gradientColors = style.getColor().getColorTable();
            this.gradientPositions = style.getColor().getPointsTable();
        }

        if (style.getOutLine() != null) {
            this.hasOutline = true;
            this.outlineWidth = style.getOutLine().getWidth();
            // Assumes any outline carries a colour object, which is read without a null check.
            this.outlineGradientType = style.getOutLine().getColor().getType();
            this.outlineColors = style.getOutLine().getColor().getColorTable();
            this.outlinePositions = style.getOutLine().getColor().getPointsTable();
        }

        if (style.getShadow() != null)
        {
            hasShadow = true;
            shadowOffsets = style.getShadow().getOffsetTable();
            shadowRadius = style.getShadow().getRadius();
            // Only the first shadow colour string is used. Color.parseColor throws
            // IllegalArgumentException if it cannot parse it.
            String shadowColor = style.getShadow().getColor().getColors().get(0);
            this.shadowColor = Color.parseColor(shadowColor);
        }
    }

}
