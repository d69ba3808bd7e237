/*
 * Tests for the activity launcher, which starts activities from an application context and reports
 * each outcome as a result object with a status and message. A static interceptor can inspect
 * every outgoing intent, set the result itself, and veto the launch by returning true. Robolectric
 * shadows stand in for the package manager and record started activities. Each test clears the
 * interceptor afterwards, because it is shared static state.
 */
package com.tencent.msepay.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.tencent.msepay.sdk.model.JsResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityLauncherTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void noInterceptor() {
        // The interceptor is static, so a test that leaves one set would block or alter launches
        // in every later test.
        ActivityLauncher.setInterceptor(null);
    }

    @Test
    public void launches() {
        // Nothing resolves a launcher activity for this package yet, so the first attempt has to
        // fail.
        assertSame(JsResult.ResultStatus.fail, ActivityLauncher.startMainActivity(app).getStatus());
        ResolveInfo main = new ResolveInfo();
        main.activityInfo = new ActivityInfo();
        main.activityInfo.packageName = app.getPackageName();
        main.activityInfo.name = "com.w347316533.uom.Main";
        // Registering a MAIN/LAUNCHER resolution scoped to the app's own package is enough for
        // startMainActivity to find and start the main class.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), main);
        assertSame(JsResult.ResultStatus.success, ActivityLauncher.startMainActivity(app).getStatus());
        assertEquals("com.w347316533.uom.Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        ActivityLauncher.setInterceptor((context, intent, intercepted) -> {
            intercepted.setStatus(JsResult.ResultStatus.fail);
            return true;
        });
        // An interceptor that returns true wins even though a launcher activity now resolves; the
        // status it set is what comes back.
        assertSame(JsResult.ResultStatus.fail, ActivityLauncher.startMainActivity(app).getStatus());
        ActivityLauncher.setInterceptor(null);

        List<String> ran = new ArrayList<>();
        JsResult result = ActivityLauncher.startActivityWithCallback(app, new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/")),
                () -> ran.add("callback"));
        assertSame(JsResult.ResultStatus.success, result.getStatus());
        assertEquals(List.of("callback"), ran);
        // An application context is not an activity, so the launcher adds FLAG_ACTIVITY_NEW_TASK;
        // the earlier getNextStartedActivity call already consumed the main activity.
        assertTrue((shadowOf(app).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        result = ActivityLauncher.startActivityWithCallback(app, new Intent(Intent.ACTION_VIEW), () -> {
            throw new IllegalStateException("no");
        });
        assertSame(JsResult.ResultStatus.fail, result.getStatus());
        assertEquals("no", result.getMessage());
        // When the callback throws, its message becomes the result message and no activity is
        // started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void interceptorStopsALaunch() {
        List<Intent> seen = new ArrayList<>();
        ActivityLauncher.setInterceptor((context, intent, result) -> {
            seen.add(intent);
            result.setStatus(JsResult.ResultStatus.fail);
            result.setMessage("blocked");
            // Returning true only for intents with data means the first call is vetoed and the
            // second, data-less one goes ahead.
            return intent.getData() != null;
        });
        JsResult result = ActivityLauncher.startActivityWithCallback(app, new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/")),
                () -> fail("the callback ran"));
        assertSame(JsResult.ResultStatus.fail, result.getStatus());
        assertEquals("blocked", result.getMessage());
        // The interceptor already sees the NEW_TASK flag, so the flag is added before the
        // interceptor runs.
        assertTrue((seen.get(0).getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(shadowOf(app).getNextStartedActivity());

        assertSame(JsResult.ResultStatus.success, ActivityLauncher.startActivity(app, new Intent(Intent.ACTION_VIEW)).getStatus());
        // The interceptor is still consulted for the launch it lets through, so both intents were
        // seen.
        assertEquals(2, seen.size());
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
    }
}
