package com.syrira.syriraSDK.utils.json;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {

    /**
     * Fills the given object's fields from a JSON object string, as JsonMapper does, and returns
     * the same object. Keys with no matching field are skipped.
     */
    public static Object fromJson(Object target, String json) throws JSONException {
        try {
            // Text that is not a JSON object throws JSONException here; mapping failures are
            // rethrown as JSONException carrying only the message.
            JsonMapper.fill(target, new JSONObject(json));
        } catch (ModelParseException e) {
            throw new JSONException(e.getMessage());
        }
        return target;
    }
}
