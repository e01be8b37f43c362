package com.syrira.syriraSDK.utils;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * Obtains and optionally hashes the advertising ID asynchronously and invokes a callback
 * with the result.
 */
public final class AdvertisingIdFetcher {

    private final DeviceIdListener listener;

    public AdvertisingIdFetcher(DeviceIdListener listener) {
        this.listener = listener;
    }

    /**
     * Retrieves the Google Play Services advertising ID (if available).
     * If ad tracking is allowed, the ID is hashed via
     * {@link #buildDeviceId(String)}. If limit ad tracking is on, or the service is unavailable
     * or fails, a random fallback ID is built. The callback is invoked with the result, which stays
     * null if building the fallback fails.
     */
    private void loadAdvertisingId(Context context) {
        String deviceId = null;
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            // Hashing applies only when limit ad tracking is off; otherwise a random "WAP_" id is
            // used.
            if (!info.isLimitAdTrackingEnabled()) {
                deviceId = buildDeviceId(info.getId());
            } else {
                deviceId = buildDeviceId(null);
            }
        } catch (IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
            try {
                deviceId = buildDeviceId(null);
            } catch (UnsupportedEncodingException unsupportedEncodingException) {
                unsupportedEncodingException.printStackTrace();
            }
        }
        // Runs on the background thread started by start(), so the listener must not touch UI
        // directly.
        listener.onDeviceId(deviceId);
    }

    /**
     * Builds a device identifier. If the advertising ID is non-empty, it is hashed
     * together with a fixed suffix. Otherwise, a randomly generated UUID prefixed
     * with "WAP_" is returned.
     */
    private static String buildDeviceId(String advertisingId) throws UnsupportedEncodingException {
        // A null or empty id gives a new random value on each call, so the result is not stable
        // across calls.
        if (advertisingId == null || advertisingId.equals("")) {
            return "WAP_" + UUID.randomUUID().toString();
        }

        String saltedId = advertisingId + "SyriraDeviceId";
        // The UTF-8 encoding keeps the hash input the same on every device.
        byte[] saltedIdBytes = saltedId.getBytes("UTF-8");
        return DigestHelper.hash(saltedIdBytes);
    }

    /**
     * Starts asynchronous retrieval of the advertising id on a new background thread.
     */
    public void start(Context context) {
        // Each call starts a new thread and produces a separate callback.
        new Thread(() -> loadAdvertisingId(context)).start();
    }

    /**
     * Listener interface invoked when the device id is ready.
     */
    public interface DeviceIdListener {
        /**
         * Callback with the resulting device identifier.
         *
         * @param deviceId the resolved device id
         */
        void onDeviceId(String deviceId);
    }
}
