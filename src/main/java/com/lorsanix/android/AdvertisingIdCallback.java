/*
 * Callback that receives one AdvertisingIdResult when a lookup finishes.
 */
package com.lorsanix.android;

public interface AdvertisingIdCallback {
    public void onResult(AdvertisingIdResult result);
}
