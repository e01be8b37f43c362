/*
 * Contract for queuing JSON events, reading pending ones and deleting them by id or all at once.
 */
package com.syrira.syriraSDK.storage.events;

import java.util.List;

import org.json.JSONObject;

public interface EventStore {
    void clearEvents();

    void deleteEvents(List<String> ids);

    List<JSONObject> getPendingEvents();

    void saveEvent(JSONObject event);
}
