// Stand-in for the page (index.html's script), the one part of the program that cannot run here: Robolectric's
// WebView runs no JavaScript. It starts the real app as Android would, then reads lines on standard input and sends
// each the way the page's shim does: `METHOD PATH [BODY]` through the TFFNative bridge for the shim's paths (a BODY of
// `@file` is sent as binary, in base64 pieces), everything else through the WebViewClient's loader, on a thread of
// its own as the WebView does (there a BODY is one request header, `Name: value`); `AUDIO play ID`, `AUDIO pause`,
// `AUDIO resume`, `AUDIO seek SECONDS` call the player, and wait for the state that shows it (or say that none did);
// `WAIT SECONDS` lets the app run that long; `INSETS` asks for the safe area; `PICK FILE...` names the files that the
// next picker returns (or the camera's picture; none named: the person backs out). It prints the status and the answer
// (the text, or for bytes their type, a blob's token, and length), and each script the app pushes to the page (the
// bridge's shim by its first line, player state, voice, export and upload events) as it comes, after "> ". While it
// waits, it keeps Robolectric's clock in step with real time and lets the system's stand-in (StandInSystem) answer what
// the app asked of it.
package com.lorronia.app;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class PageStandIn {
    static final String HOST = "https://appassets.androidplatform.net";
    static int saves;
    static final Pattern REPLY = Pattern.compile("^window\\.__tffReply(Blob)? && window\\.__tffReply(?:Blob)?\\((.*)\\)$", Pattern.DOTALL);
    static final String END = new String("");
    static final int AUDIO_WAIT = 20;
    /** the start (run) prints the pushes; the tests read them from StandInWebView */
    static boolean echo;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(PageStandIn.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The shim's ours(p) && !bytesRoute(p): the paths the page sends over the bridge. */
    static boolean bridged(String p) {
        return p.startsWith("/api/") || p.startsWith("/v1/") || p.equals("/account") || p.startsWith("/account/")
                || p.equals("/episodes") || p.startsWith("/episodes/") || p.equals("/tools") || p.equals("/prefs")
                || p.equals("/events") || p.equals("/fonts") || p.equals("/pick") || p.equals("/probe")
                || p.equals("/overlay") || p.equals("/photo/export") || p.equals("/reveal") || p.equals("/download")
                || p.equals("/stock/search") || p.startsWith("/project/") || p.equals("/export") || p.startsWith("/export/")
                || (p.startsWith("/record/") && !p.equals("/record/preview")) || p.startsWith("/voice/")
                || p.startsWith("/assistant/") || p.startsWith("/media/") || p.equals("/stock/pd") || p.startsWith("/stock/pd/")
                || p.equals("/photo/save") || p.equals("/photo/library") || p.startsWith("/fx/") || p.startsWith("/model3d/")
                || p.startsWith("/aimask/") || p.startsWith("/cutout/") || p.equals("/devices") || p.startsWith("/devices/")
                || p.equals("/rig") || p.startsWith("/rig/") || p.startsWith("/screenrec/") || p.equals("/usage")
                || p.startsWith("/usage/") || p.startsWith("/workspace/") || p.startsWith("/upload/") || p.equals("/proxy")
                || p.equals("/docs") || p.startsWith("/docs/") || p.startsWith("/code/");
    }

    @Test
    public void run() throws Exception {
        echo = true;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add(END);
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        int id = 0;
        for (String line; (line = lines.poll(20, TimeUnit.MILLISECONDS)) != END; ) {
            pump(activity);
            if (line == null || (line = line.trim()).isEmpty() || line.startsWith("#")) continue;
            String[] part = line.split(" ", 3);
            String method = part[0].toUpperCase(), url = part.length > 1 ? part[1] : "/", body = part.length > 2 ? part[2] : null;
            String path = url.split("\\?")[0];
            String answer;
            if (method.equals("AUDIO")) {
                JSONObject state = audio(activity, url, body);
                answer = state != null ? state.toString() : "no player state showed it in " + AUDIO_WAIT + " s";
            } else if (method.equals("WAIT")) {
                for (long end = System.currentTimeMillis() + (long) (Double.parseDouble(url) * 1000); System.currentTimeMillis() < end; Thread.sleep(5)) pump(activity);
                continue;
            } else if (method.equals("INSETS")) {
                answer = bridge(activity).insets();
            } else if (method.equals("PICK")) {
                List<File> files = new ArrayList<>();
                for (String name : line.substring(4).trim().split("\\s+")) if (!name.isEmpty()) files.add(new File(name));
                StandInSystem.picks = files;
                answer = files.isEmpty() ? "the person backs out of the next picker" : "the next picker returns " + files;
            } else {
                answer = bridged(path) ? bridge(activity, ++id, method, url, body) : load(activity, method, url, body);
            }
            System.out.println(answer);
            System.out.flush();
        }
    }

    public static MainActivity.TffNative bridge(MainActivity activity) {
        return (MainActivity.TffNative) shadowOf(activity.webView).getJavascriptInterface("TFFNative");
    }

    /** Runs what is due on the UI thread, one task at a time, the clock moved on before each by the real time since the
     *  last (at most a second), lets the system answer, and prints the scripts pushed to the page since. */
    public static void pump(MainActivity activity) throws Exception {
        StandInWebView web = (StandInWebView) Shadow.extract(activity.webView);
        ShadowPausedLooper main = (ShadowPausedLooper) Shadow.extract(Looper.getMainLooper());
        for (;;) {
            long now = System.nanoTime();
            ShadowSystemClock.advanceBy(Duration.ofNanos(web.pumped == 0 ? 0 : Math.min(1_000_000_000L, now - web.pumped)));
            web.pumped = now;
            if (main.isIdle()) break;
            main.runOneTask();
        }
        StandInSystem.answer(activity);
        for (String js; echo && web.read < web.scripts.size(); ) {
            js = web.scripts.get(web.read++);
            // a script of many lines (the bridge's shim) is shown by its first
            if (!REPLY.matcher(js).find() && !js.equals(web.pushed)) System.out.println("> " + (web.pushed = js).trim().split("\n")[0]);
        }
    }

    /** Calls the player (play ID, pause, resume, seek SECONDS) and waits for the state the page is sent that shows it. */
    public static JSONObject audio(MainActivity activity, String call, String argument) throws Exception {
        MainActivity.TffNative bridge = bridge(activity);
        switch (call) {
            case "play":
                bridge.audioPlay(Integer.parseInt(argument.trim()));
                return awaitAudio(activity, s -> s.optBoolean("playing") || s.optString("error").length() > 0);
            case "pause":
                bridge.audioPause();
                return awaitAudio(activity, s -> !s.optBoolean("playing"));
            case "resume":
                bridge.audioResume();
                return awaitAudio(activity, s -> s.optBoolean("playing"));
            default:
                double seconds = Double.parseDouble(argument.trim());
                bridge.audioSeek(seconds);
                return awaitAudio(activity, s -> Math.abs(s.optDouble("time") - Math.max(seconds, 0)) < 0.01);
        }
    }

    /** The first player state pushed from now on that passes the check, or null if none comes in AUDIO_WAIT seconds. */
    public static JSONObject awaitAudio(MainActivity activity, Predicate<JSONObject> check) throws Exception {
        StandInWebView web = (StandInWebView) Shadow.extract(activity.webView);
        int from = web.scripts.size();
        for (long deadline = System.currentTimeMillis() + AUDIO_WAIT * 1000; System.currentTimeMillis() < deadline; Thread.sleep(5)) {
            pump(activity);
            for (; from < web.scripts.size(); from++) {
                String js = web.scripts.get(from);
                if (!js.contains("__tffAudio(")) continue;
                JSONObject state = new JSONObject(new JSONArray("[" + js.substring(js.indexOf("__tffAudio(") + 11, js.lastIndexOf(')')) + "]").getString(0));
                if (check.test(state)) return state;
            }
        }
        return null;
    }

    /** Sends one request over TFFNative and waits for the app's reply script. */
    public static String bridge(MainActivity activity, int id, String method, String url, String body) throws Exception {
        StandInWebView web = (StandInWebView) Shadow.extract(activity.webView);
        MainActivity.TffNative bridge = bridge(activity);
        int from = web.scripts.size();
        if (body != null && body.startsWith("@")) {
            byte[] bytes = Files.readAllBytes(Paths.get(body.substring(1)));
            for (int off = 0; off < bytes.length; off += 3 * 262144) {
                int end = Math.min(bytes.length, off + 3 * 262144);
                bridge.bodyChunk(id, Base64.encodeToString(bytes, off, end - off, Base64.NO_WRAP));
            }
            bridge.requestBinary(id, method, url);
        } else {
            bridge.request(id, method, url, body);
        }
        for (long deadline = System.currentTimeMillis() + 120_000; System.currentTimeMillis() < deadline; Thread.sleep(5)) {
            pump(activity);
            for (; from < web.scripts.size(); from++) {
                Matcher m = REPLY.matcher(web.scripts.get(from));
                if (!m.find()) continue;
                JSONArray a = new JSONArray("[" + m.group(2) + "]");
                if (a.getInt(0) != id) continue;
                if (m.group(1) == null) return a.getInt(1) + " " + a.getString(2);
                JSONObject headers = new JSONObject(a.getString(3));
                WebResourceResponse r = intercept(activity, "GET", "/__tff/blob?token=" + Uri.encode(a.getString(2)), null);
                byte[] data = read(r.getData());
                return a.getInt(1) + " " + headers + " " + a.getString(2) + " " + data.length + " bytes" + keep(data, headers.optString("Content-Type"));
            }
        }
        return "no answer in 120 s";
    }

    /** Sends one request to the WebViewClient's loader, as the WebView does for <img>, <video> and links. */
    public static String load(MainActivity activity, String method, String url, String header) throws Exception {
        FutureTask<WebResourceResponse> loading = new FutureTask<>(() -> intercept(activity, method, url, header));
        new Thread(loading, "webview-loader").start();
        while (!loading.isDone()) {
            pump(activity);
            Thread.sleep(5);
        }
        WebResourceResponse r = loading.get();
        if (r == null) return "not intercepted (the network would answer)";
        byte[] data = r.getData() == null ? new byte[0] : read(r.getData());
        String type = r.getMimeType();
        boolean text = type != null && (type.contains("json") || type.startsWith("text/"));
        return r.getStatusCode() + " " + type + " " + (text ? new String(data, StandardCharsets.UTF_8) : data.length + " bytes" + keep(data, type));
    }

    /** With -Dpage.bytes=DIR, keeps an answer's bytes there, numbered, to be looked at; says where. */
    static String keep(byte[] data, String type) throws Exception {
        String dir = System.getProperty("page.bytes");
        if (dir == null || data.length == 0) return "";
        File file = new File(dir, ++saves + "." + (type == null || type.isEmpty() ? "bin" : type.substring(type.indexOf('/') + 1)));
        Files.write(file.toPath(), data);
        return " in " + file;
    }

    public static WebResourceResponse intercept(MainActivity activity, String method, String url, String header) {
        WebView webView = activity.webView;
        Map<String, String> headers = new HashMap<>();
        if (header != null && header.contains(":")) {
            headers.put(header.substring(0, header.indexOf(':')).trim(), header.substring(header.indexOf(':') + 1).trim());
        }
        Uri uri = Uri.parse(url.startsWith("/") ? HOST + url : url);
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
    }

    public static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }
}
