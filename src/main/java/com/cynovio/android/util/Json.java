package com.cynovio.android.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a list or map (nested ones included) as JSON text.
 */
public class Json {
    private final Object json;

    public Json(Object value) throws JSONException {
        json = JSONObject.wrap(value);
        if (json == null) {
            throw new JSONException("Cannot convert to JSON: " + value);
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
