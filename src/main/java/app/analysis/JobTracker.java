package app.analysis;

import app.functions.ActivityCallback;

import app.compat.QueryParams;
import app.cutout.TaskRunner;
import app.export.HttpResponse;

import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

import collections.EmptyMaps;

/**
 * Process-wide tracker for slow, cancellable background jobs, polled by key.
 *
 * <p>Status contract — {@code key} + {@code kind} + {@code state} ∈ {@code running|done|error} + {@code stage} +
 * {@code frac} + {@code started} + optional {@code result}/{@code error}; an unknown key reports
 * {@code state} {@code none}. The run functions receive the tracker {@link JobState} and report into it
 * via {@code report}.
 */
public abstract class JobTracker {

    /**
     * Records persist after finishing until removeFinished drops them, so a done result stays
     * readable.
     */
    public static final ConcurrentHashMap jobs = new ConcurrentHashMap();
    /**
     * A cached pool gives each job its own thread at once. No job waits in a queue behind another.
     */
    public static final ExecutorService executor = Executors.newCachedThreadPool(new JobThreadFactory(0));

    /** Status of the job named by the query's {@code key}; {@code cancel=1} also asks it to stop. */
    public static HttpResponse getStatus(String query) throws JSONException {
        String key = QueryParams.getQueryParam(query, "key");
        JobState job = (JobState) jobs.get(key);
        if (job == null) {
            // An unknown key still answers 200, with state "none".
            JSONObject payload = new JSONObject().put("key", key).put("state", "none");
            Intrinsics.checkNotNullExpressionValue(payload, "put(...)");
            String body = payload.toString();
            Intrinsics.checkNotNullExpressionValue(body, "toString(...)");
            return new HttpResponse(200, body, null, "application/json; charset=utf-8", EmptyMaps.INSTANCE);
        }
        if (Intrinsics.areEqual(QueryParams.getQueryParam(query, "cancel"), "1")) {
            Log.i("TFFTrack", "cancel asked: " + job.kind + " (" + job.state + ")");
            TaskRunner run = null;
            // The flag and handle are read under the job lock, matching attachCancelHandle.
            // Whichever side comes second runs the handle.
            synchronized (job) {
                job.cancelled = true;
                run = job.cancelHandle;
            }
            if (run != null) {
                run.invoke();
            }
        }
        JSONObject status;
        // The snapshot is taken under the job lock, so state, result and error are consistent with
        // JobRunner's update.
        synchronized (job) {
            status = new JSONObject().put("key", job.key).put("kind", job.kind).put("state", job.state)
                    .put("stage", job.stage).put("frac", job.fraction).put("started", job.startedAt);
            if (job.error.length() > 0) {
                status.put("error", job.error);
            }
            Object result = job.result;
            if (result != null) {
                status.put("result", result);
            }
            Intrinsics.checkNotNull(status);
        }
        String body = status.toString();
        Intrinsics.checkNotNullExpressionValue(body, "toString(...)");
        return new HttpResponse(200, body, null, "application/json; charset=utf-8", EmptyMaps.INSTANCE);
    }

    /** Drop a finished/failed record so the next run of the same key starts fresh. */
    public static void removeFinished(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        ConcurrentHashMap map = jobs;
        // Locks the map, as startJob does, so check-and-remove cannot interleave with a new start.
        // A running job is never removed.
        synchronized (map) {
            JobState jobState = (JobState) map.get(key);
            if (jobState != null) {
                if (!Intrinsics.areEqual(jobState.state, "running")) {
                    map.remove(key);
                }
            }
        }
    }

    /**
     * Start {@code run} as a background job under {@code key}, unless a job with that key already
     * exists, which is returned instead. A job that ended in error is replaced so it can be retried.
     */
    public static JobState startJob(String key, String kind, ActivityCallback run) {
        Intrinsics.checkNotNullParameter(key, "key");
        ConcurrentHashMap map = jobs;
        synchronized (map) {
            JobState jobState = (JobState) map.get(key);
            // A done job is returned as-is, with its result. Only a missing or errored key starts
            // new work, and a cancelled job ends as "error", so it can be restarted.
            if (jobState == null || Intrinsics.areEqual(jobState.state, "error")) {
                jobState = new JobState(key, kind);
                map.put(key, jobState);
                executor.execute(new JobRunner(jobState, run, 0));
            }
            return jobState;
        }
    }
}
