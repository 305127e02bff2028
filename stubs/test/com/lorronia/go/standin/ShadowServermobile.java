// Stand-in for the Go package servermobile (libgojni.so is not here): it builds the stand-in Go server
// (ShadowServer), and stands for the Go exporter with its built-in FFmpeg. Its "export" writes the first media clip's
// source file to the output (no FFmpeg here), reporting progress through the app's Emitter and the end through its
// ExportFinished; its tools report says so. Its prober and thumbnails read what the device's stand-in reads (StandInMedia:
// WAV files and YUV4MPEG2 clips), thumbnails pictures too; its "scene analysis" records a file's size, picture bounds
// and the memory the app's MemoryGuard reports.
package com.lorronia.go.standin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lorronia.app.StandInMedia;

import com.lorronia.go.servermobile.Emitter;
import com.lorronia.go.servermobile.ExportFinished;
import com.lorronia.go.servermobile.Images;
import com.lorronia.go.servermobile.MemoryGuard;
import com.lorronia.go.servermobile.Response;
import com.lorronia.go.servermobile.SecretStore;
import com.lorronia.go.servermobile.Server;
import com.lorronia.go.servermobile.Servermobile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Servermobile.class, isInAndroidSdk = false)
public class ShadowServermobile {
    static volatile File exportDir;
    static volatile Emitter events;
    static volatile ExportFinished finished;
    static volatile MemoryGuard guard;
    static final Map<String, JSONObject> jobs = new ConcurrentHashMap<>();
    static final AtomicInteger ids = new AtomicInteger();

    @Implementation protected static Server newServer(String dataDir, String softwareDir, String apiBase, SecretStore secrets, Images images, Emitter emitter) {
        return ShadowServer.create(dataDir, secrets, emitter);
    }

    @Implementation protected static boolean mountExport(String containerRoot, String dataDir, Emitter emitter, ExportFinished done) {
        exportDir = new File(dataDir);
        events = emitter;
        finished = done;
        return exportDir.isDirectory();
    }

    @Implementation protected static void setMemoryGuard(MemoryGuard memoryGuard) { guard = memoryGuard; }

