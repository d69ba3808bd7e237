/*
 * Host steps that UniAppHostExample calls by name for payment flows, each taking the host and the
 * current call. payPage builds the WebViewActivity the SDK started and posts the call's "page"
 * messages to its MicroPayBridge, printing JavaScript the bridge evaluates and activities it
 * starts. It builds and plays a LiteWebViewActivity with "lite" when one is started, and stops
 * once a page is finishing. wechat turns the call's "auth" and "pay" objects into SDK responses,
 * sends each through MMessageActV2 under the WeChat package name, then creates the target entry
 * activity and prints its WX and MicroMsg log lines.
 */
package com.w347316533.uom.examples;

import static com.w347316533.uom.examples.UniAppHostExample.print;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.msepay.sdk.R;
import com.tencent.msepay.sdk.activity.LiteWebViewActivity;
import com.tencent.msepay.sdk.activity.WebViewActivity;
import com.w347316533.uom.wxapi.WXEntryActivity;
import com.w347316533.uom.wxapi.WXPayEntryActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

/**
 * The payment host steps of UniAppHostExample: Android starting the page the SDK asked for, the
 * payment page itself (a billing service, not here) posting the call's messages to the page's
 * bridge, and WeChat answering the app's WXEntryActivity and WXPayEntryActivity.
 */
public class PaymentSteps {

    /** After startMsePay: starts the page and plays "page" (and "lite" in a page that openWebview opens). */
    public static void payPage(UniAppHostExample host, JSONObject call) throws Exception {
        // Takes, and so consumes, the next activity started on the host activity after the SDK
        // call.
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        if (intent == null) {
            print("android: no page was started");
            return;
        }
        print("android: start " + describe(intent));
        // setup() runs create, start and resume, so the web view and its bridge exist before
        // messages are posted.
        ActivityController<WebViewActivity> page = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        play(host, page, page.get().findViewById(R.id.webview), call.getJSONArray("page"), call);
    }

    private static void play(UniAppHostExample host, ActivityController<? extends Activity> page, WebView webView,
                             JSONArray messages, JSONObject call) throws Exception {
        ShadowWebView web = shadowOf(webView);
        print("page: loaded " + web.getLastLoadedUrl());
        // The bridge is found by the name it was registered under. postMessage(String) is called
        // by reflection, so any bridge class with that public method works.
        Object bridge = web.getJavascriptInterface("MicroPayBridge");
        Method post = bridge.getClass().getMethod("postMessage", String.class);
        for (Object message : messages) {
            // Each message is serialised again and its {{localImage}} placeholder is replaced with
            // a file URL to a generated PNG.
            String json = JSON.toJSONString(message).replace("{{localImage}}", localImage(host));
            // The last evaluated script is kept by reference, so a script is printed as the
            // bridge's reply only when a new string was evaluated after the post.
            String evaluated = web.getLastEvaluatedJavascript();
            print("page -> " + bridge.getClass().getSimpleName() + ".postMessage " + json);
            post.invoke(bridge, json);
            // A single looper pass: a wait of 0 and a count of 0 skip any waiting.
            host.idle(0, 0);
            if (web.getLastEvaluatedJavascript() != evaluated) {
                print("bridge -> page: " + web.getLastEvaluatedJavascript());
            }
            // Drains every activity the page started. Only LiteWebViewActivity is built and
            // played, recursively with the call's "lite" messages, and the rest are only printed.
            for (Intent next; (next = shadowOf(page.get()).getNextStartedActivity()) != null; ) {
                print("android: start " + describe(next));
                if (next.getComponent() != null && next.getComponent().getClassName().equals(LiteWebViewActivity.class.getName())) {
                    ActivityController<LiteWebViewActivity> lite = Robolectric.buildActivity(LiteWebViewActivity.class, next).setup();
                    play(host, lite, lite.get().findViewById(R.id.msepay_lite_webview), call.getJSONArray("lite"), call);
                }
            }
            // Once the page is finishing its remaining messages are skipped. The controller is
            // driven to destroy so the activity's onDestroy runs.
            if (page.get().isFinishing()) {
                print("android: " + page.get().getClass().getSimpleName() + " finishing, destroyed");
                page.pause().stop().destroy();
                host.idle(0, 0);
                return;
            }
        }
    }

    private static String localImage(UniAppHostExample host) throws Exception {
        // Made once in the host's cache directory as a 16x16 solid green PNG and reused by later
        // messages.
        File file = new File(host.activity.getCacheDir(), "thumb.png");
        if (!file.exists()) {
            Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.GREEN);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        return "file://" + file.getAbsolutePath();
    }

    /** WeChat answering sign-in ("auth": SendAuth.Resp fields) and payment ("pay": PayResp fields). */
    public static void wechat(UniAppHostExample host, JSONObject call) throws Exception {
        // Both "auth" and "pay" must be present, and the sign-in answer is delivered before the
        // payment answer.
        send(host, WXEntryActivity.class, JSON.toJavaObject(call.getJSONObject("auth"), SendAuth.Resp.class));
        send(host, WXPayEntryActivity.class, JSON.toJavaObject(call.getJSONObject("pay"), PayResp.class));
    }

    private static void send(UniAppHostExample host, Class<? extends Activity> entry, BaseResp resp) {
        // The response writes its own fields into the bundle, and the WX token extra is added
        // alongside them.
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = host.activity.getPackageName();
        args.targetClassName = entry.getName();
        args.bundle = bundle;
        // WeChat sends from its own package; the checksum the SDK adds covers that name.
        MMessageActV2.send(new ContextWrapper(host.activity) {
            @Override
            public String getPackageName() {
                return ConstantsAPI.WXApp.WXAPP_PACKAGE_NAME;
            }
        }, args);
        // The intent MMessageActV2.send started on the host activity, addressed to the entry
        // class.
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        print("wechat: start " + describe(intent));
        // Clearing first leaves only what the entry activity logs while it is being created.
        ShadowLog.clear();
        Activity activity = Robolectric.buildActivity(entry, intent).setup().get();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.startsWith("WX") || item.tag.startsWith("MicroMsg")) {
                print("  " + item.tag + ": " + item.msg);
            }
        }
        // Reports whether the entry activity called finish while handling the response.
        print("  " + entry.getSimpleName() + " finishing: " + activity.isFinishing());
    }

    private static String describe(Intent intent) {
        // Uses the component's class name when the intent is explicit, otherwise action and data,
        // then appends every extra as key=value.
        StringBuilder text = new StringBuilder(intent.getComponent() != null
                ? intent.getComponent().getClassName() : intent.getAction() + " " + intent.getData());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                text.append(' ').append(key).append('=').append(extras.get(key));
            }
        }
        return text.toString();
    }
}
