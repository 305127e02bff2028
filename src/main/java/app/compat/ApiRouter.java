/*
 * Turns a request's method, path, content value and body into an HttpResponse by testing the path
 * against a fixed sequence of exact paths, prefixes and route sets, so the first test that matches
 * decides which service answers and reordering the tests changes the owner. The services live in
 * public Object fields and are cast where they are used, so each must hold its expected type
 * before route runs. Preferences persist as one JSON string under the key "json" in
 * SharedPreferences, read by loadPreferences and merged by handlePreferences. describeTools
 * reports export capabilities, upgrading its MediaCodec baseline when the built-in FFmpeg passes
 * its test.
 */
package app.compat;

import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.lorronia.go.servermobile.Servermobile;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiHandler;
import app.api2.ApiProxy;
import app.archive.ArchiveRepository;
import app.camera.RecordApi;
import app.collections.ArrayUtil;
import app.cutout.CutoutRouter;
import app.editor.EditorBridge;
import app.export.ExportService;
import app.export.GoServerHolder;
import app.export.HttpResponse;
import app.api.MediaImporter;
import app.session.AccountSession;
import app.regex.StringUtils;
import app.regex.StringUtils2;
import app.api.WorkspaceApi;

public final class ApiRouter {
    /**
     * Each group of routes casts its field before testing its own paths, so a field of the wrong
     * type fails every request that reaches that cast with a 502, not only requests for that
     * group's paths.
     */
    public Object accountService;
    public Object episodeService;
    /**
     * Cast to SharedPreferences by loadPreferences and handlePreferences; each write replaces the
     * whole stored JSON string.
     */
    public Object preferences;
    public Object mediaService;
    public Object workspaceService;
    public Object effectService;
    public Object recordService;
    public Object stockService;
    public Object exportService;
    public Object photoService;
    public Object proxyService;

    // Explains which features only the desktop app offers, or null for any other path.
    public static String desktopOnlyMessage(String s) {
        // Matching is on whole segments: "/devices" and "/devices/x" match but "/devicesx" does
        // not, and "/screenrec" alone gives null because only its slash prefix is tested. For
        // "/rig/agents" the /devices test fails and the /rig prefix matches, so the assistants
        // message comes back. A null path throws from equals.
        return !s.equals("/devices") && !StringUtils2.startsWith(s, "/devices/")
                ? !s.equals("/rig") && !StringUtils2.startsWith(s, "/rig/")
                ? StringUtils2.startsWith(s, "/screenrec/")
                ? "Recording the whole computer's screen in the background is in the desktop app; the Record tab records this phone's screen."
                : !s.equals("/usage") && !StringUtils2.startsWith(s, "/usage/") ? null : "The usage tracker is in the desktop app."
                : "The team of assistants is in the desktop app."
                : "Choosing which of your devices plays is in the desktop app.";
    }

    /**
     * Returns null for null, blank or unparsable text, since any Throwable from parsing is caught.
     * Text holding a JSON array, such as "[1,2]", is not an object and also gives null, so every
     * caller must accept a null body.
     */
    public static JSONObject parseJsonBody(String str) {
        Object c;
        if (str == null || StringUtils.isBlank(str)) {
            return null;
        }
        try {
            c = new JSONObject(str);
        } catch (Throwable th) {
            c = new kotlin.Result.Failure(th);
        }
        // The Kotlin Result.Failure value only marks the failed parse; it becomes null here so the
        // cast below cannot fail.
        if (c instanceof kotlin.Result.Failure) {
            c = null;
        }
        return (JSONObject) c;
    }

