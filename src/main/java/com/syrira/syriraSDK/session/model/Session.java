/*
 * Collects events into a session record and turns it, together with user and app details, into the
 * JSON object sent to the server. The default and referrer constructors make a LOY_SESSION with
 * source open; the others take their type and source from the caller. Events are appended in
 * order, and the last one decides whether the session reads as foreground or background. time
 * stays 0 unless a caller sets it.
 */
package com.syrira.syriraSDK.session.model;

import androidx.annotation.NonNull;

import com.syrira.syriraSDK.storage.UserInfo;
import com.syrira.syriraSDK.storage.AppInfo;
import com.syrira.syriraSDK.utils.json.annotation.JsonKey;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Session {

    public List<Event> events;
    public long timestamp;
    public long time;
    @JsonKey("click")
    public boolean clicked;
    public String source;
    private String type;
    private String referrer;
    private String location;

    public Session() {
        events = new ArrayList<>();
        type = "LOY_SESSION";
        source = "open";
        timestamp = System.currentTimeMillis();
    }

    public Session(String referrer) {
        this();
        this.referrer = referrer;
    }

    public Session(String type, String source) {
        this.type = type;
        this.source = source;
        events = new ArrayList<>();
        timestamp = System.currentTimeMillis();
    }

    public Session(String type, String source, String location) {
        this(type, source);
        this.location = location;
    }

    public Session(String type, String source, String location, String referrer) {
        this(type, source, location);
        this.referrer = referrer;
    }

    /**
     * Gives 0 for an empty list as well, so callers must check for emptiness first.
     */
    private int lastEventIndex() {
        int i = 0;
        if (!events.isEmpty()) {
            i = events.size() - 1;
        }
        return i;
    }

    /**
     * Needs at least one event; on an empty list get(0) throws IndexOutOfBoundsException. Copies
     * only type and page, and refreshes the timestamp.
     */
    public final void updateLastEvent(Event event) {
        events.get(lastEventIndex()).update(event.type, event.page);
    }

    public final void addEvent(Event event) {
        events.add(event);
    }

    /**
     * The empty Event returned when there are no events is not added to the list; its null type
     * makes isForeground and isBackground return false.
     */
    public final Event getLastEvent() {
        if (!events.isEmpty()) {
            return events.get(lastEventIndex());
        }
        return new Event();
    }

    public final boolean isForeground() {
        if (getLastEvent().type != null && !getLastEvent().type.isEmpty()) {
            return getLastEvent().type.equals("LOY_VIEW_FG");
        }
        return false;
    }

    public final boolean isBackground() {
        if (getLastEvent().type != null && !getLastEvent().type.isEmpty()) {
            return getLastEvent().type.equals("LOY_VIEW_BG");
        }
        return false;
    }

    public final JSONObject toJson(UserInfo config, AppInfo appInfo) throws JSONException {
        // Without user or app info the result is an empty object.
        if (config == null || appInfo == null) {
            return new JSONObject();
        }
        JSONObject sessionJson = new JSONObject();
        // A session with no events has no events key at all.
        if (!events.isEmpty()) {
            JSONArray eventsArray = new JSONArray();
            for (Event event : events) {
                JSONObject eventJson = new JSONObject();
                // In org.json, put with a null value removes the key, so null string fields such
                // as error or coupon are left out rather than sent as null.
                eventJson.put("type", event.type);
                eventJson.put("timestamp", event.timestamp);
                eventJson.put("page", event.page);
                // zero-valued numeric fields are left out of the payload
                if (event.bgTime != 0L) {
                    eventJson.put("bgTime", event.bgTime);
                }
                eventJson.put("error", event.error);
                if (event.code != 0) {
                    eventJson.put("code", event.code);
                }
                eventJson.put("source", event.source);
                eventJson.put("group", event.group);
                eventJson.put("reward", event.reward);
                if (event.points != 0L) {
                    eventJson.put("points", event.points);
                }
                if (event.amount != 0) {
                    eventJson.put("amount", event.amount);
                }
                eventJson.put("reason", event.reason);
                eventJson.put("coupon", event.coupon);
                eventJson.put("offerId", event.offerId);
                eventJson.put("redemptionId", event.redemptionId);
                eventJson.put("price", event.price);
                eventsArray.put(eventJson);
            }
            sessionJson.put("events", eventsArray);
        }
        sessionJson.put("timestamp", timestamp);
        sessionJson.put("type", type);
        sessionJson.put("source", source);
        // click is sent only for sessions whose type is not LOY_SESSION.
        if (!type.equals("LOY_SESSION")) {
            sessionJson.put("click", clicked);
        }
        sessionJson.put("time", time);
        sessionJson.put("referrer", referrer);
        sessionJson.put("location", location);
        // syriraId comes from the user info passed in, not from the session itself.
        sessionJson.put("syriraId", config.syriraId);
        sessionJson.put("platform", "android");
        sessionJson.put("sdkVersion", "4.0.2");
        // app is filled from appInfo.packageName.
        sessionJson.put("appVersion", appInfo.appVersion);
        sessionJson.put("app", appInfo.packageName);
        return sessionJson;
    }

    @NonNull
    @Override
    public final String toString() {
        return "Session{" +
                "type='" + type + '\'' +
                ", source='" + source + '\'' +
                ", referrer='" + referrer + '\'' +
                ", location='" + location + '\'' +
                ", click=" + clicked +
                ", events=" + events +
                ", timestamp=" + timestamp +
                ", time=" + time +
                '}';
    }
}
