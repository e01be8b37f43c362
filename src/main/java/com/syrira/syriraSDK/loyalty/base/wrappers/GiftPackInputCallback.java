package com.syrira.syriraSDK.loyalty.base.wrappers;

/**
 * The callback a GiftPackInput holds; it has no members.
 */
public interface GiftPackInputCallback {
}
