/*
 * Repeats a loyalty refresh once per second: after tickTask is posted to handler, it calls refresh
 * and reposts itself 1000 ms later, so it keeps running until it is removed from handler's queue.
 * Because handler is built with no arguments, the task runs on the Looper of the thread that
 * created the ticker.
 */
package com.syrira.syriraSDK.utils;

import android.os.Handler;

import com.syrira.syriraSDK.loyalty.base.LoyaltyRefresher;

public final class LoyaltyTicker extends Handler
{
    private final long             intervalMs = 1000;
    public final  Handler          handler    = new Handler();
    private final LoyaltyRefresher refresher;
    public final  Runnable   tickTask   = new Runnable() {
        @Override
        public void run()
        {
            refresher.refresh();
            handler.postDelayed(this, intervalMs);
        }
    };

    public LoyaltyTicker(LoyaltyRefresher refresher) { this.refresher = refresher; }
}
