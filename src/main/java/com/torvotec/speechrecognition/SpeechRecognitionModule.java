/*
 * Bridges a uni-app JavaScript page to a WebSocket speech-recognition service. It merges caller
 * options with stored defaults, signs a wss URL with HMAC-SHA256, then streams 16-bit mono PCM
 * from the microphone or from a pcm/wav file as Base64 JSON frames. Each session gets a fresh id
 * from sessionCounter, and socket listeners, sender threads and emit helpers compare their
 * captured id with activeSessionId, so events from a torn-down session are dropped. Server results
 * are merged by sequence number into one transcript that feeds both the JS callback and an
 * optional HUD dialog. Only one session runs at a time, and every path ends in
 * destroyActiveSession, which resets all shared state to defaults.
 */
package com.torvotec.speechrecognition;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * uni-app Android 原生语音识别模块：讯飞语音识别 Web API
 *
 * 对外方法：
 * - createUtility(options, callback)
 * - fileIdentify(options, callback)
 * - requestPermission(callback)
 * - checkPermission(callback)
 * - record(options, callback)
 * - stopRecord(callback)
 * - cancelRecord(callback)
 * - addRecordHUD(options, callback)
 * - showRecordHUD(callback)
 * - hideRecordHUD(callback)
 */
public class SpeechRecognitionModule extends UniModule {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores results
     * carrying any other code.
     */
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 61231;

    /**
     * Which input the active session streams; NONE means idle and is also one of the three signals
     * isSessionRunning checks.
     */
    private static final int SESSION_MODE_NONE = 0;
    private static final int SESSION_MODE_RECORD = 1;
    private static final int SESSION_MODE_FILE = 2;

    /**
     * Values sent back to JS as errCode; error end events use these, while a raw server code
     * travels separately as xfyunCode.
     */
    private static final int ERROR_SESSION_RUNNING = -5202;
    private static final int ERROR_PERMISSION_DENIED = -5203;
    private static final int ERROR_CONFIG_MISSING = -5204;
    private static final int ERROR_FILE_NOT_FOUND = -5205;
    private static final int ERROR_FILE_UNSUPPORTED = -5206;
    private static final int ERROR_SIGN_URL_FAILED = -5207;
    private static final int ERROR_AUDIO_INIT_FAILED = -5301;
    private static final int ERROR_SOCKET_SEND_FAILED = -5303;
    private static final int ERROR_SOCKET_FAILED = -5304;
    private static final int ERROR_XFYUN_FAILED = -5305;
    private static final int ERROR_EMPTY_AUDIO = -5306;
    private static final int ERROR_SOCKET_CLOSED = -5307;

    /**
     * Used when options omit host, path, domain, language or accent; DEFAULT_ENCODING goes into
     * every audio frame's data block.
     */
    private static final String DEFAULT_HOST = "iat-api.xfyun.cn";
    private static final String DEFAULT_PATH = "/v2/iat";
    private static final String DEFAULT_DOMAIN = "iat";
    private static final String DEFAULT_LANGUAGE = "zh_cn";
    private static final String DEFAULT_ACCENT = "mandarin";
    private static final String DEFAULT_ENCODING = "raw";

    /**
     * DEFAULT_SAMPLE_RATE and 8000 are the only rates resolveSampleRate and readWavSampleRate ever
     * return. MAX_VOLUME caps the volume level, volume events are emitted at most once per
     * MIN_VOLUME_INTERVAL_MS, and file frames are paced FRAME_INTERVAL_MS apart.
     */
    private static final int DEFAULT_SAMPLE_RATE = 16000;
    private static final int DEFAULT_VAD_EOS = 1800;
    private static final int MAX_VOLUME = 30;
    private static final long MIN_VOLUME_INTERVAL_MS = 120L;
    private static final long FRAME_INTERVAL_MS = 40L;

    /**
     * Used by runOnMainThread to move from socket and sender threads to the UI thread, where
     * callbacks and dialog updates run.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards session setup and teardown so activeSessionId, webSocket, audioRecord and
     * senderThread change together.
     */
    private final Object sessionLock = new Object();
    /**
     * Transcript pieces keyed by server sequence number; the TreeMap's sorted order joins them in
     * sequence order.
     */
    private final TreeMap<Integer, String> resultSegments = new TreeMap<>();
    /**
     * Options saved by createUtility; mergeWithDefaultOptions copies them first, so per-call
     * options override them key by key.
     */
    private final JSONObject defaultOptions = new JSONObject();

    /**
     * Created by addRecordHUD; while it is null every HUD update is skipped. pendingHudTitle
     * survives across sessions and is reapplied when the first audio arrives.
     */
    private SpeechHudDialog hudDialog;
    private String pendingHudTitle = "请开始说话";

    /**
     * Per-session state, reset both in openWebApiSession and in destroyActiveSession;
     * currentFrameBytes always follows currentSampleRate through resolveFrameBytes.
     */
    private String lastTranscript = "";
    private String currentSid = "";
    private String currentHost = DEFAULT_HOST;
    private String currentPath = DEFAULT_PATH;
    private int currentSampleRate = DEFAULT_SAMPLE_RATE;
    private int currentFrameBytes = resolveFrameBytes(DEFAULT_SAMPLE_RATE);
    /**
     * 0 until the first audio frame is sent, then 1; only the status 0 frame carries the common
     * and business blocks.
     */
    private int currentFrameStatus = 0;
    private int currentSessionMode = SESSION_MODE_NONE;

    /**
     * Counter handing out session ids; 0 is reserved for no session, so activeSessionId == 0 means
     * idle.
     */
    private int sessionCounter = 0;
    private int activeSessionId = 0;
    private JSONObject activeOptions;
    private RecognitionFileSource activeFileSource;
    /**
     * recognitionCallback receives all session events and is dropped after a non-keep-alive emit.
     * permissionCallback and pendingRecordCallback with pendingRecordOptions hold at most one
     * outstanding permission request between them.
     */
    private UniJSCallback recognitionCallback;
    private UniJSCallback permissionCallback;
    private UniJSCallback pendingRecordCallback;
    private JSONObject pendingRecordOptions;
    /**
     * Set only once the session is confirmed current, and cleared only in destroyActiveSession.
     */
    private WebSocket webSocket;
    private AudioRecord audioRecord;
    private Thread senderThread;
    /**
     * Built lazily by getOkHttpClient and reused for every session.
     */
    private OkHttpClient okHttpClient;

    /**
     * Read by sender threads and socket callbacks; the flags are volatile. terminalEventSent is
     * checked and set by every end-event emitter, so after one onCompleted, error or onCancel the
     * others are skipped.
     */
    private long lastVolumeEmitTime = 0L;
    private volatile boolean cancelRequested = false;
    private volatile boolean stopRequested = false;
    private volatile boolean finalFrameSent = false;
    private volatile boolean terminalEventSent = false;
    private volatile boolean didEmitBeginSpeech = false;

    /**
     * Stores options as defaults for later calls (existing keys are overwritten, none removed) and
     * reports the resulting configuration; credentials are reported only as booleans. A title or
     * hudTitle option also becomes the HUD title.
     */
    @UniJSMethod(uiThread = true)
    public void createUtility(JSONObject options, UniJSCallback callback) {
        if (options != null) {
            defaultOptions.putAll(options);
            String hudTitle = stringForKeys(options, null, "title", "hudTitle");
            if (!TextUtils.isEmpty(hudTitle)) {
                pendingHudTitle = hudTitle;
            }
        }

        // Passing null yields a copy of the defaults alone, so the report reflects only what has
        // been stored so far.
        JSONObject mergedOptions = mergeWithDefaultOptions(null);
        String language = resolveLanguage(mergedOptions);

        JSONObject response = new JSONObject();
        response.put("status", true);
        response.put("eventType", "createUtility");
        response.put("engine", "iflytek-webapi");
        response.put("host", resolveHost(mergedOptions));
        response.put("path", resolvePath(mergedOptions));
        response.put("language", language);
        response.put("accent", resolveAccent(mergedOptions, language));
        response.put("supportsFileIdentify", true);
        response.put("configReady", hasRequiredConfiguration(mergedOptions));
        response.put("appIdConfigured", !TextUtils.isEmpty(resolveAppId(mergedOptions)));
        response.put("apiKeyConfigured", !TextUtils.isEmpty(resolveApiKey(mergedOptions)));
        response.put("apiSecretConfigured", !TextUtils.isEmpty(resolveApiSecret(mergedOptions)));
        emitCallback(callback, response, false);
    }

    /**
     * Reports microphone and credential status without prompting the user.
     */
    @UniJSMethod(uiThread = true)
    public void checkPermission(UniJSCallback callback) {
        emitCallback(callback, permissionPayload("checkPermission"), false);
    }

