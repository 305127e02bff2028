/*
 * Serves the FX canvas's 3D tracking routes on the phone: a method, endpoint, query and JSON body
 * are dispatched to one handler per route, and each handler answers with an HttpResponse carrying
 * a JSON body. A solve is keyed by its output file under the app's fx/track3d directory. It is
 * either answered from a file already on disk or queued through JobTracker, whose progress the
 * client reads back through /fx/job. Data and export requests first pass the client's solve path
 * through resolveSolvePath, so only a .json file inside that directory reaches Trackmobile.
 * Exports go under exports/3D Tracking, and revealFolder shares only folders from there.
 */
package app.analysis;

import app.api.SortComparator;
import app.compat.QueryParams;
import app.compat.Registrar;
import app.cutout.BlenderExportTask;
import app.export.HttpResponse;
import app.regex.DoubleParser;
import app.regex.IntParser;
import app.regex.StringUtils2;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.lorronia.app.MainActivity;
import com.lorronia.go.trackmobile.Trackmobile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.collections.CollectionSizes;
import app.collections.CollectionUtils;
import collections.EmptyLists;
import collections.EmptyMaps;
import app.collections.SetFactory;

import kotlin.collections.CollectionsKt;

/**
 * The 3D tracking endpoints of the FX canvas, and their export.
 *
 * <p>COLMAP is not offered on Android: {@code install} answers that there is
 * nothing to install, and the built-in tracker solves the camera here.
 */
public final class TrackerEndpoints {
    /** Routes this handler serves. */
    public static final Set<String> ROUTES = SetFactory.setOf(
            "/fx/job", "/fx/track3d/engine", "/fx/track3d/install", "/fx/track3d/solve",
            "/fx/track3d/data", "/fx/track3d/export", "/fx/track3d/reveal",
            "/model3d/sprite");

    /** A single, fair permit. */
    public static final Semaphore solveLock = new Semaphore(1, true);

    /**
     * The application context is kept rather than the activity; it supplies the files directory,
     * the package name for the FileProvider authority, and startActivity for the share sheet.
     */
    public final Context context;

    public TrackerEndpoints(MainActivity activity) {
        this.context = activity.getApplicationContext();
    }

    /**
     * Routes on the endpoint alone; the method is checked only for solve, export and reveal, which
     * answer 405 before the body is read. Any other endpoint gets 404, and any exception thrown by
     * a handler is turned into a 500 below.
     */
    public final HttpResponse handle(String method, String endpoint, String query, JSONObject body) {
        HttpResponse response;
        try {
            switch (endpoint) {
                case "/fx/track3d/engine":
                    response = describePlatform();
                    break;
                case "/fx/track3d/install":
                    // Answered with 404 for every method, so a client asking to install the COLMAP
                    // engine learns it is not available here.
                    response = new HttpResponse(404, new JSONObject()
                            .put("error", "COLMAP is not offered for an Android phone; the built-in "
                                    + "tracker solves the camera here.")
                            .toString(), null, "application/json; charset=utf-8", EmptyMaps.INSTANCE);
                    break;
                case "/fx/track3d/solve":
                    if (!method.equals("POST")) {
                        response = new HttpResponse(405, new JSONObject().put("error", "POST only").toString(),
                                null, "application/json; charset=utf-8", EmptyMaps.INSTANCE);
                        break;
                    }
                    response = startSolve(body);
                    break;
                case "/fx/track3d/data":
                    response = trackData(query);
                    break;
                case "/fx/track3d/export":
                    if (!method.equals("POST")) {
                        response = new HttpResponse(405, new JSONObject().put("error", "POST only").toString(),
                                null, "application/json; charset=utf-8", EmptyMaps.INSTANCE);
                        break;
                    }
                    response = exportSolve(body);
                    break;
                case "/fx/job":
                    // The raw query string is handed on unparsed; the key it carries is the one
                    // returned by startSolve or exportSolve.
                    response = JobTracker.getStatus(query);
                    break;
                case "/fx/track3d/reveal":
                    if (!method.equals("POST")) {
                        response = new HttpResponse(405, new JSONObject().put("error", "POST only").toString(),
                                null, "application/json; charset=utf-8", EmptyMaps.INSTANCE);
                        break;
                    }
                    response = revealFolder(body);
                    break;
                case "/model3d/sprite":
                    response = modelSprite(query);
                    break;
                default:
                    response = new HttpResponse(404, new JSONObject().put("error", "no such endpoint").toString(),
                            null, "application/json; charset=utf-8", EmptyMaps.INSTANCE);
                    break;
            }
        } catch (Exception e) {
            // When the exception has no message, its simple class name is sent instead; for
            // example, a bare IOException yields the error text "IOException".
            String message = e.getMessage();
            String text = Registrar.jsonOf("error",
                    message != null ? message : e.getClass().getSimpleName(), "toString(...)");
            response = new HttpResponse(500, text, null, "application/json; charset=utf-8", EmptyMaps.INSTANCE);
        }
        return response;
    }

