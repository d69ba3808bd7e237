/*
 * Launches activities for the SDK and reports each attempt as a JsResult rather than throwing.
 * startMainActivity resolves the host app's launch intent and passes it through startActivity to
 * startActivityWithCallback. That method adds NEW_TASK for non-Activity contexts, lets the
 * optional static interceptor take over, runs the callback and then starts the activity.
 * Exceptions become a fail result carrying the exception message, and each outcome is logged
 * through SdkLogger.
 */
package com.tencent.msepay.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.msepay.sdk.model.JsResult;

public class ActivityLauncher {
    private static final String TAG = "e";

    /**
     * Shared by every launch in the process; while null, intents are always started directly, and
     * each setInterceptor call replaces the previous one.
     */
    private static Interceptor interceptor;

    public static void setInterceptor(Interceptor interceptor) {
        ActivityLauncher.interceptor = interceptor;
    }

    /**
     * 启动宿主应用的入口 activity
     *
     * @param context 上下文
     */
    public static JsResult startMainActivity(Context context) {
        // Starts as success; the launch's own result, or the catch block, replaces it.
        JsResult result = new JsResult(JsResult.ResultStatus.success, "success", null);
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // Any exception escaping here, including one from resolving the launch intent, is
            // turned into a fail result by the catch below.
            result = ActivityLauncher.startActivity(context, intent);
        } catch (Exception e) {
            result.setStatus(JsResult.ResultStatus.fail);
            result.setMessage(e.getMessage());
            SdkLogger.logException(TAG, e, "startMainActivity");
        }
        return result;
    }

    /**
     * 跳转指定的activity
     *
     * @param context 上下文
     * @param intent  intent
     */
    public static JsResult startActivity(Context context, Intent intent) {
        return startActivityWithCallback(context, intent, null);
    }

    public static JsResult startActivityWithCallback(Context context, Intent intent, Runnable callback) {
        JsResult result = new JsResult(JsResult.ResultStatus.success, "success", null);
        try {
            if (!(context instanceof Activity)) {
                // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a
                // non-Activity context such as the application, and throws without it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            if (interceptor != null) {
                // The interceptor fills this fresh result; returning true skips both the callback
                // and the launch, and the finally block still logs using that result's status.
                JsResult jsResult = new JsResult();
                if (interceptor.intercept(context, intent, jsResult)) {
                    result = jsResult;
                    return result;
                }
            }
            // Runs only when not intercepted and before the launch; if it throws, the activity is
            // not started and a fail result is returned.
            if (callback != null) {
                callback.run();
            }
            context.startActivity(intent);
        } catch (Exception e) {
            result.setStatus(JsResult.ResultStatus.fail);
            result.setMessage(e.getMessage());
            SdkLogger.logException(TAG, e, "startActivity");
        } finally {
            if (result.getStatus() == JsResult.ResultStatus.success) {
                SdkLogger.debug(TAG, "startActivity " + intent.getComponent() + " success");
            } else {
                SdkLogger.debug(TAG, "startActivity " + intent.getComponent() + " failed!");
            }
        }
        return result;
    }

    // 返回 true 时跳过启动，直接返回拦截器填充的结果
    public interface Interceptor {

        /**
         * The filled result is returned to the caller only when this returns true; on false it is
         * discarded.
         */
        boolean intercept(Context context, Intent intent, JsResult result);
    }

}
