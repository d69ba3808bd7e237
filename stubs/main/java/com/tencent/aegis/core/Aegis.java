package com.tencent.aegis.core;

import android.util.Log;

/**
 * Stand-in for Tencent's Aegis reporting service (no reporting pipeline here): init keeps the
 * config, and each report goes to Logcat under the tag "Aegis", marked with the config's ids.
 */
public final class Aegis {
    private static AegisUserConfig config;

    private Aegis() {
    }

    public static void init(AegisUserConfig userConfig) {
        config = userConfig;
        Log.i("Aegis", "init " + userConfig);
    }

    public static void debug(String tag, String msg) {
        report(Log.DEBUG, tag, msg);
    }

    public static void info(String tag, String msg) {
        report(Log.INFO, tag, msg);
    }

    public static void error(String tag, String msg) {
        report(Log.ERROR, tag, msg);
    }

    private static void report(int priority, String tag, String msg) {
        Log.println(priority, "Aegis", "[" + config.getAppid() + "/" + config.getAid() + "/" + config.getNetType() + "] " + tag + " " + msg);
    }
}
