/*
 * Turns interstitial broadcasts into listener callbacks and tracking calls: for each recognised
 * action it first notifies the IAdListener, then builds an event with InterstitialMessageBuilder
 * from the intent's id extra and sends it through RequestApi.trackAd. The listener field is public
 * and has to be set before broadcasts arrive; until then every broadcast is ignored.
 */
package com.syrira.syriraSDK.storage.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syrira.syriraSDK.api.IAdListener;
import com.syrira.syriraSDK.network.request.RequestApi;
import com.syrira.syriraSDK.interstitial.InterstitialMessageBuilder;

import org.json.JSONObject;

public final class AdEventReceiver extends BroadcastReceiver {
    private final String packageName;
    public IAdListener listener;
    private final InterstitialMessageBuilder messageBuilder;
    private final RequestApi api;

    public AdEventReceiver(RequestApi api, InterstitialMessageBuilder messageBuilder, String packageName) {
        this.api = api;
        this.messageBuilder = messageBuilder;
        this.packageName = packageName;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        JSONObject event;
        RequestApi requestApi;
        // Any missing dependency, or an intent without extras, drops the broadcast with no
        // callback and no tracking.
        if (this.listener != null && this.api != null && this.messageBuilder != null && this.packageName != null && intent.getExtras() != null) {
            String action = intent.getAction();
            if (action != null && action.length() != 0) {
                // Only intents addressed explicitly to this package are handled; one with no
                // package set gives null and is ignored.
                if (this.packageName.equals(intent.getPackage())) {
                    switch (action) {
                        case "INT_OPENED":
                            // The callback runs before tracking, so an exception thrown by the
                            // listener means the event is never sent.
                            this.listener.onOpened();
                            requestApi = this.api;
                            event = InterstitialMessageBuilder.buildEventMessage("IMPRESSION", intent.getStringExtra("id"), null);
                            break;
                        case "BTN_CLICKED":
                            this.listener.onClick(intent.getStringExtra("clickedAction"));
                            // This case sends its own event and returns early, so it skips the
                            // shared trackAd call below.
                            this.api.trackAd(InterstitialMessageBuilder.buildEventMessage("BTN_CLICKED", intent.getStringExtra("id"), "actionBtn"));
                            return;
                        case "BTN_CLOSE":
                            this.listener.onClosed();
                            requestApi = this.api;
                            event = InterstitialMessageBuilder.buildEventMessage("BTN_CLOSE", intent.getStringExtra("id"), "closeBtn");
                            break;
                        default:
                            // Any other action is ignored, with no callback and no tracking.
                            return;
                    }
                    // Reached only from the "INT_OPENED" and "BTN_CLOSE" cases, which set both
                    // requestApi and event.
                    requestApi.trackAd(event);
                }
            }
        }
    }
}
