/*
 * Writes info-level messages to the Android log under the dvContacts tag.
 */
package com.dorrobex.dvcontacts.utils;

import android.util.Log;

/**
 * 日志工具
 */
public class LogUtil {
    private static final String TAG = "dvContacts";

    public static void logi(String msg) {
        Log.i(TAG, msg);
    }
}
