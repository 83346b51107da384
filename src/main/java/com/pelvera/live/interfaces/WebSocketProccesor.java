package com.pelvera.live.interfaces;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a server reply into a typed result.
 */
public interface WebSocketProccesor<T>
{
    /**
     * Throws JSONException when a required field such as "result" is missing or has the wrong
     * type.
     */
    T call(JSONObject msg) throws JSONException;
}
