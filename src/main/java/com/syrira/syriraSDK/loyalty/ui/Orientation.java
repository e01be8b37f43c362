/*
 * Maps each orientation choice to the Android ActivityInfo screen-orientation constant it stands
 * for. Each constant holds that value fixed at creation, and getOrientationType hands it out.
 */
package com.syrira.syriraSDK.loyalty.ui;

import android.content.pm.ActivityInfo;

/**
 * The orientation the game wants the loyalty screens in.
 */
public enum Orientation {
    PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
    LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE),
    /**
     * The sensor variants let the device sensor choose between the two portrait directions, or
     * between the two landscape directions.
     */
    SENSOR_PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT),
    SENSOR_LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE),
    /**
     * AUTO maps to SCREEN_ORIENTATION_USER, which follows the user's own rotation preference.
     */
    AUTO(ActivityInfo.SCREEN_ORIENTATION_USER);

    private final int orientationType;

    Orientation(int orientationType) {
        this.orientationType = orientationType;
    }

    /** An ActivityInfo.SCREEN_ORIENTATION_* value. */
    public int getOrientationType() {
        return orientationType;
    }
}
