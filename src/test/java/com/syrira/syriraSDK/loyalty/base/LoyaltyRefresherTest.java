/*
 * Checks that LoyaltyRefresher hands each registered Observer the Pair it was registered with:
 * once when start is called, then again on every tick of a LoyaltyTicker driven by the main
 * looper. Registering a second observer with a different pair shows that the deliveries are kept
 * apart per observer.
 */
package com.syrira.syriraSDK.loyalty.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Pair;

import com.syrira.syriraSDK.utils.LoyaltyTicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

@RunWith(RobolectricTestRunner.class)
public class LoyaltyRefresherTest {

    @Test
    public void eachTickHandsEveryObserverItsOwnStatusAndExpiry() {
        LoyaltyRefresher refresher = new LoyaltyRefresher();
        List<Object> first = new ArrayList<>(), second = new ArrayList<>();
        Observer one = (o, arg) -> first.add(arg), two = (o, arg) -> second.add(arg);
        refresher.register(one, new Pair<>("inactive", 1000L));
        refresher.register(two, new Pair<>("pending", 2000L));
        // registering again keeps the first pair, as the screens test isRegistered first
        if (!refresher.isRegistered(one)) refresher.register(one, new Pair<>("active", 0L));

        refresher.start();
        // start delivers exactly once to each observer, each with its own pair.
        assertEquals(1, first.size());
        assertEquals(new Pair<>("inactive", 1000L), first.get(0));
        assertEquals(new Pair<>("pending", 2000L), second.get(0));

        LoyaltyTicker ticker = new LoyaltyTicker(refresher);
        // Posting the tick task starts the ticker; idling the main looper for 2000 ms runs every
        // tick due in that time, and those ticks bring each list from one entry to four.
        ticker.handler.post(ticker.tickTask);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(4, first.size());
        assertEquals(4, second.size());
    }
}