    // Dispatches a request to the service that owns its path; any exception becomes a 502 reply.
    public HttpResponse route(String method, String url, String content, String bodyText, byte[] body) {
        // One empty header map serves every reply built in this method, including the 502 from the
        // catch.
        collections.EmptyMaps noHeaders = collections.EmptyMaps.INSTANCE;
        try {
            // Exact paths in the proxy's route set win over everything else, even the photo and
            // /api/ checks; the body goes on parsed, null when blank or not an object.
            if (ApiProxy.ROUTES.contains(url)) {
                return ((ApiProxy) proxyService).forward(method, url, content, parseJsonBody(bodyText));
            }
            if (url.equals("/photo/library")) {
                // Any method but POST gets a 405 with a JSON error, and the editor is never
                // called.
                if (!method.equals("POST")) {
                    String json = new JSONObject().put("error", "use POST").toString();
                    return new HttpResponse(405, json, null, "application/json; charset=utf-8", noHeaders);
                }
                return ((EditorBridge) photoService).importPhotoDataUrl(parseJsonBody(bodyText));
            }
            if (url.equals("/photo/save")) {
                if (!method.equals("POST")) {
                    String json = new JSONObject().put("error", "POST raw RGBA to this endpoint").toString();
                    return new HttpResponse(405, json, null, "application/json; charset=utf-8", noHeaders);
                }
                // Raw bytes take precedence over text, and text is encoded only when body is null.
                // This branch uses ISO-8859-1, as the import and record branches do, while export,
                // analysis and stock use UTF-8.
                byte[] bytes = body != null ? body : bodyText != null ? bodyText.getBytes(StandardCharsets.ISO_8859_1) : null;
                // bytes is null only when both body forms are absent, and savePixels receives it
                // as is.
                return ((EditorBridge) photoService).savePixels(content, bytes);
            }
            // This check comes before the account and service checks, so every path under /api/ or
            // /v1/ goes to the data API forwarder (ApiProxy).
            if (StringUtils2.startsWith(url, "/api/") || StringUtils2.startsWith(url, "/v1/")) {
                // Forwarded through the shared ApiProxy.INSTANCE rather than the proxyService
                // field, with the body as unparsed text.
                return ApiProxy.INSTANCE.request(method, url, content, bodyText);
            }
            AccountSession account = (AccountSession) accountService;
            if (url.equals("/account")) {
                // The account handler sees the path with "/account" removed: "/account" becomes ""
                // and "/account/login" becomes "/login".
                return account.handleRoute(method, "", content, parseJsonBody(bodyText));
            }
            if (StringUtils2.startsWith(url, "/account/")) {
                return account.handleRoute(method, StringUtils.removePrefix(url, "/account"), content, parseJsonBody(bodyText));
            }
            ArchiveRepository episode = (ArchiveRepository) episodeService;
            // The archive routes take only the content value; bodies are not read.
            if (url.equals("/episodes")) {
                return episode.episodes(content);
            }
            if (url.equals("/episodes/hosts")) {
                return episode.hosts(content);
            }
            if (url.equals("/episodes/search")) {
                return episode.search(content);
            }
            if (url.equals("/podcast/transcript")) {
                return episode.transcript(content);
            }
            // The exact voices path answers 200 with state "unavailable", while any path below it
            // answers 501.
            if (url.equals("/podcast/voices")) {
                String state = new JSONObject().put("state", "unavailable").toString();
                return new HttpResponse(200, state, null, "application/json; charset=utf-8", noHeaders);
            }
            if (StringUtils2.startsWith(url, "/podcast/voices/")) {
                String json = new JSONObject()
                        .put("error",
                        "Telling the hosts' voices apart is done by the desktop app's voice models; this phone shows the captions without names.")
                        .toString();
                return new HttpResponse(501, json, null, "application/json; charset=utf-8", noHeaders);
            }
            if (url.equals("/episodes/audio")) {
                String json = new JSONObject()
                        .put("error", "episode audio is played by the device's media session on this platform")
                        .toString();
                return new HttpResponse(501, json, null, "application/json; charset=utf-8", noHeaders);
            }
            if (url.equals("/tools")) {
                return describeTools();
            }
            ApiHandler media = (ApiHandler) mediaService;
            // The font list is always an empty array.
            if (url.equals("/fonts")) {
                String json = new JSONArray().toString();
                return new HttpResponse(200, json, null, "application/json; charset=utf-8", noHeaders);
            }
            // Only the text body reaches the preferences handler; raw bytes are ignored.
            if (url.equals("/prefs")) {
                return handlePreferences(method, bodyText);
            }
            if (url.equals("/events")) {
                String json = new JSONObject()
                        .put("error",
                        "there is no event stream on this platform; export progress is polled through /export/status, which carries the same frames")
                        .toString();
                return new HttpResponse(501, json, null, "application/json; charset=utf-8", noHeaders);
            }
            ExportService export = (ExportService) exportService;
            // Export paths go to the export service with UTF-8 bytes; a null reply means it did
            // not take the request, and the media handler answers instead.
            if (RouteMatcher.isExport(url)) {
                byte[] bytes = body != null ? body : bodyText != null ? bodyText.getBytes(StandardCharsets.UTF_8) : null;
                HttpResponse response = export.handle(method, url, content, bytes);
                if (response == null) {
                    return media.handle(method, url, content, parseJsonBody(bodyText));
                }
                return response;
            }
            // Recording is the record service's own; the media service's answer for it is the desktop's.
            if (RecordApi.ROUTES.contains(url)) {
                RecordApi record = (RecordApi) recordService;
                // The record service gets both the parsed JSON and the bytes, which fall back to
                // ISO-8859-1 text, mapping each char below 256 to one byte.
                JSONObject json = parseJsonBody(bodyText);
                byte[] bytes = body != null ? body : bodyText != null ? bodyText.getBytes(StandardCharsets.ISO_8859_1) : null;
                return record.handle(method, url, content, json, bytes);
            }
            // Tested after export and record, so a path in those sets never reaches the media
            // handler here.
            if (ApiHandler.ROUTES.contains(url)) {
                return media.handle(method, url, content, parseJsonBody(bodyText));
            }
            // Scene analysis is chosen by path and content together; when the export service
            // returns null the reply is a 503 instead of falling through to later routes.
            if (RouteMatcher.isSceneAnalysis(url, content)) {
                byte[] bytes = body != null ? body : bodyText != null ? bodyText.getBytes(StandardCharsets.UTF_8) : null;
                HttpResponse response = export.handle(method, url, content, bytes);
                if (response == null) {
                    String json = new JSONObject().put("error", "the scene analysis is not in this build").toString();
                    response = new HttpResponse(503, json, null, "application/json; charset=utf-8", noHeaders);
                }
                return response;
            }
            if (CutoutRouter.ENDPOINTS.contains(url)) {
                // The cut-out router receives the raw body exactly as given, with no fallback from
                // the text body.
                return ((CutoutRouter) effectService).route(method, url, content, parseJsonBody(bodyText), body);
            }
            if (WorkspaceApi.endpoints.contains(url)) {
                // The workspace importer is reached through the media handler, not through
                // workspaceService, which holds the voice router used below.
                WorkspaceApi importer = media.workspace;
                JSONObject json = parseJsonBody(bodyText);
                byte[] bytes = body != null ? body : bodyText != null ? bodyText.getBytes(StandardCharsets.ISO_8859_1) : null;
                return importer.route(method, url, content, json, bytes);
            }
            // Checked after every service route, so a service that claims one of these paths
            // answers first; "/usage/today" reaching here gets a 501 with the usage message.
            if (desktopOnlyMessage(url) != null) {
                String message = desktopOnlyMessage(url);
                String json = new JSONObject().put("error", message).toString();
                return new HttpResponse(501, json, null, "application/json; charset=utf-8", noHeaders);
            }
            // This is the voice package's class of the same simple name, not this router.
            app.voice.ApiRouter workspace = (app.voice.ApiRouter) workspaceService;
            GoServerHolder stock = (GoServerHolder) stockService;
            // Under /stock/ the stock holder answers first; when it returns null the voice
            // router's allowed paths get a turn, and anything else is a 404.
            if (StringUtils2.startsWith(url, "/stock/")) {
                byte[] bytes = body != null ? body : bodyText != null ? bodyText.getBytes(StandardCharsets.UTF_8) : null;
                HttpResponse response = stock.handle(method, url, content, bytes);
                if (response == null) {
                    if (app.voice.ApiRouter.allowedPaths.contains(url)) {
                        return workspace.handle(method, url, content, bodyText);
                    }
                    String json = new JSONObject().put("error", "no such endpoint").toString();
                    return new HttpResponse(404, json, null, "application/json; charset=utf-8", noHeaders);
                }
                return response;
            }
            // Voice router paths outside /stock/ are served here, before the proxy routes.
            if (app.voice.ApiRouter.allowedPaths.contains(url)) {
                return workspace.handle(method, url, content, bodyText);
            }
            // ProxyRoutes matches go to the same stock holder, with a 404 when it returns null.
            if (ProxyRoutes.matches(url)) {
                byte[] bytes = body != null ? body : bodyText != null ? bodyText.getBytes(StandardCharsets.UTF_8) : null;
                HttpResponse response = stock.handle(method, url, content, bytes);
                if (response == null) {
                    String json = new JSONObject().put("error", "no such endpoint").toString();
                    response = new HttpResponse(404, json, null, "application/json; charset=utf-8", noHeaders);
                }
                return response;
            }
            String json = new JSONObject().put("error", "no such endpoint").toString();
            return new HttpResponse(404, json, null, "application/json; charset=utf-8", noHeaders);
        } catch (Exception e) {
            // Only Exception is caught, so an Error still leaves this method. An exception without
            // a message is reported by class name, for example "NullPointerException".
            String message = e.getMessage();
            String json = Registrar.jsonString("error", message == null ? e.getClass().getSimpleName() : message, "toString(...)");
            return new HttpResponse(502, json, null, "application/json; charset=utf-8", noHeaders);
        }
    }

