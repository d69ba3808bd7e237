/*
 * Runs WebViewActivity and LiteWebViewActivity under Robolectric, posting JSON messages to their
 * JavaScript bridges and reading what each page evaluated and what the pay callback received.
 * open() installs a recording callback before building the activity, the order MSEPayAPIImpl uses,
 * and post() wraps a method name and optional params into a bridge message whose callback is cb.
 * Tests cover the bridge's answers, the intents it starts, and that each page answers its caller
 * exactly once.
 */
package com.tencent.msepay.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.WebView;

import com.tencent.msepay.sdk.R;
import com.tencent.msepay.sdk.bridge.LiteMicroPayBridge;
import com.tencent.msepay.sdk.bridge.MicroPayBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /**
     * The script callbackToJs produces for a success answer with empty data.
     */
    private static final String OK = "cb({\"code\":0,\"message\":\"success\",\"data\":{}})";

    private final List<String> answers = new ArrayList<>();
    private ActivityController<WebViewActivity> page;
    private ShadowWebView web;

    private void open() {
        // Each answer is recorded as "ret map", for example "0 {payStatus=UNPAID}".
        WebViewActivity.setPayCallback((ret, result) -> answers.add(ret + " " + result));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("url", "http://localhost/pay").putExtra("appid", "wx1");
        // setup() runs the lifecycle through resume, so onCreate has taken the callback and loaded
        // the url.
        page = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        web = shadowOf((WebView) page.get().findViewById(R.id.webview));
    }

    /**
     * The message looks like {"method":"MicroPay.openURL","callback":"cb","params":{...}}, with
     * params left out when null; the test runs on the main thread, so runOnUiThread in
     * callbackToJs runs at once and the answer is already recorded.
     */
    private String post(String method, String params) {
        ((MicroPayBridge) web.getJavascriptInterface("MicroPayBridge")).postMessage("{\"method\":\"" + method
                + "\",\"callback\":\"cb\"" + (params == null ? "" : ",\"params\":" + params) + "}");
        return web.getLastEvaluatedJavascript();
    }

    @Test
    public void bridgeMethodsAnswerThePage() throws Exception {
        open();
        assertEquals("http://localhost/pay", web.getLastLoadedUrl());
        // canIUse answers true for a supported method name and false for MicroPay.pay.
        assertEquals("cb({\"code\":0,\"message\":\"success\",\"data\":{\"result\":true}})",
                post("MicroPay.canIUse", "{\"method\":\"MicroPay.openWebview\"}"));
        assertEquals("cb({\"code\":0,\"message\":\"success\",\"data\":{\"result\":false}})",
                post("MicroPay.canIUse", "{\"method\":\"MicroPay.pay\"}"));
        assertTrue(post("MicroPay.getSystemInfo", null).contains("\"platform\":\"android\",\"SDKVersion\":\"1.0.3\""));
        assertEquals(OK, post("MicroPay.openURL", "{\"url\":\"http://localhost/help\"}"));
        // openURL starts an activity whose data is the given URL.
        assertEquals("http://localhost/help", shadowOf(page.get()).getNextStartedActivity().getDataString());
        assertEquals(OK, post("MicroPay.openWechatMiniProgram", "{\"mp_username\":\"gh_1\",\"mp_version\":\"trial\"}"));
        File image = new File(page.get().getCacheDir(), "t.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // shareToWechat is given the file URI of a real PNG in the cache directory.
        assertEquals(OK, post("MicroPay.shareToWechat", "{\"shareUrl\":\"http://localhost/s\",\"imageUrl\":\"" + image.toURI() + "\"}"));
        assertEquals(OK, post("MicroPay.openWebview", "{\"url\":\"http://localhost/agree\",\"isFinish\":false}"));
        Intent lite = shadowOf(page.get()).getNextStartedActivity();
        // openWebview starts LiteWebViewActivity, passing isFinish through.
        assertEquals(LiteWebViewActivity.class.getName(), lite.getComponent().getClassName());
        assertFalse(lite.getBooleanExtra("isFinish", true));
        // openURL without a url answers code -1.
        assertTrue(post("MicroPay.openURL", "{}").startsWith("cb({\"code\":-1,"));

        // closeWindow finishes the page without a payment result, so destroying it answers -2 with
        // the user-cancel message, and that stays the only answer.
        post("MicroPay.closeWindow", null);
        assertTrue(page.get().isFinishing());
        page.pause().stop().destroy();
        assertEquals(List.of("-2 {msg=" + page.get().getString(R.string.msepay_user_cancel) + "}"), answers);
    }

    @Test
    public void pageAnswersOnce() throws Exception {
        open();
        // onPayComplete answers 0 with the params turned into a map; the back press and destroy
        // that follow add nothing, since the callback was already cleared.
        post("MicroPay.onPayComplete", "{\"payStatus\":\"UNPAID\"}");
        page.get().findViewById(R.id.back).performClick();
        page.pause().stop().destroy();
        assertEquals(List.of("0 {payStatus=UNPAID}"), answers);

        // A second page gets its own callback and answers -2 on back; a total of two answers shows
        // no page answered twice.
        open();
        page.get().findViewById(R.id.back).performClick();
        page.pause().stop().destroy();
        assertEquals("-2", answers.get(1).split(" ")[0]);
        assertEquals(2, answers.size());
    }

    @Test
    public void litePageStepsBackThenCloses() {
        // With isFinish false, back steps through web history once and the page stays; with true
        // it closes without going back. In both cases closeWindow finishes it.
        for (boolean isFinish : new boolean[]{false, true}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiteWebViewActivity.class)
                    .putExtra("url", "http://localhost/a").putExtra("isFinish", isFinish);
            LiteWebViewActivity lite = Robolectric.buildActivity(LiteWebViewActivity.class, intent).setup().get();
            ShadowWebView liteWeb = shadowOf((WebView) lite.findViewById(R.id.msepay_lite_webview));
            assertEquals("http://localhost/a", liteWeb.getLastLoadedUrl());
            // Faked history, so back has a page to return to.
            liteWeb.setCanGoBack(true);
            lite.findViewById(R.id.msepay_lite_back).performClick();
            assertEquals(isFinish ? 0 : 1, liteWeb.getGoBackInvocations());
            assertEquals(isFinish, lite.isFinishing());
            ((LiteMicroPayBridge) liteWeb.getJavascriptInterface("MicroPayBridge")).postMessage("{\"method\":\"MicroPay.closeWindow\"}");
            assertTrue(lite.isFinishing());
        }
    }
}
