/*
 * Starts background cutout jobs from a JSON request body and answers their status and cancellation
 * by job id. startCutout checks the source clip, picks an output directory and a base name that is
 * not yet taken, reads the numbers and the subject prompt, and packs them into a RenderJob. It
 * then registers a new CutoutJob under a fresh id and queues a TaskRunnable on the one-thread
 * executor. The static jobs map is the shared state: getStatus and cancel look jobs up there by
 * the id that startCutout returned.
 */
package app.cutout;

import app.compat.MathUtils;
import app.compat.RangeRandomKt;
import app.dispatch.TaskRunnable;
import app.export.HttpResponse;
import app.io.FileUtils;
import app.random.RandomSource;
import app.regex.StringUtils;
import app.selection.SubjectSelection;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Cutout jobs: start, status and cancel. Jobs run one at a time on a
 *  single worker thread. */
public final class CutoutJobs {

    /**
     * Every job started here is registered by id and never removed in this class, so getStatus and
     * cancel work for finished jobs too.
     */
    public static final ConcurrentHashMap<String, CutoutJob> jobs = new ConcurrentHashMap<>();
    /**
     * A single thread means a second job waits in the queue until the first one's task returns.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Only sets the flag and returns; an unknown id does nothing.
     */
    public static void cancel(String id) {
        CutoutJob job = jobs.get(id);
        if (job != null) job.cancelled = true;
    }

    /**
     * Returns null for an unknown id. Otherwise it returns a deep copy made by a round trip
     * through text while holding the job's lock, the same lock CutoutJob.update takes, so the
     * caller never sees a half-applied update.
     */
    public static JSONObject getStatus(String id) throws JSONException {
        CutoutJob job = jobs.get(id);
        if (job == null) return null;
        synchronized (job) {
            return new JSONObject(job.status.toString());
        }
    }