    /**
     * Parses the stored string afresh on each call; a missing value gives "{}" and unparsable text
     * gives an empty object, so the result is never null and each caller gets its own object.
     */
    public JSONObject loadPreferences() {
        Object c;
        try {
            String stored = ((SharedPreferences) preferences).getString("json", "{}");
            c = new JSONObject(stored != null ? stored : "{}");
        } catch (Throwable th) {
            c = new kotlin.Result.Failure(th);
        }
        JSONObject obj = (JSONObject) (c instanceof kotlin.Result.Failure ? new JSONObject() : c);
        return obj;
    }

    // GET returns the stored preferences; POST merges the posted keys into them.
    public HttpResponse handlePreferences(String method, String body) throws JSONException {
        // Any method other than POST is treated as a read.
        if (method.equals("POST")) {
            if (body == null || StringUtils.isBlank(body)) {
                body = null;
            }
            JSONObject changes = null;
            // Blank, unparsable or non-object bodies all leave changes null and end in a 400.
            if (body != null) {
                Object parsed;
                try {
                    parsed = new JSONObject(body);
                } catch (Throwable th) {
                    parsed = new kotlin.Result.Failure(th);
                }
                Object obj = !(parsed instanceof kotlin.Result.Failure) ? parsed : null;
                if (obj != null) {
                    changes = (JSONObject) obj;
                }
            }
            if (changes == null) {
                String json = Registrar.jsonString("error", "bad preferences", "toString(...)");
                collections.EmptyMaps emptyMap = collections.EmptyMaps.INSTANCE;
                return new HttpResponse(400, json, null, "application/json; charset=utf-8", emptyMap);
            }
            JSONObject prefs = loadPreferences();
            // Shallow merge: each posted top-level key replaces its stored value whole. With
            // {"a":1,"b":{"x":1}} stored and {"b":{"y":2}} posted, the result is
            // {"a":1,"b":{"y":2}}; keys not posted are kept.
            Iterator<String> itKeys = changes.keys();
            while (itKeys.hasNext()) {
                String key = itKeys.next();
                prefs.put(key, changes.get(key));
            }
            ((SharedPreferences) preferences).edit().putString("json", prefs.toString()).apply();
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so the next loadPreferences already sees the merge; the reply echoes the
            // merged object.
            String json = prefs.toString();
            collections.EmptyMaps emptyMap2 = collections.EmptyMaps.INSTANCE;
            return new HttpResponse(200, json, null, "application/json; charset=utf-8", emptyMap2);
        }
        String json = loadPreferences().toString();
        collections.EmptyMaps emptyMap3 = collections.EmptyMaps.INSTANCE;
        return new HttpResponse(200, json, null, "application/json; charset=utf-8", emptyMap3);
    }

