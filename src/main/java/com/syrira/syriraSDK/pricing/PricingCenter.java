/*
 * Maps requested SKUs to price-tag ids using JSON tag records kept in storage, and drops records
 * that are outside their time window or not active. resolveSkus reads storage and checks each
 * record with isValidDpt; for a record that fails, it calls clearDpt, which removes the record and
 * queues a DPT_OFF event. Both storage and sender are public fields set from outside. storage must
 * be set before either method runs, while a null sender only skips event queuing.
 */
package com.syrira.syriraSDK.pricing;

import com.syrira.syriraSDK.Syrira;
import com.syrira.syriraSDK.message.MessageBuilder;
import com.syrira.syriraSDK.pricing.dpt.Dpt;
import com.syrira.syriraSDK.pricing.dpt.DptParser;
import com.syrira.syriraSDK.storage.PrefsStore;
import com.syrira.syriraSDK.storage.events.EventStore;
import com.syrira.syriraSDK.utils.log.Logger2;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

public final class PricingCenter {

    private final String logTag = "DPService";
    public PrefsStore storage;
    public EventStore sender;

    public MessageBuilder messageFactory;


    /**
     * Returns one entry per distinct SKU, mapping it to the tag's idPt when valid or to the SKU
     * itself otherwise. For example, for ["a"] with a stored active record whose window holds now,
     * "a" maps to that idPt. A duplicate SKU yields a single entry.
     */
    public HashMap<String, String> resolveSkus(List<String> skuList) {

        HashMap<String, String> responseMap = new HashMap<>();

        if (sender != null) {

            JSONObject messageHeader = Syrira.getInstance().getMessageHeader();
            JSONObject message = MessageBuilder.buildDptFetchMessage(skuList);
            message = MessageBuilder.appendHeaderToMessage(messageHeader, message);
            sender.saveEvent(message);
        }

        for (String sku : skuList) {

            String jsonInString = storage.getString(sku, null);
            // With no stored record, the SKU maps to itself and no event is queued.
            if (jsonInString == null) {
                responseMap.put(sku, sku); // without price tag
                continue;
            }

            Dpt dpt = DptParser.parseDpt(sku, jsonInString);
            boolean isValid = isValidDpt(dpt);
            if (isValid) {
                responseMap.put(sku, dpt.idPt);
            } else {
                responseMap.put(sku, sku);
                clearDpt(dpt);
            }
        }

        return responseMap;
    }

    /**
     * Removes the stored entry for the tag's SKU and queues a DPT_OFF event for it when sender is
     * set.
     */
    public void clearDpt(Dpt dpt) {
        Logger2.debug(logTag, "clear DPT for SKU " + dpt.sku);

        storage.remove(dpt.sku);

        JSONObject message = MessageBuilder.buildDpEventMessage("DPT_OFF", dpt);
        JSONObject messageHeader = Syrira.getInstance().getMessageHeader();
        message = MessageBuilder.appendHeaderToMessage(messageHeader, message);
        if (sender != null) sender.saveEvent(message);
    }

    public static boolean isValidDpt(Dpt dpt) {

        String status = dpt.status;
        Logger2.debug("DPService", "status " + status);

        Date now = new Date();
        TimeZone timeZone = TimeZone.getDefault();
        // The offset is converted from milliseconds to seconds. The same value is added to start,
        // end and now, so it leaves the result of the comparisons unchanged.
        long offsetInMilliseconds = timeZone.getOffset(now.getTime()) / 1000; // to seconds
        Logger2.debug("DPService", "offsetInMilliseconds " + offsetInMilliseconds);

        long startDateStr = Long.parseLong(dpt.start) + offsetInMilliseconds;
        Logger2.debug("DPService", "startDateStr " + startDateStr);

        long endDateStr = Long.parseLong(dpt.end) + offsetInMilliseconds;
        Logger2.debug("DPService", "endDateStr " + endDateStr);

        long nowDateSt = System.currentTimeMillis() / 1000 + offsetInMilliseconds;
        Logger2.debug("DPService", "nowDateSt " + nowDateSt);

        // start and end are epoch seconds compared with now in seconds. Both bounds are inclusive,
        // and status must be exactly "active".
        boolean isValidDPT = nowDateSt >= startDateStr && nowDateSt <= endDateStr && status.equals("active");
        if (isValidDPT) {
            Logger2.debug("DPService", "isValidDPT true");
            return true;
        } else {
            Logger2.debug("DPService", "isValidDPT false");
            return false;
        }
    }


}
