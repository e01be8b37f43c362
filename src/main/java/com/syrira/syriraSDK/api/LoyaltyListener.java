package com.syrira.syriraSDK.api;

/**
 * Told whether loyalty is enabled for this user, on session start and when the server changes it.
 */
public interface LoyaltyListener {
    /**
     * enabled is the new state, not a toggle of the previous one.
     */
    void onLoyaltyStatusChanged(boolean enabled);
}
