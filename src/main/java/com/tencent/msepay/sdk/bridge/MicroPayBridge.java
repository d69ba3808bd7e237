/*
 * JavaScript bridge for the main payment web view. postMessage parses a JSON message and
 * dispatches on its method name to one handler. Most handlers reply through invokeCallback, which
 * sends a code, message and data object back to the page via the activity, under the callback name
 * the page supplied. Handlers use the IWXAPI for mini program launches and shares, start
 * activities for URLs and the lite web view, report device info, or forward pay completion to the
 * activity. The handlers that reply catch their own exceptions and turn them into a fail result.
 */
package com.tencent.msepay.sdk.bridge;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.webkit.JavascriptInterface;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.msepay.sdk.activity.LiteWebViewActivity;
import com.tencent.msepay.sdk.activity.WebViewActivity;
import com.tencent.msepay.sdk.model.JsResult;
import com.tencent.msepay.sdk.util.ActivityLauncher;
import com.tencent.msepay.sdk.util.SdkLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

public class MicroPayBridge {
    private static final String logTag = "a";

    /**
     * The owning activity serves as launch context and window-metrics source, and it also delivers
     * callbacks and is finished on request.
     */
    private final WebViewActivity activity;
    private final IWXAPI wxApi;
    
    public MicroPayBridge(WebViewActivity activity, IWXAPI wxApi) {
        this.activity = activity;
        this.wxApi = wxApi;
    }

    /**
     * Appends the current millis to the prefix, e.g. prefix webpage at 12345 ms gives
     * webpage12345; a null prefix yields the millis alone.
     */
    private String appendTimestamp(String prefix) {
        if (prefix == null) {
            return String.valueOf(System.currentTimeMillis());
        } else {
            return prefix + System.currentTimeMillis();
        }
    }

    /**
     * Maps the page's version string: develop to the test type, trial to preview, and anything
     * else, unknown values included, to release.
     */
    private int miniProgramType(String version) {
        if ("develop".equals(version)) {
            return WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_TEST;
        } else if ("trial".equals(version)) {
            return WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW;
        } else {
            return WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        }
    }

    /**
     * Fetches the image over the network on the calling thread, decodes it and re-encodes it as
     * PNG; an IOException yields an empty array, which shareToWechat treats as no thumbnail.
     */
    private byte[] downloadThumbnail(String imageUrl) {
        try (InputStream in = new URL(imageUrl).openStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            return baos.toByteArray();
        } catch (IOException e) {
            SdkLogger.logException(logTag, e, "imageUrlToBytes");
            return new byte[0];
        }
    }


    /**
     * Requires the string keys method and callback; params is optional and stays null when absent,
     * so a handler that reads it fails inside its own try and replies with a fail result. A
     * missing callback key aborts before dispatch and is only logged, and an unknown method gets
     * no reply.
     */
    @JavascriptInterface
    public void postMessage(String jsonString) {
        SdkLogger.info(logTag, "postMessage, message = " + jsonString);
        try {
            JSONObject dataObj = new JSONObject(jsonString);
            String method = dataObj.getString("method");
            JSONObject params = null;
            if (dataObj.has("params")) {
                params = dataObj.getJSONObject("params");
            }
            String callback = dataObj.getString("callback");

            if (method.equals("MicroPay.openWechatMiniProgram")) {
                openMiniProgram(params, callback);
            } else if (method.equals("MicroPay.shareToWechat")) {
                shareToWechat(params, callback);
            } else if (method.equals("MicroPay.openURL")) {
                openUrl(params, callback);
            } else if (method.equals("MicroPay.onPayComplete")) {
                onPayComplete(params, callback);
            } else if (method.equals("MicroPay.canIUse")) {
                canIUse(params, callback);
            } else if (method.equals("MicroPay.getSystemInfo")) {
                getSystemInfo(params, callback);
            } else if (method.equals("MicroPay.closeWindow")) {
                closeWindow();
            } else if (method.equals("MicroPay.openWebview")) {
                openWebview(params, callback);
            }
        } catch (Exception e) {
            SdkLogger.logException(logTag, e, "postMessage");
        }
    }

