package com.syrira.syriraSDK.loyalty.model.base;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * A fill: type "solid", "linear" (kind "vertical" or "horizontal") or "radial", its colours
 * ("#RRGGBB" / "#AARRGGBB") and the optional stop positions (0..1) of the gradient.
 */
public class WPColorStyle {

    private String type;
    private String kind;
    private List<String> colors = new ArrayList<>();
    private List<Float> points = new ArrayList<>();

    public String getType() {
        return type;
    }

    public String getKind() {
        return kind;
    }

    public List<String> getColors() {
        return colors;
    }

    public int[] getColorTable() {
        int[] table = new int[colors.size()];
        // Color.parseColor throws IllegalArgumentException for an unparseable entry, so one bad
        // colour fails the whole table.
        for (int i = 0; i < table.length; i++) table[i] = Color.parseColor(colors.get(i));
        return table;
    }

    /**
     * The stop positions, or null (evenly spread) when there are none or not one per colour.
     */
    public float[] getPointsTable() {
        // Example: colours [a, b, c] with points [0, 0.5, 1] give that table; two points give
        // null.
        if (points.isEmpty() || points.size() != colors.size()) return null;
        float[] table = new float[points.size()];
        for (int i = 0; i < table.length; i++) table[i] = points.get(i);
        return table;
    }
}