    // Describes the export tools; the built-in FFmpeg's report replaces the MediaCodec entries when its test passes.
    public HttpResponse describeTools() throws JSONException {
        JSONObject result = new JSONObject();
        // Baseline for the platform MediaCodec exporter with empty FFmpeg and FFprobe paths; it
        // stands unless the built-in FFmpeg report below passes.
        JSONObject tools = new JSONObject().put("ok", true).put("ffmpeg", "").put("ffprobe", "")
                .put("version", "MediaCodec (Android " + Build.VERSION.RELEASE + ")").put("source", "mediacodec");
        ApiHandler media = (ApiHandler) mediaService;
        // The advice text is the media handler's exports.images value, cast to String, with the
        // download note appended.
        JSONObject withAdvice = tools.put("advice", (String) media.exports.images + " Downloading from a link is in the desktop app.")
                .put("encoders", new JSONObject().put("mediacodec", true).put("aac", true)).put("drawtext", false);
        MediaImporter picker = media.picker;
        // pick is true when the importer holds a picker, and camera follows the package manager's
        // "android.hardware.camera.any" feature.
        JSONObject root = result.put("tools",
                withAdvice.put("pick", picker.picker != null)
                .put("camera", picker.context.getPackageManager().hasSystemFeature("android.hardware.camera.any"))
                .put("photoLibrary", true).put("checkout", true).put("record", true).put("download", true)
                .put("events", false));
        // toolsJson is the same object as withAdvice, so puts on it change the report held in
        // root.
        JSONObject toolsJson = root.getJSONObject("tools");
        ExportService export = (ExportService) exportService;
        // The native exporter is queried only when ensureMounted returns true; otherwise the
        // baseline is reported unchanged.
        if (export.ensureMounted()) {
            Object parsed;
            try {
                String s = Servermobile.exportTools();
                parsed = new JSONObject(s);
            } catch (Throwable e) {
                parsed = new kotlin.Result.Failure(e);
            }
            // A throw from the native call, or text that is not a JSON object, leaves report null,
            // and the baseline stays with no log.
            JSONObject report = (JSONObject) (parsed instanceof kotlin.Result.Failure ? null : parsed);
            if (report != null) {
                // A report whose ok is false or absent only logs its detail; the baseline stays.
                if (!report.optBoolean("ok")) {
                    Log.w("ProjectExport",
                            "the built-in FFmpeg's encoders failed their test \u2014 the Media3 exporter exports: "
                            + report.optString("detail"));
                } else {
                    // Copies only these keys, and only those the report has: a report without
                    // "codecs" adds none, and "ok" takes the report's own value.
                    for (String s : (List<String>) ArrayUtil.asList(new String[]{"ok", "ffmpeg", "ffprobe", "version", "source",
                            "encoders", "drawtext", "codecs"})) {
                        if (report.has(s)) {
                            toolsJson.put(s, report.get(s));
                        }
                    }
                    // A passing report also replaces the advice, with text built around
                    // Servermobile.builtInFFmpeg().
                    toolsJson.put("advice",
                            "This phone exports with the desktop's own exporter and FFmpeg "
                            + Servermobile.builtInFFmpeg()
                            + ", built into the app: a project exports as it does on a computer \u2014 every layer, crossfade, keyframe, colour effect, cut-out and 3D-locked layer, in the formats the export panel offers \u2014 and a video is published to Movies. Downloading from a link is in the desktop app.");
                }
            }
        }
        // Added whether or not the native report replaced the baseline; fonts is always empty
        // here, as it is for /fonts.
        JSONObject response = root.put("workDir", media.paths.workspaceRoot()).put("native", true).put("fonts", new JSONArray())
                .put("format", new JSONObject().put("name", "tffproj").put("version", 1));
        String s = response.toString();
        collections.EmptyMaps noHeaders = collections.EmptyMaps.INSTANCE;
        return new HttpResponse(200, s, null, "application/json; charset=utf-8", noHeaders);
    }
}
