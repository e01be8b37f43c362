/*
 * A single session event: its type, page and creation time in milliseconds, plus optional error or
 * reward details set by the matching constructor. Session serializes these fields and reads the
 * type to tell foreground from background.
 */
package com.syrira.syriraSDK.session.model;

import androidx.annotation.Nullable;

import com.syrira.syriraSDK.utils.json.annotation.Keep;

public final class Event {

    public long timestamp;
    public String type;
    public String page;
    public long bgTime;
    @Keep
    public boolean flagged;
    String error;
    int code;
    String source;
    String group;
    String reward;
    long points;
    int amount;
    String reason;
    String coupon;
    String offerId;
    String redemptionId;
    String price;

    private Event(String type) {
        this.type = type;
        timestamp = System.currentTimeMillis();
    }

    /**
     * bgTime is the time since backgroundTime in ms: timestamp 10000 and backgroundTime 4000 give
     * 6000; a later backgroundTime leaves it 0, which Session.toJson omits.
     */
    public Event(String type, String page, long backgroundTime) {
        this(type, page);
        if (timestamp >= backgroundTime) {
            bgTime = timestamp - backgroundTime;
        }
    }

    public Event(String type, String page) {
        this(type);
        this.page = page;
    }

    public Event(String type, String error, int code, String source) {
        this(type);
        this.error = error;
        this.code = code;
        this.source = source;
    }

    public Event(String type, String reward, int amount, String price, @Nullable String reason) {
        this(type);
        this.reward = reward;
        this.amount = amount;
        this.price = price;
        this.reason = reason;
    }

    /**
     * Leaves type null and timestamp 0; Session.getLastEvent returns one of these for an empty
     * session.
     */
    public Event() {
    }

    /**
     * Reuses the object, so bgTime and the optional fields keep their earlier values.
     */
    public final void update(String type, String page) {
        this.type = type;
        this.page = page;
        timestamp = System.currentTimeMillis();
    }

    @Override
    public final String toString() {
        return "Events{" +
                "type='" + type + '\'' +
                ", timeStamp=" + timestamp +
                ", page='" + page + '\'' +
                ", bgTime=" + bgTime +
                '}';
    }
}
