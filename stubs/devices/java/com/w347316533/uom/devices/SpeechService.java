/*
 * Stand-in for the iFlytek dictation service (wss://iat-api.xfyun.cn/v2/iat): a WebSocket server
 * over TLS on localhost that checks the signed handshake, collects the audio frames and hands the
 * audio to pocketsphinx (pocketsphinx_continuous, English), answering with the words it recognised.
 */
package com.w347316533.uom.devices;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class SpeechService implements Closeable {
    private static final Pattern AUTH_FIELD = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static HandshakeCertificates serverCertificates;

    private final String appId;
    private final String apiKey;
    private final String apiSecret;
    private final MockWebServer server = new MockWebServer();

    public SpeechService(String appId, String apiKey, String apiSecret) throws Exception {
        this.appId = appId;
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        server.useHttps(serverCertificates().sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String refusal = checkSignature(request);
                if (refusal != null) {
                    return new MockResponse().setResponseCode(HttpURLConnection.HTTP_UNAUTHORIZED).setBody("{\"message\":\"" + refusal + "\"}");
                }
                return new MockResponse().withWebSocketUpgrade(new Session());
            }
        });
        server.start(InetAddress.getByName("localhost"), 0);
    }

    /** "localhost:PORT", the host the calls pass. */
    public String host() {
        return "localhost:" + server.getPort();
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    /**
     * One localhost certificate per JVM, written to a PKCS12 trust store named by
     * javax.net.ssl.trustStore, so clients built afterwards with the platform's trust trust it.
     */
    public static synchronized HandshakeCertificates serverCertificates() throws Exception {
        if (serverCertificates == null) {
            HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
            KeyStore trustStore = KeyStore.getInstance("PKCS12");
            trustStore.load(null, null);
            trustStore.setCertificateEntry("localhost", certificate.certificate());
            File file = File.createTempFile("localhost-trust", ".p12");
            file.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(file)) {
                trustStore.store(out, "changeit".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            serverCertificates = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        }
        return serverCertificates;
    }

    /** Returns why the handshake is refused, or null when host, date and request line are signed with the secret. */
    private String checkSignature(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String authorization = url.queryParameter("authorization");
        String date = url.queryParameter("date");
        String host = url.queryParameter("host");
        if (authorization == null || date == null || host == null) {
            return "authorization, date and host are required";
        }
        if (!host.equals(request.getHeader("Host"))) {
            return "host does not match";
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            if (Math.abs(System.currentTimeMillis() - format.parse(date).getTime()) > 300_000L) {
                return "date is out of range";
            }
            String fields = new String(Base64.getDecoder().decode(authorization), StandardCharsets.UTF_8);
            String key = null;
            String signature = null;
            Matcher matcher = AUTH_FIELD.matcher(fields);
            while (matcher.find()) {
                if ("api_key".equals(matcher.group(1))) {
                    key = matcher.group(2);
                } else if ("signature".equals(matcher.group(1))) {
                    signature = matcher.group(2);
                }
            }
            if (!apiKey.equals(key)) {
                return "invalid api_key";
            }
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(apiSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String origin = "host: " + host + "\ndate: " + date + "\n" + request.getMethod() + " " + url.encodedPath() + " HTTP/1.1";
            byte[] expected = mac.doFinal(origin.getBytes(StandardCharsets.UTF_8));
            if (signature == null || !MessageDigest.isEqual(expected, Base64.getDecoder().decode(signature))) {
                return "HMAC signature does not match";
            }
            return null;
        } catch (Exception e) {
            return "bad authorization: " + e.getMessage();
        }
    }

    /** One dictation: frames of status 0, 1 and 2; the answer comes after the status 2 frame. */
    private final class Session extends WebSocketListener {
        private final ByteArrayOutputStream audio = new ByteArrayOutputStream();
        private final String sid = "iat" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        private boolean started;

        @Override
        public void onMessage(WebSocket socket, String text) {
            JSONObject frame = JSON.parseObject(text);
            JSONObject data = frame.getJSONObject("data");
            if (!started) {
                JSONObject common = frame.getJSONObject("common");
                if (data == null || data.getIntValue("status") != 0 || common == null || frame.getJSONObject("business") == null) {
                    fail(socket, 10165, "the first frame must be status 0 with common and business");
                    return;
                }
                if (!appId.equals(common.getString("app_id"))) {
                    fail(socket, 10105, "invalid app_id");
                    return;
                }
                started = true;
            }
            byte[] chunk = Base64.getDecoder().decode(data.getString("audio"));
            audio.write(chunk, 0, chunk.length);
            // Nothing is answered here until the status 2 frame arrives, whereas the iFlytek
            // service can return partial results while audio is still coming in.
            if (data.getIntValue("status") != 2) {
                return;
            }
            int rate = Integer.parseInt(data.getString("format").replaceAll(".*rate=", ""));
            try {
                String[] words = recognise(audio.toByteArray(), rate).split("\\s+");
                JSONArray ws = new JSONArray();
                for (int i = 0; i < words.length; i++) {
                    if (words[i].isEmpty()) {
                        continue;
                    }
                    JSONObject candidate = new JSONObject();
                    candidate.put("w", (ws.isEmpty() ? "" : " ") + words[i]);
                    candidate.put("sc", 0);
                    JSONObject word = new JSONObject();
                    word.put("bg", 0);
                    word.put("cw", new JSONArray().fluentAdd(candidate));
                    ws.add(word);
                }
                JSONObject result = new JSONObject();
                result.put("sn", 1);
                result.put("ls", true);
                result.put("ws", ws);
                JSONObject answerData = new JSONObject();
                answerData.put("status", 2);
                answerData.put("result", result);
                JSONObject answer = new JSONObject();
                answer.put("code", 0);
                answer.put("message", "success");
                answer.put("sid", sid);
                answer.put("data", answerData);
                socket.send(answer.toJSONString());
                socket.close(1000, null);
            } catch (Exception e) {
                fail(socket, 10700, "engine error: " + e.getMessage());
            }
        }

        private void fail(WebSocket socket, int code, String message) {
            JSONObject answer = new JSONObject();
            answer.put("code", code);
            answer.put("message", message);
            answer.put("sid", sid);
            socket.send(answer.toJSONString());
            socket.close(1000, null);
        }
    }

    /** Writes the 16-bit mono pcm as a wav at its rate and returns pocketsphinx's hypothesis. */
    private static String recognise(byte[] pcm, int rate) throws Exception {
        File wav = File.createTempFile("speech", ".wav");
        File wav16 = new File(wav.getPath().replace(".wav", "-16k.wav"));
        try {
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(wav))) {
                out.writeBytes("RIFF");
                out.writeInt(Integer.reverseBytes(36 + pcm.length));
                out.writeBytes("WAVEfmt ");
                out.writeInt(Integer.reverseBytes(16));
                out.writeShort(Short.reverseBytes((short) 1));
                out.writeShort(Short.reverseBytes((short) 1));
                out.writeInt(Integer.reverseBytes(rate));
                out.writeInt(Integer.reverseBytes(rate * 2));
                out.writeShort(Short.reverseBytes((short) 2));
                out.writeShort(Short.reverseBytes((short) 16));
                out.writeBytes("data");
                out.writeInt(Integer.reverseBytes(pcm.length));
                out.write(pcm);
            }
            // The en-us model is for 16 kHz audio, so other rates are resampled first.
            if (rate != 16000) {
                run("sox", wav.getPath(), "-r", "16000", wav16.getPath());
            }
            return run("pocketsphinx_continuous", "-infile", (rate != 16000 ? wav16 : wav).getPath()).trim();
        } finally {
            wav.delete();
            wav16.delete();
        }
    }

    private static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException(command[0] + " exited with " + process.exitValue());
        }
        return out;
    }
}
