package com.syrira.syriraSDK.storage;

/**
 * Holds a key/value pair; deviceId, token and url stay null until assigned.
 */
public final class AppInfo {
    public final String key;
    public final String value;
    public String deviceId;
    public String token;
    public String url;

    public AppInfo(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
