/*
 * Tests for the speech recognition module, which takes calls from a script, records or reads
 * 16-bit PCM audio, and streams it as JSON frames over a signed WebSocket to a recognition server.
 * A local TLS MockWebServer plays the server: each upgraded socket is queued in peers so a test
 * can send result frames back, and every frame the module sends is parsed into frames. A
 * Robolectric AudioRecord source plays the microphone. The module answers through a callback that
 * collects events, and await or find look them up by eventType. Each test sets up a new module,
 * server and activity, and ends the session and server afterwards.
 */
package com.torvotec.speechrecognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.w347316533.uom.devices.SpeechService;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class SpeechRecognitionModuleTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final MockWebServer server = new MockWebServer();
    /**
     * Server side of each open socket, taken by tests that need to push result or error frames to
     * the module.
     */
    private final BlockingQueue<WebSocket> peers = new LinkedBlockingQueue<>();
    /**
     * Every text frame the module sends, parsed as JSON, in arrival order; frame() polls it with a
     * timeout.
     */
    private final BlockingQueue<JSONObject> frames = new LinkedBlockingQueue<>();
    /**
     * Both invoke and invokeAndKeepAlive append here, so one-shot answers and streamed events such
     * as onResults share one list.
     */
    private final List<JSONObject> events = new ArrayList<>();
    private final UniJSCallback callback = new UniJSCallback() {
        @Override
        public void invoke(Object data) {
            events.add((JSONObject) data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            events.add((JSONObject) data);
        }
    };
    private Activity activity;
    private SpeechRecognitionModule module;

    @Before
    public void setUp() throws Exception {
        server.useHttps(SpeechService.serverCertificates().sslSocketFactory(), false);
        // Every request is upgraded to a WebSocket, whatever its path, so the handshake test can
        // inspect the request afterwards.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket webSocket, Response response) {
                        peers.add(webSocket);
                    }

                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        frames.add(JSON.parseObject(text));
                    }
                });
            }
        });
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new SpeechRecognitionModule();
        // The module reaches its activity through this instance, for permission requests and the
        // HUD dialog.
        module.mUniSDKInstance = new UniSDKInstance(activity);
        // A microphone that hears a steady tone, one 20 ms chunk at a time.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean isBlocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // Returning 0 on interrupt lets the recording thread stop quickly when a
                    // session ends.
                    return 0;
                }
                // Only the odd bytes are written, giving each 16-bit little-endian sample a high
                // byte of 6 or -6 that alternates every sample, so the audio is never silent.
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    audioData[i + 1] = (byte) (i % 4 == 0 ? 6 : -6);
                }
                return size;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // Ends any running session before the server shuts down, so no recording thread or socket
        // outlives the test.
        module.onActivityDestroy();
        server.shutdown();
    }

    @Test
    public void createUtilityStoresDefaultsForLaterCalls() throws Exception {
        JSONObject partial = new JSONObject();
        partial.put("appId", "app-1");
        partial.put("locale", "en-US");
        module.createUtility(partial, callback);
        JSONObject first = await("createUtility");
        // The locale "en-US" is turned into "en_us"; without apiKey and apiSecret the module
        // reports that it is not yet configured.
        assertEquals("en_us", first.getString("language"));
        assertNull(first.getString("accent"));
        assertEquals("iat-api.xfyun.cn", first.getString("host"));
        assertFalse(first.getBooleanValue("configReady"));

        events.clear();
        module.createUtility(options(), callback);
        // A second call with full options replaces the stored defaults, so events must be cleared
        // or await would find the first answer again.
        assertTrue(await("createUtility").getBooleanValue("configReady"));
    }

    @Test
    public void checkPermissionReportsMicrophoneAndCredentials() throws Exception {
        module.checkPermission(callback);
        JSONObject before = await("checkPermission");
        // Before any grant or createUtility, the microphone is not yet determined and no
        // credentials are stored.
        assertEquals("notDetermined", before.getString("recordStatus"));
        assertEquals("notConfigured", before.getString("speechStatus"));

        events.clear();
        grantMicrophone();
        module.createUtility(options(), callback);
        module.checkPermission(callback);
        JSONObject after = await("checkPermission");
        assertEquals("authorized", after.getString("recordStatus"));
        assertTrue(after.getBooleanValue("authorized"));
    }

    @Test
    public void requestPermissionAnswersFromTheResult() throws Exception {
        module.createUtility(options(), callback);
        module.requestPermission(callback);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        // A second request while the first is still pending answers at once with -5203, so await
        // here sees that second call's reply.
        module.requestPermission(callback);
        assertEquals(-5203, await("requestPermission").getIntValue("errCode"));

        events.clear();
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        JSONObject denied = await("requestPermission");
        assertEquals("denied", denied.getString("recordStatus"));
        assertFalse(denied.getBooleanValue("authorized"));

        events.clear();
        module.requestPermission(callback);
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        JSONObject granted = await("requestPermission");
        assertEquals("authorized", granted.getString("recordStatus"));
        assertTrue(granted.getBooleanValue("authorized"));
    }

    @Test
    public void deniedPermissionEndsRecordWithoutSession() throws Exception {
        module.record(options(), callback);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Record asks for the microphone itself; a denial answers the record call with the same
        // code and never opens a socket.
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        JSONObject answer = await("record");
        assertEquals(-5203, answer.getIntValue("errCode"));
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void recordStreamsTheMicrophoneUntilStopRecord() throws Exception {
        grantMicrophone();
        module.record(options(), callback);
        await("startListening");
        JSONObject first = frame();
        // The first audio frame has status 0 and later ones status 1, so two frames show the
        // stream has moved past its opening frame.
        assertEquals(0, first.getJSONObject("data").getIntValue("status"));
        assertEquals(1, frame().getJSONObject("data").getIntValue("status"));

        module.stopRecord(callback);
        await("stopRecord");
        JSONObject last = frame();
        // Frames already in flight may still arrive after stopRecord, so the loop skips to the one
        // with status 2.
        while (last.getJSONObject("data").getIntValue("status") != 2) {
            last = frame();
        }
        // The closing frame carries no audio, only the end marker.
        assertEquals("", last.getJSONObject("data").getString("audio"));
        // The session stays open after the last audio frame until the server sends a final result;
        // that result gives onCompleted its text and sid.
        peers.take().send(result(1, null, null, true, "hello"));
        JSONObject completed = await("onCompleted");
        assertTrue(completed.getBooleanValue("status"));
        assertEquals("hello", completed.getString("wordStr"));
        assertEquals("sid-1", completed.getString("sid"));
    }

    @Test
    public void cancelRecordEndsTheSessionAtOnce() throws Exception {
        grantMicrophone();
        module.record(options(), callback);
        frame();
        WebSocket peer = peers.take();
        peer.send(result(1, null, null, false, "hel"));
        await("onResults");

        module.cancelRecord(callback);
        // onCancel carries the text heard so far.
        assertEquals("hel", await("onCancel").getString("wordStr"));
        await("cancelRecord");
        peer.send(result(2, null, null, true, "lo"));
        idle(300);
        // Once cancelled, a final result from the server no longer produces onCompleted; idling
        // 300 ms gives any stray event time to arrive.
        assertNull(find("onCompleted"));

        events.clear();
        module.cancelRecord(callback);
        await("cancelRecord");
        // Cancelling with no session still answers cancelRecord, but sends no onCancel.
        assertNull(find("onCancel"));
    }

    @Test
    public void fileIdentifyStreamsPcmAndWavFiles() throws Exception {
        JSONObject options = options();
        // 3000 bytes of raw PCM are sent as 1280 + 1280 + 440 bytes, then a closing frame with
        // status 2.
        options.put("path", writeAudio("speech.pcm", 0, 3000).getAbsolutePath());
        options.put("dynamicCorrection", true);
        options.put("ptt", false);
        module.fileIdentify(options, callback);
        assertEquals(options.getString("path"), await("startFileRecognize").getString("path"));
        JSONObject first = frame();
        assertEquals("app-1", first.getJSONObject("common").getString("app_id"));
        // dynamicCorrection true becomes dwa "wpgs", ptt false becomes 0, and vad_eos 1800 is
        // filled in by default.
        assertEquals(JSON.parseObject("{\"domain\":\"iat\",\"dwa\":\"wpgs\",\"language\":\"en_us\",\"ptt\":0,\"vad_eos\":1800}"),
                first.getJSONObject("business"));
        JSONObject data = first.getJSONObject("data");
        assertEquals("audio/L16;rate=16000", data.getString("format"));
        assertEquals("raw", data.getString("encoding"));
        assertEquals(1280, Base64.getDecoder().decode(data.getString("audio")).length);
        JSONObject second = frame();
        // The common block with app_id appears only in the opening frame.
        assertNull(second.get("common"));
        assertEquals(1280, Base64.getDecoder().decode(second.getJSONObject("data").getString("audio")).length);
        assertEquals(440, Base64.getDecoder().decode(frame().getJSONObject("data").getString("audio")).length);
        assertEquals(2, frame().getJSONObject("data").getIntValue("status"));
        peers.take().send(result(1, null, null, true, "one"));
        assertEquals("one", await("onCompleted").getString("wordStr"));

        // A wav keeps the rate of its header and skips the 44 header bytes.
        events.clear();
        // The extension match ignores case, so ".WAV" is read as a wav file.
        options.put("path", writeAudio("speech.WAV", 8000, 700).getAbsolutePath());
        module.fileIdentify(options, callback);
        JSONObject wavFirst = frame().getJSONObject("data");
        assertEquals("audio/L16;rate=8000", wavFirst.getString("format"));
        // At 8000 Hz the chunk halves to 640 bytes, so 700 bytes of samples make 640 + 60.
        assertEquals(640, Base64.getDecoder().decode(wavFirst.getString("audio")).length);
        assertEquals(60, Base64.getDecoder().decode(frame().getJSONObject("data").getString("audio")).length);
    }

    @Test
    public void stopRecordDuringFileIdentifySendsTheFinalFrame() throws Exception {
        JSONObject options = options();
        // 128000 bytes is 100 chunks of 1280, long enough that stopRecord lands while the file is
        // still streaming.
        options.put("path", writeAudio("long.pcm", 0, 1280 * 100).getAbsolutePath());
        module.fileIdentify(options, callback);
        frame();
        module.stopRecord(callback);
        JSONObject last = frame();
        while (last.getJSONObject("data").getIntValue("status") != 2) {
            last = frame();
        }
        peers.take().send(result(1, null, null, true, "stop"));
        assertEquals("stop", await("onCompleted").getString("wordStr"));
    }

    @Test
    public void fileIdentifyRefusesWhatItCannotSend() throws Exception {
        JSONObject options = options();
        options.put("path", writeAudio("speech.mp3", 0, 100).getAbsolutePath());
        module.fileIdentify(options, callback);
        // Each refusal answers the fileIdentify call with its own code: -5206 for the .mp3
        // extension, -5205 for a missing file, -5204 without apiSecret.
        assertEquals(-5206, await("fileIdentify").getIntValue("errCode"));

        events.clear();
        options.put("path", new File(folder.getRoot(), "missing.wav").getAbsolutePath());
        module.fileIdentify(options, callback);
        assertEquals(-5205, await("fileIdentify").getIntValue("errCode"));

        events.clear();
        options.remove("apiSecret");
        module.fileIdentify(options, callback);
        assertEquals(-5204, await("fileIdentify").getIntValue("errCode"));
        // None of the refused calls reaches the server.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void handshakeIsSignedOverHostDateAndRequestLine() throws Exception {
        grantMicrophone();
        module.record(options(), callback);
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        HttpUrl url = request.getRequestUrl();
        assertEquals("/v2/iat", url.encodedPath());
        String host = url.queryParameter("host");
        // The host query value is exactly the host given in the options, including the port.
        assertEquals("localhost:" + server.getPort(), host);
        // The date follows the HTTP date form, for example "Mon, 02 Jan 2006 15:04:05 GMT".
        assertTrue(url.queryParameter("date").matches("\\w{3}, \\d{2} \\w{3} \\d{4} \\d{2}:\\d{2}:\\d{2} GMT"));

        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("secret-1".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The signed text is the host, date and request line joined by newlines; the HMAC-SHA256
        // of it under apiSecret, Base64-encoded, becomes the signature.
        String origin = "host: " + host + "\ndate: " + url.queryParameter("date") + "\nGET /v2/iat HTTP/1.1";
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(origin.getBytes(StandardCharsets.UTF_8)));
        // The authorization query value is itself Base64 of the api_key, algorithm, headers and
        // signature string.
        String authorization = new String(Base64.getDecoder().decode(url.queryParameter("authorization")), StandardCharsets.UTF_8);
        assertEquals("api_key=\"key-1\", algorithm=\"hmac-sha256\", headers=\"host date request-line\", signature=\"" + signature + "\"", authorization);
    }

    @Test
    public void resultsMergeBySnWithReplacedRanges() throws Exception {
        grantMicrophone();
        module.record(options(), callback);
        WebSocket peer = peers.take();
        peer.send(result(1, "apd", null, false, "I"));
        peer.send(result(2, "apd", null, false, "sea"));
        // Results are kept by sn: "apd" adds sn 2 "sea" after "I", then "rpl" with range [2,2]
        // replaces sn 2 with "see", and sn 4 appends "it", giving I, Isea, Isee, Iseeit.
        peer.send(result(3, "rpl", "[2,2]", false, "see"));
        peer.send(result(4, "apd", null, true, "it"));
        JSONObject completed = await("onCompleted");
        List<String> words = new ArrayList<>();
        for (JSONObject event : events) {
            if ("onResults".equals(event.getString("eventType"))) {
                words.add(event.getString("wordStr"));
            }
        }
        assertEquals(List.of("I", "Isea", "Isee", "Iseeit"), words);
        assertEquals("Iseeit", completed.getString("wordStr"));
    }

    @Test
    public void serverCodeEndsTheSessionWithXfyunCode() throws Exception {
        grantMicrophone();
        module.record(options(), callback);
        WebSocket peer = peers.take();
        peer.send(result(1, null, null, false, "hel"));
        // A non-zero code ends the session as failed with errCode -5305, keeps the server's own
        // code in xfyunCode and its sid, and still reports the text so far.
        peer.send("{\"code\":10165,\"message\":\"invalid handle\",\"sid\":\"sid-2\"}");
        JSONObject completed = await("onCompleted");
        assertFalse(completed.getBooleanValue("status"));
        assertEquals(-5305, completed.getIntValue("errCode"));
        assertEquals(10165, completed.getIntValue("xfyunCode"));
        assertEquals("sid-2", completed.getString("sid"));
        assertEquals("hel", completed.getString("wordStr"));
    }

    @Test
    public void serverCloseEndsTheSession() throws Exception {
        grantMicrophone();
        module.record(options(), callback);
        WebSocket peer = peers.take();
        peer.send(result(1, null, null, false, "hel"));
        await("onResults");
        peer.close(1000, null);
        JSONObject completed = await("onCompleted");
        // A normal close from the server ends the session as successful with the partial text as
        // its result.
        assertTrue(completed.getBooleanValue("status"));
        assertEquals("hel", completed.getString("wordStr"));
    }

    @Test
    public void secondSessionIsRefusedWhileOneRuns() throws Exception {
        grantMicrophone();
        module.record(options(), callback);
        await("startListening");
        JSONObject options = options();
        options.put("path", writeAudio("speech.pcm", 0, 100).getAbsolutePath());
        module.fileIdentify(options, callback);
        // While a recording runs, both a file session and a second recording are refused with
        // -5202, and only one handshake reaches the server.
        assertEquals(-5202, await("fileIdentify").getIntValue("errCode"));
        module.record(options(), callback);
        assertEquals(-5202, await("record").getIntValue("errCode"));
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void hudIsAddedShownAndHidden() throws Exception {
        JSONObject options = new JSONObject();
        options.put("title", "Speak now");
        module.addRecordHUD(options, callback);
        await("addRecordHUD");
        // Adding the HUD only prepares it; no dialog exists until showRecordHUD.
        assertNull(ShadowDialog.getLatestDialog());

        module.showRecordHUD(callback);
        await("showRecordHUD");
        Dialog hud = ShadowDialog.getLatestDialog();
        assertTrue(hud.isShowing());

        module.hideRecordHUD(callback);
        await("hideRecordHUD");
        assertFalse(hud.isShowing());
    }

    private JSONObject options() {
        JSONObject options = new JSONObject();
        options.put("appId", "app-1");
        options.put("apiKey", "key-1");
        options.put("apiSecret", "secret-1");
        options.put("host", "localhost:" + server.getPort());
        options.put("language", "en_us");
        return options;
    }

    private void grantMicrophone() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Builds one server result frame: status 2 and ls true when last, an optional pgs and rg for
     * replacement, and one word as the recognised text.
     */
    private static String result(int sn, String pgs, String rg, boolean last, String word) {
        return "{\"code\":0,\"sid\":\"sid-1\",\"data\":{\"status\":" + (last ? 2 : 1) + ",\"result\":{\"sn\":" + sn
                + (pgs == null ? "" : ",\"pgs\":\"" + pgs + "\"") + (rg == null ? "" : ",\"rg\":" + rg)
                + ",\"ls\":" + last + ",\"ws\":[{\"bg\":0,\"cw\":[{\"w\":\"" + word + "\"}]}]}}}";
    }

    /** A file of pcmBytes of audio, behind a 44-byte wav header when wavRate is not 0. */
    private File writeAudio(String name, int wavRate, int pcmBytes) throws Exception {
        File file = new File(folder.getRoot(), name);
        // DataOutputStream writes big-endian, so each header int is byte-reversed to give the
        // little-endian fields a wav header uses.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            if (wavRate != 0) {
                out.writeBytes("RIFF");
                out.writeInt(Integer.reverseBytes(36 + pcmBytes));
                out.writeBytes("WAVEfmt ");
                out.writeInt(Integer.reverseBytes(16));
                out.writeInt(Integer.reverseBytes(0x00010001));
                out.writeInt(Integer.reverseBytes(wavRate));
                out.writeInt(Integer.reverseBytes(wavRate * 2));
                out.writeInt(Integer.reverseBytes(0x00100002));
                out.writeBytes("data");
                out.writeInt(Integer.reverseBytes(pcmBytes));
            }
            // The samples are all zeros; only their length matters to the frame-size checks.
            out.write(new byte[pcmBytes]);
        }
        return file;
    }

    private JSONObject frame() throws InterruptedException {
        JSONObject frame = frames.poll(10, TimeUnit.SECONDS);
        // Ten seconds without a frame fails the test instead of hanging on the queue.
        assertNotNull("no frame", frame);
        return frame;
    }

    /**
     * Returns the first matching event, so callers clear events before waiting again for a type
     * already seen.
     */
    private JSONObject find(String eventType) {
        for (JSONObject event : events) {
            if (eventType.equals(event.getString("eventType"))) {
                return event;
            }
        }
        return null;
    }

    private JSONObject await(String eventType) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            // Idling the main looper runs callbacks the module posted to the main thread, which is
            // how most events reach the list.
            shadowOf(Looper.getMainLooper()).idle();
            JSONObject event = find(eventType);
            if (event != null) {
                return event;
            }
            Thread.sleep(10);
        }
        // About 10 s of 10 ms steps, after which the failure lists every event received.
        throw new AssertionError("no " + eventType + " in " + events);
    }

    private void idle(long millis) throws InterruptedException {
        // Keeps draining the main looper for the given time, so late events can arrive before a
        // test checks that one did not.
        for (long waited = 0; waited < millis; waited += 10) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
