/*
 * Answers the app's local API. handle wraps route, which matches a path against a fixed set of
 * routes and turns each one into a JSON HttpResponse. serveFile streams media files from disk, or
 * has them derived on a two-thread executor. Any exception thrown out of route becomes a JSON
 * error reply in handle. The pendingPaths set and the errors map are keyed by the file's path
 * string and shared with the tasks that serveFile dispatches, which receive this handler. Export
 * jobs live in the exporter's job map, which the status and cancel routes read by job id.
 */
package app.api;

import app.archive.ProjectExporter;
import androidx.activity.result.ActivityResultLauncher;
import app.compat.ImageFileUtils;
import app.compat.MediaUtils;
import app.compat.SingletonLists;
import app.compat.ProjectNames;
import app.compat.QueryParams;
import app.editor.EditorBridge;
import app.export.HttpResponse;
import app.functions.ActivityCallback;
import app.http.HttpBody;
import app.session.SignInTask;
import storage.AppPaths;
import app.tasks.TaskDispatcher;
import app.upload.core.ServiceAdapter;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.lorronia.app.SupplierCallbacks;
import com.lorronia.app.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.io.FilesKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Answers the app's JSON API routes and serves media files. */
public final class ApiHandler {

    /** routes that serve media bytes rather than JSON */
    public static final Set<String> MEDIA_PATHS = new LinkedHashSet<>(Arrays.asList(
            "/file", "/thumb", "/filmstrip", "/waveform", "/frame"));

    /** every route this handler answers */
    public static final LinkedHashSet<String> ROUTES = new LinkedHashSet<>(MEDIA_PATHS);

    static {
        // The static block runs after ROUTES has been copied from MEDIA_PATHS, so the set lists
        // the five media routes first and then these JSON routes in this order. route answers
        // every one of them, and the media ones get a 400 that points to serveFile instead.
        ROUTES.addAll(Arrays.asList("/pick", "/probe", "/overlay", "/photo/export", "/reveal", "/download",
                "/stock/search", "/project/save", "/project/open", "/project/recent", "/project/pending", "/export",
                "/export/cancel", "/export/status", "/record/devices", "/record/start", "/record/stop",
                "/record/status"));
    }

    /**
     * This is the one storage-paths object, and the constructor hands it to the project bridge,
     * the exporter and the workspace API. The save and open routes reach storage through the
     * bridge's primary field instead.
     */
    public final AppPaths paths;
    public final EditorBridge projects;
    public final ProjectExporter exports;
    public final WorkspaceApi workspace;
    /**
     * Two worker threads, so at most two derivations dispatched by serveFile run at once and
     * further ones wait in the queue.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(2);

    /** the native file picker and camera */
    public final MediaImporter picker;

    /** media files whose generation is queued or running */
    public final ConcurrentHashMap.KeySetView<String, Boolean> pendingPaths = ConcurrentHashMap.newKeySet();

    /** generation errors by file path */
    public final ConcurrentHashMap<String, String> errors = new ConcurrentHashMap<>();

    /**
     * The exporter is assembled by field assignment. Its job map is a ConcurrentHashMap, which the
     * export status and cancel routes cast back to look jobs up, and its handler runs on the main
     * looper, where cancel posts its action.
     */
    public ApiHandler(MainActivity activity) {
        this.paths = new AppPaths(activity);
        this.projects = new EditorBridge(activity, paths, 13);
        ProjectExporter exporter = new ProjectExporter();
        exporter.source = paths;
        exporter.timestamps = activity.getApplicationContext();
        exporter.handler = new Handler(Looper.getMainLooper());
        exporter.jobs = new ConcurrentHashMap<>();
        // The images text sets out which edits an export applies on Android and which are left to
        // the desktop app.
        exporter.images = "Exports on Android are cut and joined by the device's own encoder (Media3 Transformer): trims, order, rotation, volume and the output size are applied and the file is written to Movies. Cut-outs and pictures on the tracks above are laid over the picture with their position, size, opacity, fades and keyframes. Other layered video, layers locked to a 3D track, colour, blur, crossfades and text or shape clips are rendered by the desktop app only.";
        this.exports = exporter;
        this.workspace = new WorkspaceApi(activity, paths, projects);
        this.picker = new MediaImporter(activity);
    }

    /** a 501 reply in the {"error":"…"} shape for a feature this platform does not offer */
    public static HttpResponse error(String message) throws JSONException {
        // Status 501 marks a feature this platform does not offer, which keeps it apart from the
        // 404 that route returns for a path it does not know.
        String body = new JSONObject().put("error", message).toString();
        return new HttpResponse(501, body, null,
                "application/json; charset=utf-8", Map.of());
    }