    /**
     * Answers immediately when permission is already held; otherwise prompts once and answers
     * later from onRequestPermissionsResult.
     */
    @UniJSMethod(uiThread = true)
    public void requestPermission(UniJSCallback callback) {
        if (hasRecordPermission()) {
            JSONObject payload = permissionPayload("requestPermission");
            payload.put("recordStatus", "authorized");
            payload.put("microphoneAuthorized", true);
            // authorized also needs credentials, so a granted microphone with a missing appId,
            // apiKey or apiSecret still reports false.
            payload.put("authorized", payload.getBooleanValue("configReady"));
            emitCallback(callback, payload, false);
            return;
        }

        Activity activity = requireActivity(callback, "requestPermission");
        if (activity == null) {
            return;
        }
        // Only one prompt may be outstanding, whether started here or by record, because both use
        // the same request code and result handler.
        if (permissionCallback != null || pendingRecordCallback != null) {
            emitCallback(callback, errorPayload("requestPermission", ERROR_PERMISSION_DENIED, "permission request is already running"), false);
            return;
        }

        permissionCallback = callback;
        activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO_PERMISSION);
    }

    /**
     * Starts microphone recognition. Preconditions are checked in order: no running session,
     * complete credentials, then permission. If permission is missing, the merged options are
     * parked and the session starts from onRequestPermissionsResult.
     */
    @UniJSMethod(uiThread = true)
    public void record(JSONObject options, UniJSCallback callback) {
        if (isSessionRunning()) {
            emitCallback(callback, errorPayload("record", ERROR_SESSION_RUNNING, "recognition session is already running"), false);
            return;
        }

        JSONObject mergedOptions = mergeWithDefaultOptions(options);
        if (!hasRequiredConfiguration(mergedOptions)) {
            emitCallback(callback, errorPayload("record", ERROR_CONFIG_MISSING, "appId, apiKey and apiSecret are required"), false);
            return;
        }

        if (hasRecordPermission()) {
            startLiveRecognition(mergedOptions, callback);
            return;
        }

        Activity activity = requireActivity(callback, "record");
        if (activity == null) {
            return;
        }
        if (pendingRecordCallback != null || permissionCallback != null) {
            emitCallback(callback, errorPayload("record", ERROR_PERMISSION_DENIED, "permission request is already running"), false);
            return;
        }

        // Options are stored already merged, so later createUtility calls do not affect this
        // pending request.
        pendingRecordOptions = mergedOptions;
        pendingRecordCallback = callback;
        activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO_PERMISSION);
    }

    /**
     * Asks the sender loop to finish; the final frame and onCompleted arrive later through the
     * recognition callback, while this callback answers at once.
     */
    @UniJSMethod(uiThread = true)
    public void stopRecord(UniJSCallback callback) {
        requestStopStreaming();
        JSONObject response = new JSONObject();
        response.put("status", true);
        response.put("eventType", "stopRecord");
        emitCallback(callback, response, false);
    }

    /**
     * Cancels immediately: emits onCancel with the transcript so far unless an end event already
     * went out, then tears down and cancels the socket so no further results arrive. When idle,
     * sessionId is 0 and only the acknowledgement is sent.
     */
    @UniJSMethod(uiThread = true)
    public void cancelRecord(UniJSCallback callback) {
        int sessionId;
        synchronized (sessionLock) {
            sessionId = activeSessionId;
            if (sessionId != 0 && !terminalEventSent) {
                terminalEventSent = true;
                JSONObject cancelEvent = new JSONObject();
                cancelEvent.put("status", true);
                cancelEvent.put("eventType", "onCancel");
                cancelEvent.put("wordStr", lastTranscript == null ? "" : lastTranscript);
                emitRecognitionPayload(cancelEvent, false);
            }
            // Set even when idle; the next openWebApiSession clears it.
            cancelRequested = true;
        }

        destroyActiveSession(sessionId, true);

        JSONObject response = new JSONObject();
        response.put("status", true);
        response.put("eventType", "cancelRecord");
        emitCallback(callback, response, false);
    }

    /**
     * Recognizes a local pcm or wav file after the same running-session and credential checks as
     * record; no microphone permission is needed.
     */
    @UniJSMethod(uiThread = true)
    public void fileIdentify(JSONObject options, UniJSCallback callback) {
        if (isSessionRunning()) {
            emitCallback(callback, errorPayload("fileIdentify", ERROR_SESSION_RUNNING, "recognition session is already running"), false);
            return;
        }

        JSONObject mergedOptions = mergeWithDefaultOptions(options);
        if (!hasRequiredConfiguration(mergedOptions)) {
            emitCallback(callback, errorPayload("fileIdentify", ERROR_CONFIG_MISSING, "appId, apiKey and apiSecret are required"), false);
            return;
        }

        try {
            RecognitionFileSource fileSource = resolveRecognitionFileSource(mergedOptions);
            startFileRecognition(mergedOptions, callback, fileSource);
        } catch (IllegalArgumentException e) {
            // Keyed to the text "pcm or wav" in resolveRecognitionFileSource's message: that
            // message maps to ERROR_FILE_UNSUPPORTED and every other message to
            // ERROR_FILE_NOT_FOUND, so rewording it changes the reported code.
            int errCode = e.getMessage() != null && e.getMessage().contains("pcm or wav") ? ERROR_FILE_UNSUPPORTED : ERROR_FILE_NOT_FOUND;
            emitCallback(callback, errorPayload("fileIdentify", errCode, e.getMessage()), false);
        }
    }

    /**
     * Builds the HUD once per module and reuses it; a later call hides the existing dialog and
     * resets its text and bars instead of creating another. The dialog stays bound to the Activity
     * current at first creation.
     */
    @UniJSMethod(uiThread = true)
    public void addRecordHUD(JSONObject options, UniJSCallback callback) {
        Activity activity = requireActivity(callback, "addRecordHUD");
        if (activity == null) {
            return;
        }
        if (hudDialog == null) {
            hudDialog = new SpeechHudDialog(activity);
        } else {
            hudDialog.dismissSafely();
        }

        // A title here overrides the one from createUtility and sticks for later sessions.
        String title = stringForKeys(options, null, "title", "hudTitle");
        if (!TextUtils.isEmpty(title)) {
            pendingHudTitle = title;
        }
        hudDialog.updateTitle(pendingHudTitle);
        hudDialog.updateSubtitle("");
        hudDialog.updateVolume(0);

        JSONObject response = new JSONObject();
        response.put("status", true);
        response.put("eventType", "addRecordHUD");
        emitCallback(callback, response, false);
    }

    /**
     * Shows the HUD only if addRecordHUD built it, but answers success either way.
     */
    @UniJSMethod(uiThread = true)
    public void showRecordHUD(UniJSCallback callback) {
        Activity activity = requireActivity(callback, "showRecordHUD");
        if (activity == null) {
            return;
        }
        if (hudDialog != null) {
            hudDialog.showSafely(activity);
        }

        JSONObject response = new JSONObject();
        response.put("status", true);
        response.put("eventType", "showRecordHUD");
        emitCallback(callback, response, false);
    }

    /**
     * Hides without destroying, so showRecordHUD can bring the same dialog back.
     */
    @UniJSMethod(uiThread = true)
    public void hideRecordHUD(UniJSCallback callback) {
        dismissHud();
        JSONObject response = new JSONObject();
        response.put("status", true);
        response.put("eventType", "hideRecordHUD");
        emitCallback(callback, response, false);
    }

    /**
     * On Activity teardown, drops pending permission callbacks without answering them, ends the
     * active session without emitting an end event, and hides the HUD.
     */
    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        clearPendingPermissionState();
        destroyActiveSession(activeSessionId, true);
        dismissHud();
    }

    /**
     * One result can answer a pending requestPermission and then a pending record. Pending state
     * is cleared before either callback runs, so a new request can start from inside them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_RECORD_AUDIO_PERMISSION) {
            return;
        }

        // Only the first entry counts, matching the single RECORD_AUDIO permission requested; an
        // empty array from an interrupted request counts as denied.
        boolean granted = grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        UniJSCallback localPermissionCallback = permissionCallback;
        UniJSCallback localRecordCallback = pendingRecordCallback;
        JSONObject localRecordOptions = pendingRecordOptions;
        clearPendingPermissionState();

        if (localPermissionCallback != null) {
            JSONObject payload = permissionPayload("requestPermission");
            payload.put("recordStatus", granted ? "authorized" : "denied");
            payload.put("microphoneAuthorized", granted);
            payload.put("authorized", granted && payload.getBooleanValue("configReady"));
            emitCallback(localPermissionCallback, payload, false);
        }

        if (localRecordCallback != null) {
            if (!granted) {
                emitCallback(localRecordCallback, errorPayload("record", ERROR_PERMISSION_DENIED, "microphone permission denied"), false);
                return;
            }
            // A session started while the prompt was up keeps running, and this record is refused.
            if (isSessionRunning()) {
                emitCallback(localRecordCallback, errorPayload("record", ERROR_SESSION_RUNNING, "recognition session is already running"), false);
                return;
            }
            // Options were already merged and checked for credentials in record.
            startLiveRecognition(localRecordOptions, localRecordCallback);
        }
    }

    /**
     * Clears both pending slots together; requestPermission and record each refuse to start while
     * either is set.
     */
    private void clearPendingPermissionState() {
        permissionCallback = null;
        pendingRecordCallback = null;
        pendingRecordOptions = null;
    }

    private void startLiveRecognition(JSONObject options, UniJSCallback callback) {
        openWebApiSession(options, callback, SESSION_MODE_RECORD, null);
    }

    private void startFileRecognition(JSONObject options, UniJSCallback callback, RecognitionFileSource fileSource) {
        openWebApiSession(options, callback, SESSION_MODE_FILE, fileSource);
    }

    /**
     * Signs the URL first, so a signing failure goes to the caller's own callback before any state
     * changes. Then, under the lock, it assigns a new session id and resets all per-session state;
     * after the lock it opens the socket. Every listener callback but onClosing carries that id and
     * does nothing once teardown or a newer session has replaced it.
     */
    private void openWebApiSession(JSONObject options, UniJSCallback callback, int sessionMode, RecognitionFileSource fileSource) {
        String url;
        try {
            url = buildWebSocketUrl(options);
        } catch (Exception e) {
            emitCallback(callback, errorPayload(sessionMode == SESSION_MODE_FILE ? "fileIdentify" : "record", ERROR_SIGN_URL_FAILED, e.getMessage()), false);
            return;
        }

        final int sessionId;
        synchronized (sessionLock) {
            // Example: after two sessions sessionCounter is 2; the next call makes it 3, and any
            // late callback from session 2 fails isActiveSession.
            sessionId = ++sessionCounter;
            activeSessionId = sessionId;
            activeOptions = new JSONObject();
            if (options != null) {
                activeOptions.putAll(options);
            }
            activeFileSource = fileSource;
            recognitionCallback = callback;
            currentSessionMode = sessionMode;
            currentHost = resolveHost(options);
            currentPath = resolvePath(options);
            // A file's own rate wins over options; for microphone input only 8000 is honoured and
            // anything else becomes 16000.
            currentSampleRate = fileSource != null ? fileSource.sampleRate : resolveSampleRate(options);
            currentFrameBytes = resolveFrameBytes(currentSampleRate);
            currentFrameStatus = 0;
            cancelRequested = false;
            stopRequested = false;
            finalFrameSent = false;
            terminalEventSent = false;
            didEmitBeginSpeech = false;
            lastVolumeEmitTime = 0L;
            lastTranscript = "";
            currentSid = "";
            resultSegments.clear();
            // Posts a HUD reset to the main thread, or updates the views inline when already on
            // it.
            resetHudState();
        }

        Request request = new Request.Builder().url(url).build();
        getOkHttpClient().newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                synchronized (sessionLock) {
                    if (!isActiveSession(sessionId)) {
                        webSocket.cancel();
                        return;
                    }
                    SpeechRecognitionModule.this.webSocket = webSocket;
                }

                // The start event is posted before streaming begins, so JS sees startListening or
                // startFileRecognize before any onBeginOfSpeech or volume event.
                JSONObject startEvent = new JSONObject();
                startEvent.put("status", true);
                startEvent.put("eventType", currentSessionMode == SESSION_MODE_FILE ? "startFileRecognize" : "startListening");
                startEvent.put("engine", "iflytek-webapi");
                startEvent.put("host", currentHost);
                startEvent.put("language", resolveLanguage(activeOptions));
                if (activeFileSource != null && activeFileSource.file != null) {
                    startEvent.put("path", activeFileSource.file.getAbsolutePath());
                }
                emitRecognitionPayload(startEvent, true);

                // Microphone setup runs on this socket thread before it hands off to a reader
                // thread; file streaming gets its own thread at once.
                if (currentSessionMode == SESSION_MODE_FILE) {
                    startFileStreaming(sessionId, activeOptions, activeFileSource);
                } else {
                    startAudioStreaming(sessionId, activeOptions);
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                handleWebSocketMessage(sessionId, text);
            }

            // OkHttp reports onClosed only after both sides have closed, so the server's close is
            // answered.
            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(code, reason);
            }

            // A normal close: if no end event went out yet, a non-empty transcript counts as
            // success and an empty one as an error. The socket is already closed, so teardown does
            // not cancel it.
            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                if (!isActiveSession(sessionId)) {
                    return;
                }
                if (!cancelRequested && !terminalEventSent) {
                    if (!TextUtils.isEmpty(lastTranscript)) {
                        emitCompleted(sessionId);
                    } else {
                        emitTerminalError(sessionId, ERROR_SOCKET_CLOSED, Integer.MIN_VALUE, "speech connection closed unexpectedly");
                    }
                }
                destroyActiveSession(sessionId, false);
            }

            // Transport failure: reported as ERROR_SOCKET_FAILED unless the user cancelled, in
            // which case teardown is silent.
            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                if (!isActiveSession(sessionId)) {
                    return;
                }
                if (cancelRequested) {
                    destroyActiveSession(sessionId, true);
                    return;
                }
                emitTerminalError(sessionId, ERROR_SOCKET_FAILED, Integer.MIN_VALUE, t.getMessage());
                destroyActiveSession(sessionId, true);
            }
        });
    }

    /**
     * Creates and starts the recorder here, then hands reading to a dedicated thread. Every setup
     * failure reports an error end event and tears the session down with a socket cancel. The
     * recorder is published under the lock only if the session is still current, so stopRecord and
     * teardown can reach it.
     */
    private void startAudioStreaming(int sessionId, JSONObject options) {
        int sampleRate = currentSampleRate;
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minBufferSize <= 0) {
            emitTerminalError(sessionId, ERROR_AUDIO_INIT_FAILED, Integer.MIN_VALUE, "failed to initialize AudioRecord");
            destroyActiveSession(sessionId, true);
            return;
        }

        // Example: if getMinBufferSize returned 1280 at 16 kHz, bufferSize would be max(2560,
        // 1280) = 2560.
        int bufferSize = Math.max(minBufferSize * 2, currentFrameBytes);
        AudioRecord localAudioRecord = new AudioRecord(
                MediaRecorder.AudioSource.MIC,
                sampleRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize
        );
        if (localAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            releaseAudioRecord(localAudioRecord);
            emitTerminalError(sessionId, ERROR_AUDIO_INIT_FAILED, Integer.MIN_VALUE, "AudioRecord is unavailable");
            destroyActiveSession(sessionId, true);
            return;
        }

        try {
            localAudioRecord.startRecording();
        } catch (Throwable throwable) {
            releaseAudioRecord(localAudioRecord);
            emitTerminalError(sessionId, ERROR_AUDIO_INIT_FAILED, Integer.MIN_VALUE, throwable.getMessage());
            destroyActiveSession(sessionId, true);
            return;
        }

        synchronized (sessionLock) {
            if (!isActiveSession(sessionId)) {
                releaseAudioRecord(localAudioRecord);
                return;
            }
            audioRecord = localAudioRecord;
        }

        // The thread is stored before it starts, so requestStopStreaming and destroyActiveSession
        // can interrupt it.
        Thread thread = new Thread(() -> runMicrophoneLoop(sessionId, options, localAudioRecord), "iflytek-iat-record");
        synchronized (sessionLock) {
            senderThread = thread;
        }
        thread.start();
    }

    /**
     * Reads microphone chunks and sends each one as a frame until cancel, stop, teardown or a
     * failed send. A chunk is at most max(currentFrameBytes, 2048) bytes, so at 16 kHz reads can
     * reach 2048 bytes although resolveFrameBytes gives 1280. After a normal exit it sends the
     * empty final frame; finally always releases the recorder.
     */
    private void runMicrophoneLoop(int sessionId, JSONObject options, AudioRecord localAudioRecord) {
        int bufferSize = Math.max(currentFrameBytes, 2048);
        byte[] buffer = new byte[bufferSize];
        boolean sentAudio = false;
        try {
            while (isActiveSession(sessionId) && !cancelRequested) {
                int bytesRead = localAudioRecord.read(buffer, 0, buffer.length);
                // A non-positive read after stopRecord is expected, because requestStopStreaming
                // stops the recorder under the loop; at any other time it counts as a capture
                // failure.
                if (bytesRead <= 0) {
                    if (stopRequested) {
                        break;
                    }
                    emitTerminalError(sessionId, ERROR_AUDIO_INIT_FAILED, Integer.MIN_VALUE, "failed to read microphone audio");
                    destroyActiveSession(sessionId, true);
                    return;
                }

                sentAudio = true;
                // Copies only the bytes read, so the buffer can be reused for the next read.
                byte[] audioBytes = Arrays.copyOf(buffer, bytesRead);
                emitBeginOfSpeechIfNeeded(sessionId);
                emitVolumeFromPcm(sessionId, audioBytes);
                // currentFrameStatus is 0 on the first send, making it the frame that carries
                // configuration; a false return means sendAudioFrame already reported or the
                // session is gone.
                boolean sent = sendAudioFrame(sessionId, audioBytes, currentFrameStatus, options);
                if (!sent) {
                    return;
                }

                currentFrameStatus = 1;
                if (stopRequested) {
                    break;
                }
            }

            // Cancel or teardown happened during the loop, so nothing more is sent.
            if (!isActiveSession(sessionId) || cancelRequested) {
                return;
            }

            // Stopped before any audio was captured, so the service never received a first frame;
            // this is reported as empty audio instead of sending a final frame.
            if (!sentAudio || currentFrameStatus == 0) {
                emitTerminalError(sessionId, ERROR_EMPTY_AUDIO, Integer.MIN_VALUE, "no audio data captured");
                destroyActiveSession(sessionId, true);
                return;
            }

            sendFinalFrame(sessionId);
        } catch (Throwable error) {
            // Restores the interrupt flag; an interrupt during stop, cancel or teardown is silent,
            // any other is reported.
            if (error instanceof InterruptedException) {
                Thread.currentThread().interrupt();
                if (isActiveSession(sessionId) && !cancelRequested && !stopRequested) {
                    emitTerminalError(sessionId, ERROR_SOCKET_FAILED, Integer.MIN_VALUE, "audio streaming interrupted unexpectedly");
                    destroyActiveSession(sessionId, true);
                }
                return;
            }
            emitTerminalError(sessionId, ERROR_SOCKET_FAILED, Integer.MIN_VALUE, error.getMessage());
            destroyActiveSession(sessionId, true);
        } finally {
            releaseAudioRecord(localAudioRecord);
        }
    }

    /**
     * Unlike the microphone path, opening the input and reading both happen on the new thread.
     */
    private void startFileStreaming(int sessionId, JSONObject options, RecognitionFileSource fileSource) {
        Thread thread = new Thread(() -> runFileLoop(sessionId, options, fileSource), "iflytek-iat-file");
        synchronized (sessionLock) {
            senderThread = thread;
        }
        thread.start();
    }

    /**
     * Skips the header, then sends frames of currentFrameBytes with a 40 ms sleep between them,
     * pacing the upload like live audio. Example: a 16 kHz pcm file of 64,000 bytes yields 50
     * frames of 1280 bytes over about two seconds, then the final frame. Any non-interrupt error,
     * including I/O, is reported as ERROR_FILE_NOT_FOUND.
     */
    private void runFileLoop(int sessionId, JSONObject options, RecognitionFileSource fileSource) {
        byte[] buffer = new byte[currentFrameBytes];
        int bytesRead;
        boolean sentAny = false;

        try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(fileSource.file))) {
            // headerBytes is 0 for pcm and 44 for wav; a file no longer than that leaves nothing
            // to read and ends as empty audio.
            skipBytes(inputStream, fileSource.headerBytes);
            // read may return fewer bytes than a frame, typically at the end of the file; the
            // short chunk is sent as it is.
            while (isActiveSession(sessionId) && !cancelRequested && (bytesRead = inputStream.read(buffer)) != -1) {
                // Zero-length reads send nothing and simply read again.
                if (bytesRead == 0) {
                    continue;
                }

                sentAny = true;
                byte[] audioBytes = Arrays.copyOf(buffer, bytesRead);
                emitBeginOfSpeechIfNeeded(sessionId);
                emitVolumeFromPcm(sessionId, audioBytes);
                boolean sent = sendAudioFrame(sessionId, audioBytes, currentFrameStatus, options);
                if (!sent) {
                    return;
                }
                currentFrameStatus = 1;

                // stopRecord ends file streaming early: either this check breaks out, or the
                // interrupt from requestStopStreaming ends the sleep and the catch below goes on;
                // either way the final frame is sent.
                if (stopRequested) {
                    break;
                }

                Thread.sleep(FRAME_INTERVAL_MS);
            }
        } catch (InterruptedException interruptedException) {
            Thread.currentThread().interrupt();
            if (isActiveSession(sessionId) && !cancelRequested && !stopRequested) {
                emitTerminalError(sessionId, ERROR_SOCKET_FAILED, Integer.MIN_VALUE, "audio streaming interrupted unexpectedly");
                destroyActiveSession(sessionId, true);
            }
            if (!stopRequested) {
                return;
            }
        } catch (Throwable error) {
            emitTerminalError(sessionId, ERROR_FILE_NOT_FOUND, Integer.MIN_VALUE, error.getMessage());
            destroyActiveSession(sessionId, true);
            return;
        }

        // Reaching here without a cancel means the file ran out or stop was requested.
        if (!isActiveSession(sessionId) || cancelRequested) {
            return;
        }

        if (!sentAny) {
            emitTerminalError(sessionId, ERROR_EMPTY_AUDIO, Integer.MIN_VALUE, "audio file is empty");
            destroyActiveSession(sessionId, true);
            return;
        }

        sendFinalFrame(sessionId);
    }

    /**
     * Handles one server message. A non-zero code ends the session, passing the server's code as
     * xfyunCode. A result is merged and emitted as onResults. data.status 2 or a result with ls
     * true marks the last message, which emits onCompleted and tears down without cancelling the
     * socket.
     */
    private void handleWebSocketMessage(int sessionId, String text) {
        if (!isActiveSession(sessionId) || TextUtils.isEmpty(text)) {
            return;
        }

        JSONObject response;
        try {
            response = JSON.parseObject(text);
        } catch (Throwable error) {
            // Unparseable text is reported with the same message as a null parse result.
            emitTerminalError(sessionId, ERROR_XFYUN_FAILED, Integer.MIN_VALUE, "empty response from iflytek");
            destroyActiveSession(sessionId, true);
            return;
        }

        if (response == null) {
            emitTerminalError(sessionId, ERROR_XFYUN_FAILED, Integer.MIN_VALUE, "empty response from iflytek");
            destroyActiveSession(sessionId, true);
            return;
        }

        // Every message overwrites the sid; a message without one sets it to null, which the
        // emitters treat as empty.
        currentSid = response.getString("sid");
        int code = response.getIntValue("code");
        if (code != 0) {
            emitTerminalError(sessionId, ERROR_XFYUN_FAILED, code, response.getString("message"));
            destroyActiveSession(sessionId, true);
            return;
        }

        JSONObject data = response.getJSONObject("data");
        // Messages with no data block are ignored and the session keeps waiting.
        if (data == null) {
            return;
        }

        JSONObject result = data.getJSONObject("result");
        if (result != null) {
            mergeRecognitionResult(result);

            JSONObject partialPayload = new JSONObject();
            partialPayload.put("status", true);
            partialPayload.put("eventType", "onResults");
            partialPayload.put("wordStr", lastTranscript);
            partialPayload.put("sid", currentSid);
            partialPayload.put("sn", result.getInteger("sn"));
            partialPayload.put("pgs", result.getString("pgs"));
            // isFinal uses the same test as the completion check below.
            partialPayload.put("isFinal", data.getIntValue("status") == 2 || result.getBooleanValue("ls"));
            emitRecognitionPayload(partialPayload, true);
        }

        if (data.getIntValue("status") == 2 || (result != null && result.getBooleanValue("ls"))) {
            emitCompleted(sessionId);
            destroyActiveSession(sessionId, false);
        }
    }

    /**
     * Keeps the transcript as segments keyed by sn. A result with pgs "rpl" and rg [begin, end]
     * first removes segments begin..end, then stores its own. Example: segments {1: "I", 2:
     * "sea"}, then sn 3 with rpl, rg [2, 2] and text "see" gives {1: "I", 3: "see"} and transcript
     * "Isee". Without rpl, a repeated sn just replaces its segment.
     */
    private void mergeRecognitionResult(JSONObject result) {
        int sn = result.getIntValue("sn");
        String pgs = result.getString("pgs");
        JSONArray rangeArray = result.getJSONArray("rg");

        // Under the session lock, since teardown clears the segments from another thread.
        synchronized (sessionLock) {
            if ("rpl".equalsIgnoreCase(pgs) && rangeArray != null && rangeArray.size() >= 2) {
                int begin = rangeArray.getIntValue(0);
                int end = rangeArray.getIntValue(1);
                // rg bounds are inclusive; a reversed range removes nothing.
                for (int i = begin; i <= end; i++) {
                    resultSegments.remove(i);
                }
            }

            String segment = extractRecognizedText(result.getJSONArray("ws"));
            // Empty segments are stored too, but skipped when joining.
            resultSegments.put(sn, segment);

            StringBuilder builder = new StringBuilder();
            for (Map.Entry<Integer, String> entry : resultSegments.entrySet()) {
                if (!TextUtils.isEmpty(entry.getValue())) {
                    builder.append(entry.getValue());
                }
            }
            lastTranscript = builder.toString();
        }

        // The HUD subtitle shows the whole transcript so far, capped at two lines by the view.
        if (hudDialog != null) {
            runOnMainThread(() -> hudDialog.updateSubtitle(lastTranscript));
        }
    }

    /**
     * Joins the first candidate word of each ws entry, skipping entries without candidates;
     * alternative candidates are ignored.
     */
    private String extractRecognizedText(JSONArray wsArray) {
        if (wsArray == null) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < wsArray.size(); i++) {
            JSONObject wordItem = wsArray.getJSONObject(i);
            if (wordItem == null) {
                continue;
            }
            JSONArray cwArray = wordItem.getJSONArray("cw");
            if (cwArray == null || cwArray.isEmpty()) {
                continue;
            }
            JSONObject candidate = cwArray.getJSONObject(0);
            if (candidate == null) {
                continue;
            }
            String word = candidate.getString("w");
            if (!TextUtils.isEmpty(word)) {
                builder.append(word);
            }
        }
        return builder.toString();
    }

    /**
     * Builds one frame. Status 0 adds common with app_id and the business settings; every frame
     * carries status, a format from currentSampleRate, the encoding and Base64 audio without line
     * breaks. Returns false silently when the session ended or the chunk is empty, and reports and
     * tears down when the socket is missing or send refuses.
     */
    private boolean sendAudioFrame(int sessionId, byte[] audioBytes, int status, JSONObject options) {
        // Copied to a local so a concurrent teardown that nulls the field does not affect this
        // send.
        WebSocket localSocket = webSocket;
        if (!isActiveSession(sessionId) || audioBytes == null || audioBytes.length == 0) {
            return false;
        }
        if (localSocket == null) {
            emitTerminalError(sessionId, ERROR_SOCKET_SEND_FAILED, Integer.MIN_VALUE, "speech websocket is unavailable");
            destroyActiveSession(sessionId, true);
            return false;
        }

        JSONObject payload = new JSONObject();
        if (status == 0) {
            payload.put("common", createCommonPayload(options));
            payload.put("business", createBusinessPayload(options));
        }

        JSONObject data = new JSONObject();
        data.put("status", status);
        data.put("format", currentAudioFormat());
        data.put("encoding", DEFAULT_ENCODING);
        data.put("audio", Base64.encodeToString(audioBytes, Base64.NO_WRAP));
        payload.put("data", data);

        // send only queues the text; false means the socket is closing, closed or its outgoing
        // queue is full.
        boolean sent = localSocket.send(payload.toJSONString());
        if (!sent) {
            emitTerminalError(sessionId, ERROR_SOCKET_SEND_FAILED, Integer.MIN_VALUE, "failed to send audio frame");
            destroyActiveSession(sessionId, true);
        }
        return sent;
    }

    /**
     * Sends the status 2 frame with empty audio and no common or business block; finalFrameSent
     * keeps the other exit paths from sending a second one.
     */
    private void sendFinalFrame(int sessionId) {
        if (!isActiveSession(sessionId) || finalFrameSent) {
            return;
        }
        finalFrameSent = true;

        WebSocket localSocket = webSocket;
        if (localSocket == null) {
            emitTerminalError(sessionId, ERROR_SOCKET_SEND_FAILED, Integer.MIN_VALUE, "speech websocket is unavailable");
            destroyActiveSession(sessionId, true);
            return;
        }

        JSONObject data = new JSONObject();
        data.put("status", 2);
        data.put("format", currentAudioFormat());
        data.put("encoding", DEFAULT_ENCODING);
        data.put("audio", "");

        JSONObject payload = new JSONObject();
        payload.put("data", data);

        if (!localSocket.send(payload.toJSONString())) {
            emitTerminalError(sessionId, ERROR_SOCKET_SEND_FAILED, Integer.MIN_VALUE, "failed to send final audio frame");
            destroyActiveSession(sessionId, true);
        }
    }

    /**
     * The app id is sent only in the first frame, inside this block.
     */
    private JSONObject createCommonPayload(JSONObject options) {
        JSONObject common = new JSONObject();
        common.put("app_id", resolveAppId(options));
        return common;
    }

    /**
     * Maps options to the business block. domain, language and vad_eos are always sent, accent
     * only when one resolves. dwa comes from options, or becomes wpgs when dynamicCorrection is
     * true. The remaining numeric flags are sent only when their key exists.
     */
    private JSONObject createBusinessPayload(JSONObject options) {
        JSONObject business = new JSONObject();
        String language = resolveLanguage(options);
        business.put("domain", stringForKeys(options, DEFAULT_DOMAIN, "domain"));
        business.put("language", language);

        String accent = resolveAccent(options, language);
        if (!TextUtils.isEmpty(accent)) {
            business.put("accent", accent);
        }

        business.put("vad_eos", intForKeys(options, DEFAULT_VAD_EOS, "vad_eos", "vadEos"));

        String dwa = stringForKeys(options, null, "dwa");
        if (TextUtils.isEmpty(dwa) && booleanForKeys(options, false, "dynamicCorrection")) {
            dwa = "wpgs";
        }
        putIfNotEmpty(business, "dwa", dwa);

        // ptt defaults to true here while nunum and vinfo default to false; an unrecognised value
        // such as "yes" falls back to those defaults and is sent as 1 or 0.
        if (containsAnyKey(options, "ptt")) {
            business.put("ptt", booleanForKeys(options, true, "ptt") ? 1 : 0);
        }
        if (containsAnyKey(options, "nunum")) {
            business.put("nunum", booleanForKeys(options, false, "nunum") ? 1 : 0);
        }
        if (containsAnyKey(options, "vinfo")) {
            business.put("vinfo", booleanForKeys(options, false, "vinfo") ? 1 : 0);
        }
        if (containsAnyKey(options, "nbest")) {
            business.put("nbest", intForKeys(options, 0, "nbest"));
        }
        if (containsAnyKey(options, "wbest")) {
            business.put("wbest", intForKeys(options, 0, "wbest"));
        }

        putIfNotEmpty(business, "pd", stringForKeys(options, null, "pd"));
        putIfNotEmpty(business, "rlang", stringForKeys(options, null, "rlang"));
        return business;
    }

    /**
     * Fires once per session on the first audio chunk rather than on detected speech, and
     * reapplies the pending HUD title.
     */
    private void emitBeginOfSpeechIfNeeded(int sessionId) {
        if (!isActiveSession(sessionId) || didEmitBeginSpeech) {
            return;
        }
        didEmitBeginSpeech = true;
        if (hudDialog != null) {
            runOnMainThread(() -> hudDialog.updateTitle(pendingHudTitle));
        }

        JSONObject payload = new JSONObject();
        payload.put("status", true);
        payload.put("eventType", "onBeginOfSpeech");
        emitRecognitionPayload(payload, true);
    }

    /**
     * Computes an RMS level from little-endian 16-bit samples and maps it to 0..MAX_VOLUME; calls
     * within 120 ms of the last emit return early. Example: samples all at ±1638 give rms about
     * 0.05, times 260 rounds to 13; rms 0.12 or more saturates at 30.
     */
    private void emitVolumeFromPcm(int sessionId, byte[] audioData) {
        if (!isActiveSession(sessionId) || audioData == null || audioData.length < 2) {
            return;
        }

        long now = SystemClock.elapsedRealtime();
        if (now - lastVolumeEmitTime < MIN_VOLUME_INTERVAL_MS) {
            return;
        }
        lastVolumeEmitTime = now;

        int sampleCount = audioData.length / 2;
        double sumSquares = 0D;
        for (int i = 0; i < sampleCount; i++) {
            // The low byte is masked to unsigned while the high byte keeps its sign, so the
            // combined short is signed.
            int lowByte = audioData[i * 2] & 0xFF;
            int highByte = audioData[i * 2 + 1];
            short sample = (short) ((highByte << 8) | lowByte);
            double normalized = sample / 32768D;
            sumSquares += normalized * normalized;
        }

        // An odd trailing byte is ignored; sampleCount is at least 1 because chunks shorter than 2
        // bytes returned above.
        double rms = Math.sqrt(sumSquares / Math.max(1, sampleCount));
        int level = (int) Math.min(MAX_VOLUME, Math.max(0, Math.round(rms * 260D)));

        if (hudDialog != null) {
            runOnMainThread(() -> hudDialog.updateVolume(level));
        }

        JSONObject payload = new JSONObject();
        payload.put("status", true);
        payload.put("eventType", "onVolumeChanged");
        payload.put("volume", level);
        emitRecognitionPayload(payload, true);
    }

    /**
     * Success end event; the callback is dropped after it, so later events from this session go
     * nowhere.
     */
    private void emitCompleted(int sessionId) {
        if (!isActiveSession(sessionId) || terminalEventSent) {
            return;
        }
        terminalEventSent = true;

        JSONObject payload = new JSONObject();
        payload.put("status", true);
        payload.put("eventType", "onCompleted");
        payload.put("wordStr", lastTranscript == null ? "" : lastTranscript);
        if (!TextUtils.isEmpty(currentSid)) {
            payload.put("sid", currentSid);
        }
        emitRecognitionPayload(payload, false);
    }

    /**
     * Error end event, sent as eventType onCompleted with status false. Integer.MIN_VALUE means
     * there is no server code and leaves out xfyunCode; any partial transcript is attached.
     */
    private void emitTerminalError(int sessionId, int errCode, int xfyunCode, String errMsg) {
        if (!isActiveSession(sessionId) || terminalEventSent) {
            return;
        }
        terminalEventSent = true;

        JSONObject payload = errorPayload("onCompleted", errCode, TextUtils.isEmpty(errMsg) ? "speech recognition failed" : errMsg);
        if (xfyunCode != Integer.MIN_VALUE) {
            payload.put("xfyunCode", xfyunCode);
        }
        if (!TextUtils.isEmpty(currentSid)) {
            payload.put("sid", currentSid);
        }
        if (!TextUtils.isEmpty(lastTranscript)) {
            payload.put("wordStr", lastTranscript);
        }
        emitRecognitionPayload(payload, false);
    }

    /**
     * Marks the stop and halts the recorder so a blocking read returns; for files it also
     * interrupts the sender unless called from it. No teardown happens here, since the loops
     * finish the session. Does nothing when idle.
     */
    private void requestStopStreaming() {
        if (activeSessionId == 0) {
            return;
        }
        stopRequested = true;

        AudioRecord localAudioRecord = audioRecord;
        if (localAudioRecord != null && localAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            try {
                localAudioRecord.stop();
            } catch (Throwable ignored) {
            }
        }

        Thread localThread = senderThread;
        // Microphone threads are not interrupted here; they end through stopRequested and the read
        // result.
        if (currentSessionMode == SESSION_MODE_FILE && localThread != null && localThread != Thread.currentThread()) {
            localThread.interrupt();
        }
    }

    /**
     * Tears down only if sessionId is still current, so a late or repeated call does nothing.
     * Resets all shared state under the lock, then interrupts the sender, releases the recorder
     * and optionally cancels the socket outside it. cancelSocket is false after a normal close or
     * completion, where the socket is left to close on its own.
     */
    private void destroyActiveSession(int sessionId, boolean cancelSocket) {
        WebSocket localSocket;
        AudioRecord localAudioRecord;
        Thread localThread;
        synchronized (sessionLock) {
            if (sessionId == 0 || sessionId != activeSessionId) {
                return;
            }

            localSocket = webSocket;
            localAudioRecord = audioRecord;
            localThread = senderThread;

            webSocket = null;
            audioRecord = null;
            senderThread = null;
            recognitionCallback = null;
            activeOptions = null;
            activeFileSource = null;
            activeSessionId = 0;
            currentSessionMode = SESSION_MODE_NONE;
            currentHost = DEFAULT_HOST;
            currentPath = DEFAULT_PATH;
            currentSid = "";
            currentSampleRate = DEFAULT_SAMPLE_RATE;
            currentFrameBytes = resolveFrameBytes(DEFAULT_SAMPLE_RATE);
            currentFrameStatus = 0;
            cancelRequested = false;
            stopRequested = false;
            finalFrameSent = false;
            terminalEventSent = false;
            didEmitBeginSpeech = false;
            lastVolumeEmitTime = 0L;
            lastTranscript = "";
            resultSegments.clear();
            resetHudState();
        }

        // Skipped when teardown runs on the sender thread itself, which would otherwise set its
        // own interrupt flag.
        if (localThread != null && localThread != Thread.currentThread()) {
            localThread.interrupt();
        }
        if (localAudioRecord != null) {
            releaseAudioRecord(localAudioRecord);
        }
        if (cancelSocket && localSocket != null) {
            localSocket.cancel();
        }
    }

    /**
     * Stops, then releases, ignoring errors from either step, so a recorder in any state can be
     * passed in.
     */
    private void releaseAudioRecord(AudioRecord localAudioRecord) {
        if (localAudioRecord == null) {
            return;
        }
        try {
            if (localAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                localAudioRecord.stop();
            }
        } catch (Throwable ignored) {
        }
        try {
            localAudioRecord.release();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Only hides; the dialog object is kept for reuse.
     */
    private void dismissHud() {
        if (hudDialog != null) {
            hudDialog.dismissSafely();
        }
    }

    /**
     * Clears the subtitle and bars on the main thread; the title is left as it is.
     */
    private void resetHudState() {
        if (hudDialog != null) {
            runOnMainThread(() -> {
                hudDialog.updateSubtitle("");
                hudDialog.updateVolume(0);
            });
        }
    }

    /**
     * Later keys win, so per-call options override stored defaults; neither input is modified.
     */
    private JSONObject mergeWithDefaultOptions(JSONObject options) {
        JSONObject merged = new JSONObject();
        merged.putAll(defaultOptions);
        if (options != null) {
            merged.putAll(options);
        }
        return merged;
    }

    /**
     * Any one of the three signals counts, so a session counts as running from openWebApiSession
     * until destroyActiveSession resets them all.
     */
    private boolean isSessionRunning() {
        return activeSessionId != 0 || currentSessionMode != SESSION_MODE_NONE || recognitionCallback != null;
    }

    /**
     * 0 never matches, so calls carrying the id of a torn-down session always see false.
     */
    private boolean isActiveSession(int sessionId) {
        return sessionId != 0 && sessionId == activeSessionId;
    }

    private boolean hasRequiredConfiguration(JSONObject options) {
        return !TextUtils.isEmpty(resolveAppId(options))
                && !TextUtils.isEmpty(resolveApiKey(options))
                && !TextUtils.isEmpty(resolveApiSecret(options));
    }

    /**
     * Builds the permission report from stored defaults only, not per-call options; authorized
     * needs both the microphone and all three credentials.
     */
    private JSONObject permissionPayload(String eventType) {
        JSONObject options = mergeWithDefaultOptions(null);
        boolean microphoneAuthorized = hasRecordPermission();
        boolean configReady = hasRequiredConfiguration(options);
        boolean authorized = microphoneAuthorized && configReady;

        JSONObject payload = new JSONObject();
        payload.put("status", true);
        payload.put("eventType", eventType);
        // Passing false means a first-time state with no rationale reports notDetermined.
        payload.put("recordStatus", currentRecordStatus(false));
        payload.put("microphoneAuthorized", microphoneAuthorized);
        payload.put("speechStatus", configReady ? "configured" : "notConfigured");
        payload.put("speechAuthorized", configReady);
        payload.put("authorized", authorized);
        payload.put("configReady", configReady);
        payload.put("appIdConfigured", !TextUtils.isEmpty(resolveAppId(options)));
        payload.put("apiKeyConfigured", !TextUtils.isEmpty(resolveApiKey(options)));
        payload.put("apiSecretConfigured", !TextUtils.isEmpty(resolveApiSecret(options)));
        return payload;
    }

    /**
     * A null or empty message is replaced, so errMsg is never blank.
     */
    private JSONObject errorPayload(String eventType, int errCode, String errMsg) {
        JSONObject payload = new JSONObject();
        payload.put("status", false);
        payload.put("eventType", eventType);
        payload.put("errCode", errCode);
        payload.put("errMsg", TextUtils.isEmpty(errMsg) ? "unknown error" : errMsg);
        return payload;
    }

    /**
     * keepAlive false marks the last event of the session and drops the callback.
     */
    private void emitRecognitionPayload(JSONObject payload, boolean keepAlive) {
        emitCallback(recognitionCallback, payload, keepAlive);
        if (!keepAlive) {
            recognitionCallback = null;
        }
    }

    /**
     * Always delivers on the main thread; a null callback makes the emit a no-op.
     */
    private void emitCallback(UniJSCallback callback, JSONObject payload, boolean keepAlive) {
        if (callback == null) {
            return;
        }
        runOnMainThread(() -> {
            if (keepAlive) {
                callback.invokeAndKeepAlive(payload);
            } else {
                callback.invoke(payload);
            }
        });
    }

    /**
     * Runs inline when already on the main thread, keeping call order there; otherwise posts to
     * the main looper.
     */
    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * Reports an error on the callback and returns null when the instance has no Activity context,
     * so callers just return.
     */
    private Activity requireActivity(UniJSCallback callback, String action) {
        Context context = mUniSDKInstance == null ? null : mUniSDKInstance.getContext();
        if (context instanceof Activity) {
            return (Activity) context;
        }
        emitCallback(callback, errorPayload(action, ERROR_PERMISSION_DENIED, "current context is not an Activity"), false);
        return null;
    }

    /**
     * Below Android M there are no runtime permissions, so it reports granted; with no context it
     * reports not granted.
     */
    private boolean hasRecordPermission() {
        Context context = mUniSDKInstance == null ? null : mUniSDKInstance.getContext();
        if (context == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Tells never-asked from denied: a shown rationale or hasRequestedRecord true means denied,
     * otherwise notDetermined. A context that is not an Activity cannot ask, so it counts as
     * denied.
     */
    private String currentRecordStatus(boolean hasRequestedRecord) {
        Context context = mUniSDKInstance == null ? null : mUniSDKInstance.getContext();
        if (context == null) {
            return "notDetermined";
        }
        if (hasRecordPermission()) {
            return "authorized";
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return "denied";
        }
        if (!(context instanceof Activity)) {
            return "denied";
        }

        boolean shouldShowRationale = ((Activity) context).shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO);
        if (shouldShowRationale || hasRequestedRecord) {
            return "denied";
        }
        return "notDetermined";
    }

    /**
     * readTimeout 0 disables the read timeout so a long-lived socket waiting for results is not
     * dropped; connect and write time out after 15 seconds.
     */
    private OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.MILLISECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build();
        }
        return okHttpClient;
    }

    /**
     * Signs the handshake: HMAC-SHA256 over three lines (host, date, request line) gives a Base64
     * signature, which goes into an authorization string naming api_key, algorithm and headers.
     * That whole string is Base64-encoded again and URL-encoded into the query together with date
     * and host. The host and path signed here must be the ones in the returned URL, or the signed
     * request line will not match.
     */
    private String buildWebSocketUrl(JSONObject options) throws Exception {
        String host = resolveHost(options);
        String path = resolvePath(options);
        String apiKey = resolveApiKey(options);
        String apiSecret = resolveApiSecret(options);

        String date = formatRfc1123Date(new Date());
        String signatureOrigin = "host: " + host + "\n"
                + "date: " + date + "\n"
                + "GET " + path + " HTTP/1.1";

        String signature = Base64.encodeToString(hmacSha256(signatureOrigin, apiSecret), Base64.NO_WRAP);
        String authorization = "api_key=\"" + apiKey + "\", algorithm=\"hmac-sha256\", headers=\"host date request-line\", signature=\"" + signature + "\"";
        String authorizationBase64 = Base64.encodeToString(authorization.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

        return "wss://" + host + path
                + "?authorization=" + urlEncode(authorizationBase64)
                + "&date=" + urlEncode(date)
                + "&host=" + urlEncode(host);
    }

    /**
     * Callers check credentials first, so the secret is non-empty here.
     */
    private byte[] hmacSha256(String value, String secret) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return mac.doFinal(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Locale.US keeps day and month names in English whatever the device locale is; the zone is
     * forced to GMT to match the literal suffix.
     */
    private String formatRfc1123Date(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    /**
     * Form-encodes the value for the query string, so spaces in the date become "+".
     */
    private String urlEncode(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Accepts several spellings; the first non-empty value in the listed order wins.
     */
    private String resolveAppId(JSONObject options) {
        return stringForKeys(options, null, "appId", "appid", "APPID", "AppID");
    }

    private String resolveApiKey(JSONObject options) {
        return stringForKeys(options, null, "apiKey", "APIKey");
    }

    private String resolveApiSecret(JSONObject options) {
        return stringForKeys(options, null, "apiSecret", "APISecret");
    }

    private String resolveHost(JSONObject options) {
        String host = stringForKeys(options, DEFAULT_HOST, "host");
        host = host.replace("wss://", "").replace("ws://", "").replace("https://", "").replace("http://", "");
        int slash = host.indexOf('/');
        if (slash >= 0) {
            host = host.substring(0, slash);
        }
        return TextUtils.isEmpty(host) ? DEFAULT_HOST : host;
    }

    /**
     * Adds a leading slash if missing, so "v2/iat" becomes "/v2/iat".
     */
    private String resolvePath(JSONObject options) {
        String path = stringForKeys(options, DEFAULT_PATH, "apiPath", "wsPath", "pathName");
        if (TextUtils.isEmpty(path)) {
            return DEFAULT_PATH;
        }
        return path.startsWith("/") ? path : "/" + path;
    }

    /**
     * An explicit language wins, lower-cased. Otherwise the locale maps: en-us or en_us to en_us,
     * the zh-cn and zh-hk forms to the default language, and anything else lower-cased with "-"
     * turned into "_", so "fr-FR" becomes "fr_fr".
     */
    private String resolveLanguage(JSONObject options) {
        String language = stringForKeys(options, null, "language");
        if (!TextUtils.isEmpty(language)) {
            return language.toLowerCase(Locale.ROOT);
        }

        String locale = stringForKeys(options, null, "locale");
        if (TextUtils.isEmpty(locale)) {
            return DEFAULT_LANGUAGE;
        }

        String lowerLocale = locale.toLowerCase(Locale.ROOT);
        switch (lowerLocale) {
            case "en-us":
            case "en_us":
                return "en_us";
            case "zh-cn":
            case "zh_cn":
            case "zh-hk":
            case "zh_hk":
                return DEFAULT_LANGUAGE;
            default:
                return lowerLocale.replace('-', '_');
        }
    }

    /**
     * An explicit accent wins, then a zh-hk locale gives cantonese; otherwise only the default
     * language gets the default accent, and any other language gets null, which leaves accent out.
     */
    private String resolveAccent(JSONObject options, String language) {
        String accent = stringForKeys(options, null, "accent");
        if (!TextUtils.isEmpty(accent)) {
            return accent.toLowerCase(Locale.ROOT);
        }

        String locale = stringForKeys(options, null, "locale");
        if (!TextUtils.isEmpty(locale)) {
            String lowerLocale = locale.toLowerCase(Locale.ROOT);
            if ("zh-hk".equals(lowerLocale) || "zh_hk".equals(lowerLocale)) {
                return "cantonese";
            }
        }

        return DEFAULT_LANGUAGE.equals(language) ? DEFAULT_ACCENT : null;
    }

    /**
     * Only 8000 is honoured; 44100 or a non-numeric string yields 16000.
     */
    private int resolveSampleRate(JSONObject options) {
        return intForKeys(options, DEFAULT_SAMPLE_RATE, "sampleRate", "sample_rate", "rate") == 8000 ? 8000 : DEFAULT_SAMPLE_RATE;
    }

    /**
     * Reads the path from path, audioPath or filePath. A pcm file uses the rate from options with
     * no header; a wav file takes its rate from the header and skips a fixed 44 bytes. The
     * extension check ignores case, and every failure is an IllegalArgumentException that
     * fileIdentify turns into an error code.
     */
    private RecognitionFileSource resolveRecognitionFileSource(JSONObject options) {
        String path = stringForKeys(options, null, "path", "audioPath", "filePath");
        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("path is required");
        }

        File file = resolveLocalFilePath(path);
        if (file == null) {
            throw new IllegalArgumentException("audio path is invalid");
        }
        if (!file.exists()) {
            throw new IllegalArgumentException("audio file not found");
        }

        String name = file.getName().toLowerCase(Locale.ROOT);
        if (name.endsWith(".pcm")) {
            return new RecognitionFileSource(file, 0, resolveSampleRate(options));
        }
        if (name.endsWith(".wav")) {
            int sampleRate = readWavSampleRate(file, resolveSampleRate(options));
            return new RecognitionFileSource(file, 44, sampleRate);
        }

        throw new IllegalArgumentException("Android fileIdentify currently supports only pcm or wav files");
    }

    private File resolveLocalFilePath(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        if (path.startsWith("file://")) {
            String localPath = Uri.parse(path).getPath();
            return TextUtils.isEmpty(localPath) ? null : new File(localPath);
        }
        return new File(path);
    }

    /**
     * Reads the little-endian 32-bit value at bytes 24..27, where the canonical wav header keeps
     * the sample rate. Example: bytes 80 3E 00 00 give 16000. Only 8000 is kept and any other rate
     * becomes 16000; a header shorter than 28 bytes or an I/O error returns defaultValue.
     */
    private int readWavSampleRate(File file, int defaultValue) {
        try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file))) {
            byte[] header = new byte[28];
            int read = inputStream.read(header);
            if (read < 28) {
                return defaultValue;
            }

            int sampleRate = (header[24] & 0xFF)
                    | ((header[25] & 0xFF) << 8)
                    | ((header[26] & 0xFF) << 16)
                    | ((header[27] & 0xFF) << 24);
            return sampleRate == 8000 ? 8000 : DEFAULT_SAMPLE_RATE;
        } catch (IOException e) {
            return defaultValue;
        }
    }

    /**
     * skip may skip fewer bytes than asked, so it loops; it stops early at end of file instead of
     * spinning.
     */
    private void skipBytes(BufferedInputStream inputStream, int count) throws IOException {
        long remaining = count;
        while (remaining > 0) {
            long skipped = inputStream.skip(remaining);
            if (skipped <= 0) {
                break;
            }
            remaining -= skipped;
        }
    }

    /**
     * Example: a rate of 16000 gives "audio/L16;rate=16000".
     */
    private String currentAudioFormat() {
        return String.format(Locale.US, "audio/L16;rate=%d", currentSampleRate);
    }

    /**
     * Bytes in 40 ms of 16-bit mono audio: 16000 * 2 / 25 = 1280, and 8000 gives 640.
     */
    private static int resolveFrameBytes(int sampleRate) {
        return sampleRate * 2 / 25;
    }

    /**
     * Returns the first value that is non-null and non-empty after String.valueOf, so numbers are
     * accepted as text; otherwise defaultValue.
     */
    private String stringForKeys(JSONObject options, String defaultValue, String... keys) {
        if (options == null) {
            return defaultValue;
        }
        for (String key : keys) {
            Object value = options.get(key);
            if (value != null) {
                String text = String.valueOf(value);
                if (!TextUtils.isEmpty(text)) {
                    return text;
                }
            }
        }
        return defaultValue;
    }

    /**
     * Numbers are truncated by intValue and numeric strings are parsed; an unparseable string
     * moves on to the next key rather than returning the default at once.
     */
    private int intForKeys(JSONObject options, int defaultValue, String... keys) {
        if (options == null) {
            return defaultValue;
        }
        for (String key : keys) {
            Object value = options.get(key);
            if (value instanceof Number) {
                return ((Number) value).intValue();
            }
            if (value instanceof String && !TextUtils.isEmpty((String) value)) {
                try {
                    return Integer.parseInt((String) value);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return defaultValue;
    }

    /**
     * Accepts a Boolean, any number (non-zero is true) and the strings true, false, 1 and 0 in any
     * case; other values move on to the next key.
     */
    private boolean booleanForKeys(JSONObject options, boolean defaultValue, String... keys) {
        if (options == null) {
            return defaultValue;
        }
        for (String key : keys) {
            Object value = options.get(key);
            if (value instanceof Boolean) {
                return (Boolean) value;
            }
            if (value instanceof Number) {
                return ((Number) value).intValue() != 0;
            }
            if (value instanceof String) {
                String text = ((String) value).toLowerCase(Locale.ROOT);
                if ("true".equals(text) || "1".equals(text)) {
                    return true;
                }
                if ("false".equals(text) || "0".equals(text)) {
                    return false;
                }
            }
        }
        return defaultValue;
    }

    /**
     * Checks presence only, so a key holding null still counts; createBusinessPayload then sends
     * that flag with its default.
     */
    private boolean containsAnyKey(JSONObject options, String... keys) {
        if (options == null) {
            return false;
        }
        for (String key : keys) {
            if (options.containsKey(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Leaves the key out entirely when the value is null or empty.
     */
    private void putIfNotEmpty(JSONObject target, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            target.put(key, value);
        }
    }

    /**
     * Immutable description of a file to stream: where its audio starts and at what rate.
     */
    private static final class RecognitionFileSource {
        final File file;
        final int headerBytes;
        final int sampleRate;

        RecognitionFileSource(File file, int headerBytes, int sampleRate) {
            this.file = file;
            this.headerBytes = headerBytes;
            this.sampleRate = sampleRate;
        }
    }

    /**
     * Builds its view tree in code: a title, five fixed-height bars and a two-line subtitle. It
     * ignores back presses and outside taps, so only dismissSafely hides it. Its methods touch
     * views and must run on the main thread, which is why the module routes updates through
     * runOnMainThread.
     */
    private static final class SpeechHudDialog {
        private final AlertDialog dialog;
        private final TextView titleView;
        private final TextView subtitleView;
        private final View[] bars;

        SpeechHudDialog(Context context) {
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setGravity(Gravity.CENTER_HORIZONTAL);
            root.setPadding(dp(context, 18), dp(context, 16), dp(context, 18), dp(context, 16));
            root.setBackgroundColor(Color.parseColor("#D1000000"));

            titleView = new TextView(context);
            titleView.setTextColor(Color.WHITE);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            titleView.setGravity(Gravity.CENTER);
            titleView.setText("请开始说话");
            root.addView(titleView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));

            LinearLayout barsContainer = new LinearLayout(context);
            barsContainer.setOrientation(LinearLayout.HORIZONTAL);
            barsContainer.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams barsParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            barsParams.topMargin = dp(context, 22);
            barsParams.bottomMargin = dp(context, 18);
            root.addView(barsContainer, barsParams);

            // Heights rise towards the centre bar, but updateVolume lights bars from the left, not
            // by height.
            int[] heightsDp = new int[]{24, 34, 50, 34, 24};
            bars = new View[heightsDp.length];
            for (int i = 0; i < heightsDp.length; i++) {
                View bar = new View(context);
                LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                        dp(context, 12),
                        dp(context, heightsDp[i])
                );
                if (i > 0) {
                    barParams.leftMargin = dp(context, 10);
                }
                bar.setBackgroundColor(Color.parseColor("#40FFFFFF"));
                barsContainer.addView(bar, barParams);
                bars[i] = bar;
            }

            subtitleView = new TextView(context);
            subtitleView.setTextColor(Color.parseColor("#EBFFFFFF"));
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            subtitleView.setGravity(Gravity.CENTER);
            subtitleView.setMaxLines(2);
            root.addView(subtitleView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));

            dialog = new AlertDialog.Builder(context).setView(root).create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);

            Window window = dialog.getWindow();
            if (window != null) {
                // A dim amount of 0 leaves the page behind the dialog undimmed.
                window.setDimAmount(0F);
                window.setGravity(Gravity.CENTER);
            }

            // Starts with all bars unlit.
            updateVolume(0);
        }

        /**
         * Skips showing on a finishing or destroyed Activity, where a new window is not allowed,
         * and when the dialog is already showing.
         */
        void showSafely(Activity activity) {
            if (activity.isFinishing() || activity.isDestroyed() || dialog.isShowing()) {
                return;
            }
            dialog.show();
        }

        void dismissSafely() {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        void updateTitle(String title) {
            titleView.setText(TextUtils.isEmpty(title) ? "请开始说话" : title);
        }

        void updateSubtitle(String text) {
            subtitleView.setText(text == null ? "" : text);
        }

        /**
         * Maps 0..30 to 0..5 lit bars with round(volume / 6). Example: 13 gives 2, 3 gives 1
         * because round(0.5) rounds up, and 30 gives 5.
         */
        void updateVolume(int volume) {
            int activeBars = Math.min(5, Math.max(0, Math.round(volume / 6F)));
            for (int i = 0; i < bars.length; i++) {
                bars[i].setBackgroundColor(Color.parseColor(i < activeBars ? "#3BD178" : "#40FFFFFF"));
            }
        }

        /**
         * Converts dp to pixels for this display, rounding to the nearest pixel.
         */
        private static int dp(Context context, int value) {
            return Math.round(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    value,
                    context.getResources().getDisplayMetrics()
            ));
        }
    }
}
