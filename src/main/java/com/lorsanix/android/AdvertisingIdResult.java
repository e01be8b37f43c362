/*
 * Immutable result of an advertising ID lookup that passes itself to a callback.
 */
package com.lorsanix.android;

public class AdvertisingIdResult {
    public final String advertisingId;
    public final boolean trackingEnabled;
    public final String errorMsg;

    public AdvertisingIdResult(String advertisingId, Boolean trackingEnabled, String errorMsg) {
        this.advertisingId = advertisingId;
        // The Boolean is unboxed here, so a null argument throws NullPointerException.
        this.trackingEnabled = trackingEnabled;
        this.errorMsg = errorMsg;
    }

    public void execute(AdvertisingIdCallback cb) {
        if (cb != null) {
            cb.onResult(this);
        }
    }
}