    /** {"error": message} as JSON text */
    private static String errorJson(String message) {
        // The checked JSONException is rethrown unchecked, so the catch blocks in handle can call
        // this without a try of their own.
        try {
            return new JSONObject().put("error", message).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * API entry, JSON back.
     * Any failure in a route comes out as a {"error":…} reply with its status:
     * 400 for a bad request or an unreadable file, 500 for anything else.
     */
    public final HttpResponse handle(String method, String path, String query, JSONObject body) {
        Map<String, String> JSON = Map.of();
        // Every route result passes through here. An IllegalArgumentException, such as a missing
        // project or a camera that is turned off, and an IOException, such as an unreadable or
        // wrong-format project file, become 400. JSONException, InterruptedException and every
        // other exception become 500. A null message is replaced: a bare NullPointerException, for
        // example, yields {"error":"NullPointerException"}.
        try {
            return route(path, query, body);
        } catch (IllegalArgumentException e) {
            String msg = e.getMessage();
            return new HttpResponse(400,
                    errorJson(msg != null ? msg : "bad request"),
                    null, "application/json; charset=utf-8", JSON);
        } catch (IOException e) {
            String msg = e.getMessage();
            return new HttpResponse(400,
                    errorJson(msg != null ? msg : "that file could not be read"),
                    null, "application/json; charset=utf-8", JSON);
        } catch (Exception e) {
            String msg = e.getMessage();
            return new HttpResponse(500,
                    errorJson(msg != null ? msg : e.getClass().getSimpleName()),
                    null, "application/json; charset=utf-8", JSON);
        }
    }

    // ─────────────── static media responses ──────────────────

    /**
     * Media files are streamed straight from disk.
     * A file that is missing or empty is produced on the executor. With
     * {@code generate} the caller gets 202 until it exists, or 500 with the
     * stored error; otherwise the reply streams the result of this request's
     * own derivation once it is done.
     */
    public final HttpBody serveFile(File path, String contentType, boolean generate,
                             ActivityCallback onError) throws FileNotFoundException {
        // Fast path: only a non-empty file that FileGenerator does not report as still being
        // generated is streamed, so a half-written output is not served. The reply carries the
        // exact length and may be cached for a day (86400 seconds).
        if (path.isFile() && path.length() > 0 && !FileGenerator.isGenerating(path)) {
            InputStream in = new FileInputStream(path);
            return new HttpBody(200, "OK", contentType, in,
                    MapsKt.mapOf(new Pair<>("Content-Length", String.valueOf(path.length())),
                            new Pair<>("Cache-Control", "max-age=86400")));
        }
        Executor derive = executor;
        if (generate) {
            // A stored error wins over a new attempt. Once an error is recorded for this path,
            // every generate request gets 500 with that text until the entry leaves the errors
            // map.
            String sticky = errors.get(path.getPath());
            if (sticky != null) {
                return new HttpBody(500, "Error", "text/plain",
                        new ByteArrayInputStream(sticky.getBytes(StandardCharsets.UTF_8)),
                        Map.of());
            }
            // at most one derivation per file: while one is pending, further
            // requests only get the wait state
            if (pendingPaths.add(path.getPath())) {
                derive.execute(new TaskDispatcher(path, this, onError, 15));
            }
            // A 202 with an empty body and no-store tells the client to poll again instead of
            // caching the empty reply.
            return new HttpBody(202, "Accepted", contentType,
                    new ByteArrayInputStream(new byte[0]),
                    Map.of("Cache-Control", "no-store"));
        }
        // generate the file for this request and serve it once the derivation is done
        SignInTask derivation = new SignInTask(path, onError, 1);
        CountDownLatch ready = new CountDownLatch(1);
        AtomicReference generationError = new AtomicReference<>(null);
        derive.execute(new TaskDispatcher(generationError, derivation, ready, 16));
        // The 200 reply is returned at once, before the task has finished, and unlike the fast
        // path it has no Content-Length. The stream is built over the same latch and error holder
        // that the task received.
        InputStream in = new LatchedFileInputStream(ready, generationError);
        return new HttpBody(200, "OK", contentType, in,
                Map.of("Cache-Control", "max-age=86400"));
    }

    // ─────────────── routing ──────────────────

    public final HttpResponse route(String path, String query, JSONObject body)
            throws IOException, InterruptedException, JSONException {
        Map<String, String> JSON = Map.of();

        // ── media serving ───────────────
        if (MEDIA_PATHS.contains(path)) {
            // The media routes are refused as JSON because their bytes go through serveFile; a
            // JSON call to /thumb, for example, gets 400 with this explanation.
            return new HttpResponse(400,
                    new JSONObject().put("error", path + " serves media bytes, not JSON").toString(),
                    null, "application/json; charset=utf-8", JSON);
        }

        // ── file picker, save target and camera ──
        if (path.equals("/pick")) {
            // A missing body reads as empty strings. With no body the request therefore falls
            // through to the picker with no extension filter and multiple off.
            String mode = body != null ? body.optString("mode") : "";
            if (mode.equals("save")) {
                String suggested = body != null ? body.optString("suggested") : "";
                String ext = body != null ? body.optString("ext") : "";
                // Save mode opens no dialog and only computes a target path. An empty suggestion
                // becomes "Untitled" before it is sanitized.
                String fileName = MediaUtils.sanitizeFileName(suggested.length() != 0 ? suggested : "Untitled");
                if (ext.length() > 0) {
                    String lowerName = fileName.toLowerCase(Locale.ROOT);
                    String lowerExt = ext.toLowerCase(Locale.ROOT);
                    // The extension is compared case-insensitively: "Cut" with ext "mp4" becomes
                    // "Cut.mp4", while "Cut.MP4" stays as it is.
                    if (!lowerName.endsWith("." + lowerExt)) {
                        fileName = fileName + "." + ext;
                    }
                }
                AppPaths storage = picker.storage;
                // A name ending in .mp4, in any case, goes to the movies folder and every other
                // name goes to documents, so "Cut.MP4" lands in movies.
                File dir = fileName.toLowerCase(Locale.ROOT).endsWith(".mp4") ? storage.moviesDir() : storage.documentsDir();
                String target = new File(dir, fileName).getAbsolutePath();
                return new HttpResponse(200, new JSONObject().put("paths", new JSONArray().put(target)).toString(), null, "application/json; charset=utf-8", JSON);
            }
            List<String> extensions = stringList(body != null ? body.optJSONArray("extensions") : null);
            List<String> picked;
            if (Objects.equals(body != null ? body.optString("source") : null, "camera")) {
                // The camera launcher is the picker's documentPicker field. Without that launcher
                // or without any camera hardware, the reply is an empty paths list.
                ActivityResultLauncher camera = picker.documentPicker;
                picked = Collections.emptyList();
                if (camera != null && picker.context.getPackageManager().hasSystemFeature("android.hardware.camera.any")) {
                    SupplierCallbacks allowed = picker.callback;
                    // A null permission callback counts the same as a false answer. The exception
                    // becomes a 400 in handle, carrying this message to the user.
                    if (allowed == null || !(Boolean) allowed.provideValue()) {
                        throw new IllegalArgumentException("Camera is off for Sample Studio. Turn it on in Settings, then try again.");
                    }
                    // one camera capture at a time
                    if (picker.busy.compareAndSet(false, true)) {
                        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
                        File photo = MediaImporter.uniqueFile(picker.storage.picturesDir(), "photo-" + stamp + ".jpg");
                        try {
                            // The latch and a cleared pending flag are placed on the picker before
                            // launch. This thread reads pending only after the latch opens, so a
                            // true left over from an earlier capture cannot count.
                            CountDownLatch latch = picker.latch = new CountDownLatch(1);
                            picker.pending = false;
                            Context context = picker.context;
                            // The photo file is handed to the camera through the FileProvider
                            // authority "<package name>.files".
                            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".files", photo);
                            camera.launch(uri);
                            // wait for the camera to return; an unused or empty photo file is removed
                            if (latch.await(10L, TimeUnit.MINUTES) && picker.pending && photo.length() != 0L) {
                                picked = SingletonLists.pathList(photo.getAbsolutePath());
                            } else {
                                photo.delete();
                            }
                        } finally {
                            // These are cleared even when launch or the wait throws, so a failed
                            // capture does not leave later camera requests locked out.
                            picker.latch = null;
                            picker.busy.set(false);
                        }
                    }
                }
            } else {
                // Other requests go to the system picker with the extension filter, and multiple
                // defaults to false.
                picked = picker.pickPaths(extensions, body != null && body.optBoolean("multiple"));
            }
            JSONArray array = new JSONArray();
            for (String p : picked) {
                array.put(p);
            }
            return new HttpResponse(200, new JSONObject().put("paths", array).toString(), null, "application/json; charset=utf-8", JSON);
        }

        // ── media metadata ──
        if (path.equals("/probe")) {
            JSONObject s = body != null ? body : new JSONObject();
            List<String> paths = stringList(s.optJSONArray("paths"));
            // An absent paths array, or one holding only empty strings, yields 400 here, because
            // stringList drops empty entries.
            if (paths.isEmpty()) {
                return new HttpResponse(400,
                        new JSONObject().put("error", "no paths given").toString(), null, "application/json; charset=utf-8", JSON);
            }
            JSONArray items = new JSONArray();
            for (String p : paths) {
                // Each path is probed on its own. A failure becomes an item with the path and an
                // error, so one bad file does not fail the whole reply, and items keep the order
                // of the request.
                try {
                    items.put(MediaProbe.probeFile(p));
                } catch (Exception error) {
                    String msg = error.getMessage();
                    items.put(new JSONObject().put("path", p).put("error",
                            msg != null ? msg : "cannot read this file"));
                }
            }
            return new HttpResponse(200, new JSONObject().put("items", items).toString(), null, "application/json; charset=utf-8", JSON);
        }

        // ── project files ───────────────
        if (path.equals("/project/save")) {
            EditorBridge editor = projects;
            JSONObject s = body != null ? body : new JSONObject();
            JSONObject projectData = s.optJSONObject("project");
            if (projectData == null) {
                throw new IllegalArgumentException("no project in the request");
            }
            // normalizeProject changes projectData in place, before anything reads its name or
            // writes it out.
            EditorBridge.normalizeProject(projectData);
            String target = s.optString("path");
            String desiredName = StringsKt.trim((CharSequence) s.optString("name")).toString();
            AppPaths appPaths = (AppPaths) editor.primary;
            // This branch handles a named save with no explicit path and no askPath. The file name
            // comes from name and is made unique in documents, or in an absolute dir from the
            // request, which is created if missing.
            if (target.length() == 0 && !s.optBoolean("askPath") && desiredName.length() > 0) {
                String base = ProjectNames.baseName(desiredName);
                if (base.length() == 0) throw new IllegalArgumentException("give the project a name");
                File dir = appPaths.documentsDir();
                String customDir = s.optString("dir");
                if (customDir.startsWith("/")) {
                    dir = new File(customDir);
                    dir.mkdirs();
                }
                // first free "<name>.future", "<name> 2.future", …; from 1000 on a timestamp is used
                for (int i = 1; ; i++) {
                    if (i >= 1000) {
                        target = new File(dir, base + "-" + System.currentTimeMillis() / 1000 + ".future").getPath();
                        break;
                    }
                    File candidate = new File(dir, (i == 1 ? base : base + " " + i) + ".future");
                    if (!candidate.exists()) {
                        target = candidate.getPath();
                        break;
                    }
                }
                // The stored project name follows the chosen file, "Trip 2" in the example above.
                projectData.put("name", FilesKt.getNameWithoutExtension(new File(target)));
            }
            // This fallback runs when no path was found or askPath is set. askPath overrides even
            // a path given in the request, and the project's own name, or "Untitled", is sanitized
            // into documents.
            if (target.length() == 0 || s.optBoolean("askPath")) {
                String name = projectData.optString("name");
                if (name.length() == 0) {
                    name = "Untitled";
                }
                File dir = appPaths.documentsDir();
                target = new File(dir, MediaUtils.sanitizeFileName(name) + ".future").getAbsolutePath();
            }
            // the file always ends in .future; an old .tffproj suffix is replaced
            String lowerTarget = target.toLowerCase(Locale.ROOT);
            // For example, "/d/a.tffproj" loses its last eight characters to become "/d/a.future",
            // and "/d/a.json" becomes "/d/a.json.future".
            if (!lowerTarget.endsWith(".future")) {
                if (lowerTarget.endsWith(".tffproj")) {
                    target = target.substring(0, Math.max(0, target.length() - 8)) + ".future";
                } else {
                    target = target + ".future";
                }
            }
            // The file is written before it is added to the recent list, so an exception during
            // the write leaves that list untouched and becomes an error reply. The list that
            // syncParts returns is sent as missingParts.
            EditorBridge.saveProject(projectData, target);
            editor.addRecentFile(target);
            List<String> copied = new ServiceAdapter(22, appPaths).syncParts(projectData.opt("workspace"), target);
            return new HttpResponse(200, new JSONObject()
                    .put("path", target)
                    .put("name", new File(target).getName())
                    .put("missingParts", new JSONArray(copied)).toString(), null, "application/json; charset=utf-8", JSON);
        }
        if (path.equals("/project/open")) {
            String filePath = body != null ? body.optString("path") : "";
            if (filePath.length() == 0) {
                // With no path, the picker is limited to .future and .tffproj files and allows one
                // choice. Cancelling gives 200 with cancelled true, not an error.
                List<String> picked = picker.pickPaths(Arrays.asList("future", "tffproj"), false);
                if (picked.isEmpty()) {
                    return new HttpResponse(200,
                            new JSONObject().put("cancelled", true).toString(), null, "application/json; charset=utf-8", JSON);
                }
                filePath = picked.get(0);
            }
            EditorBridge editor = projects;
            File file = new File(filePath);
            String raw;
            try {
                // A read failure is rethrown as an IOException, so handle answers 400 and names
                // the file.
                raw = FilesKt.readText(file, StandardCharsets.UTF_8);
            } catch (Exception error) {
                String msg = error.getMessage();
                throw new IOException(file.getName() + " could not be read: " + msg);
            }
            JSONObject projectData;
            try {
                projectData = new JSONObject(raw);
            } catch (Exception error) {
                throw new IOException(file.getName() + " is not a readable .future file");
            }
            String format = projectData.optString("format");
            // The format field must be exactly "tffproj", even for .future files. A missing field
            // reads as "" and is rejected.
            if (!Objects.equals(format, "tffproj")) {
                throw new IOException(file.getName() + " is not a Sample Studio project"
                        + " (format \"" + format + "\")");
            }
            int fileVersion = projectData.optInt("version", 0);
            // A missing version counts as 0, so only versions 0 and 1 load; version 2, for
            // example, is refused with 400.
            if (fileVersion > 1) {
                throw new IOException(file.getName() + " was written by a newer version of the"
                        + " app (project version " + fileVersion + ", this build reads 1)");
            }
            // path is set before normalizing, so the returned project records where it was opened
            // from.
            projectData.put("path", filePath);
            EditorBridge.normalizeProject(projectData);
            // re-probe every media file: fresh metadata is attached, unreadable
            // files are reported as missing
            JSONArray missing = new JSONArray();
            JSONArray media = projectData.optJSONArray("media");
            if (media == null) {
                media = new JSONArray();
            }
            // Entries that are not JSON objects are skipped and neither probed nor reported.
            for (int i = 0, n = media.length(); i < n; i++) {
                JSONObject m = media.optJSONObject(i);
                if (m == null) {
                    continue;
                }
                String mediaPath = m.optString("path");
                JSONObject fresh;
                try {
                    fresh = MediaProbe.probeFile(mediaPath);
                } catch (Throwable error) {
                    fresh = null;
                }
                if (fresh != null) {
                    // an image sequence without an fps keeps the project's fps and duration
                    boolean seq = fresh.has("sequence") && fresh.optDouble("fps", 0) <= 0;
                    for (String key : Arrays.asList("duration", "width", "height", "fps",
                            "hasAudio", "hasVideo", "size", "kind", "sequence")) {
                        if (fresh.has(key) && !(seq && (Objects.equals(key, "fps")
                                || Objects.equals(key, "duration")))) {
                            m.put(key, fresh.get(key));
                        }
                    }
                } else {
                    missing.put(m.optString("name") + " (" + mediaPath + ")");
                }
            }
            // parts missing from the store are taken from the "<project>.parts"
            // folder next to the file; those found nowhere are reported
            editor.addRecentFile(filePath);
            AppPaths appPaths = (AppPaths) editor.primary;
            Object workspace = projectData.opt("workspace");
            File legacyStore = new File(filePath + ".parts");
            List<String> missingParts = new ArrayList<>();
            // The store layout is parts/<first two characters of id>/<id> under storagePath: id
            // "ab12cd" maps to parts/ab/ab12cd, and a one-character id is its own bucket.
            for (String id : (List<String>) ImageFileUtils.extractPartUrls(workspace)) {
                File partsDir = new File(appPaths.storagePath(), "parts");
                partsDir.mkdirs();
                File bucket = new File(partsDir, id.substring(0, Math.min(2, id.length())));
                if (new File(bucket, id).isFile()) {
                    continue;
                }
                File legacy = new File(legacyStore, id);
                // A part found in the legacy folder is linked or copied into the store. If that
                // throws, the part is reported missing, like one found nowhere.
                if (legacy.isFile()) {
                    boolean adopted;
                    try {
                        File store = new File(appPaths.storagePath(), "parts");
                        store.mkdirs();
                        File storeBucket = new File(store, id.substring(0, Math.min(2, id.length())));
                        ImageFileUtils.linkOrCopy(legacy, new File(storeBucket, id));
                        adopted = true;
                    } catch (Throwable error) {
                        adopted = false;
                    }
                    if (adopted) {
                        continue;
                    }
                }
                missingParts.add(id);
            }
            return new HttpResponse(200, new JSONObject()
                    .put("project", projectData)
                    .put("path", filePath)
                    .put("missing", missing)
                    .put("missingParts", new JSONArray(missingParts)).toString(), null, "application/json; charset=utf-8", JSON);
        }
        if (path.equals("/project/recent")) {
            // The bridge's recent state is returned as it is.
            return new HttpResponse(200, projects.getRecentState().toString(), null, "application/json; charset=utf-8", JSON);
        }
        if (path.equals("/project/pending")) {
            // This platform always answers with an empty paths list.
            return new HttpResponse(200, new JSONObject().put("paths", new JSONArray()).toString(), null, "application/json; charset=utf-8", JSON);
        }

        // ── export, with status and cancel by job id ──
        if (path.equals("/export")) {
            // The result of startExport goes back unchanged, and the status and cancel routes
            // below look up the job ids it creates.
            JSONObject result = exports.startExport(body);
            return new HttpResponse(200, result.toString(), null, "application/json; charset=utf-8", JSON);
        }
        if (path.equals("/export/status")) {
            // The job id comes from the job query parameter. An unknown id and a job whose result
            // is still null both give 404.
            String jobId = QueryParams.getQueryParam(query, "job");
            ExportJob job = (ExportJob) ((ConcurrentHashMap) exports.jobs).get(jobId);
            JSONObject result = job != null ? job.result : null;
            if (result != null) {
                return new HttpResponse(200, result.toString(), null, "application/json; charset=utf-8", JSON);
            }
            return new HttpResponse(404,
                    new JSONObject().put("error", "no such export job").toString(), null, "application/json; charset=utf-8", JSON);
        }
        if (path.equals("/export/cancel")) {
            String jobId = QueryParams.getQueryParam(query, "job");
            ExportJob job = (ExportJob) ((ConcurrentHashMap) exports.jobs).get(jobId);
            JSONObject result;
            if (job == null) {
                result = null;
            } else {
                // The flag is set on this thread before the action is posted to the main-looper
                // handler. The reply says ok without waiting for that action to run.
                job.cancelled = true;
                ((Handler) exports.handler).post(new ExportAction(exports, job, 0));
                result = new JSONObject().put("ok", true);
            }
            if (result != null) {
                return new HttpResponse(200, result.toString(), null, "application/json; charset=utf-8", JSON);
            }
            return new HttpResponse(404,
                    new JSONObject().put("error", "no such export job").toString(), null, "application/json; charset=utf-8", JSON);
        }

        // ── everything below is desktop-only: a clear reply, never silence ───

        if (path.equals("/overlay"))
            return error("Text and shapes are added in the desktop app.");
        if (path.equals("/photo/export"))
            return error("Use Save in the Photo tab.");
        if (path.equals("/reveal"))
            return error("Finished videos are saved to the gallery.");
        if (path.equals("/download"))
            return error("Downloading from a link is not available on Android.");
        if (path.equals("/stock/search"))
            return error("Browse the categories in the Download tab.");

        // ── recording ──
        if (path.equals("/record/devices") || path.equals("/record/start")
                || path.equals("/record/stop") || path.equals("/record/status"))
            return error("Recording is the desktop app capturing a screen or a camera"
                    + " through ffmpeg. Record with the phone's own camera and import the file instead.");

        // Any path not matched above ends here with 404.
        return new HttpResponse(404,
                new JSONObject().put("error", "no such endpoint").toString(), null, "application/json; charset=utf-8", JSON);
    }

    /** Non-empty strings of a JSONArray; an empty list for no array. */
    public static List<String> stringList(JSONArray arr) {
        // A null array gives an empty list. Otherwise entries that read as empty strings are
        // dropped and order is kept, so ["a","","b"] gives [a, b].
        if (arr == null) return Collections.emptyList();
        ArrayList<String> out = new ArrayList<>(arr.length());
        for (int i = 0, n = arr.length(); i < n; i++) {
            String v = arr.optString(i);
            if (v != null && v.length() > 0) out.add(v);
        }
        return out;
    }
}
