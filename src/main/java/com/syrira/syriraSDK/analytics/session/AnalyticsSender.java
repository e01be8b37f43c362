package com.syrira.syriraSDK.analytics.session;

import androidx.annotation.Nullable;

import com.syrira.syriraSDK.api.ApiCallback;
import com.syrira.syriraSDK.network.request.NetworkResponse;
import com.syrira.syriraSDK.network.request.RequestApi;
import com.syrira.syriraSDK.utils.log.Logger2;

import org.json.JSONArray;

/**
 * Sends the payload and, only on success, clears the sent sessions both in memory and in storage.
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
        final int sent = data.length();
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
                    // already queued. The payload held the first sessions of the list, so only
                    // those are cleared; sessions tracked while it was sent stay.
                    tracker.clearSessions(sent);
                    tracker.removeSavedSessions();
                }
            }
        });
    }

}