    /**
     * The solve engine, reported against this phone's first supported ABI.
     */
    public static HttpResponse describePlatform() throws JSONException {
        String[] abis = Build.SUPPORTED_ABIS;
        // An empty ABI list leaves abi null, which falls back to reporting arm64 below.
        String abi = abis.length == 0 ? null : abis[0];
        // Any ABI starting with arm64 is collapsed to that prefix, so "arm64-v8a" gives platform
        // "android-arm64", while "x86_64" passes through as "android-x86_64". The add-on is always
        // reported as unavailable, with an empty version and size 0.
        JSONObject body = new JSONObject()
                .put("checking", false)
                .put("platform",
                        "android-" + (abi != null
                                ? (StringUtils2.startsWith(abi, "arm64") ? "arm64" : abi)
                                : "arm64"))
                .put("nvidia", false)
                .put("addon", new JSONObject()
                        .put("available", false)
                        .put("version", "")
                        .put("size", 0));
        return new HttpResponse(200, body.toString(), null, "application/json; charset=utf-8",
                EmptyMaps.INSTANCE);
    }

    // ── The camera solve ──────────────────────────────────────────────────────

    /**
     * The data of a solve on disk, read through the tracker with the given
     * point spacing and point count.
     */
    public final HttpResponse trackData(String query) throws IOException {
        // A missing, non-.json or out-of-directory solve path resolves to null and is answered
        // with 400 before the tracker is called.
        String solve = resolveSolvePath(QueryParams.getQueryParam(query, "solve"));
        if (solve == null) {
            String text = Registrar.jsonOf("error", "no solve given", "toString(...)");
            return new HttpResponse(400, text, null, "application/json; charset=utf-8", EmptyMaps.INSTANCE);
        }
        // A missing or unparseable spacing or points value becomes 0; for example, "points=abc" is
        // passed to the tracker as 0.
        Double spacingParam = DoubleParser.toDoubleOrNull(QueryParams.getQueryParam(query, "spacing"));
        double spacing = spacingParam != null ? spacingParam : 0.0;
        Long pointsParam = IntParser.toLongOrNull(QueryParams.getQueryParam(query, "points"));
        long points = pointsParam != null ? pointsParam : 0;
        // Any failure from the tracker is reported as 404, with the fallback text treating it as a
        // solve that has vanished since it was resolved.
        try {
            String text = Trackmobile.data(solve, spacing, points);
            return new HttpResponse(200, text, null, "application/json; charset=utf-8", EmptyMaps.INSTANCE);
        } catch (Exception e) {
            String message = e.getMessage();
            String text = Registrar.jsonOf("error",
                    message != null ? message : "the camera solve is not there any more", "toString(...)");
            return new HttpResponse(404, text, null, "application/json; charset=utf-8", EmptyMaps.INSTANCE);
        }
    }

