/*
 * JavaScript bridge for the lite web view: postMessage parses a JSON message and acts only on
 * MicroPay.closeWindow, which finishes the owning activity.
 */
package com.tencent.msepay.sdk.bridge;

import android.webkit.JavascriptInterface;

import com.tencent.msepay.sdk.activity.LiteWebViewActivity;
import com.tencent.msepay.sdk.util.SdkLogger;

import org.json.JSONObject;

public class LiteMicroPayBridge {
    private static final String logTag = "b";

    private final LiteWebViewActivity activity;

    public LiteMicroPayBridge(LiteWebViewActivity activity) {
        this.activity = activity;
    }


    /**
     * Other method names are ignored without a reply; malformed JSON or a missing method key is
     * caught and only logged.
     */
    @JavascriptInterface
    public void postMessage(String jsonString) {

        SdkLogger.info(logTag, "postMessage, message = " + jsonString);
        try {
            JSONObject dataObj = new JSONObject(jsonString);
            String method = dataObj.getString("method");

            if (method.equals("MicroPay.closeWindow")) {
                closeWindow();
            }

        } catch (Exception e) {
            SdkLogger.logException(logTag, e, "postMessage");
        }
    }


    public void closeWindow() {
        activity.finish();
    }


}
