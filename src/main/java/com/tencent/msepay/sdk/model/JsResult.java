/*
 * Mutable holder for an outcome reported to callers: a status, a message and an optional JSON
 * payload; the no-argument constructor leaves all three null, and MSEPayAPIImpl checks only the
 * status and, on failure, the message.
 */
package com.tencent.msepay.sdk.model;

import org.json.JSONObject;

public class JsResult {
    private ResultStatus status;
    private String message;
    private JSONObject data;

    public JsResult() {
    }

    public JsResult(ResultStatus status, String message, JSONObject data) {
        this.status = status;
        this.message = message;
        this.data = data;
    }

    public ResultStatus getStatus() {
        return status;
    }

    public void setStatus(ResultStatus status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    /**
     * Two outcomes, each with a numeric code: success 0 and fail -1, read through getCode.
     */
    public enum ResultStatus {
        success(0),
        fail(-1);

        private final int code;

        ResultStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
