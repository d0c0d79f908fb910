package com.fr.json;

/**
 * A JSON object, backed by org.json.
 */
public class JSONObject extends org.json.JSONObject {

    public static JSONObject create() {
        return new JSONObject();
    }

    @Override
    public JSONObject put(String key, Object value) {
        super.put(key, value);
        return this;
    }
}
