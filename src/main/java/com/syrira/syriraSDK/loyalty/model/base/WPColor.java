package com.syrira.syriraSDK.loyalty.model.base;

/**
 * A colour asset: its colours are in the style's color.
 */
public class WPColor extends WPAsset {
}
