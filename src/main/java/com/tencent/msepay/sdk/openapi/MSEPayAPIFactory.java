/*
 * Builds the API for an app id after starting SDK logging with the host app's debuggable flag;
 * debuggable builds also get file logging under msepay_log in the app's files directory.
 */
package com.tencent.msepay.sdk.openapi;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.tencent.msepay.sdk.util.SdkLogger;

import java.io.File;

public class MSEPayAPIFactory {

    public static IMSEPayAPI createMSEPayAPI(Context context, String appid) {
        // Debuggability is read from the host app's ApplicationInfo flags, not from any SDK
        // setting.
        boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        SdkLogger.initAegis(context, debuggable);
        if (debuggable) {
            SdkLogger.enableFileLog(new File(context.getFilesDir(), "msepay_log").getPath());
        }
        return new MSEPayAPIImpl(context, appid);
    }
}
