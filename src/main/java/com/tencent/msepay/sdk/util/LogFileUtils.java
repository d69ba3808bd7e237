package com.tencent.msepay.sdk.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogFileUtils {

    /**
     * One log file a day, named by the local date of millis.
     */
    public static String getFileName(long millis) {
        return "msepay_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(millis)) + ".log";
    }
}
