package com.syrira.syriraSDK.loyalty.base.wrappers;

/**
 * Receives start and stop notifications.
 */
public interface StateListener {
    void onStart2();
    void onStop2();
}
