package com.syrira.syriraSDK.loyalty.model.base;

/**
 * How a text or an image is drawn: font, fill colour, outline, shadow, shape and margin.
 */
public class WPStyle {

    /**
     * None is initialised, so each stays null unless set; only Shadow.getOffsetTable substitutes a
     * default.
     */
    private Font font;
    private WPColorStyle color;
    private OutLine outLine;
    private Shadow shadow;
    private WPShape shape;
    private WPMargin margin;

    public Font getFont() {
        return font;
    }

    public WPColorStyle getColor() {
        return color;
    }

    public OutLine getOutLine() {
        return outLine;
    }

    public Shadow getShadow() {
        return shadow;
    }

    public WPShape getShape() {
        return shape;
    }

    public WPMargin getMargin() {
        return margin;
    }

    /**
     * The font by name (a LoyaltyManager font), the change to the text size (dp) and a style such
     * as "underline".
     */
    public static class Font {
        private String fontName;
        /**
         * A change rather than a size: 0, the default, keeps the text size as is.
         */
        private float sizeAdjustment;
        private String style;

        public String getFontName() {
            return fontName;
        }

        public float getSizeAdjustment() {
            return sizeAdjustment;
        }

        public String getStyle() {
            return style;
        }
    }

    public static class OutLine {
        /**
         * Outline thickness as an int; 0 when not set.
         */
        private int width;
        private WPColorStyle color;

        public int getWidth() {
            return width;
        }

        public WPColorStyle getColor() {
            return color;
        }
    }

    public static class Shadow {
        /**
         * Whole-number radius; 0 when not set.
         */
        private int radius;
        private WPOffset offset;
        private WPColorStyle color;

        public int getRadius() {
            return radius;
        }

        /**
         * The x and y offset, {0, 0} without one.
         */
        public float[] getOffsetTable() {
            // A fresh array on each call, so callers may change it without touching this shadow.
            return offset == null ? new float[]{0, 0} : new float[]{offset.getX(), offset.getY()};
        }

        public WPColorStyle getColor() {
            return color;
        }
    }
}
