package com.syrira.syriraSDK.analytics.session;

import androidx.annotation.Nullable;

import com.syrira.syriraSDK.api.ApiCallback;
import com.syrira.syriraSDK.network.request.NetworkResponse;
import com.syrira.syriraSDK.network.request.RequestApi;
import com.syrira.syriraSDK.utils.log.Logger2;

import org.json.JSONArray;

/**
 * Sends the payload and, only on success, clears the sessions both in memory and in storage.
 */
public final class AnalyticsSender implements PayloadSender {

    final AnalyticsTracker tracker;
    private final RequestApi api;

    public AnalyticsSender(AnalyticsTracker tracker, RequestApi api) {
        this.tracker = tracker;
        this.api = api;
    }

    @Override
    public final void send(JSONArray data) {
        // Without an api or tracker nothing is sent, and the sessions are kept.
        if (api == null) return;
        if (tracker == null) return;
        api.sendAnalytics(data, new ApiCallback() {
            @Override
            public void onError(NetworkResponse response) {
            }

            @Override
            public void onSucceed(@Nullable Object result, NetworkResponse response) {
                final String data = (String) result;
                Logger2.info("Response " + data);
                if (tracker != null) {
                    // Both calls are queued on the tracker executor and run after any tasks
                    // already queued.
                    tracker.clearSessions();
                    tracker.removeSavedSessions();
                }
            }
        });
    }

}
