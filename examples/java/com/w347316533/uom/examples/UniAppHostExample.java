/*
 * Plays the uni-app runtime inside a Robolectric test. It reads the module registry from
 * assets/dcloud_uniplugins.json, then runs each entry of the file named by the "calls" property,
 * in order. A call may invoke a @UniJSMethod on a module created lazily on one Activity, and may
 * run a named public static step from PaymentSteps or SpeechSteps. After each call the main looper
 * is turned, and a new permission request is answered and forwarded to every created module.
 * Callback invokes are counted in ends, which idle and the steps wait on. At the end every created
 * module gets onActivityDestroy and the Activity is destroyed.
 */
package com.w347316533.uom.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The uni-app runtime's part, played on Robolectric: reads the project's registration
 * (assets/dcloud_uniplugins.json), creates the registered modules on one Activity, runs the calls
 * of the file named by -Dcalls=..., answers and forwards permission requests, keeps the main
 * looper turning while callbacks come, forwards the Activity's destroy and prints every callback.
 * The input format is described in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHostExample {
    /** Classes whose public static step(UniAppHostExample, JSONObject) methods calls may name. */
    private static final String[] STEP_CLASSES = {
            "com.w347316533.uom.examples.PaymentSteps", "com.w347316533.uom.examples.SpeechSteps"};

    /**
     * Public so the step classes can reach the host's activity and controller.
     */
    public ActivityController<Activity> page;
    public Activity activity;
    /** Last answers (invoke, not invokeAndKeepAlive): SpeechSteps.awaitEnd waits on them. */
    public final AtomicInteger ends = new AtomicInteger();
    /**
     * Module name to class name, filled from the registration file. A later entry with the same
     * name replaces an earlier one.
     */
    private final Map<String, String> registry = new LinkedHashMap<>();
    /**
     * Modules created so far, in creation order. Only these receive permission results and the
     * final destroy.
     */
    private final Map<String, UniModule> modules = new LinkedHashMap<>();
    /**
     * The whole calls file, kept for its file-wide "answer".
     */
    private JSONObject input;
    /**
     * getLastRequestedPermission keeps returning the same request, so its identity is remembered
     * to answer each request once.
     */
    private ShadowActivity.PermissionsRequest lastRequest;

    @Test
    public void run() throws Exception {
        // The run cannot start without an input file.
        String calls = System.getProperty("calls");
        if (calls == null) {
            throw new IllegalArgumentException("name the input with -Dcalls=examples/input/xxx.json");
        }
        input = JSON.parseObject(new String(Files.readAllBytes(Paths.get(calls)), StandardCharsets.UTF_8));
        page = Robolectric.buildActivity(Activity.class).setup();
        activity = page.get();
        // Reading assets needs the activity, so the registry is read after the activity is set up.
        readRegistry();
        for (Object call : input.getJSONArray("calls")) {
            run((JSONObject) call);
        }
        // Modules hear about the destroy before the activity itself goes through pause, stop and
        // destroy.
        print("host: activity destroy");
        for (UniModule module : modules.values()) {
            module.onActivityDestroy();
        }
        page.pause().stop().destroy();
        idle(0, 0);
    }

    private void readRegistry() throws Exception {
        try (InputStream in = activity.getAssets().open("dcloud_uniplugins.json")) {
            JSONObject reg = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // Each group in nativePlugins lists plugins, and only those of type "module" are
            // registered.
            for (Object group : reg.getJSONArray("nativePlugins")) {
                for (Object plugin : ((JSONObject) group).getJSONArray("plugins")) {
                    JSONObject p = (JSONObject) plugin;
                    if ("module".equals(p.getString("type"))) {
                        registry.put(p.getString("name"), p.getString("class"));
                    }
                }
            }
        }
    }

    /** The module registered under name, created on first use as the runtime does. */
    public UniModule module(String name) throws Exception {
        // A module is built on first use and reused for every later call that names it.
        UniModule module = modules.get(name);
        if (module == null) {
            String cls = registry.get(name);
            if (cls == null) {
                throw new IllegalArgumentException("no module registered as " + name);
            }
            // The class needs a public no-argument constructor. The SDK instance is set before any
            // method is called on it.
            module = (UniModule) Class.forName(cls).getDeclaredConstructor().newInstance();
            module.mUniSDKInstance = new UniSDKInstance(activity);
            modules.put(name, module);
        }
        return module;
    }

    /** One call: {"module", "method", "args": [...], "step", "answer": "grant"|"deny"}; each part optional. */
    public void run(JSONObject call) throws Exception {
        // Order within a call: method, then step, then a looper pass, then the permission answer.
        // A call with neither method nor step still answers a pending request.
        if (call.containsKey("method")) {
            invoke(call.getString("module"), call.getString("method"), call.getJSONArray("args"));
        }
        if (call.containsKey("step")) {
            step(call.getString("step"), call);
        }
        idle(0, 0);
        answerPermissions(call);
    }

    private void invoke(String moduleName, String methodName, JSONArray args) throws Exception {
        final UniModule module = module(moduleName);
        final String name = moduleName + "." + methodName;
        Method target = null;
        // Only public methods annotated @UniJSMethod qualify, and among overloads the last one
        // getMethods returns is used.
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.isAnnotationPresent(UniJSMethod.class)) {
                target = m;
            }
        }
        if (target == null) {
            throw new IllegalArgumentException("no @UniJSMethod " + name);
        }
        Class<?>[] types = target.getParameterTypes();
        final Object[] values = new Object[types.length];
        // i walks the parameters and a walks the args, and callback parameters use no arg. For
        // method(JSONObject, UniJSCallback) with args [{"x":1}] the values are [{"x":1},
        // callback], and missing args become null.
        for (int i = 0, a = 0; i < types.length; i++) {
            if (types[i] == UniJSCallback.class) {
                values[i] = callback(name);
            } else {
                Object arg = args != null && a < args.size() ? args.get(a) : null;
                a++;
                // fastjson converts each JSON value to the parameter type, such as a JSONObject to
                // a bean or a number to an int.
                values[i] = TypeUtils.cast(arg, types[i], ParserConfig.getGlobalInstance());
            }
        }
        print("call " + name + " " + JSON.toJSONString(args));
        final Method method = target;
        // uiThread methods run on the test thread, and their exceptions end the run. Others run on
        // a thread named JSThread that is joined, so calls stay in order, and its exceptions are
        // only printed.
        if (method.getAnnotation(UniJSMethod.class).uiThread()) {
            method.invoke(module, values);
        } else {
            Thread js = new Thread(() -> {
                try {
                    method.invoke(module, values);
                } catch (Exception e) {
                    print("call " + name + " threw " + e.getCause());
                }
            }, "JSThread");
            js.start();
            js.join();
        }
    }

    private UniJSCallback callback(final String name) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                // Only invoke counts as a last answer, and invokeAndKeepAlive only prints.
                ends.incrementAndGet();
                print("callback " + name + " invoke: " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                print("callback " + name + " invokeAndKeepAlive: " + JSON.toJSONString(data));
            }
        };
    }

    private void step(String name, JSONObject call) throws Exception {
        for (String cls : STEP_CLASSES) {
            try {
                // STEP_CLASSES are tried in order and the first class with a public static method
                // of that name and signature wins. Exceptions thrown inside a step are not caught
                // here.
                Class.forName(cls).getMethod(name, UniAppHostExample.class, JSONObject.class).invoke(null, this, call);
                return;
            } catch (ClassNotFoundException | NoSuchMethodException e) {
                // try the next class
            }
        }
        // Reached only when no listed class has the step.
        throw new IllegalArgumentException("no step " + name);
    }

    /** Answers a new permission request as the user would ("answer" of the call, else the file's) and forwards it. */
    private void answerPermissions(JSONObject call) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // No request, or the one already answered.
        if (request == null || request == lastRequest) {
            return;
        }
        lastRequest = request;
        // The call's "answer" overrides the file's. Anything but "grant", including no answer at
        // all, denies.
        String answer = call.containsKey("answer") ? call.getString("answer") : input.getString("answer");
        boolean grant = "grant".equals(answer);
        // Every permission in the request gets the same result.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Application permission state is updated before forwarding, so a module that checks
        // permission in its result handler sees the answer.
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(activity.getApplication()).denyPermissions(request.requestedPermissions);
        }
        print("host: user answers " + (grant ? "grant" : "deny") + " to " + JSON.toJSONString(request.requestedPermissions));
        // Forwarded to every created module with the request's own code, not only to the module
        // that asked.
        for (UniModule module : modules.values()) {
            module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        // Lets work the modules posted in response run before the next call.
        idle(0, 0);
    }

    /** Runs the main looper's due tasks, then keeps it turning up to waitMs until count last answers came. */
    public void idle(int waitMs, int count) {
        // idle(20000, ends.get() + 1) turns until one more invoke or 20 s pass. idle(0, 0) does a
        // single pass, since ends is never below 0.
        long end = System.currentTimeMillis() + waitMs;
        shadowOf(Looper.getMainLooper()).idle();
        while (ends.get() < count && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early without restoring the flag.
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Synchronized so lines printed from JSThread and the test thread do not interleave.
     */
    public static synchronized void print(String line) {
        System.out.println(line);
    }
}