    /**
     * Export a solve into a folder under the export base. The writing is queued
     * as a job, and the response reports its key, its state and the folder.
     */
    public final HttpResponse exportSolve(JSONObject body) throws IOException, JSONException {
        // With a null body, or with no "solve" key (optString then gives ""), resolveSolvePath
        // returns null and the request ends with 400.
        String solve = resolveSolvePath(body != null ? body.optString("solve") : null);
        if (solve == null) {
            String text = Registrar.jsonOf("error", "no solve given", "toString(...)");
            return new HttpResponse(400, text, null, "application/json; charset=utf-8", EmptyMaps.INSTANCE);
        }
        String kind = body != null ? body.optString("kind") : null;
        // Only the exact kind "colmap" is refused, with 409; a missing kind or any other value
        // goes on to the built-in export.
        if ("colmap".equals(kind)) {
            String text = Registrar.jsonOf("error",
                    "this solve was made by the built-in tracker; only a COLMAP "
                            + "solve has a COLMAP folder to export", "toString(...)");
            return new HttpResponse(409, text, null, "application/json; charset=utf-8", EmptyMaps.INSTANCE);
        }
        // optString gives "" for a missing key, so video and name default to empty strings, and
        // placed defaults to an empty array.
        JSONObject spec = new JSONObject()
                .put("solve", solve)
                .put("video", body != null ? body.optString("video") : "")
                .put("name", body != null ? body.optString("name") : "");
        JSONArray placed = body != null ? body.optJSONArray("placed") : null;
        spec.put("placed", placed != null ? placed : new JSONArray());
        // This is the same base that revealFolder checks against, so the folder returned here can
        // later be shared.
        File base = new File(context.getFilesDir(), "exports/3D Tracking");
        spec.put("base", base.getPath());
        String specText = spec.toString();
        String dir;
        try {
            // The folder's name is fixed up front; the job queued below writes it.
            dir = Trackmobile.exportFolder(specText);
        } catch (Exception e) {
            String message = e.getMessage();
            String text = Registrar.jsonOf("error",
                    message != null ? message : "the camera solve is not there any more", "toString(...)");
            return new HttpResponse(404, text, null, "application/json; charset=utf-8", EmptyMaps.INSTANCE);
        }

        // Keyed by the resolved solve path, so repeated exports of one solve share a key. Any
        // finished entry for it is removed before the new job starts, the same order startSolve
        // follows when forced.
        String key = "track3d-export:blender:".concat(solve);
        JobTracker.removeFinished(key);
        JobState entry = JobTracker.startJob(key, "track3d-export", new BlenderExportTask(specText));
        // The state is whatever the job entry holds right after starting; the client polls /fx/job
        // with the key to see the export finish.
        JSONObject response = new JSONObject()
                .put("key", key)
                .put("state", entry.state)
                .put("dir", dir);
        return new HttpResponse(200, response.toString(), null, "application/json; charset=utf-8",
                EmptyMaps.INSTANCE);
    }

