/*
 * Tests for the micro-payment module, which opens a payment web page for a script and answers once
 * when that page reports its result. Starting a payment launches WebViewActivity with the pay URL.
 * Each test sets the module's instance on a host activity through options(), and collects answers
 * in a list. The first test builds the page from the launched intent and drives it to completion.
 * The second checks the error answer for a missing URL, and that null options or a null callback
 * give no answer.
 */
package com.uni.microPayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.tencent.msepay.sdk.activity.WebViewActivity;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MicroPaymentTest {
    private final List<JSONObject> answers = new ArrayList<>();
    private final UniJSCallback callback = new UniJSCallback() {
        @Override
        public void invoke(Object data) {
            answers.add((JSONObject) data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            // Streamed answers go through invoke, so both kinds land in the same list.
            invoke(data);
        }
    };
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    private final MicroPayment module = new MicroPayment();

    private JSONObject options(String payUrl) {
        // Each call to options() attaches the module to the host activity, which it needs in order
        // to start the payment page.
        module.mUniSDKInstance = new UniSDKInstance(host);
        JSONObject options = new JSONObject();
        options.put("appid", "wx1");
        options.put("payUrl", payUrl);
        return options;
    }

    @Test
    public void startMsePayAnswersWhenThePageEnds() throws Exception {
        module.startMsePay(options("http://localhost/pay"), callback);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals("http://localhost/pay", intent.getStringExtra("url"));
        // The page is built from the exact intent the module started, so the url extra and
        // anything else it carries reach the page.
        ActivityController<WebViewActivity> page = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        // The page reports its result as an org.json object, written out in full because
        // fastjson's JSONObject is the one imported.
        page.get().onPayComplete(new org.json.JSONObject("{\"payStatus\":\"UNPAID\",\"order\":{\"id\":7}}"));
        page.pause().stop().destroy();

        // Exactly one answer arrives by the time the page is destroyed, with retCode 0 and the
        // page's JSON turned into nested maps.
        assertEquals(1, answers.size());
        assertEquals(0, answers.get(0).getIntValue("retCode"));
        Map<?, ?> result = (Map<?, ?>) answers.get(0).get("result");
        assertEquals("UNPAID", result.get("payStatus"));
        assertEquals(7, ((Map<?, ?>) result.get("order")).get("id"));
    }

    @Test
    public void startMsePayErrors() {
        module.startMsePay(options(null), callback);
        assertEquals(-1, answers.get(0).getIntValue("code"));
        // A null payUrl answers with code -1 and the exception text, and no page is launched.
        assertTrue(answers.get(0).getString("exception").startsWith("java.lang.IllegalArgumentException"));
        assertNull(shadowOf(host).getNextStartedActivity());

        module.startMsePay(null, callback);
        module.startMsePay(options("http://localhost/pay"), null);
        assertEquals(1, answers.size());
    }
}
