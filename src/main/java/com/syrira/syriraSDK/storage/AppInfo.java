package com.syrira.syriraSDK.storage;

/**
 * Holds the package name and app token; userAgent, appVersion and sdkVersion stay null until
 * assigned.
 */
public final class AppInfo {
    public final String packageName;
    public final String appToken;
    public String userAgent;
    public String appVersion;
    public String sdkVersion;

    public AppInfo(String packageName, String appToken) {
        this.packageName = packageName;
        this.appToken = appToken;
    }
}
