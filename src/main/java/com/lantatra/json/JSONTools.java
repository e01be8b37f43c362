package com.lantatra.json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns org.json trees into plain Java collections.
 */
public class JSONTools {

    /**
     * Converts a JSON object into a Map, nested objects into Maps and arrays into Lists; other
     * values are kept as the JSON parser gave them.
     */
    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        // A HashMap, so the key order of the source object is not kept.
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Values are converted recursively, so nested objects of any depth become Maps.
            map.put(key, toJava(json.get(key)));
        }
        return map;
    }

    private static List<Object> jsonToList(JSONArray json) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            list.add(toJava(json.get(i)));
        }
        return list;
    }

    private static Object toJava(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return jsonToMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return jsonToList((JSONArray) value);
        }
        // Strings, numbers and booleans pass through unchanged; a JSON null stays JSONObject.NULL,
        // not Java null.
        return value;
    }
}
