package com.syrira.syriraSDK.interstitial;

import android.content.res.Resources;

import com.syrira.syriraSDK.Syrira;
import com.syrira.syriraSDK.api.IAppOptions;
import com.syrira.syriraSDK.message.MessageBuilder;
import com.syrira.syriraSDK.utils.ScreenInfo;

import org.json.JSONObject;

/**
 * Builds the interstitial requests: the ad query for the game's options and this screen, and the
 * tracking event of each thing that happens to a shown ad. Both carry the SDK message header.
 */
public final class InterstitialMessageBuilder {

    private final ScreenInfo screenInfo;

    /**
     * The options of the ad asked for last; set before each buildMessage.
     */
    public IAppOptions appOptions;

    public InterstitialMessageBuilder(MessageBuilder messageBuilder, ScreenInfo screenInfo) {
        this.screenInfo = screenInfo;
    }

    public JSONObject buildMessage() {
        // The screen is measured on the first query.
        if (!screenInfo.hasDimensions()) {
            screenInfo.update(Resources.getSystem().getDisplayMetrics());
        }
        // The header is fetched on each call, so the values current at that moment are sent.
        return MessageBuilder.appendHeaderToMessage(Syrira.getInstance().getMessageHeader(),
                MessageBuilder.buildBannerQueryMessage(appOptions, screenInfo));
    }

    /**
     * @param action     what happened (IMPRESSION, BTN_CLICKED, BTN_CLOSE, FAILED)
     * @param id         the ad id
     * @param elementTag the tag of the button involved, or null
     */
    public static JSONObject buildEventMessage(String action, String id, String elementTag) {
        // Static, because tracking needs no builder state, only the SDK header.
        return MessageBuilder.appendHeaderToMessage(Syrira.getInstance().getMessageHeader(),
                MessageBuilder.buildBannerTrackingMessage(action, id, elementTag));
    }
}
