package com.syrira.syriraSDK.network.request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Body of the sdk/notifications request: the user's notifications id, the update and schedule
 * values when there are any, and the notification ids it concerns.
 */
public final class NotificationBodyBuilder {

    public static JSONObject build(String notificationsId, String update, String schedule, String... ids) {
        JSONObject body = new JSONObject();
        try {
            // put with a null value leaves the key out
            body.put("notificationsId", notificationsId);
            body.put("update", update);
            body.put("schedule", schedule);
            // ids is always sent, as an empty array when no ids or null are given.
            JSONArray idArray = new JSONArray();
            if (ids != null) {
                for (String id : ids) idArray.put(id);
            }
            body.put("ids", idArray);
        } catch (JSONException e) {
            // A JSONException is only logged, and the body built so far is returned.
            e.printStackTrace();
        }
        return body;
    }
}
