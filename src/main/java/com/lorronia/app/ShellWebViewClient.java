/*
 * Intercepts the WebView's traffic for the app's bundled host and answers it natively.
 * shouldInterceptRequest checks the host and then tries its branches in a fixed order: a one-time
 * byte blob fetched by token, workspace parts by hash, the favicon, media streams and cached
 * pictures, the camera preview still, Code-tab preview pages, the JSON routes sent to
 * activity.endpoints, and finally the bundled assets. A request that matches none of them gets
 * null, and the WebView loads it itself. The SHIM script, run as each page starts, sends the
 * page's fetch and XHR calls for the same JSON routes over the TFFNative bridge, because request
 * bodies never reach shouldInterceptRequest. It reads byte answers back through the blob route.
 * Navigation off the app's host goes to the browser, and the activity's started flag limits the
 * index-page fallback to a failed first main-frame load.
 */
package com.lorronia.app;

import regex.FrameRegex;

import app.http.HttpBody;

import storage.AppPaths;

import app.compat.ApiRouter;
import app.compat.MediaUtils;
import androidx.webkit.WebViewFeature;
import app.compat.FileResponses;
import app.compat.ImageFileUtils;
import app.compat.MathUtils;
import app.compat.ProxyRoutes;
import app.compat.QueryParams;
import app.compat.Registrar;

import app.regex.DoubleParser;
import kotlin.text.Charsets;
import app.regex.IntParser;
import text.RegexMatch;
import app.regex.StringUtils;

import app.dispatch.FilmstripSource;

import waveform.WaveformRenderer;

import android.Manifest;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import app.api.ApiHandler;
import app.api.FilmstripWriter;
import app.api.EncodedFileWriter;
import app.api.WorkspaceApi;

import app.export.BlobRegistry;
import app.export.DataBlob;
import app.export.GoServerHolder;
import app.export.HttpResponse;

import assets.AssetLoader;
import assets.AssetRoute;
import assets.AssetRouteHandler;
import app.camera.RecordApi;
import app.cutout.CutoutRouter;
import helpers.AssetOpener;
import app.tasks.CameraStillTask;
import app.analysis.TrackerEndpoints;

import kotlin.Pair;
import collections.EmptyMaps;
import maps.HeaderMaps;

// The request plane. shouldInterceptRequest answers the app's own routes natively and hands
// everything else on the app's host to the asset loader.
public final class ShellWebViewClient extends WebViewClient {
    /**
     * The owning activity. Every intercepted request reads its endpoints and assetLoader without a
     * null check, and onReceivedError reads and sets its started flag, so these fields must be in
     * place before the WebView loads its first URL.
     */
    public final MainActivity activity;

