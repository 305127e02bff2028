/*
 * Runs one video-tracking request as a job callback, using the file, start offset, length and
 * output path given to the constructor. When invoked with a JobState, it first reports a waiting
 * stage. It then takes the shared solve semaphore, checks for cancellation and passes the work to
 * FrameTracker.trackVideo with the job, so that tracking can report progress. The semaphore is
 * released in the finally block whether tracking returns or throws.
 */
package app.analysis;

import app.functions.ActivityCallback;

import app.compat.FrameTracker;

import app.errors.ApiException;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.Semaphore;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;

/**
 * Background video track. Only one analysis runs at a time, so take the shared solve lock; the
 * worker thread may block there behind another one — the poll just sees the "waiting" stage.
 */
public final class AnalysisJob implements ActivityCallback {

    public final TrackerEndpoints host;
    public final String filePath;
    public final double offsetSec;
    public final double lengthSec;
    public final String outPath;

    public AnalysisJob(TrackerEndpoints self, String filePath, double startSec, double lengthSec, String outPath) {
        this.host = self;
        this.filePath = filePath;
        this.offsetSec = startSec;
        this.lengthSec = lengthSec;
        this.outPath = outPath;
    }

    @Override // app.functions.ActivityCallback
    public final Object invoke(Object input) throws ApiException, IOException, InterruptedException, JSONException {
        TrackerEndpoints self = this.host;
        String path = this.filePath;
        double startSec = this.offsetSec;
        double lengthSec = this.lengthSec;
        String outPath = this.outPath;
        JobState job = (JobState) input;
        Intrinsics.checkNotNullParameter(job, "job");
        // This is reported before acquire() so that a status poll made while this thread is
        // blocked shows this stage with fraction 0.
        job.report("waiting for other analysis to finish", 0.0d);
        Semaphore sem = TrackerEndpoints.solveLock;
        sem.acquire();
        try {
            // The check comes after the lock is taken because a cancel may arrive while this
            // thread waits. JobRunner's catch turns this exception into error "cancelled".
            if (job.cancelled) {
                throw new ApiException("cancelled", 0);
            }
            Context app = self.context;
            Intrinsics.checkNotNullExpressionValue(app, "app");
            // This throws if no output path was given, and the finally block still releases the
            // semaphore.
            Intrinsics.checkNotNull(outPath);
            return FrameTracker.trackVideo(app, path, startSec, lengthSec, outPath, job);
        } finally {
            sem.release();
        }
    }
}
