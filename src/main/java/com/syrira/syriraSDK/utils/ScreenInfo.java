/*
 * Copies screen pixel size, orientation and density from DisplayMetrics in update. Only a strictly
 * wider screen counts as LANDSCAPE, so a square one is PORTRAIT. hasDimensions stays false until
 * update sees nonzero sizes.
 */
package com.syrira.syriraSDK.utils;

import android.util.DisplayMetrics;

public final class ScreenInfo {

    public int    width       = 0;
    public int    height      = 0;
    public String orientation;
    private int    densityDpi;

    public void update( DisplayMetrics displayMetrics) {
        width = displayMetrics.widthPixels;
        height = displayMetrics.heightPixels;
        orientation = (width > height) ? "LANDSCAPE" : "PORTRAIT";
        densityDpi = displayMetrics.densityDpi;
    }

    public boolean hasDimensions() {
        return (width != 0 && height != 0);
    }
}