    /**
     * Only stores the activity; no other state is created, so one client can serve the WebView for
     * the activity's whole life.
     */
    public ShellWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Without document-start scripts the bridge shim is injected here, as the page starts.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // The result callback is null because the shim returns nothing useful. If the shim
            // runs a second time on a page, it re-applies the classes and insets but returns at
            // its __tffReply check before it wraps fetch and XMLHttpRequest again, so the calls
            // are never double-wrapped.
            view.evaluateJavascript(SHIM, null);
        }
    }

    /** The bridge shim; MainActivity adds it as a document-start script where those are supported. */
    public static final String SHIM =
                "\n" +
                        "(function () {\n" +
                        "  if (!window.TFFNative) return;\n" +
                        "\n" +
                        "  /* The shell's own class and the four safe-area properties, set before the first paint. The\n" +
                        "     shared stylesheet keys every inset off `--ff-sa-*` with env() as the fallback — Android's\n" +
                        "     WebView reports env(safe-area-inset-*) as the display cutout only, never the status bar or the\n" +
                        "     gesture bar, so the shell measures the window and writes the real numbers. */\n" +
                        "  document.documentElement.classList.add('ff-native');\n" +
                        "  /* (1.314, R15-AMATTE) which phone shell: the Upload tab is drawn where the shell answers /upload/* (edition.ts) */\n" +
                        "  document.documentElement.classList.add('ff-native-android');\n" +
                        "  /* (1.316, R18-PHONE) this shell answers /proxy itself (GoExport: the built-in FFmpeg makes an H.264 edit proxy of what the\n" +
                        "     WebView cannot play): the page asks for proxies (core.ts hasProxyRoute) */\n" +
                        "  document.documentElement.classList.add('ff-go-proxy');\n" +
                        "  window.__applySafeArea = function (json) {\n" +
                        "    var i; try { i = JSON.parse(json); } catch (e) { return; }\n" +
                        "    var r = document.documentElement.style;\n" +
                        "    r.setProperty('--ff-sa-top', i.top + 'px');\n" +
                        "    r.setProperty('--ff-sa-right', i.right + 'px');\n" +
                        "    r.setProperty('--ff-sa-bottom', i.bottom + 'px');\n" +
                        "    r.setProperty('--ff-sa-left', i.left + 'px');\n" +
                        "  };\n" +
                        "  try { window.__applySafeArea(window.TFFNative.insets()); } catch (e) { }\n" +
                        "\n" +
                        "  if (window.__tffReply) return;\n" +
                        "  var origFetch = window.fetch.bind(window);\n" +
                        "  var seq = 0, pending = {};\n" +
                        "\n" +
                        "  window.__tffReply = function (id, status, body) {\n" +
                        "    var resolve = pending[id];\n" +
                        "    if (!resolve) return;\n" +
                        "    delete pending[id];\n" +
                        "    resolve(new Response(body, {\n" +
                        "      status: status,\n" +
                        "      headers: { 'Content-Type': 'application/json; charset=utf-8' }\n" +
                        "    }));\n" +
                        "  };\n" +
                        "\n" +
                        "  /* (1.314, R15) A BYTE answer (/aimask/still's mask: w*h raw bytes and X-Aimask-* headers, as the desktop sends them).\n" +
                        "     The bridge carries strings, so the shell keeps the bytes and hands over a token; they are read with a plain GET\n" +
                        "     the shell's loader answers, and the page gets the desktop's Response: the bytes and the headers. */\n" +
                        "  window.__tffReplyBlob = function (id, status, token, headers) {\n" +
                        "    var resolve = pending[id];\n" +
                        "    if (!resolve) return;\n" +
                        "    delete pending[id];\n" +
                        "    var h = {};\n" +
                        "    try { h = JSON.parse(headers) || {}; } catch (e) { }\n" +
                        "    origFetch('/__tff/blob?token=' + encodeURIComponent(token)).then(function (r) { return r.arrayBuffer(); }).then(function (buf) {\n" +
                        "      resolve(new Response(buf, { status: status, headers: h }));\n" +
                        "    }, function () {\n" +
                        "      resolve(new Response(JSON.stringify({ error: 'the answer could not be read' }),\n" +
                        "        { status: 502, headers: { 'Content-Type': 'application/json; charset=utf-8' } }));\n" +
                        "    });\n" +
                        "  };\n" +
                        "\n" +
                        "  /* Which paths the shim answers instead of the network.\n" +
                        "     The four BYTE routes — /file, /thumb, /filmstrip, /waveform — are deliberately NOT here. They\n" +
                        "     are loaded by <video>, <img> and the canvas, not by fetch, and they are answered on the\n" +
                        "     WebView's own loader thread so the bytes stream instead of crossing the JS bridge as a string.\n" +
                        "     Everything else the editor asks for has a JSON answer and a POST body, and a POST body is\n" +
                        "     exactly what shouldInterceptRequest cannot see — which is why they belong here. */\n" +
                        "  function ours(p) {\n" +
                        "    return p.indexOf('/api/') === 0 || p.indexOf('/v1/') === 0 ||\n" +
                        "           p === '/account' || p.indexOf('/account/') === 0 ||\n" +
                        "           p === '/episodes' || p.indexOf('/episodes/') === 0 ||\n" +
                        "           p === '/tools' || p === '/prefs' || p === '/events' || p === '/fonts' ||\n" +
                        "           p === '/pick' || p === '/probe' || p === '/overlay' || p === '/photo/export' ||\n" +
                        "           p === '/reveal' || p === '/download' || p === '/stock/search' ||\n" +
                        "           p.indexOf('/project/') === 0 || p === '/export' || p.indexOf('/export/') === 0 ||\n" +
                        "           p.indexOf('/record/') === 0 ||\n" +
                        "           /* the voice assistant: POSTs with bodies (/voice/start, /assistant/chat, …) */\n" +
                        "           p.indexOf('/voice/') === 0 || p.indexOf('/assistant/') === 0 ||\n" +
                        "           p.indexOf('/media/') === 0 || p === '/stock/pd' || p.indexOf('/stock/pd/') === 0 ||\n" +
                        "           /* the Photo tab's Save: a binary body, sent in pieces (see sendBinary) */\n" +
                        "           p === '/photo/save' || p === '/photo/library' ||\n" +
                        "           /* (1.314, R15) 3D Motion Tracking on the phone (TrackEndpoints) and the subject cut-outs (CutoutEndpoints:\n" +
                        "              /aimask/still takes the picture's pixels as a binary body and answers bytes) */\n" +
                        "           p.indexOf('/fx/') === 0 || p.indexOf('/model3d/') === 0 || p.indexOf('/aimask/') === 0 ||\n" +
                        "           p.indexOf('/cutout/') === 0 ||\n" +
                        "           /* (1.314, R15) desktop features the page polls everywhere — answered \"not on this phone\" without a network\n" +
                        "              error (AppEndpoints.desktopOnly) */\n" +
                        "           p === '/devices' || p.indexOf('/devices/') === 0 || p === '/rig' || p.indexOf('/rig/') === 0 ||\n" +
                        "           p.indexOf('/screenrec/') === 0 || p === '/usage' || p.indexOf('/usage/') === 0 ||\n" +
                        "           /* (1.314, R15-ANDROID) one project = every tab: the parts store (raw bytes in, bytes out) and the Upload drafts */\n" +
                        "           p.indexOf('/workspace/') === 0 || p.indexOf('/upload/') === 0 ||\n" +
                        "           /* (1.315, R17-PEXPORT) edit proxies made by the built-in FFmpeg (GoExport), and the Docs tab's documents\n" +
                        "              (the desktop's own Go, GoServer) */\n" +
                        "           p === '/proxy' || p === '/docs' || p.indexOf('/docs/') === 0 ||\n" +
                        "           /* (R25-CODE) the Code tab (the desktop's own Go, GoServer): its projects, files, check, the document's media */\n" +
                        "           p.indexOf('/code/') === 0;\n" +
                        "  }\n" +
                        "\n" +
                        "  /* /record/preview is an image. A fetch() of it goes to the network stack like an <img> does,\n" +
                        "     where the shell answers with the JPEG bytes. */\n" +
                        "  function bytesRoute(p) { return p === '/record/preview'; }\n" +
                        "\n" +
                        "  /* BINARY BODIES. The bridge takes strings, so bytes cross it base64-coded, 3 * 2^18 raw bytes\n" +
                        "     at a time — a whole number of 3-byte groups, so each piece is valid base64 by itself and no\n" +
                        "     string ever holds the whole picture. String.fromCharCode is fed 32 K at a time because its\n" +
                        "     argument list is the call stack. */\n" +
                        "  function sendBinary(id, method, url, bytes) {\n" +
                        "    var STEP = 3 * 262144, SUB = 0x8000;\n" +
                        "    for (var off = 0; off < bytes.length; off += STEP) {\n" +
                        "      var end = Math.min(bytes.length, off + STEP), s = '';\n" +
                        "      for (var i = off; i < end; i += SUB) {\n" +
                        "        s += String.fromCharCode.apply(null, bytes.subarray(i, Math.min(end, i + SUB)));\n" +
                        "      }\n" +
                        "      window.TFFNative.bodyChunk(id, btoa(s));\n" +
                        "    }\n" +
                        "    window.TFFNative.requestBinary(id, method, url);\n" +
                        "  }\n" +
                        "  function asBytes(body) {\n" +
                        "    if (body instanceof ArrayBuffer) return Promise.resolve(new Uint8Array(body));\n" +
                        "    if (ArrayBuffer.isView(body)) {\n" +
                        "      return Promise.resolve(new Uint8Array(body.buffer, body.byteOffset, body.byteLength));\n" +
                        "    }\n" +
                        "    if (typeof Blob !== 'undefined' && body instanceof Blob) {\n" +
                        "      return body.arrayBuffer().then(function (b) { return new Uint8Array(b); });\n" +
                        "    }\n" +
                        "    return null;\n" +
                        "  }\n" +
                        "\n" +
                        "  window.fetch = function (input, init) {\n" +
                        "    var url = (typeof input === 'string') ? input : (input && input.url) || '';\n" +
                        "    var method = ((init && init.method) || (input && input.method) || 'GET').toUpperCase();\n" +
                        "    var body = (init && typeof init.body === 'string') ? init.body : null;\n" +
                        "    var path = url.replace(/^[a-z]+:\\/\\/[^\\/]+/i, '').split('?')[0];\n" +
                        "    if (ours(path) && !bytesRoute(path)) {\n" +
                        "      var id = ++seq;\n" +
                        "      var binary = init && init.body != null && typeof init.body !== 'string' ? asBytes(init.body) : null;\n" +
                        "      return new Promise(function (resolve) {\n" +
                        "        pending[id] = resolve;\n" +
                        "        if (binary) {\n" +
                        "          binary.then(function (bytes) { sendBinary(id, method, url, bytes); }, function () {\n" +
                        "            window.__tffReply(id, 400, JSON.stringify({ error: 'the picture could not be read' }));\n" +
                        "          });\n" +
                        "        } else {\n" +
                        "          window.TFFNative.request(id, method, url, body);\n" +
                        "        }\n" +
                        "      });\n" +
                        "    }\n" +
                        "    return origFetch(input, init);\n" +
                        "  };\n" +
                        "\n" +
                        "  /* XMLHttpRequest. Since 10-12 the page sends every call that carries a body through an XHR rather\n" +
                        "     than fetch (core.ts longRequest: WebKit gives up on a fetch after 60 s). An XHR is exactly as\n" +
                        "     blind to the shell as a fetch: shouldInterceptRequest never sees its body. So a request to one of\n" +
                        "     OUR paths is answered through the same native bridge as fetch (the shimmed window.fetch above),\n" +
                        "     and the XHR object the page holds is told the result the way a real one would be. Everything\n" +
                        "     else is left to the browser untouched. It is a real XHR with open/send/abort replaced on that\n" +
                        "     instance, so instanceof, events and every other property keep working. */\n" +
                        "  var RealXHR = window.XMLHttpRequest;\n" +
                        "  window.XMLHttpRequest = function () {\n" +
                        "    var x = new RealXHR();\n" +
                        "    var native = false, method = 'GET', url = '', headers = {}, aborted = false, finished = false;\n" +
                        "    var out = { status: 0, statusText: '', text: '' };\n" +
                        "    var realOpen = x.open, realSend = x.send, realSet = x.setRequestHeader, realAbort = x.abort;\n" +
                        "    function def(name, get) {\n" +
                        "      try { Object.defineProperty(x, name, { configurable: true, get: get }); } catch (e) { }\n" +
                        "    }\n" +
                        "    x.open = function (m, u, async) {\n" +
                        "      var path = String(u).replace(/^[a-z]+:\\/\\/[^\\/]+/i, '').split('?')[0];\n" +
                        "      native = async !== false && ours(path) && !bytesRoute(path);\n" +
                        "      if (!native) return realOpen.apply(x, arguments);\n" +
                        "      method = String(m || 'GET').toUpperCase();\n" +
                        "      url = String(u);\n" +
                        "      headers = {};\n" +
                        "      aborted = false;\n" +
                        "      finished = false;\n" +
                        "      out = { status: 0, statusText: '', text: '' };\n" +
                        "      def('status', function () { return out.status; });\n" +
                        "      def('statusText', function () { return out.statusText; });\n" +
                        "      def('responseText', function () { return out.text; });\n" +
                        "      def('response', function () { return out.text; });\n" +
                        "      def('readyState', function () { return finished ? 4 : 1; });\n" +
                        "      x.getAllResponseHeaders = function () { return 'content-type: application/json; charset=utf-8\\r\\n'; };\n" +
                        "      x.getResponseHeader = function (n) {\n" +
                        "        return /^content-type$/i.test(n) ? 'application/json; charset=utf-8' : null;\n" +
                        "      };\n" +
                        "    };\n" +
                        "    x.setRequestHeader = function (k, v) {\n" +
                        "      if (!native) return realSet.apply(x, arguments);\n" +
                        "      headers[k] = v;\n" +
                        "    };\n" +
                        "    x.send = function (body) {\n" +
                        "      if (!native) return realSend.apply(x, arguments);\n" +
                        "      var init = { method: method, headers: headers };\n" +
                        "      if (body != null) init.body = body;\n" +
                        "      window.fetch(url, init).then(function (r) {\n" +
                        "        return r.text().then(function (t) { return { s: r.status, t: t }; });\n" +
                        "      }).then(function (o) {\n" +
                        "        if (aborted) return;\n" +
                        "        out = { status: o.s, statusText: o.s < 400 ? 'OK' : 'Error', text: o.t };\n" +
                        "        finished = true;\n" +
                        "        x.dispatchEvent(new ProgressEvent('load'));\n" +
                        "      }, function () {\n" +
                        "        if (aborted) return;\n" +
                        "        finished = true;\n" +
                        "        x.dispatchEvent(new ProgressEvent('error'));\n" +
                        "      });\n" +
                        "    };\n" +
                        "    x.abort = function () {\n" +
                        "      if (!native) return realAbort.apply(x, arguments);\n" +
                        "      if (finished || aborted) return;\n" +
                        "      aborted = true;\n" +
                        "      x.dispatchEvent(new ProgressEvent('abort'));\n" +
                        "    };\n" +
                        "    return x;\n" +
                        "  };\n" +
                        "  window.XMLHttpRequest.prototype = RealXHR.prototype;\n" +
                        "  ['UNSENT', 'OPENED', 'HEADERS_RECEIVED', 'LOADING', 'DONE'].forEach(function (k, i) {\n" +
                        "    window.XMLHttpRequest[k] = i;\n" +
                        "  });\n" +
                        "})();\n" +
                        ""
                ;

    /**
     * Called for any failed load, subresources included. Every failure is logged with its code and
     * description, but only a main-frame failure can trigger the fallback below.
     */
    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        Log.e("TFFWeb", "load failed " + request.getUrl() + ": " + error.getErrorCode() + " " + error.getDescription());
        // a failed main-frame load falls back to the bundled index page, once
        if (request.isForMainFrame() && !activity.started) {
            // started is set before loadUrl. If the bundled index page also fails, the next
            // main-frame error sees started as true and only logs, so there is no reload loop.
            activity.started = true;
            view.loadUrl("https://appassets.androidplatform.net/index.html");
        }
    }

    @Override
    public final void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        // HTTP error statuses are only logged with their URL. Nothing is retried or replaced, so
        // whatever the response carried stays as it is.
        Log.w("TFFWeb", "http " + response.getStatusCode() + " for " + request.getUrl());
    }

    /**
     * Runs on the WebView's loader thread, not the UI thread, so the blocking reads and waits
     * below do not freeze the UI. Each branch returns its own response, and null means the WebView
     * fetches the URL itself. The order matters: the exact byte routes and special paths are
     * tested before the broad JSON route list, so a path that both could claim is answered as
     * bytes.
     */
    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Any throwable from a branch, checked or not, leaves through sneakyThrow. It is not
        // turned into an error response, except in the media branch, which catches its own
        // exceptions.
        try {
            Uri url = request.getUrl();
            // Any other host, including real network URLs, returns null here and is loaded by the
            // WebView untouched.
            if (!"appassets.androidplatform.net".equals(url.getHost())) return null;
            String path = url.getPath();
            // A URL with no path component is also left to the WebView.
            if (path == null) return null;

            // A byte answer staged for the WebView's own loader, keyed by token and handed out once.
            if (path.equals("/__tff/blob")) {
                String token = url.getQueryParameter("token");
                // remove rather than get makes each token single-use. The first read takes the
                // staged bytes away, and any later read of the same token finds nothing and gets
                // the 404 "gone" body.
                DataBlob staged = (DataBlob) BlobRegistry.entries.remove(token != null ? token : "");
                // no-store on both answers makes a repeat request for the same token URL reach
                // this code again rather than a cached copy. A repeat therefore honestly answers
                // 404 once the blob is gone.
                String cacheControl = "no-store";
                // A found blob is sent with its own MIME type and a null charset, so the bytes
                // pass through unchanged. Only that answer carries the app origin as
                // Access-Control-Allow-Origin.
                return staged == null
                        ? new WebResourceResponse("application/json", "utf-8", 404, "Not Found", HeaderMaps.single(new Pair("Cache-Control", cacheControl)),
                        new ByteArrayInputStream("{\"error\":\"gone\"}".getBytes(Charsets.UTF_8)))
                        : new WebResourceResponse(staged.mime, null, 200, "OK", HeaderMaps.of(new Pair("Cache-Control", cacheControl),
                        new Pair("Access-Control-Allow-Origin", "https://appassets.androidplatform.net")),
                        new ByteArrayInputStream(staged.data));
            }

            // A single empty header map, shared by the error bodies and the favicon answer below.
            EmptyMaps noHeaders = EmptyMaps.INSTANCE;

            // The workspace parts: raw bytes of a stored part, found by its hash.
            if (path.equals("/workspace/part") && "GET".equalsIgnoreCase(request.getMethod())) {
                // The parts store belongs to the media service, which is cast to ApiHandler. If
                // another type were there, the ClassCastException would be rethrown to the WebView
                // through sneakyThrow.
                WorkspaceApi parts = ((ApiHandler) activity.endpoints.mediaService).workspace;
                String query = url.getEncodedQuery();
                if (query == null) query = "";
                // h is lowercased before the format check, so a hash sent in upper-case hex passes
                // the same way as its lower-case form. Anything that fails the check is a 400
                // before any disk access.
                String hash = QueryParams.getQueryParam(query, "h").toLowerCase(Locale.ROOT);
                HttpBody body;
                if (!ImageFileUtils.isSha256Hex(hash)) {
                    body = new HttpBody(400, "Error", "text/plain", new ByteArrayInputStream("not a part".getBytes(Charsets.UTF_8)), noHeaders);
                } else {
                    File file = parts.findPartFile(query);
                    if (file == null) {
                        body = new HttpBody(404, "Error", "text/plain", new ByteArrayInputStream("that part is not here".getBytes(Charsets.UTF_8)), noHeaders);
                    } else {
                        // the first bytes tell the type
                        byte[] head = new byte[12];
                        int read;
                        // The probe stream is closed by try-with-resources before a fresh stream
                        // is opened for the body. The body therefore starts again at byte 0 and
                        // includes the header bytes.
                        try (FileInputStream in = new FileInputStream(file)) {
                            read = in.read(head);
                        }
                        // read is -1 for an empty file, and Math.max(0, read) turns that into a
                        // zero-length copy. A short file gives only what was read: a 5-byte part
                        // yields a 5-byte head for type detection, not 12 bytes with trailing
                        // zeros.
                        String mime = ImageFileUtils.detectImageMimeType(Arrays.copyOf(head, Math.max(0, read)));
                        // The body stream is handed to the WebView, which reads it. Content-Length
                        // comes from file.length(). The year-long immutable caching matches how
                        // parts are found, by a hash of their content, so the same h always names
                        // the same bytes.
                        body = new HttpBody(200, "OK", mime, new FileInputStream(file), HeaderMaps.of(
                                new Pair("Cache-Control", "private, max-age=31536000, immutable"),
                                new Pair("Content-Length", String.valueOf(file.length()))));
                    }
                }
                // The HttpBody's own headers are kept, and the app origin is added as
                // Access-Control-Allow-Origin so the page can read the bytes from script.
                return new WebResourceResponse(body.mimeType, null, body.status, body.reason,
                        HeaderMaps.plus(body.headers, HeaderMaps.single(new Pair("Access-Control-Allow-Origin", "https://appassets.androidplatform.net"))), body.stream);
            }

            // No icon: an empty 204.
            if (path.equals("/favicon.ico")) {
                // The icon request is answered here with an empty 204, so it never goes on to the
                // JSON route test or the asset loader.
                return new WebResourceResponse("image/x-icon", null, 204, "No Content",
                        noHeaders, new ByteArrayInputStream(new byte[0]));
            }

            // MEDIA ROUTES: /file /thumb /frame /filmstrip /waveform, streamed on the loader thread;
            // pictures are cached on disk under a key made of their parameters.
            if (ApiHandler.MEDIA_PATHS.contains(path)) {
                // These routes answer on the loader thread so the bytes stream straight to
                // <video>, <img> and the canvas instead of crossing the bridge.
                ApiHandler media = (ApiHandler) activity.endpoints.mediaService;
                String query = url.getEncodedQuery();
                if (query == null) query = "";
                String range = request.getRequestHeaders().get("Range");
                // The Range header is tried as Range and then as range, in case it arrives in
                // lower case. It may still be null here, meaning a whole-file request.
                if (range == null) range = request.getRequestHeaders().get("range");
                // Every media route needs the source path. An empty or missing one is a 400 before
                // any decoding or cache lookup.
                String source = QueryParams.getQueryParam(query, "path");
                HttpBody body;
                if (source.length() == 0) {
                    body = new HttpBody(400, "Error", "text/plain", new ByteArrayInputStream("no path given".getBytes(Charsets.UTF_8)), noHeaders);
                } else {
                    // The async flag is read once and passed unchanged to serveFile by every
                    // cached-picture route. Only the exact value "1" turns it on.
                    boolean async = "1".equals(QueryParams.getQueryParam(query, "async"));
                    try {
                        AppPaths paths = media.paths;
                        switch (path) {
                            case "/filmstrip": {
                                // v=3 picks the tiled filmstrip: n tiles starting at index k0, at
                                // zoom level j. Any other v, or none, falls through to the older
                                // evenly spaced strip below.
                                if ("3".equals(QueryParams.getQueryParam(query, "v"))) {
                                    Integer h = IntParser.parse(QueryParams.getQueryParam(query, "h"));
                                    // Height defaults to 96 when missing, unparseable or not
                                    // positive, then is clamped to 16..480. For example, h=5
                                    // becomes 16 and h=1000 becomes 480.
                                    int height = MathUtils.clamp(h != null && h > 0 ? h : 96, 16, 480);
                                    Integer z = IntParser.parse(QueryParams.getQueryParam(query, "j"));
                                    // Zoom is clamped to -21..30, which keeps the step between
                                    // 2^-7 s (1/128 s) and 2^10 s (1024 s) per tile.
                                    int zoom = MathUtils.clamp(z != null ? z : 0, -21, 30);
                                    Integer k0 = IntParser.parse(QueryParams.getQueryParam(query, "k0"));
                                    int first = Math.max(0, k0 != null ? k0 : 0);
                                    Integer n = IntParser.parse(QueryParams.getQueryParam(query, "n"));
                                    // Between 1 and 600 tiles per request. A missing n asks for a
                                    // single tile.
                                    int count = MathUtils.clamp(n != null ? n : 1, 1, 600);
                                    // each zoom step of 3 doubles the seconds per tile
                                    double step = Math.pow(2.0, zoom / 3.0);
                                    double[] times = new double[count];
                                    for (int i = 0; i < count; i++) {
                                        // Each time is the middle of its tile. At zoom 0 the step
                                        // is 1 s, so k0=4, n=3 gives 4.5, 5.5 and 6.5 s. At zoom 3
                                        // the step is 2 s, and the same tiles sit at 9, 11 and 13
                                        // s.
                                        times[i] = (first + i + 0.5) * step;
                                    }
                                    File dir = paths.thumbDir();
                                    // The key is built from the clamped numbers, so requests that
                                    // clamp to the same values share one JPEG. For example, h=1000
                                    // and h=480 both key on 480 and reuse the same file.
                                    String name = MediaUtils.cacheKey(source, "strip3", String.valueOf(height), String.valueOf(zoom),
                                            String.valueOf(first), String.valueOf(count)) + ".jpg";
                                    // serveFile gets the target cache file, its MIME type, the
                                    // async flag and the FilmstripSource that can produce the
                                    // picture from the computed tile times.
                                    body = media.serveFile(new File(dir, name), "image/jpeg", async, new FilmstripSource(source, times, height));
                                    break;
                                }
                                // The older strip: dur defaults to 0 when it is missing or
                                // unparseable, count is 1..40 with a default of 10, and height has
                                // a default of 44 and no upper clamp.
                                Double d = DoubleParser.parse(QueryParams.getQueryParam(query, "dur"));
                                double duration = d != null ? d : 0.0;
                                Integer n = IntParser.parse(QueryParams.getQueryParam(query, "n"));
                                int count = MathUtils.clamp(n != null ? n : 10, 1, 40);
                                Integer h = IntParser.parse(QueryParams.getQueryParam(query, "h"));
                                int height = h != null && h > 0 ? h : 44;
                                File dir = paths.thumbDir();
                                // Unlike the tiled strip, this key uses the raw query strings. So
                                // n=50 and n=40 make two cache files with the same 40-frame
                                // content, and a missing n keys differently from n=10.
                                String name = MediaUtils.cacheKey(source, "strip", QueryParams.getQueryParam(query, "dur"), QueryParams.getQueryParam(query, "n"),
                                        QueryParams.getQueryParam(query, "h")).concat(".jpg");
                                body = media.serveFile(new File(dir, name), "image/jpeg", async,
                                        new FilmstripWriter(source, duration, count, height));
                                break;
                            }
                            case "/file":
                                // /file needs no cache file. FileResponses streams the source and
                                // uses the Range value, when present, for a partial answer, which
                                // lets the video element seek.
                                body = FileResponses.serve(source, range);
                                break;
                            case "/frame": {
                                Double t = DoubleParser.parse(QueryParams.getQueryParam(query, "t"));
                                double time = t != null ? t : 0.0;
                                // Negative times become 0 before the key is built, so t=-2 and t=0
                                // share one file. The key stores the time to three decimals with
                                // Locale.ROOT, so 1.2344 and 1.2341 both key on "1.234", and the
                                // decimal mark is always a dot.
                                if (time < 0.0) time = 0.0;
                                Integer h = IntParser.parse(QueryParams.getQueryParam(query, "h"));
                                int height = MathUtils.clamp(h != null && h > 0 ? h : 96, 16, 480);
                                File dir = paths.thumbDir();
                                String name = MediaUtils.cacheKey(source, "frame", String.format(Locale.ROOT, "%.3f", time),
                                        String.valueOf(height)).concat(".jpg");
                                body = media.serveFile(new File(dir, name), "image/jpeg", async,
                                        new EncodedFileWriter(source, time, height, 1));
                                break;
                            }
                            case "/thumb": {
                                Double t = DoubleParser.parse(QueryParams.getQueryParam(query, "t"));
                                double time = t != null ? t : 0.0;
                                Integer h = IntParser.parse(QueryParams.getQueryParam(query, "h"));
                                // /thumb keeps its height unclamped, with a default of 120. Its
                                // key is only the source and the raw t and h strings, and a
                                // negative t is passed on as it is.
                                int height = h != null && h > 0 ? h : 120;
                                File dir = paths.thumbDir();
                                String name = MediaUtils.cacheKey(source, QueryParams.getQueryParam(query, "t"), QueryParams.getQueryParam(query, "h")).concat(".jpg");
                                body = media.serveFile(new File(dir, name), "image/jpeg", async,
                                        new EncodedFileWriter(source, time, height, 0));
                                break;
                            }
                            case "/waveform": {
                                Integer w = IntParser.parse(QueryParams.getQueryParam(query, "w"));
                                int width = w != null && w > 0 ? w : 1200;
                                Integer h = IntParser.parse(QueryParams.getQueryParam(query, "h"));
                                int height = h != null && h > 0 ? h : 60;
                                // Waveforms live in their own waves folder under the app cache
                                // directory, which is created here when missing.
                                File dir = new File(paths.context.getCacheDir(), "waves");
                                if (!dir.isDirectory()) {
                                    dir.mkdirs();
                                }
                                // Like /thumb, the key uses the raw w and h strings, so w=0 and a
                                // missing w make different files even though both draw 1200 pixels
                                // wide.
                                String name = MediaUtils.cacheKey(source, "wave", QueryParams.getQueryParam(query, "w"), QueryParams.getQueryParam(query, "h")).concat(".png");
                                body = media.serveFile(new File(dir, name), "image/png", async,
                                        new WaveformRenderer(source, width, height));
                                break;
                            }
                            default:
                                // A path in MEDIA_PATHS that has no case here is still answered,
                                // with a plain-text 404.
                                body = new HttpBody(404, "Not Found", "text/plain",
                                        new ByteArrayInputStream("no such endpoint".getBytes(Charsets.UTF_8)), noHeaders);
                                break;
                        }
                    } catch (Exception e) {
                        // Any exception from a media route becomes a 500 carrying the exception's
                        // message. If the message is null, the body is "could not read" followed
                        // by the source path.
                        String message = e.getMessage();
                        if (message == null) {
                            message = "could not read ".concat(source);
                        }
                        body = new HttpBody(500, "Error", "text/plain", new ByteArrayInputStream(message.getBytes(Charsets.UTF_8)), noHeaders);
                    }
                }
                return new WebResourceResponse(body.mimeType, null, body.status, body.reason,
                        HeaderMaps.plus(body.headers, HeaderMaps.single(new Pair("Access-Control-Allow-Origin", "https://appassets.androidplatform.net"))), body.stream);
            }

            // RECORDING: the source preview, a JPEG still from a camera; the screen has none here.
            // Raw bytes, so it never crosses the bridge's string plane.
            if (path.equals("/record/preview")) {
                // The preview is served here because a fetch of it goes to the network stack,
                // where this code answers it with JPEG bytes.
                RecordApi rx = (RecordApi) activity.endpoints.recordService;
                String query = url.getEncodedQuery();
                if (query == null) query = "";
                String id = QueryParams.getQueryParam(query, "id");
                Integer w = IntParser.parse(QueryParams.getQueryParam(query, "w"));
                // The capture width defaults to 480 when w is missing, unparseable or not
                // positive.
                int width = w != null && w > 0 ? w : 480;
                Pair answer;
                // Checks run in order: any screen id gets 501, any id that is not a camera gets
                // 404, no camera permission gets 403, and a recording in progress gets 409. Only
                // after all four pass is a still looked up or taken.
                if (id.equals("screen:this-device") || id.startsWith("screen:")) {
                    answer = RecordApi.error(501, "The screen has no preview here.");
                } else if (!id.startsWith("camera:")) {
                    answer = RecordApi.error(404, "That source is not on this phone.");
                } else if (!rx.hasPermission(Manifest.permission.CAMERA)) {
                    answer = RecordApi.error(403, "Camera is off for Acme Studio.");
                } else if (rx.recording != null) {
                    answer = RecordApi.error(409, "The camera is busy recording.");
                } else {
                    String camera = StringUtils.removePrefix(id, "camera:");
                    long now = SystemClock.elapsedRealtime();
                    // stills maps a camera id to a pair of capture time (elapsedRealtime in
                    // milliseconds) and the JPEG bytes. The time decides freshness, and the bytes
                    // become the answer body.
                    Pair last = (Pair) rx.stills.get(camera);
                    // a new still is taken when the last is older than 900 ms and no capture runs
                    if ((last == null || now - ((Number) last.getFirst()).longValue() > 900L)
                            && rx.stillBusy.compareAndSet(false, true)) {
                        // The capture runs on its own named thread, so this request can answer at
                        // once with the previous still instead of waiting for the new one.
                        new Thread(new CameraStillTask(rx, camera, width, 7), "tff-camera-still").start();
                    }
                    Pair still = (Pair) rx.stills.get(camera);
                    if (still == null) {
                        // the first still: wait up to 4 s for it
                        long deadline = now + 4000;
                        // Only the very first still is waited for. The map is polled every 40 ms,
                        // blocking this loader thread for at most about 4 s. An interrupt during
                        // the sleep is rethrown through the outer catch.
                        while (rx.stills.get(camera) == null && SystemClock.elapsedRealtime() < deadline) {
                            Thread.sleep(40L);
                        }
                        still = (Pair) rx.stills.get(camera);
                    }
                    answer = still != null
                            ? new Pair(200, still.getSecond())
                            : RecordApi.error(500, "The camera did not give a picture.");
                }
                // Every answer is a pair of status and byte body. Any status other than 200 is
                // labelled application/json, and only a 200 is sent as image/jpeg.
                int rstatus = ((Number) answer.getFirst()).intValue();
                byte[] rbody = (byte[]) answer.getSecond();
                String rmime = rstatus != 200 ? "application/json" : "image/jpeg";
                String rreason = rstatus == 200 ? "OK" : "Error";
                // no-store makes each preview request reach this code, so a refreshed still is
                // picked up instead of a cached picture.
                Map rheaders = HeaderMaps.of(new Pair("Cache-Control", "no-store"),
                        new Pair("Access-Control-Allow-Origin", "https://appassets.androidplatform.net"));
                return new WebResourceResponse(rmime, null, rstatus, rreason, rheaders,
                        new ByteArrayInputStream(rbody));
            }

            // CODE PREVIEW: the Code tab's preview pages, answered with their own type, charset and headers.
            if (path.startsWith("/code/preview/") && "GET".equalsIgnoreCase(request.getMethod())) {
                String query = url.getEncodedQuery();
                // The Code tab's preview pages are answered by the GoServerHolder reached through
                // stockService. A null answer from handle becomes a 404 JSON body with the usual
                // content type.
                HttpResponse frameRes = ((GoServerHolder) activity.endpoints.stockService).handle("GET", path, query != null ? query : "", null);
                if (frameRes == null) frameRes = new HttpResponse(404, Registrar.jsonOf("error", "no such endpoint", "toString(...)"), null, "application/json; charset=utf-8", noHeaders);
                // The part before the first ';' becomes the MIME type. For "text/html;
                // charset=utf-8" that gives "text/html", and the charset match gives "utf-8". An
                // empty type becomes application/octet-stream, and a missing charset stays null.
                String rtype = StringUtils.trim(StringUtils.substringBefore(frameRes.mimeType, ';')).toString();
                if (rtype.length() == 0) rtype = "application/octet-stream";
                RegexMatch rcm = FrameRegex.find(new FrameRegex(0, "charset=([^;]+)"), frameRes.mimeType);
                String charset = rcm != null ? rcm.groups().get(1) : null;
                charset = charset != null ? StringUtils.trim(charset).toString() : null;
                // Raw bytes take priority over the text body. The text is encoded as UTF-8 only
                // when no bytes are set.
                byte[] payload = frameRes.bytes != null ? frameRes.bytes : frameRes.body.getBytes(Charsets.UTF_8);
                // A sandboxed frame sends Origin "null"; that origin is allowed back.
                String origin = request.getRequestHeaders().get("Origin");
                // Origin is looked up under both spellings. Any origin other than "null" gets no
                // CORS header at all, only no-store.
                Map rCors = "null".equals(
                        origin != null ? origin : request.getRequestHeaders().get("origin"))
                        ? HeaderMaps.of(new Pair("Cache-Control", "no-store"), new Pair("Access-Control-Allow-Origin", "null"))
                        : HeaderMaps.single(new Pair("Cache-Control", "no-store"));
                int rstatus = frameRes.status;
                // Any 2xx status is labelled OK and everything else Error, while the numeric
                // status itself is passed through unchanged.
                String reason = 200 <= rstatus && rstatus < 300 ? "OK" : "Error";
                return new WebResourceResponse(rtype, charset, rstatus, reason,
                        HeaderMaps.plus(frameRes.headers, rCors), new ByteArrayInputStream(payload));
            }

            // The routes answered natively through the endpoints, as JSON.
            boolean ours = path.startsWith("/api/")
                    || path.startsWith("/v1/")
                    || path.equals("/account")
                    || path.startsWith("/account/")
                    || path.equals("/episodes")
                    || path.startsWith("/episodes/")
                    || path.equals("/podcast/transcript")
                    || path.equals("/podcast/voices")
                    || path.startsWith("/podcast/voices/")
                    || path.equals("/tools")
                    || path.equals("/prefs")
                    || path.equals("/events")
                    || path.equals("/fonts")
                    || ApiHandler.ROUTES.contains(path)
                    || app.voice.ApiRouter.allowedPaths.contains(path)
                    || RecordApi.ROUTES.contains(path)
                    || path.equals("/photo/save")
                    || path.equals("/photo/library")
                    || TrackerEndpoints.ROUTES.contains(path)
                    || path.equals("/fx/scene/analyze")
                    || path.equals("/fx/scene/data")
                    || WorkspaceApi.endpoints.contains(path)
                    || CutoutRouter.ENDPOINTS.contains(path)
                    || ApiRouter.desktopOnlyMessage(path) != null
                    || ProxyRoutes.matches(path);
            // Requests reaching here come without a body, for example GETs from <img> or from
            // pages without the shim. The shim's own route test answers body-carrying calls over
            // the bridge instead.
            if (ours) {
                ApiRouter endpoints = activity.endpoints;
                String method = request.getMethod().toUpperCase(Locale.ROOT);
                String query = url.getEncodedQuery();
                // The body and the last argument are passed as null because shouldInterceptRequest
                // never sees a request body. Only the method, path and query reach the endpoints.
                HttpResponse res = endpoints.route(method, path, query == null ? "" : query, null, null);
                int status = res.status;
                // The status passes through unchanged, for example 404 stays 404. Only the reason
                // phrase is derived: 200..299 gives OK, and anything else gives Error.
                String reason = 200 <= status && status < 300 ? "OK" : "Error";
                Map headers = HeaderMaps.of(new Pair("Cache-Control", "no-store"),
                        new Pair("Access-Control-Allow-Origin", "https://appassets.androidplatform.net"));
                // Always labelled JSON in UTF-8, whatever route answered, and only the text body
                // is sent. The Code preview branch, by contrast, prefers raw bytes.
                return new WebResourceResponse("application/json", "utf-8", status, reason, headers,
                        new ByteArrayInputStream(res.body.getBytes(Charsets.UTF_8)));
            }

            // Everything else: the bundled assets, matched by authority and path prefix.
            AssetLoader loader = activity.assetLoader;
            // Routes are tried in list order, and the first one whose authority and prefix match
            // answers, whether or not its asset exists. A failed open returns an empty response
            // instead of trying the next route.
            for (AssetRoute route : loader.handlers) {
                boolean isHttp = url.getScheme().equals("http");
                String prefix = route.path;
                AssetRouteHandler handler;
                // A route matches only an https URL whose authority equals the route's and whose
                // path starts with its prefix. Every http URL is skipped by every route and ends
                // with null below.
                if (isHttp || !url.getScheme().equals("http") && !url.getScheme().equals("https")
                        || !url.getAuthority().equals(route.authority) || !url.getPath().startsWith(prefix)) {
                    handler = null;
                } else {
                    handler = route.handler;
                }
                if (handler == null) {
                    continue;
                }
                // replaceFirst treats the prefix as a regular expression and removes its first
                // match. With prefix "/" the path "/css/a.css" becomes "css/a.css".
                String assetPath = url.getPath().replaceFirst(prefix, "");
                WebResourceResponse response;
                try {
                    AssetOpener opener = handler.opener;
                    // A leading slash left after the prefix is dropped, because the asset manager
                    // takes names relative to the assets root. For example, prefix "/assets" on
                    // "/assets/app.js" leaves "/app.js", which opens as "app.js".
                    String name = assetPath.length() > 1 && assetPath.charAt(0) == '/' ? assetPath.substring(1) : assetPath;
                    InputStream in = opener.context.getAssets().open(name, AssetManager.ACCESS_STREAMING);
                    // .svgz assets are stored gzip-compressed and are decompressed here, so the
                    // page receives plain SVG bytes. The MIME type is guessed from the path.
                    InputStream stream = name.endsWith(".svgz") ? new GZIPInputStream(in) : in;
                    response = new WebResourceResponse(AssetOpener.guessMimeType(assetPath), null, stream);
                } catch (IOException e) {
                    Log.e("WebViewAssetLoader", "Error opening asset path: " + assetPath, e);
                    // A missing or unreadable asset still returns a response, with null MIME type,
                    // encoding and stream. The request counts as handled and is not sent on to the
                    // network.
                    response = new WebResourceResponse(null, null, null);
                }
                return response;
            }
            // No asset route matched, so null lets the WebView load the URL itself.
            return null;
        } catch (Throwable thrown) {
            // The call never returns. Its RuntimeException return type only lets the statement be
            // written as a throw, so this branch needs no return value.
            throw sneakyThrow(thrown);
        }
    }

    // Links off the app's own host open in the browser; other schemes are dropped.
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        // Returning false keeps navigation inside the app's host in the WebView.
        if ("appassets.androidplatform.net".equals(url.getHost())) return false;
        if ("http".equals(url.getScheme()) || "https".equals(url.getScheme())) {
            MainActivity.openInBrowser(activity, url.toString());
        }
        // Every other URL is cancelled in the WebView. http and https links have already been
        // handed to the browser, and other schemes are dropped without any action.
        return true;
    }

    // Rethrows any throwable unchanged, checked ones included.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the original throwable is thrown
        // unchanged. Callers infer T as an unchecked type, so no throws clause is needed.
        throw (T) thrown;
    }
}
