package com.syrira.syriraSDK.loyalty.base.wrappers;

/**
 * Marker type with no members.
 */
public interface ShapeMarker {
}
