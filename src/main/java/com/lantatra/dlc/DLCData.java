/*
 * Stores the settings of one DLC request (id, config string, priority, forced update,
 * manifest-only) in a JSONObject with short keys, which is serialized with toString and parsed
 * back with deserialize. A null id becomes "default" and a null config becomes "{}" at
 * construction, and the getters fall back to the same defaults when a key is absent.
 */
package com.lantatra.dlc;

import com.mivofen.ane.AneLogger;
import com.lantatra.dlc.exceptions.DLCDataDeserializationException;

import org.json.JSONException;
import org.json.JSONObject;

public class DLCData {
    /**
     * These short keys are the serialized form, so renaming one breaks deserialize for strings
     * built before the rename.
     */
    private static String KEY_ID = "id", KEY_CONFIG = "c",
                          KEY_PRIORITY = "p", KEY_FORCE_UPDATE = "fU",
                          KEY_FETCH_MANIFEST_ONLY = "fMO";

    public static String DEFAULT_CONFIG = "{}";
    public static int DEFAULT_PRIORITY = 0;
    public static String DEFAULT_ID = "default";

    private JSONObject data;

    /**
     * All five keys must be present and of the right type; otherwise the JSONException is wrapped
     * in DLCDataDeserializationException, whose message includes the input string.
     */
    public static DLCData deserialize(String dlcDataSerialized) throws DLCDataDeserializationException {
        try {
            JSONObject dlcDataJson = new JSONObject(dlcDataSerialized);

            String id = dlcDataJson.getString(KEY_ID);
            String config = dlcDataJson.getString(KEY_CONFIG);
            int priority = dlcDataJson.getInt(KEY_PRIORITY);
            boolean forceUpdate = dlcDataJson.getBoolean(KEY_FORCE_UPDATE);
            boolean fetchManifestOnly = dlcDataJson.getBoolean(KEY_FETCH_MANIFEST_ONLY);

            return new DLCData(id, config, priority, forceUpdate, fetchManifestOnly);

        } catch (JSONException e) {
            String exceptionDesc = String.format("While de-serializing %s. Error: %s",
                    dlcDataSerialized, e.getMessage());

            throw new DLCDataDeserializationException(exceptionDesc);
        }
    }

    /**
     * Maps null to DEFAULT_ID and returns any other id unchanged, including an empty string.
     */
    public static String generateId(String dlcId) {
        return dlcId == null ? DEFAULT_ID : dlcId;
    }

    public DLCData(String dlcId, String dlcConfig, int dlcPriority,
                   boolean forceUpdate, boolean fetchManifestOnly) {
        data = new JSONObject();

        try {
            // The config is stored as a string value, not as a nested object, so deserialize reads
            // it back with getString.
            if (dlcConfig == null) {
                dlcConfig = DEFAULT_CONFIG;
            }

            if (dlcId == null) {
                AneLogger.debug("id is null, %s will be used instead", DEFAULT_ID);
            }

            data.put(KEY_ID, generateId(dlcId));
            data.put(KEY_CONFIG, dlcConfig);
            data.put(KEY_PRIORITY, dlcPriority);
            data.put(KEY_FORCE_UPDATE, forceUpdate);
            data.put(KEY_FETCH_MANIFEST_ONLY, fetchManifestOnly);
        } catch (JSONException e) {
            AneLogger.warn(e.getMessage());
            e.printStackTrace();
        }
    }

    public String getConfig() {
        return data.optString(KEY_CONFIG, DEFAULT_CONFIG);
    }

    /**
     * Returns the backing object itself, so changes made through it also change this instance and
     * its toString output.
     */
    public JSONObject getData() {
        return data;
    }

    public String getId() {
        // The getters fall back to the defaults when a key is missing.
        return data.optString(KEY_ID, DEFAULT_ID);
    }

    public int getPriority() {
        return data.optInt(KEY_PRIORITY, DEFAULT_PRIORITY);
    }

    public boolean mustFetchManifestOnly() {
        return data.optBoolean(KEY_FETCH_MANIFEST_ONLY, false);
    }

    public boolean mustForceUpdate() {
        return data.optBoolean(KEY_FORCE_UPDATE, false);
    }

    @Override
    public String toString() {
        // For id null, config null, priority 3, not forced and manifest only, the output has id
        // "default", c "{}", p 3, fU false and fMO true.
        return data.toString();
    }
}
