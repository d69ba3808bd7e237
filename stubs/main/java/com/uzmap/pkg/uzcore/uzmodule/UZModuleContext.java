package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the APICloud engine's call context (the engine is not here): the JSON params of
 * one JS call and its callback function(ret, err). A callback answered with delete=true is
 * dropped and hears nothing more.
 */
public class UZModuleContext {
    /** The JS callback function(ret, err). */
    public interface Callback {
        void onResult(JSONObject ret, JSONObject err, boolean delete);
    }

    private final JSONObject params;
    private Callback callback;

    public UZModuleContext(JSONObject params, Callback callback) {
        this.params = params;
        this.callback = callback;
    }

    public String optString(String name) {
        return params.optString(name);
    }

    public String optString(String name, String fallback) {
        return params.optString(name, fallback);
    }

    public int optInt(String name) {
        return params.optInt(name);
    }

    public int optInt(String name, int fallback) {
        return params.optInt(name, fallback);
    }

    public long optLong(String name) {
        return params.optLong(name);
    }

    public JSONArray optJSONArray(String name) {
        return params.optJSONArray(name);
    }

    public boolean isNull(String name) {
        return params.isNull(name);
    }

    public void success(JSONObject ret, boolean delete) {
        answer(ret, null, delete);
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        answer(ret, err, delete);
    }

    private synchronized void answer(JSONObject ret, JSONObject err, boolean delete) {
        if (callback != null) {
            callback.onResult(ret, err, delete);
            if (delete) {
                callback = null;
            }
        }
    }
}
