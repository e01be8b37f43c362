/*
 * Static helpers build org.json objects for a timezone, device details and a string map. Each
 * returns a usable JSONObject even when a put fails, so callers never receive null.
 */
package com.syrira.syriraSDK.utils.json;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.syrira.syriraSDK.utils.log.Logger2;

public final class JsonBuilder {
    public static JSONObject createTimezoneJson(String timezone) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("timezone",timezone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj;
    }

    public static JSONObject createDeviceInfoJson(String carrierName, String deviceLang, String deviceCountry) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("brand", Build.BRAND);
            // Carriage returns, line feeds and commas are stripped from the model, so "A,B\n1"
            // becomes "AB1".
            jsonObj.put("model", Build.MODEL.replaceAll("[\\r\\n,]", ""));
            jsonObj.put("osVersion", Build.VERSION.RELEASE);
            // A null carrier leaves the key out, while lang and country are put as given, and a
            // null value there simply leaves no mapping.
            if(carrierName != null)
                jsonObj.put("carrier", carrierName.replaceAll("[\\r\\n,]", ""));
            jsonObj.put("lang", deviceLang);
            jsonObj.put("country", deviceCountry);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj;
    }

    public static JSONObject createJsonFromMap(HashMap<String, String> map) {

        /* The IF is to avoid a NullPointerException when the map is null */
        if(map == null){
            Logger2.error("Error in createObjectFromHashMap: NULL HashMap");
            return new JSONObject();
        }

        try {
            JSONObject result = new JSONObject();

            for (Map.Entry<String, String> entry : map.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();

                // A null value removes the key rather than storing null.
                result.put(key, value);
            }

            return result;
        } catch (JSONException e){
            Logger2.error("Error in createObjectFromHashMap: Building JSON Object from HashMap");
            // Entries already added are discarded, so a failure yields an empty object.
            return new JSONObject();
        }
    }
}
