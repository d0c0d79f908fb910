/*
 * Carries a message for the administrators. The text and link are fixed when createBaseMessage
 * builds it, while the phone payload is set afterwards and stays null until setPhoneJSONObject is
 * called.
 */
package com.fr.message;

import com.fr.json.JSONObject;

/**
 * A message for the administrators: its text, a link and the payload for phones.
 */
public class BaseMessage {

    private final String message;
    private final String url;
    /**
     * Not final because it is filled in after construction; the setter keeps the very object it
     * receives.
     */
    private JSONObject phoneJSONObject;

    private BaseMessage(String message, String url) {
        this.message = message;
        this.url = url;
    }

    public static BaseMessage createBaseMessage(String message, String url) {
        return new BaseMessage(message, url);
    }

    public String getMessage() {
        return message;
    }

    public String getUrl() {
        return url;
    }

    public JSONObject getPhoneJSONObject() {
        return phoneJSONObject;
    }

    public void setPhoneJSONObject(JSONObject phoneJSONObject) {
        this.phoneJSONObject = phoneJSONObject;
    }
}
