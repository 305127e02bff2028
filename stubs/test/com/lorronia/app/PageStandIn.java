// Stand-in for the page (index.html's script), the one part of the program that cannot run here: Robolectric's
// WebView runs no JavaScript. It starts the real app as Android would, then reads lines `METHOD PATH [BODY]` on
// standard input and sends each the way the page's shim does: the shim's paths through the TFFNative bridge
// (a BODY of `@file` is sent as binary, in base64 pieces), everything else through the WebViewClient's loader
// (there a BODY is one request header, `Name: value`). It prints the status and the answer: the text, or for
// bytes their type and length.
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
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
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
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PageStandIn {
    static final String HOST = "https://appassets.androidplatform.net";
    static int saves;
    static final Pattern REPLY = Pattern.compile("__tffReply(Blob)?\\((.*)\\)\\s*;?\\s*$", Pattern.DOTALL);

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
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        int id = 0;
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] part = line.split(" ", 3);
            String method = part[0].toUpperCase(), url = part.length > 1 ? part[1] : "/", body = part.length > 2 ? part[2] : null;
            String path = url.split("\\?")[0];
            System.out.println(bridged(path) ? bridge(activity, ++id, method, url, body) : load(activity, method, url, body));
            System.out.flush();
        }
    }

    /** Sends one request over TFFNative and waits for the app's reply script on the main thread. */
    public static String bridge(MainActivity activity, int id, String method, String url, String body) throws Exception {
        ShadowWebView web = shadowOf(activity.webView);
        MainActivity.TffNative bridge = (MainActivity.TffNative) web.getJavascriptInterface("TFFNative");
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
        long deadline = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < deadline) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
                continue;
            }
            shadowOf(Looper.getMainLooper()).runOneTask();
            String js = web.getLastEvaluatedJavascript();
            Matcher m = js == null ? null : REPLY.matcher(js);
            if (m == null || !m.find()) continue;
            JSONArray a = new JSONArray("[" + m.group(2) + "]");
            if (a.getInt(0) != id) continue;
            if (m.group(1) == null) return a.getInt(1) + " " + a.getString(2);
            JSONObject headers = new JSONObject(a.getString(3));
            WebResourceResponse r = intercept(activity, "GET", "/__tff/blob?token=" + Uri.encode(a.getString(2)), null);
            return a.getInt(1) + " " + headers + " " + read(r.getData()).length + " bytes";
        }
        return "no answer in 120 s";
    }

    /** Sends one request to the WebViewClient's loader, as the WebView does for <img>, <video> and links. */
    public static String load(MainActivity activity, String method, String url, String header) throws Exception {
        WebResourceResponse r = intercept(activity, method, url, header);
        if (r == null) return "not intercepted (the network would answer)";
        byte[] data = r.getData() == null ? new byte[0] : read(r.getData());
        String type = r.getMimeType();
        boolean text = type != null && (type.contains("json") || type.startsWith("text/"));
        String dir = System.getProperty("page.bytes"), saved = "";
        if (!text && dir != null && data.length > 0) {
            // -Dpage.bytes=DIR keeps each answer's bytes there, numbered, to be looked at
            java.io.File file = new java.io.File(dir, ++saves + "." + (type == null ? "bin" : type.substring(type.indexOf('/') + 1)));
            Files.write(file.toPath(), data);
            saved = " in " + file;
        }
        return r.getStatusCode() + " " + type + " " + (text ? new String(data, StandardCharsets.UTF_8) : data.length + " bytes" + saved);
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
