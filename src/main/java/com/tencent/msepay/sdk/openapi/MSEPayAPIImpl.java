/*
 * Opens WebViewActivity with url and appid extras, passing the callback through the activity's
 * static slot before launching. ActivityLauncher reports the launch as a JsResult; on anything but
 * success the slot is cleared and the message thrown as IllegalStateException, so a failed launch
 * leaves no callback for a later page.
 */
package com.tencent.msepay.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tencent.msepay.sdk.activity.WebViewActivity;
import com.tencent.msepay.sdk.model.JsResult;
import com.tencent.msepay.sdk.util.ActivityLauncher;
import com.tencent.msepay.sdk.util.SdkLogger;

class MSEPayAPIImpl implements IMSEPayAPI {
    private static final String TAG = "c";

    private final Context context;
    private final String appid;

    MSEPayAPIImpl(Context context, String appid) {
        this.context = context;
        this.appid = appid;
    }

    @Override
    public void start(String url, MSEPayCallback callback) {
        // A null or empty url is rejected before any state changes.
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("url is empty");
        }
        SdkLogger.info(TAG, "start, url = " + url);
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("appid", appid);
        // The slot is filled before the launch because the activity's onCreate takes it from
        // there.
        WebViewActivity.setPayCallback(callback);
        JsResult result = ActivityLauncher.startActivity(context, intent);
        if (result.getStatus() != JsResult.ResultStatus.success) {
            // Clearing here keeps a page opened later from answering this failed call's callback.
            WebViewActivity.setPayCallback(null);
            throw new IllegalStateException(result.getMessage());
        }
    }
}
