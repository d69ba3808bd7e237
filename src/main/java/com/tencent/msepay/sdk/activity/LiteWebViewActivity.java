/*
 * Shows a web page whose URL comes from the "url" extra, with the shared web view setup and title
 * from WebViewActivity and a LiteMicroPayBridge registered as MicroPayBridge. Back, from the
 * button or the system, steps back in the page history only when the "isFinish" extra is false and
 * there is history; otherwise it finishes.
 */
package com.tencent.msepay.sdk.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.tencent.msepay.sdk.R;
import com.tencent.msepay.sdk.bridge.LiteMicroPayBridge;

/**
 * A page opened by MicroPay.openWebview. With isFinish false, back first steps back in the page's
 * history.
 */
public class LiteWebViewActivity extends Activity {

    private WebView webView;
    private boolean isFinish;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msepay_lite_webview);
        // Missing "isFinish" defaults to true, so back then always closes the page.
        isFinish = getIntent().getBooleanExtra("isFinish", true);

        findViewById(R.id.msepay_lite_back).setOnClickListener(v -> goBack());
        webView = findViewById(R.id.msepay_lite_webview);
        // Shares the web view settings of WebViewActivity, which is also given this page's title
        // view.
        WebViewActivity.setUpWebView(webView, findViewById(R.id.msepay_lite_title));
        // PaymentSteps finds the bridge by this name.
        webView.addJavascriptInterface(new LiteMicroPayBridge(this), "MicroPayBridge");
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    private void goBack() {
        // At the first page of its history the web view cannot go back, so the activity finishes.
        if (!isFinish && webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // The web view is destroyed before the activity's own onDestroy runs.
        webView.destroy();
        super.onDestroy();
    }
}
