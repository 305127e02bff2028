// Stand-in for the Go package servermobile (libgojni.so is not here): it builds the stand-in Go server
// (ShadowServer), and stands for the Go exporter with its built-in FFmpeg. Its "export" writes the first media clip's
// source file to the output (no FFmpeg here), reporting progress through the app's Emitter and the end through its
// ExportFinished; its prober reads WAV headers; its "scene analysis" records a file's size, picture bounds and the
// memory the app's MemoryGuard reports. It decodes no video (thumbnail, filmstrip: not stood in).
package com.lorronia.go.standin;

import android.graphics.BitmapFactory;

import com.lorronia.go.servermobile.Emitter;
import com.lorronia.go.servermobile.ExportFinished;
import com.lorronia.go.servermobile.Images;
import com.lorronia.go.servermobile.MemoryGuard;
import com.lorronia.go.servermobile.Response;
import com.lorronia.go.servermobile.SecretStore;
import com.lorronia.go.servermobile.Server;
import com.lorronia.go.servermobile.Servermobile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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

    /** The prober: WAV files (RIFF header, fmt and data chunks). */
    @Implementation protected static String probeMedia(String path) {
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            byte[] head = new byte[12];
            f.readFully(head);
            String riff = new String(head, StandardCharsets.ISO_8859_1);
            if (!riff.startsWith("RIFF") || !riff.endsWith("WAVE")) return "{\"error\":\"the stand-in prober reads WAV files only\"}";
            int channels = 0, rate = 0, bits = 0;
            long data = -1;
            byte[] chunk = new byte[24];
            while (f.getFilePointer() + 8 <= f.length()) {
                f.readFully(chunk, 0, 8);
                ByteBuffer b = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN);
                String id = new String(chunk, 0, 4, StandardCharsets.ISO_8859_1);
                long size = b.getInt(4) & 0xffffffffL, next = f.getFilePointer() + size + (size & 1);
                if (id.equals("fmt ") && size >= 16) {
                    f.readFully(chunk, 8, 16);
                    channels = b.getShort(10);
                    rate = b.getInt(12);
                    bits = b.getShort(22);
                } else if (id.equals("data")) {
                    data = size;
                }
                f.seek(next);
            }
            if (channels <= 0 || rate <= 0 || bits <= 0 || data < 0) return "{\"error\":\"no audio in this WAV file\"}";
            JSONObject stream = new JSONObject().put("index", 0).put("type", "audio").put("codec", "pcm_s" + bits + "le")
                    .put("sampleRate", rate).put("channels", channels);
            return new JSONObject().put("path", path).put("name", new File(path).getName()).put("size", f.length()).put("kind", "audio").put("format", "wav").put("duration", data / (rate * channels * bits / 8.0))
                    .put("width", 0).put("height", 0).put("fps", 0.0).put("hasAudio", true).put("hasVideo", false)
                    .put("streams", new JSONArray().put(stream)).toString();
        } catch (Exception e) {
            return "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
    }
}
