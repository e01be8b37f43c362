/*
 * Turns stored or received JSON text into Dpt records and splits a response object into per-SKU
 * JSON strings.
 */
package com.syrira.syriraSDK.pricing.dpt;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class DptParser {

    /**
     * Text that is not valid JSON leaves json null, so requireNonNull throws a
     * NullPointerException instead of returning.
     */
    static public Dpt parseDpt(String tag, String jsonInString) {
        JSONObject json = null;

        try {
            json = new JSONObject(jsonInString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Objects.requireNonNull(json);
        return toDpt(tag, json);
    }

    /**
     * All six fields are required, and a missing key or wrong type yields a default Dpt. start and
     * end are read as longs and then stored as strings, and the tag, not the JSON sku, is passed
     * first.
     */
    private static Dpt toDpt(String tag, JSONObject json) {

        try {
            String sku = json.getString("sku");
            String idPT = json.getString("idPT");
            String start = String.valueOf(json.getLong("start"));
            String end = String.valueOf(json.getLong("end"));
            String status = json.getString("status");
            String group = json.getString("group");

            return new Dpt(tag, sku, idPT, start, end, status, group);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new Dpt();
    }

    public static Map<String, String> parseMap(String jsonInString) {

        try {
            Map<String, String> outMap = new HashMap<>();

            JSONObject json = new JSONObject(jsonInString);

            Iterator<String> jsonKeysIt = json.keys();
            while (jsonKeysIt.hasNext()) {

                String jsonKey = jsonKeysIt.next();
                // Every top-level value must be an object. For {"a":{...},"b":5} the exception
                // discards "a" and an empty map is returned.
                JSONObject jsonValue = json.getJSONObject(jsonKey);
                outMap.put(jsonKey, jsonValue.toString());
            }

            return outMap;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new HashMap<>();
    }


}