    /**
     * org.json drops a key whose put value is null, so an exception without a message leaves
     * message out of the reply. Failures here are logged and not passed back to the caller.
     */
    public void invokeCallback(String callbackName, JsResult result) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("code", result.getStatus().getCode());
            obj.put("message", result.getMessage());
            obj.put("data", result.getData());
            activity.callbackToJs(callbackName, obj.toString());
        } catch (Exception e) {
            SdkLogger.logException(logTag, e, "callback");
        }
    }

    /**
     * 打开微信小程序
     */
    public String openMiniProgram(JSONObject params, String callbackName) {
        // mp_username is required; mp_path defaults to empty and mp_version to release. Success is
        // reported right after sendReq, and postMessage ignores the returned method name.
        SdkLogger.debug(logTag, "openMiniProgram, params = " + params + ", callbackName = " + callbackName);
        try {
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = params.getString("mp_username");
            req.path = params.optString("mp_path", "");
            req.miniprogramType = miniProgramType(params.optString("mp_version", "release")); // 正式版:0，开发版:1，体验版:2
            wxApi.sendReq(req);
            invokeCallback(callbackName, new JsResult(JsResult.ResultStatus.success, "success", new JSONObject()));
        } catch (Exception e) {
            invokeCallback(callbackName, new JsResult(JsResult.ResultStatus.fail, e.getMessage(), new JSONObject()));
            SdkLogger.logException(logTag, e, "openMiniProgram");
        }
        return "openMiniProgram";
    }

    public String shareToWechat(JSONObject params, String callbackName) {
        // shareUrl is required; title and description fall back to defaults when absent.
        SdkLogger.debug(logTag, "shareToWechat, params = " + params + ", callbackName = " + callbackName);
        try {
            WXWebpageObject webpageObj = new WXWebpageObject();
            webpageObj.webpageUrl = params.getString("shareUrl");

            WXMediaMessage msg = new WXMediaMessage(webpageObj);
            msg.title = params.optString("title", "腾讯微企付");
            msg.description = params.optString("description", "");

            String imageUrl = params.optString("imageUrl", "");
            if (!imageUrl.isEmpty()) {
                byte[] thumbBytes = downloadThumbnail(imageUrl);
                // 32 * 1024 is 32768 bytes; a 40000-byte PNG is logged and left off, and the share
                // still goes ahead without a thumbnail.
                if (thumbBytes.length > 32 * 1024) {
                    SdkLogger.error(logTag, "shareToWechat", "缩略图大小不能超过32KB");
                } else if (thumbBytes.length > 0) {
                    msg.thumbData = thumbBytes;
                }
            }

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = appendTimestamp("webpage");
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneSession;

            wxApi.sendReq(req);
            invokeCallback(callbackName, new JsResult(JsResult.ResultStatus.success, "success", new JSONObject()));
        } catch (Exception e) {
            invokeCallback(callbackName, new JsResult(JsResult.ResultStatus.fail, e.getMessage(), new JSONObject()));
            SdkLogger.logException(logTag, e, "shareToWechat");
        }
        return "shareToWechat";
    }

    public String openUrl(JSONObject params, String callbackName) {
        // The URL is handed to the system as a view intent in a new task; the JsResult from
        // ActivityLauncher, with its data replaced by an empty object, becomes the reply.
        SdkLogger.debug(logTag, "openUrl, params = " + params);
        try {
            String url = params.getString("url");
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            JsResult result = ActivityLauncher.startActivity(activity, intent);
            result.setData(new JSONObject());
            invokeCallback(callbackName, result);
        } catch (Exception e) {
            invokeCallback(callbackName, new JsResult(JsResult.ResultStatus.fail, e.getMessage(), new JSONObject()));
            SdkLogger.logException(logTag, e, "openUrl");
        }
        return "openUrl";
    }

    public void onPayComplete(JSONObject params, String callbackName) {
        // No callback is sent here; the params go to the activity and callbackName is unused.
        SdkLogger.debug(logTag, "onPayComplete, data = " + params);
        activity.onPayComplete(params);
    }

    public void canIUse(JSONObject params, String callbackName) {
        SdkLogger.debug(logTag, "canIUse, data = " + params);
        try {
            String method = params.getString("method");

            // Exact, case-sensitive match against the names postMessage dispatches, so
            // MicroPay.openURL gives true and MicroPay.openUrl false; a new handler must be added
            // in both places.
            String[] validMethods = {
                    "MicroPay.openWechatMiniProgram",
                    "MicroPay.shareToWechat",
                    "MicroPay.openURL",
                    "MicroPay.onPayComplete",
                    "MicroPay.canIUse",
                    "MicroPay.getSystemInfo",
                    "MicroPay.closeWindow",
                    "MicroPay.openWebview"
            };
            boolean result = false;
            for (String m:validMethods) {
                if (m.equals(method)) {
                    result = true;
                    break;
                }
            }
            JSONObject data = new JSONObject().put("result", result);
            invokeCallback(callbackName, new JsResult(JsResult.ResultStatus.success, "success", data));
        } catch (Exception e) {
            invokeCallback(callbackName, new JsResult(JsResult.ResultStatus.fail, e.getMessage(), new JSONObject()));
            SdkLogger.logException(logTag, e, "canIUse");
        }
    }


    public void getSystemInfo(JSONObject params, String callbackName) {
        SdkLogger.debug(logTag, "getSystemInfo, data = " + params);
        try {
            // Screen size comes from the default display's metrics in pixels; SDKVersion below is
            // a fixed literal.
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

            JSONObject data = new JSONObject();
            data.put("model", Build.MODEL);
            data.put("screenWidth", dm.widthPixels);
            data.put("screenHeight", dm.heightPixels);
            data.put("system", "Android " + Build.VERSION.RELEASE);
            data.put("platform", "android");
            data.put("SDKVersion", "1.0.3");

            invokeCallback(callbackName, new JsResult(JsResult.ResultStatus.success, "success", data));
        } catch (Exception e) {
            invokeCallback(callbackName, new JsResult(JsResult.ResultStatus.fail, e.getMessage(), new JSONObject()));
            SdkLogger.logException(logTag, e, "getSystemInfo");
        }
    }



    /**
     * Finishes the activity without sending any callback.
     */
    public void closeWindow() {
        activity.finish();
    }


    public String openWebview(JSONObject params, String callbackName) {
        try {
            String url = params.getString("url");
            // isFinish defaults to true when absent; it and url go as extras to
            // LiteWebViewActivity, and the launcher's result becomes the reply as in openUrl.
            boolean isFinish = params.optBoolean("isFinish", true);

            Intent intent = new Intent(activity, LiteWebViewActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("isFinish", isFinish);
            JsResult result = ActivityLauncher.startActivity(activity, intent);
            result.setData(new JSONObject());
            invokeCallback(callbackName, result);
        } catch (Exception e) {
            invokeCallback(callbackName, new JsResult(JsResult.ResultStatus.fail, e.getMessage(), new JSONObject()));
            SdkLogger.logException(logTag, e, "openWebview");
        }
        return "openWebview";
    }
}
