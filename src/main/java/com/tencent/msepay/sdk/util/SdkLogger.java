/*
 * Routes SDK log messages to Aegis once initAegis has set it up, otherwise to Logcat, and, after
 * enableFileLog, also queues each message for appending to a file. Each level method concatenates
 * its arguments for the immediate output and passes the raw arguments to writeAsync, which builds
 * a timestamped line on one background thread and hands it to appendToFile. initAegis also
 * installs CrashHandler, which logs uncaught throwables whose stack mentions the SDK or Aegis
 * packages before forwarding them to the previous default handler. All state lives in static
 * flags, so enableFileLog and initAegis must run before the messages they should affect.
 */
package com.tencent.msepay.sdk.util;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.tencent.aegis.core.Aegis;
import com.tencent.aegis.core.AegisUserConfig;
import com.tencent.aegis.core.NetType;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SdkLogger
 * SDK 日志工具，输出到 Logcat 或 Aegis，并可异步写入文件
 */

public class SdkLogger {

    /**
     * One worker thread keeps file lines in submission order while callers return without waiting
     * for disk I/O.
     */
    private static final ExecutorService writeExecutor = Executors.newSingleThreadExecutor();

    /**
     * Read by appendToFile for every line; it must be set through enableFileLog before file
     * logging is switched on.
     */
    private static String logDir;

    private static boolean fileLogEnabled = false;

    /**
     * Set only after Aegis.init returns normally, so until then, and whenever init fails, messages
     * go to Logcat.
     */
    private static boolean aegisReady = false;

    /**
     * Turns the file log on, writing into dir.
     */
    public static void enableFileLog(String dir) {
        logDir = dir;
        fileLogEnabled = true;
    }

    public SdkLogger() {

    }

