package com.syrira.syriraSDK.storage;

import android.location.Location;

import java.util.Locale;

/**
 * The user's and device's side of every request: who is playing, where, on which device, and the
 * ids the server handed out. Filled by startSession and the session reply; fields stay null until
 * then.
 */
public final class UserInfo {
    // the user and the session
    public String username;
    /**
     * Handed out by the server; null until the session reply sets them, so a request built before
     * then carries none.
     */
    public String syriraId;
    public String sessionId;
    public String notificationsId;
    public boolean firstRunDone;

    // the device
    public String deviceId;
    public String carrier;
    public String language;
    public String countryCode;
    public String timezone;
    public Locale locale;
    /**
     * Stays null unless a location has been set.
     */
    public Location location;

    /**
     * -1 means no billing price is known, and the start message leaves it out.
     */
    public double billingLocalePrice = -1;

    /**
     * Queued events are sent only while this is true.
     */
    public boolean flushEnabled = true;
}
