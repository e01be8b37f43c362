/*
 * Applies a successful pricing response to the locally stored tag records and queues events for
 * what changed. Stored SKUs missing from the response are cleared through PricingCenter.clearDpt,
 * and the response entries are then written to storage. Finally, one DPT_ASSIGN event for new SKUs
 * and one DPT_UPDATE event for known ones are queued with the shared header. The callback reaches
 * PricingCenter through the Syrira singleton, and its state field is only kept.
 */
package com.syrira.syriraSDK.pricing.state;

import androidx.annotation.Nullable;

import com.syrira.syriraSDK.Syrira;
import com.syrira.syriraSDK.api.ApiCallback;
import com.syrira.syriraSDK.message.MessageBuilder;
import com.syrira.syriraSDK.pricing.PricingCenter;
import com.syrira.syriraSDK.pricing.dpt.Dpt;
import com.syrira.syriraSDK.pricing.dpt.DptParser;
import com.syrira.syriraSDK.network.request.NetworkResponse;
import com.syrira.syriraSDK.utils.log.Logger2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class PricingResponseCallback implements ApiCallback {

    final PricingState state;

    public PricingResponseCallback(PricingState state) {
        this.state = state;

    }

    @Override
    public final void onError(NetworkResponse response) {
        Logger2.error("Pricing Request Error : " + response.toString());
    }

    @Override
    public final void onSucceed(@Nullable Object result, NetworkResponse response) {

        PricingCenter sPricingCenter = Syrira.getInstance().sPricingCenter;

        String jsonInString = response.response;

        // An empty object wipes storage before the snapshot below is taken, so those records are
        // dropped without DPT_OFF events.
        if (jsonInString.equals("{}")) {
            sPricingCenter.storage.clear();
        }


        JSONObject header = Syrira.getInstance().getMessageHeader();

        List<Dpt> newDptList = new ArrayList<>();
        List<Dpt> changedDptList = new ArrayList<>();

        Map<String, String> prefsMap = (Map<String, String>) sPricingCenter.storage.getAll();
        // An unparseable response, or one with any non-object value, parses to an empty map, so
        // every stored record is cleared below.
        Map<String, String> skuMap = DptParser.parseMap(jsonInString);

        // Allow clear DP that are not in remote list
        for (Map.Entry<String, String> entry : prefsMap.entrySet()) {
            String jsonOne = skuMap.get(entry.getKey());
            if (jsonOne == null) {
                sPricingCenter.clearDpt(DptParser.parseDpt(entry.getKey(), entry.getValue()));
            }
        }


        for (Map.Entry<String, String> entry : skuMap.entrySet()) {
            String sku = entry.getKey();
            String json = entry.getValue();

            Dpt dpt = DptParser.parseDpt(sku, json);

            // if we had this sku ?
            String jsonInPrefs = sPricingCenter.storage.getString(sku, null);

            // A new SKU is stored only when its record is valid now, while a known SKU is
            // overwritten and reported as updated whatever its validity.
            if (jsonInPrefs==null) {
                // check if we can put
                if (PricingCenter.isValidDpt(dpt)) {
                    sPricingCenter.storage.putString(sku, json);
                    newDptList.add(dpt);
                }
            } else {
                sPricingCenter.storage.putString(sku, json);
                changedDptList.add(dpt);
            }

        }

        // Each list becomes one event holding all of its records, and an empty list queues
        // nothing.
        if (!newDptList.isEmpty()) {
            JSONObject message = MessageBuilder.buildDpEventProductsMessage("DPT_ASSIGN", newDptList);
            message = MessageBuilder.appendHeaderToMessage(header, message);
            sPricingCenter.sender.saveEvent(message);
        }

        if (!changedDptList.isEmpty()) {
            JSONObject message = MessageBuilder.buildDpEventProductsMessage("DPT_UPDATE", changedDptList);
            message = MessageBuilder.appendHeaderToMessage(header, message);
            sPricingCenter.sender.saveEvent(message);
        }

    }
}
