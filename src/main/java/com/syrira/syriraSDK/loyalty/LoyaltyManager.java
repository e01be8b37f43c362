package com.syrira.syriraSDK.loyalty;

import org.json.JSONObject;

/**
 * Process-wide loyalty state. So far only what the support layer reads: whether loyalty data has
 * loaded (analytics tracking waits for it), the server string table and the locale key its
 * strings are looked up by.
 */
public final class LoyaltyManager {

    private static LoyaltyManager instance;

    public boolean dataLoaded;
    public JSONObject stringResources = new JSONObject();
    public String localeKey;

    public static synchronized LoyaltyManager getInstance() {
        if (instance == null) {
            instance = new LoyaltyManager();
        }
        return instance;
    }

    public String getLanguage() {
        return localeKey;
    }
}