    /**
     * 初始化logger
     *
     * @param context  上下文
     * @param isDebug  是否初始化 Aegis 上报
     */
    public static void initAegis(Context context,boolean isDebug) {
        // Any Throwable from installing the crash handler or initialising Aegis is printed and
        // swallowed, leaving aegisReady false if init did not finish.
        try {
            // 注册崩溃处理
            CrashHandler.install();
            // Aegis is set up only when isDebug is true; otherwise only the crash handler is
            // installed.
            if (isDebug) {
                String channelId = DeviceInfo.getChannelId(context);
                String networkType = DeviceInfo.getNetworkType(context);
                NetType type;
                // Maps DeviceInfo's network string onto Aegis NetType; any string not listed falls
                // to NetType.other.
                switch (networkType) {
                    case "wifi":
                        type = NetType.wifi;
                        break;
                    case "2G":
                        type = NetType.net2g;
                        break;
                    case "3G":
                        type = NetType.net3g;
                        break;
                    case "4G":
                        type = NetType.net4g;
                        break;
                    case "5G":
                        type = NetType.net5g;
                        break;
                    case "6G":
                        type = NetType.net6g;
                        break;
                    default:
                        type = NetType.other;
                }
                // Aegis 项目 ID
                AegisUserConfig config = new AegisUserConfig("YOUR_AEGIS_ID", channelId, "", "1.0.3", false, type);
                Aegis.init(config);
                aegisReady = true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" for null; otherwise the full printed trace, including any causes.
     */
    public static String stackTraceToString(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.close();
        return sw.toString();
    }

    public static class CrashHandler implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler defaultHandler;
        private static final String TAG = "b";

        private CrashHandler() {
            // The previous handler is captured before being replaced so that every uncaught
            // throwable can still be forwarded to it.
            this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }

        public static void install() {
            new CrashHandler();
        }

        // 返回 true 表示堆栈为空或与 SDK 无关，此时不记录
        private boolean shouldSkip(Throwable throwable) {
            String stackTrace = stackTraceToString(throwable);
            if (TextUtils.isEmpty(stackTrace)) {
                return true;
            } else {
                // True for any stack naming neither package, so crashes from unrelated code are
                // passed on without being logged here.
                return !stackTrace.contains("com.tencent.msepay") && !stackTrace.contains("com.tencent.aegis");
            }
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            // Logging failures are caught so that the forwarding below always runs.
            try {
                if (!this.shouldSkip(throwable)) {
                    SdkLogger.logException(TAG, throwable, throwable.toString());
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }

            if (this.defaultHandler != null) {
                this.defaultHandler.uncaughtException(thread, throwable);
            }

        }
    }

    /**
     * 异步写日志，使用单线程线程池，可以避免阻塞主线程
     *
     * @param tag   日志标签
     * @param level 日志类型
     * @param args  日志内容
     */
    private static void writeAsync(final String tag, final String level, final Object... args) {
        // The arguments are stringified on the worker thread, so a mutable argument is read when
        // the task runs rather than when the call was made.
        writeExecutor.execute(new Runnable() {
            @Override
            public void run() {
                StringBuilder builder = new StringBuilder();
                // 写入时间
                CharSequence now = DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date());
                builder.append(now).append(" ");
                // 日志类型 + tag
                builder.append(level).append(tag).append(" ");
                // 日志内容
                for (Object item : args) {
                    // 堆栈元素前加缩进
                    if (item instanceof StackTraceElement) {
                        builder.append("\t").append("at ");
                    }
                    builder.append(item);
                }

                // 写入磁盘
                writeLogLine(builder.toString());
            }
        });
    }

    // debug日志（异步写磁盘）
    private static void debugAsync(String tag, Object... args) {
        writeAsync(tag, "D:", args);
    }

    // error日志（异步写磁盘）
    public static void errorAsync(String tag, Object... msgs) {
        writeAsync(tag, "E:", msgs);
    }

    // info日志（异步写磁盘）
    public static void infoAsync(String tag, Object... msgs) {
        writeAsync(tag, "I:", msgs);
    }

    // debug日志
    public static void debug(String tag, Object... args) {
        StringBuilder builder = new StringBuilder();
        for (Object item : args) {
            builder.append(item);
        }
        // 磁盘异步写
        if (fileLogEnabled) {
            // The file receives the raw arguments with the prefixed tag, so its text matches what
            // Logcat or Aegis gets.
            debugAsync("MsePay.SDK." + tag, args);
        }
        // Aegis and Logcat are alternatives: once Aegis is ready, nothing more goes to Logcat.
        if (aegisReady) {
            Aegis.debug("MsePay.SDK." + tag, "MsePay.SDK." + tag + ": " + builder.toString());
        } else {
            Log.d("MsePay.SDK." + tag, builder.toString());
        }
    }

    // info日志
    public static void info(String tag, Object... args) {
        StringBuilder builder = new StringBuilder();
        for (Object item : args) {
            builder.append(item);
        }
        // 磁盘异步写
        if (fileLogEnabled) {
            infoAsync("MsePay.SDK." + tag, args);
        }

        if (aegisReady) {
            Aegis.info("MsePay.SDK." + tag, "MsePay.SDK." + tag + ": " + builder.toString());
        } else {
            Log.i("MsePay.SDK." + tag, builder.toString());
        }
    }

    // error日志
    public static void error(String tag, Object... msgs) {
        StringBuilder builder = new StringBuilder();
        for (Object item : msgs) {
            builder.append(item);
        }
        // 磁盘异步写
        if (fileLogEnabled) {
            errorAsync("MsePay.SDK." + tag, msgs);
        }

        if (aegisReady) {
            Aegis.error("MsePay.SDK." + tag, "MsePay.SDK." + tag + ": " + builder.toString());
        } else {
            Log.e("MsePay.SDK." + tag, builder.toString());
        }
    }

    // exeception 日志
    public static void logException(String tag, Throwable e, Object... msgs) {
        StringBuilder builder = new StringBuilder();
        for (Object item : msgs) {
            builder.append(item);
        }
        // The file entry holds the messages, then e.toString(), then each frame of e's own stack,
        // indented by writeAsync; unlike the other level methods, the tag here has no
        // "MsePay.SDK." prefix. e must not be null on this path.
        if (fileLogEnabled) {
            List<Object> items = new ArrayList<>(Arrays.asList(msgs));
            items.add(e.toString());
            items.addAll(Arrays.asList(e.getStackTrace()));
            writeAsync(tag, "E:", items.toArray());
        }
        if (aegisReady) {
            // Aegis gets the full trace text from stackTraceToString, causes included, while the
            // file gets only the top-level frames.
            Aegis.error("MsePay.SDK." + tag, "MsePay.SDK." + tag + ":  " + builder.toString() + ", " + stackTraceToString(e));
        } else {
            Log.e("MsePay.SDK." + tag, builder.toString(), e);
        }

    }

    /**
     * 保存log入文件
     *
     * @param msg log文本
     */
    private static void appendToFile(String msg) {
        FileWriter fw = null;
        try {
            // 1、目录不存在，创建
            File fileDir = new File(logDir);
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }
            // 2、写入文件
            String fileName = LogFileUtils.getFileName(System.currentTimeMillis());
            File file = new File(fileDir, fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
            // Append mode keeps earlier lines; a false flag would truncate the file on every
            // write.
            fw = new FileWriter(file, true);
            fw.write(msg);
            fw.write("\n"); // 每条日志换行
            fw.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing is always attempted, and a failure to close is ignored.
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * 保存log入文件
     *
     * @param msg log文本
     */
    static void writeLogLine(String msg) {
        appendToFile(msg);
    }
}