    /**
     * Share the files of one export folder through a share sheet. Only a folder
     * inside the export base is accepted.
     */
    public final HttpResponse revealFolder(JSONObject body) throws IOException, JSONException {
        // A null body and a missing "path" both end as an empty string and a 400.
        String pathText = body != null ? body.optString("path") : null;
        if (pathText == null) pathText = "";
        if (pathText.isEmpty()) {
            String text = Registrar.jsonOf("error", "no path", "toString(...)");
            return new HttpResponse(400, text, null, "application/json; charset=utf-8", EmptyMaps.INSTANCE);
        }
        // Both paths are canonicalized, so ".." parts and symbolic links are resolved before the
        // prefix test. For example, ".../3D Tracking/../x" becomes ".../exports/x" and gets 403.
        File base = new File(context.getFilesDir(), "exports/3D Tracking").getCanonicalFile();
        File dir = new File(pathText).getCanonicalFile();
        // The separator appended to the base rejects the base folder itself and any sibling whose
        // name merely starts with the same text, such as "3D Tracking2".
        if (!StringUtils2.startsWith(dir.getPath(), base.getPath() + File.separator)) {
            String text = Registrar.jsonOf("error", "not an export folder", "toString(...)");
            return new HttpResponse(403, text, null, "application/json; charset=utf-8", EmptyMaps.INSTANCE);
        }
        // listFiles gives null when the path is not a readable directory; that case falls through
        // to the empty list and the "nothing to share" answer.
        File[] children = dir.listFiles();
        List<File> files = null;
        if (children != null) {
            // Plain files only; hidden ones are left out.
            ArrayList<File> visible = new ArrayList<>();
            for (File file : children) {
                if (file.isFile() && !StringUtils2.startsWith(file.getName(), ".")) {
                    visible.add(file);
                }
            }
            // The visible files are sorted with SortComparator(5), which fixes the order of the
            // URIs in the share intent.
            files = CollectionUtils.sortedWith(visible, new SortComparator(5));
        }
        if (files == null) {
            files = EmptyLists.INSTANCE;
        }
        if (files.isEmpty()) {
            String text = Registrar.jsonOf("error", "nothing to share", "toString(...)");
            return new HttpResponse(500, text, null, "application/json; charset=utf-8", EmptyMaps.INSTANCE);
        }

        // The authority is the package name plus ".files". FileProvider.getUriForFile throws
        // IllegalArgumentException for a file outside its configured paths, and handle then turns
        // that into a 500.
        String authority = Registrar.concat(context.getPackageName(), ".files");
        ArrayList<Uri> mapped = new ArrayList<>(CollectionSizes.sizeOrDefault(files));
        for (File file : files) {
            mapped.add(FileProvider.getUriForFile(context, authority, file));
        }
        ArrayList<Uri> uris = new ArrayList<>(mapped);
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("*/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // The clip data carries the same URIs, so the read grant covers each of them.
        ClipData clip = ClipData.newRawUri(dir.getName(), uris.get(0));
        List<Uri> rest = EmptyLists.INSTANCE;
        int restCount = uris.size() - 1;
        if (restCount > 0) {
            if (restCount == 1) {
                rest = CollectionsKt.listOf(CollectionUtils.last(uris));
            } else {
                ArrayList<Uri> tail = new ArrayList<>(restCount);
                rest = tail;
                int size = uris.size();
                for (int i = 1; i < size; i++) {
                    tail.add(uris.get(i));
                }
            }
        }
        for (Uri uri : rest) {
            clip.addItem(new ClipData.Item(uri));
        }
        intent.setClipData(clip);
        // The read grant applies to the URIs in the clip data, which is why every shared file is
        // placed there as well as in EXTRA_STREAM.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // FLAG_ACTIVITY_NEW_TASK is required because the chooser is started from the application
        // context, not from an activity.
        context.startActivity(Intent.createChooser(intent, dir.getName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

        // "ok" means only that the chooser was launched, not that the user shared anything.
        JSONObject response = new JSONObject().put("ok", true);
        return new HttpResponse(200, response.toString(), null, "application/json; charset=utf-8",
                EmptyMaps.INSTANCE);
    }

    /**
     * Start a solve: key it and queue it, or answer at once with the solve file
     * that is already on disk. {@code force} removes that file first.
     */
    public final HttpResponse startSolve(JSONObject body) throws JSONException {
        // The "path" is the video to solve; a null body or a missing path gives 400.
        String path = body != null ? body.optString("path") : null;
        if (path == null) {
            path = "";
        }
        if (path.isEmpty()) {
            String text = Registrar.jsonOf("error", "no video given", "toString(...)");
            return new HttpResponse(400, text, null, "application/json; charset=utf-8", EmptyMaps.INSTANCE);
        }
        boolean force = body != null && body.optBoolean("force");
        double start = 0.0;
        if (body != null) {
            // optDouble returns the 0.0 default for a missing or unparseable value, and an
            // infinite or NaN value is also turned into 0.0. For example, start "NaN" becomes 0.0.
            double value = body.optDouble("start", 0.0);
            Double startValue = (value == Double.POSITIVE_INFINITY || value == Double.NEGATIVE_INFINITY
                    || value != value) ? null : value;
            start = startValue != null ? startValue : 0.0;
        }
        double duration = 0.0;
        if (body != null) {
            double value = body.optDouble("duration", 0.0);
            Double durationValue = (value == Double.POSITIVE_INFINITY || value == Double.NEGATIVE_INFINITY
                    || value != value) ? null : value;
            duration = durationValue != null ? durationValue : 0.0;
        }
        // Only "colmap" is refused; a missing engine or any other value, such as an automatic
        // choice, is solved by the built-in tracker and reported as "builtin".
        String engine = body != null ? body.optString("engine") : null;
        // COLMAP is not available on the phone.
        if ("colmap".equals(engine)) {
            String text = Registrar.jsonOf("error",
                    "COLMAP is not on this phone; choose Automatic or Built-in "
                            + "tracker and the built-in tracker solves the camera here", "toString(...)");
            return new HttpResponse(409, text, null, "application/json; charset=utf-8", EmptyMaps.INSTANCE);
        }

        // The result of mkdirs is not checked; an existing directory leaves it false and is fine.
        File outDir = new File(context.getFilesDir(), "fx/track3d");
        outDir.mkdirs();
        // Window-aware name: the same video, trimmed or not, gets its own solve.
        String name = Trackmobile.solveName(path, start, duration);
        String dst = new File(outDir, name).getPath();
        // The key is "track3d:" plus the full output path, so requests for the same video and
        // window always produce the same key.
        String key = Registrar.append("track3d:", dst);
        // Forcing deletes the solve file and clears the finished job, so the file check below
        // fails and a new job is queued.
        if (force) {
            new File(dst).delete();
            JobTracker.removeFinished(key);
        }
        // A solve file already on disk is answered at once with state "done"; no job is started or
        // consulted.
        if (new File(dst).isFile()) {
            JSONObject done = new JSONObject()
                    .put("key", key)
                    .put("solve", dst)
                    .put("state", "done");
            return new HttpResponse(200, done.toString(), null, "application/json; charset=utf-8",
                    EmptyMaps.INSTANCE);
        }

        // The job is given this handler, the video, the window and the output path. The response
        // returns that path so the client can later pass it as "solve" to the data and export
        // routes.
        JobState entry = JobTracker.startJob(key, "track3d", new AnalysisJob(this, path, start, duration, dst));
        JSONObject response = new JSONObject()
                .put("key", key)
                .put("solve", dst)
                .put("state", entry.state)
                .put("engine", "builtin");
        return new HttpResponse(200, response.toString(), null, "application/json; charset=utf-8",
                EmptyMaps.INSTANCE);
    }

    /**
     * Resolve a solve file to this device's own solve directory. Only a .json
     * file in that directory is accepted; a path from another fx/track3d
     * directory is taken by its file name.
     */
    public final String resolveSolvePath(String raw) throws IOException {
        // The suffix test is case-insensitive, so "A.JSON" passes; an empty or null value returns
        // null at once.
        String value = raw != null ? raw : "";
        if (value.isEmpty() || !StringUtils2.endsWith(value.toLowerCase(Locale.ROOT), ".json")) {
            return null;
        }
        File dir = new File(context.getFilesDir(), "fx/track3d");
        dir.mkdirs();
        // Both sides are canonical, so a file is accepted here only when its parent is exactly the
        // solve directory; a file in a subdirectory does not match.
        File canonical = dir.getCanonicalFile();
        File candidate = new File(value).getCanonicalFile();
        if (canonical.equals(candidate.getParentFile()) && candidate.isFile()) {
            return candidate.getPath();
        }
        // A file from another fx/track3d directory is matched here by its name.
        File parent = candidate.getParentFile();
        if (parent != null && "track3d".equals(parent.getName())
                && parent.getParentFile() != null
                && "fx".equals(parent.getParentFile().getName())) {
            File sibling = new File(canonical, candidate.getName());
            if (sibling.isFile()) {
                return sibling.getPath();
            }
        }
        // Callers treat null as no solve and answer 400.
        return null;
    }

    /**
     * Draw a model sprite from the photo at {@code path} into the sprite
     * directory. A status in the tracker's answer is passed on as an error.
     */
    public final HttpResponse modelSprite(String query) {
        // The sprite directory is not created here; only its path is passed to the tracker.
        File sprites = new File(context.getFilesDir(), "sprites");
        String out = sprites.getPath();
        // A missing path parameter is passed on as it is.
        String photo = QueryParams.getQueryParam(query, "path");
        String text = Trackmobile.modelSprite(photo, out);
        JSONObject body;
        // Text that is not a JSON object leaves body null and gets a 500.
        try {
            body = new JSONObject(text);
        } catch (Throwable ignored) {
            body = null;
        }
        if (body == null) {
            String error = Registrar.jsonOf("error", "could not draw the object", "toString(...)");
            return new HttpResponse(500, error, null, "application/json; charset=utf-8", EmptyMaps.INSTANCE);
        }
        // Any answer with a "status" key is treated as an error, and its status is used as the
        // HTTP code. For example, {"status":404,"error":"x"} gives 404 with {"error":"x"}, and a
        // status that is not an int gives 500.
        if (body.has("status")) {
            int status = body.optInt("status", 500);
            String message = body.optString("error", "could not draw the object");
            String error = Registrar.jsonOf("error", message, "toString(...)");
            return new HttpResponse(status, error, null, "application/json; charset=utf-8", EmptyMaps.INSTANCE);
        }
        // An answer without a status is returned unchanged, as the raw text from the tracker.
        return new HttpResponse(200, text, null, "application/json; charset=utf-8", EmptyMaps.INSTANCE);
    }

}