    /** Starts a cutout job on the background worker and answers its id
     *  right away. The body:
     *  {source,outName,outDir,start,dur,fps,height,prompt:{box,points,text},
     *  temporal}. */
    public static HttpResponse startCutout(Context ctx, JSONObject body) throws JSONException {
        if (body == null) {
            return json(400, new JSONObject().put("error", "bad request"));
        }
        // optString yields "" for a missing key, so a missing source and a blank one both give the
        // 400 below.
        String source = StringUtils.trim(body.optString("source")).toString();
        if (source.isEmpty()) {
            return json(400, new JSONObject().put("error", "no clip given"));
        }
        File clip = new File(source);
        if (!clip.isFile()) {
            return json(404, new JSONObject().put("error", "no such file: " + source));
        }

        // out dir — default the app's downloads; an explicit one must be
        // an existing directory
        String rawOut = StringUtils.trim(body.optString("outName")).toString();
        String outName = rawOut.isEmpty() ? FileUtils.baseName(clip) + "-matte" : rawOut;
        // Runs on both the default and a given name; for example "my clip!" becomes "my-clip-".
        outName = CutoutJobs.safeName(outName);
        File dir;
        String outDir = StringUtils.trim(body.optString("outDir")).toString();
        // A given outDir that is not an existing directory is ignored without an error, and the
        // default is used.
        if (outDir.length() > 0 && new File(outDir).isDirectory()) {
            dir = new File(outDir);
        } else {
            dir = new File(ctx.getFilesDir(), "downloads/cutouts");
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        // never clobber a finished matte
        String base = outName;
        // Probes base + "-rgba": if "clip-matte-rgba" exists it tries "clip-matte-2", then
        // "clip-matte-3", until a free name is found.
        for (int n = 2; new File(dir, base + "-rgba").exists(); n++) {
            base = outName + "-" + n;
        }

        // A missing key gives 0, and NaN or infinite values are also turned into 0 by finite.
        Double startSec = finite(body.optDouble("start", 0));
        double start = startSec != null ? startSec : 0;
        Double durSec = finite(body.optDouble("dur", 0));
        double dur = durSec != null ? durSec : 0;
        Double fpsVal = finite(body.optDouble("fps", 0));
        double fps = fpsVal != null ? fpsVal : 0;
        int height = body.optInt("height", 0);
        // prompt: {box:[x1,y1,x2,y2] put in min/max corner order,
        // points:[[x,y(,z = 1)]...], text}
        SubjectSelection prompts = null;
        JSONObject promptsIn = body.optJSONObject("prompt");
        if (promptsIn != null) {
            double[] box = null;
            JSONArray boxIn = promptsIn.optJSONArray("box");
            if (boxIn != null) {
                List<Double> four = new ArrayList<>();
                for (int i = 0; i < boxIn.length(); i++) {
                    four.add(boxIn.optDouble(i));
                }
                // The box is kept only when it has exactly four finite numbers; a non-numeric
                // entry reads as NaN and drops the box. For example [300,40,100,200] becomes
                // [100,40,300,200].
                boolean clean = four.size() == 4;
                if (clean) {
                    for (Double v : four) {
                        if (v.isInfinite() || v.isNaN()) clean = false;
                    }
                }
                if (clean) {
                    box = new double[]{
                            Math.min(four.get(0), four.get(2)),
                            Math.min(four.get(1), four.get(3)),
                            Math.max(four.get(0), four.get(2)),
                            Math.max(four.get(1), four.get(3)),
                    };
                }
            }
            List<double[]> pts = new ArrayList<>();
            JSONArray ptsIn = promptsIn.optJSONArray("points");
            if (ptsIn != null) {
                for (int i = 0; i < ptsIn.length(); i++) {
                    JSONArray p = ptsIn.optJSONArray(i);
                    // Points with fewer than two entries are skipped; a missing or non-numeric
                    // third value defaults to 1.
                    if (p == null || p.length() < 2) continue;
                    pts.add(new double[]{
                            p.optDouble(0),
                            p.optDouble(1),
                            p.length() >= 3 ? p.optDouble(2, 1) : 1,
                    });
                }
            }
            prompts = new SubjectSelection(box, pts,
                    promptsIn.optString("text"));
        }
        Double temporalVal = finite(body.optDouble("temporal", 0));
        // Clamped to [0, 0.95]; for example 1.2 becomes 0.95 and -0.3 becomes 0.
        double temporal = MathUtils.coerceIn(temporalVal != null ? temporalVal : 0, 0, 0.95);

        RenderJob cfg = new RenderJob(source, start, dur, fps, height,
                prompts, temporal, dir, base);
        // The millisecond clock times 1000, written in base 36.
        String stamp = Long.toString(System.currentTimeMillis() * 1000, 36);
        int suffix;
        try {
            // Draws from 0 to 1295, which is 36², so the suffix is one or two base-36 digits ("0"
            // up to "zz") and is not zero-padded.
            suffix = RangeRandomKt.nextInt(RandomSource.DEFAULT, MathUtils.until(0, 1296));
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from the range draw is rethrown as
            // NoSuchElementException with the same message.
            throw new NoSuchElementException(e.getMessage());
        }
        String id = stamp + Integer.toString(suffix, 36);
        CutoutJob job = new CutoutJob(id);
        // The job is registered before the task is queued, so a status call made right after the
        // reply already finds it.
        jobs.put(id, job);

        TaskRunnable task = new TaskRunnable(job, ctx, cfg, id, 9);
        executor.execute(task);

        return json(200, new JSONObject().put("jobId", id));
    }

    // --- helpers --------------------------------------------------------

    /** A JSON answer with the given status code. */
    private static HttpResponse json(int code, JSONObject body) {
        return new HttpResponse(code, body.toString(), null, "application/json; charset=utf-8",
                Collections.emptyMap());
    }

    /** Replaces every run of characters outside [A-Za-z0-9._-] with '-',
     *  then takes the first 80 characters. */
    private static String safeName(String raw) {
        String s = raw.replaceAll("[^A-Za-z0-9._-]+", "-");
        return StringUtils.take(80, s);
    }

    /** The value, or null when it is infinite or NaN. */
    private static Double finite(double v) {
        return Double.isInfinite(v) || Double.isNaN(v) ? null : v;
    }
}
