package com.syrira.syriraSDK.loyalty;

/**
 * Where the loyalty button sits on the screen.
 */
public enum Position {
    /**
     * DEFAULT is its own value, apart from the four edge positions.
     */
    DEFAULT, TOP, LEFT, BOTTOM, RIGHT
}
