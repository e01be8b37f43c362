/*
 * Checks that requestAdvertisingId, in a Robolectric run where no advertising ID provider is
 * reachable, still calls back once on the main thread. The result has an empty id, tracking
 * enabled and a non-null error message.
 */
package com.lorsanix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdFetcherTest {

    @Test
    public void withoutPlayServicesDeliversAnEmptyIdOnTheMainThread() throws Exception {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        final AtomicReference<AdvertisingIdResult> result = new AtomicReference<>();
        final AtomicReference<Looper> looper = new AtomicReference<>();

        new AdvertisingIdFetcher().requestAdvertisingId(r -> {
            // Records the looper of the thread that runs the callback, so the test can tell
            // whether it was delivered on the main looper.
            looper.set(Looper.myLooper());
            result.set(r);
        });
        // Polls for up to 10 seconds, idling the main looper every 10 ms. Robolectric runs tasks
        // posted to the main looper only when it is idled, so a callback posted there would
        // otherwise never run.
        long end = System.currentTimeMillis() + 10000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertNotNull(result.get());
        assertSame(Looper.getMainLooper(), looper.get());
        assertEquals("", result.get().advertisingId);
        assertTrue(result.get().trackingEnabled);
        assertNotNull(result.get().errorMsg);
    }
}
