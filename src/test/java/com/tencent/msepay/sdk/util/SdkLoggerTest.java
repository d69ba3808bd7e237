/*
 * Tests for the SDK logger, which writes to logcat by default and switches to a second log tag
 * plus a daily file once the API factory has run in a debuggable host. The logger keeps its mode
 * in private static flags, so the teardown resets them by reflection to keep tests independent. A
 * second test covers the crash handler, which wraps the existing default uncaught-exception
 * handler. That handler logs only throwables whose stack points into the sdk package, and passes
 * every throwable on.
 */
package com.tencent.msepay.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.tencent.msepay.sdk.openapi.MSEPayAPIFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkLoggerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void logcatOnly() throws Exception {
        // Both flags are private statics; clearing them puts the logger back in logcat-only mode
        // for the next test.
        for (String name : new String[]{"aegisReady", "fileLogEnabled"}) {
            Field field = SdkLogger.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setBoolean(null, false);
        }
    }

    @Test
    public void debuggableHostLogsToAegisAndFile() throws Exception {
        // Message parts are joined without separators and the tag gains the "MsePay.SDK." prefix,
        // so "before " and 1 become "before 1" under MsePay.SDK.t.
        SdkLogger.info("t", "before ", 1);
        assertEquals(1, ShadowLog.getLogsForTag("MsePay.SDK.t").size());
        assertEquals("before 1", ShadowLog.getLogsForTag("MsePay.SDK.t").get(0).msg);

        // Setting the debuggable flag before creating the API is what makes the factory switch the
        // logger out of logcat-only mode.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        MSEPayAPIFactory.createMSEPayAPI(app, "wx1");
        ShadowLog.clear();
        SdkLogger.info("t", "paid ", 2);
        SdkLogger.logException("t", new IllegalStateException("bad"), "open");
        // Once switched, nothing goes to the prefixed logcat tag; both entries go to the other tag
        // instead.
        assertTrue(ShadowLog.getLogsForTag("MsePay.SDK.t").isEmpty());
        List<ShadowLog.LogItem> aegis = ShadowLog.getLogsForTag("Aegis");
        assertEquals(2, aegis.size());
        assertTrue(aegis.get(0).msg.endsWith("MsePay.SDK.t: paid 2"));
        assertTrue(aegis.get(1).msg.contains("open, java.lang.IllegalStateException: bad"));

        // The file lives under filesDir/msepay_log and is named from the current time by
        // LogFileUtils.getFileName.
        File log = new File(app.getFilesDir(), "msepay_log/" + LogFileUtils.getFileName(System.currentTimeMillis()));
        List<String> lines = new ArrayList<>();
        // The file is written off the calling thread, so the test polls up to 250 times at 20 ms
        // (about 5 s) until two lines appear.
        for (int i = 0; i < 250 && lines.size() < 2; i++) {
            Thread.sleep(20);
            lines = log.exists() ? Files.readAllLines(log.toPath()) : lines;
        }
        assertTrue(lines.get(0).endsWith(" I:MsePay.SDK.t paid 2"));
        // In the file, an error line uses the bare tag and runs the message straight into the
        // exception text and its stack trace.
        assertTrue(lines.get(1).contains(" E:t openjava.lang.IllegalStateException: bad\tat com.tencent.msepay.sdk.util.SdkLoggerTest."));
    }

    @Test
    public void crashHandlerLogsOnlySdkCrashes() {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passed = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passed.add(e));
        try {
            // Installing the handler wraps the recording handler set just above, so every crash
            // must still reach the passed list.
            SdkLogger.initAegis(app, false);
            RuntimeException sdk = crash("com.tencent.msepay.sdk.bridge.MicroPayBridge");
            RuntimeException other = crash("com.w347316533.uom.Main");
            StackOverflowError deep = new StackOverflowError();
            // Giving the error the sdk stack shows that an Error, not only a RuntimeException, is
            // logged when its frames are in the sdk package.
            deep.setStackTrace(sdk.getStackTrace());
            ShadowLog.clear();
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), sdk);
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), other);
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), deep);
            assertEquals(List.of(sdk, other, deep), passed);
            // Only the two throwables with a frame in the sdk package are logged; the crash from
            // the host class is passed on without a log entry.
            assertEquals(2, ShadowLog.getLogsForTag("MsePay.SDK.b").size());
            assertSame(sdk, ShadowLog.getLogsForTag("MsePay.SDK.b").get(0).throwable);
            assertSame(deep, ShadowLog.getLogsForTag("MsePay.SDK.b").get(1).throwable);
        } finally {
            // The default handler is process-wide, so it is restored even if an assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /**
     * Builds a throwable whose only stack frame names the given class, which is all the handler's
     * package check can look at.
     */
    private static RuntimeException crash(String className) {
        RuntimeException e = new RuntimeException("crash");
        e.setStackTrace(new StackTraceElement[]{new StackTraceElement(className, "run", "F.java", 1)});
        return e;
    }
}
