package com.w347316533.uom.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.w347316533.uom.devices.FedMicrophone;
import com.w347316533.uom.devices.SpeechService;

import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;
import java.time.Duration;

/** The SpeechRecognition module's host and device steps for UniAppHostExample. */
public final class SpeechSteps {
    private static FedMicrophone microphone;
    private static String lastHud;

    private SpeechSteps() {
    }

    /**
     * Starts the speech service stand-in with the call's appId, apiKey and apiSecret, runs the
     * call's "calls" with {{speechHost}} replaced by its "localhost:PORT", then stops it.
     */
    public static void speechService(UniAppHostExample host, JSONObject call) throws Exception {
        try (SpeechService service = new SpeechService(call.getString("appId"), call.getString("apiKey"), call.getString("apiSecret"))) {
            UniAppHostExample.print("host: speech service on " + service.host());
            String calls = call.getJSONArray("calls").toJSONString().replace("{{speechHost}}", service.host());
            for (Object nested : JSON.parseArray(calls)) {
                host.run((JSONObject) nested);
            }
        }
    }

    /** Feeds the microphone from the call's "file" (pcm or wav). */
    public static void microphone(UniAppHostExample host, JSONObject call) throws Exception {
        microphone = FedMicrophone.feed(Paths.get(call.getString("file")));
        UniAppHostExample.print("host: microphone fed from " + call.getString("file"));
    }

    /**
     * The user speaks: keeps the main looper and the clock turning until the fed file is all
     * heard, or for "speakMs", printing the HUD whenever it changes.
     */
    public static void speak(UniAppHostExample host, JSONObject call) throws Exception {
        long end = System.currentTimeMillis() + (call.containsKey("speakMs") ? call.getIntValue("speakMs") : 20000);
        while (!(microphone.allRead() && !call.containsKey("speakMs")) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
            String hud = describeHud();
            if (hud != null && !hud.equals(lastHud)) {
                UniAppHostExample.print(hud);
                lastHud = hud;
            }
        }
    }

    /** Keeps the main looper turning until a callback gives its last answer (an invoke). */
    public static void awaitEnd(UniAppHostExample host, JSONObject call) throws Exception {
        host.idle(20000, host.ends.get() + 1);
    }

    /** Prints the HUD's title, subtitle and lit bars. */
    public static void hud(UniAppHostExample host, JSONObject call) {
        host.idle(0, 0);
        String hud = describeHud();
        lastHud = hud;
        UniAppHostExample.print(hud == null ? "hud: not on screen yet" : hud);
    }

    private static String describeHud() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout root = dialog == null ? null : findHud(dialog.getWindow().getDecorView());
        if (root == null) {
            return null;
        }
        ViewGroup bars = (ViewGroup) root.getChildAt(1);
        int lit = 0;
        for (int i = 0; i < bars.getChildCount(); i++) {
            if (((ColorDrawable) bars.getChildAt(i).getBackground()).getColor() == 0xFF3BD178) {
                lit++;
            }
        }
        return "hud: " + (dialog.isShowing() ? "showing" : "hidden") + ", title \"" + ((TextView) root.getChildAt(0)).getText()
                + "\", subtitle \"" + ((TextView) root.getChildAt(2)).getText() + "\", lit bars " + lit + "/" + bars.getChildCount();
    }

    /** The HUD's own layout: a title, a row of bars and a subtitle. */
    private static LinearLayout findHud(View view) {
        if (!(view instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) view;
        if (group instanceof LinearLayout && group.getChildCount() == 3 && group.getChildAt(0) instanceof TextView
                && group.getChildAt(1) instanceof LinearLayout && group.getChildAt(2) instanceof TextView) {
            return (LinearLayout) group;
        }
        for (int i = 0; i < group.getChildCount(); i++) {
            LinearLayout found = findHud(group.getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
