/*
 * Hosts a payment page in a WebView and answers the caller's MSEPayCallback once. setPayCallback
 * parks the callback in a static slot, and onCreate moves it into this instance and clears the
 * slot, so each page owns the callback set just before its launch. The page's JavaScript reaches
 * native code through MicroPayBridge, which gets this activity and an IWXAPI, and native code
 * answers it through callbackToJs. The caller hears either ret 0 from onPayComplete, with the
 * page's JSON turned into maps and lists, or ret -2 with the user-cancel message when the page
 * finishes without that.
 */
package com.tencent.msepay.sdk.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.msepay.sdk.R;
import com.tencent.msepay.sdk.bridge.MicroPayBridge;
import com.tencent.msepay.sdk.openapi.MSEPayCallback;
import com.tencent.msepay.sdk.util.SdkLogger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The payment page: answers the MSEPayCallback handed to start once, when the page ends.
 */
public class WebViewActivity extends Activity {
    private static final String TAG = "d";

    /**
     * Hand-off slot between setPayCallback and the next onCreate; it is static because no activity
     * instance exists when start runs, and it holds one callback, so a second set before onCreate
     * replaces the first.
     */
    private static MSEPayCallback pendingCallback;

    /**
     * Set to null once answered, which is what limits answer() to one delivery per page.
     */
    private MSEPayCallback payCallback;
    private WebView webView;

    public static void setPayCallback(MSEPayCallback callback) {
        pendingCallback = callback;
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msepay_webview);
        // Taking and clearing the slot means a page created later, with no new setPayCallback,
        // starts with a null callback and can never answer an earlier caller a second time.
        payCallback = pendingCallback;
        pendingCallback = null;
        String appid = getIntent().getStringExtra("appid");
        // The IWXAPI is built from the appid extra and registered before the bridge receives it.
        IWXAPI wxApi = WXAPIFactory.createWXAPI(this, appid, true);
        wxApi.registerApp(appid);

        // Back only finishes; onDestroy then reports -2 unless the page already answered.
        findViewById(R.id.back).setOnClickListener(v -> finish());
        webView = findViewById(R.id.webview);
        setUpWebView(webView, findViewById(R.id.title));
        // A JavaScript interface is seen by the next page load, so it is added before loadUrl to
        // be present from the first script on.
        webView.addJavascriptInterface(new MicroPayBridge(this, wxApi), "MicroPayBridge");
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    /** JavaScript on, and the page's title shown in title. */
    static void setUpWebView(WebView webView, final TextView title) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient makes link navigation load inside this WebView instead of handing
        // it to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String text) {
                title.setText(text);
            }
        });
    }

    public void callbackToJs(String name, String json) {
        // For name "cb" and json {"code":0} the script is cb({"code":0}); json is inserted as is,
        // so it must already be a valid JavaScript expression.
        final String script = name + "(" + json + ")";
        SdkLogger.debug(TAG, "callbackToJs, " + script);
        // evaluateJavascript must run on the UI thread, while callers such as JavaScript interface
        // methods run on a WebView thread.
        runOnUiThread(() -> webView.evaluateJavascript(script, null));
    }

    public void onPayComplete(JSONObject params) {
        // Answering before finish() leaves payCallback null, so the cancel answer in onDestroy is
        // skipped.
        answer(0, toMap(params));
        finish();
    }

    @Override
    protected void onDestroy() {
        // Only a destroy that ends the page answers; a destroy where isFinishing is false sends
        // nothing.
        if (isFinishing()) {
            HashMap<String, Object> result = new HashMap<>();
            result.put("msg", getString(R.string.msepay_user_cancel));
            answer(-2, result);
        }
        webView.destroy();
        super.onDestroy();
    }

    /**
     * Synchronized, and the field is read and cleared inside the lock, so calls racing from the
     * bridge thread and the UI thread deliver exactly one result; the callback runs on whichever
     * thread won, while the lock is held.
     */
    private synchronized void answer(int ret, HashMap<String, Object> result) {
        if (payCallback != null) {
            MSEPayCallback callback = payCallback;
            payCallback = null;
            SdkLogger.info(TAG, "onReceiveResult, ret = " + ret + ", result = " + result);
            callback.onReceiveResult(ret, result);
        }
    }

    /**
     * A null object gives an empty map; nested values go through toValue, so {"a":{"b":[1,null]}}
     * becomes {a={b=[1, null]}}.
     */
    private static HashMap<String, Object> toMap(JSONObject obj) {
        HashMap<String, Object> map = new HashMap<>();
        if (obj != null) {
            for (Iterator<String> keys = obj.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toValue(obj.opt(key)));
            }
        }
        return map;
    }

    private static Object toValue(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.opt(i)));
            }
            return list;
        }
        // The JSONObject.NULL sentinel becomes Java null so callers never see it; strings, numbers
        // and booleans pass through unchanged.
        return value == JSONObject.NULL ? null : value;
    }
}