    @Implementation protected static Response handleExport(String method, String url, String headersJSON, byte[] body) {
        int q = url.indexOf('?');
        String path = q < 0 ? url : url.substring(0, q), query = q < 0 ? "" : url.substring(q + 1);
        try {
            if (path.equals("/export")) {
                return method.equals("POST") ? startExport(new JSONObject(new String(body, StandardCharsets.UTF_8))) : ShadowResponse.error(405, "POST a project");
            }
            if (path.equals("/export/status") || path.equals("/export/cancel")) {
                JSONObject job = jobs.get(ShadowServer.param(query, "job"));
                // not a job of this exporter: the app's own exporter answers
                if (job == null) return ShadowResponse.unhandled();
                synchronized (job) {
                    if (path.endsWith("cancel")) job.put("cancelled", true);
                    return ShadowResponse.json(200, new JSONObject(job.toString()));
                }
            }
            if (path.equals("/fx/scene/analyze")) return analyze(new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("path"));
            if (path.equals("/fx/scene/data")) {
                File record = sceneRecord(ShadowServer.param(query, "path"));
                if (!record.isFile()) return ShadowResponse.error(404, "this file has not been analysed");
                return ShadowResponse.json(200, new JSONObject(new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8)));
            }
            return ShadowResponse.unhandled();
        } catch (Exception e) {
            return ShadowResponse.error(400, String.valueOf(e.getMessage()));
        }
    }

    static Response startExport(JSONObject args) throws Exception {
        JSONObject project = args.optJSONObject("project");
        if (project == null) return ShadowResponse.error(400, "no project in the request");
        File source = firstMedia(project);
        if (source == null) return ShadowResponse.error(400, "the project has no media clip whose file is on this phone");
        JSONObject options = args.optJSONObject("options") != null ? args.optJSONObject("options") : new JSONObject();
        String id = "go" + ids.incrementAndGet();
        File out = options.optString("path").isEmpty()
                ? new File(exportDir, project.optString("name", "export").replaceAll("[^\\w.-]+", "_") + "-" + id + ".mp4")
                : new File(options.optString("path"));
        JSONObject job = new JSONObject().put("jobId", id).put("stage", "encoding").put("percent", 0.0)
                .put("path", out.getPath()).put("message", "copying " + source.getName());
        jobs.put(id, job);
        Emitter emitter = events;
        ExportFinished done = finished;
        new Thread(() -> copy(source, out, job, emitter, done), "go-export").start();
        return ShadowResponse.json(200, new JSONObject().put("jobId", id).put("path", out.getPath()));
    }

    /** The first clip of a visible track whose media file is here. */
    static File firstMedia(JSONObject project) {
        JSONArray tracks = project.optJSONArray("tracks"), media = project.optJSONArray("media");
        for (int t = 0; tracks != null && media != null && t < tracks.length(); t++) {
            JSONObject track = tracks.optJSONObject(t);
            JSONArray clips = track == null || track.optBoolean("hidden") ? null : track.optJSONArray("clips");
            for (int c = 0; clips != null && c < clips.length(); c++) {
                String mediaId = clips.optJSONObject(c).optString("mediaId");
                for (int m = 0; m < media.length(); m++) {
                    File file = new File(media.optJSONObject(m).optString("path"));
                    if (media.optJSONObject(m).optString("id").equals(mediaId) && file.isFile()) return file;
                }
            }
        }
        return null;
    }

    static void copy(File source, File out, JSONObject job, Emitter emitter, ExportFinished done) {
        String error = "";
        try (InputStream in = new FileInputStream(source); OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[65536];
            long copied = 0;
            for (int n; (n = in.read(buf)) > 0; ) {
                // an encoder's pace: the job is under way well after /export has answered
                Thread.sleep(20);
                os.write(buf, 0, n);
                copied += n;
                String frame;
                synchronized (job) {
                    if (job.optBoolean("cancelled")) throw new IllegalStateException("cancelled");
                    frame = job.put("percent", 100.0 * copied / Math.max(1, source.length())).toString();
                }
                if (emitter != null) emitter.emit("export", frame);
            }
        } catch (Exception e) {
            error = String.valueOf(e.getMessage());
            out.delete();
        }
        synchronized (job) {
            try {
                job.put("stage", error.isEmpty() ? "done" : "error").put("message", error.isEmpty() ? "written to " + out.getName() : error);
                if (!error.isEmpty()) job.put("error", error);
            } catch (Exception ignored) {
                // put with a non-null name does not throw
            }
        }
        if (done != null) done.finished(job.optString("jobId"), error.isEmpty() ? out.getPath() : "", error);
    }

    static File sceneRecord(String path) {
        return new File(exportDir, "scene/" + Integer.toHexString(path.hashCode()) + ".json");
    }

    static Response analyze(String path) throws Exception {
        File file = new File(path);
        if (!file.isFile()) return ShadowResponse.error(404, "no such file: " + path);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        JSONObject scene = new JSONObject().put("path", path).put("size", file.length())
                .put("width", Math.max(0, bounds.outWidth)).put("height", Math.max(0, bounds.outHeight))
                .put("memory", guard != null ? guard.available() : -1);
        File record = sceneRecord(path);
        record.getParentFile().mkdirs();
        Files.write(record.toPath(), scene.toString().getBytes(StandardCharsets.UTF_8));
        return ShadowResponse.json(200, new JSONObject().put("state", "done").put("scene", scene));
    }

    /** The prober: the one track of a WAV file or a YUV4MPEG2 clip. */
    @Implementation protected static String probeMedia(String path) {
        try {
            StandInMedia media = StandInMedia.open(path);
            JSONObject stream = new JSONObject().put("index", 0).put("type", media.video ? "video" : "audio");
            if (media.video) {
                stream.put("codec", "rawvideo").put("width", media.width).put("height", media.height).put("fps", media.fps);
            } else {
                stream.put("codec", "pcm_s16le").put("sampleRate", media.rate).put("channels", media.channels);
            }
            return new JSONObject().put("path", path).put("name", media.file.getName()).put("size", media.file.length())
                    .put("kind", media.video ? "video" : "audio").put("format", media.video ? "yuv4mpegpipe" : "wav")
                    .put("duration", media.durationUs / 1e6).put("width", media.width).put("height", media.height).put("fps", media.fps)
                    .put("hasAudio", !media.video).put("hasVideo", media.video).put("streams", new JSONArray().put(stream)).toString();
        } catch (Exception e) {
            return "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
    }

    /** A clip's frame at offsetSec, or a picture, at most maxWidth wide, as a JPEG; no bytes for what it cannot read. */
    @Implementation protected static byte[] thumbnail(String path, double offsetSec, long maxWidth) {
        Bitmap picture;
        try {
            StandInMedia media = StandInMedia.open(path);
            picture = media.video && media.count() > 0 ? media.picture(media.index((long) (offsetSec * 1e6), 2)) : null;
        } catch (IOException e) {
            picture = BitmapFactory.decodeFile(path);
        }
        if (picture == null) return new byte[0];
        if (maxWidth > 0 && picture.getWidth() > maxWidth) {
            picture = Bitmap.createScaledBitmap(picture, (int) maxWidth, (int) Math.max(1, maxWidth * picture.getHeight() / picture.getWidth()), true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** There is no FFmpeg here: the version names the stand-in. */
    @Implementation protected static String builtInFFmpeg() {
        return "(none here: a stand-in that copies the first clip)";
    }

    /** The report of the exporter's test: it passes when the export folder mounted takes a file. */
    @Implementation protected static String exportTools() throws Exception {
        File probe = exportDir == null ? null : new File(exportDir, ".tools-test");
        boolean ok = probe != null && (probe.isFile() || probe.createNewFile()) && probe.delete();
        return new JSONObject().put("ok", ok).put("detail", ok ? "" : "the export folder takes no file")
                .put("ffmpeg", "").put("ffprobe", "").put("version", "Go exporter " + builtInFFmpeg()).put("source", "builtin")
                .put("encoders", new JSONObject().put("copy", true)).put("drawtext", false).put("codecs", new JSONArray()).toString();
    }
}
