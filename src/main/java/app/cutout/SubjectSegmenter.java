/*
 * Cuts subjects out of frames on the device: cutOut uses ML Kit subject segmentation once
 * isMlKitReady confirms through Google Play services that its model is installed, and otherwise,
 * or when the ML Kit call throws, uses SaliencyModel. Readiness checks are limited to one every 30
 * s, and startMlKitFetch requests the model install in the background while SaliencyModel handles
 * the current frame. The static volatile fields hold the state that these methods and describe
 * share across threads: the lazily built detector, the ready and fetching flags, the check and
 * fetch times, the last fetch error and the timings. Both paths return a PixelFrame with a
 * whole-frame mask, plus per-subject masks from ML Kit only.
 */
package app.cutout;

import app.callbacks.ModelRequestCallback;
import app.compat.SegmenterFactory;
import app.image.InputFrame;
import app.options.SegmenterOptionsBuilder;
import app.segmentation.SegmentationResult;
import app.segmentation.Segmenter;
import app.segmentation.SegmenterOptions;
import app.segmentation.Subject;

import ai.onnxruntime.OrtException;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.moduleinstall.ModuleInstall;
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.segmentation.subject.internal.zzd;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/** On-device subject cutout: ML Kit's subject segmentation, through
 *  Google Play services, once its model is installed; until then (or
 *  when it fails) the app's own u2netp model. */
public final class SubjectSegmenter {
    public static volatile zzd mlKitSegmenter;
    /**
     * Once this is true, isMlKitReady returns at once and never asks Google Play services again.
     */
    public static volatile boolean mlKitReady;
    /**
     * Set by startMlKitFetch; this class clears it only when building or sending the install
     * request throws.
     */
    public static volatile boolean mlKitFetching;
    /**
     * Time of the last readiness query, used for the 30 s limit.
     */
    public static volatile long lastMlKitCheck;
    /**
     * The measured time of the last cutout plus a fixed 350.
     */
    public static volatile Double lastInferenceMs;
    /** Time spent preparing the models, summed; a still cut-out reports its share as prepareMs. */
    public static volatile double inferenceMs;
    /** Mask time per frame measured over the last clip. */
    public static volatile Double msPerFrame;
    /**
     * Stamped only after a failed request; 0 means no failure is recorded, so no ten-minute wait
     * applies.
     */
    public static volatile long lastFetchAttempt;
    public static final SubjectSegmenter INSTANCE = new SubjectSegmenter();
    public static final SegmenterOptions options;
    public static volatile String fetchError;
    /**
     * Counts the ML Kit segmentation calls in progress; the increment and decrement are paired in
     * a finally block.
     */
    public static final AtomicInteger inFlight;

    static {
        // Foreground and per-subject masks are both enabled because segmentWithMlKit reads both
        // from the result.
        SegmenterOptionsBuilder builder = new SegmenterOptionsBuilder();
        builder.enableForegroundMask = true;
        builder.enableMultipleSubjects = true;
        builder.enableSubjectMasks = true;
        options = new SegmenterOptions(builder);
        fetchError = "";
        inFlight = new AtomicInteger(0);
    }

    // --- Play-services availability --------------------------------------

    public static boolean isPlayServicesAvailable(Context context) {
        // Any Throwable from the availability check counts as unavailable.
        try {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context,
                    GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE) == ConnectionResult.SUCCESS;
        } catch (Throwable e) {
            return false;
        }
    }

    // --- the detector ----------------------------------------------------

    public Segmenter detector() {
        // Double-checked locking on a volatile field: concurrent first callers build just one
        // segmenter, and later calls take no lock.
        zzd d = mlKitSegmenter;
        if (d == null) {
            synchronized (this) {
                d = mlKitSegmenter;
                if (d == null) {
                    d = SegmenterFactory.create(options);
                    mlKitSegmenter = d;
                }
            }
        }
        return d;
    }

    public PixelFrame segmentWithMlKit(Bitmap bmp)
            throws InterruptedException, ExecutionException, TimeoutException {
        SegmentationResult r;
        long t0 = SystemClock.elapsedRealtimeNanos();
        inFlight.incrementAndGet();
        try {
            // Blocks for up to 120 s; a timeout or failure propagates to cutOut, and the finally
            // block still decrements inFlight.
            r = Tasks.await(((zzd) detector()).d(InputFrame.fromBitmap(bmp, 0)),
                    120L, TimeUnit.SECONDS);
        } finally {
            inFlight.decrementAndGet();
        }
        double t1 = (SystemClock.elapsedRealtimeNanos() - t0) / 1e6;
        lastInferenceMs = 350 + t1;
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        // The foreground buffer is rewound so it is read from position 0. The copy is capped at
        // the buffer's remaining size, so a short buffer leaves the rest of the mask at 0.
        int n = width * height;
        float[] foreground = new float[n];
        FloatBuffer mask = r.foregroundMask;
        if (mask != null) {
            ((Buffer) mask).rewind();
            mask.get(foreground, 0, Math.min(n, mask.remaining()));
        }
        List<SubjectMask> subjects = new ArrayList<>();
        // Subjects without a mask plane are skipped; each kept one keeps its start offset so
        // SubjectMask.alphaAt can place it in the frame.
        for (Subject subject : r.subjects) {
            FloatBuffer plane = subject.mask;
            if (plane != null) {
                int size = subject.width * subject.height;
                float[] values = new float[size];
                ((Buffer) plane).rewind();
                plane.get(values, 0, Math.min(size, plane.remaining()));
                subjects.add(new SubjectMask(subject.startX, subject.startY,
                        subject.width, subject.height, values));
            }
        }
        Log.i("TFFCutout", String.format("ML Kit: " + width + "x" + height + " in %.0f ms, "
                + subjects.size() + " subject(s)", t1));
        return new PixelFrame(width, height, foreground, subjects, t1, "mlkit");
    }

    /** Whether ML Kit's model is installed; asks Google Play services at
     *  most once every 30 s until it is. */
    public boolean isMlKitReady(android.content.Context ctx) {
        // Example: a failed check at 10 000 ms makes a call at 35 000 ms return false without
        // asking, and a call at 40 000 ms asks again.
        if (mlKitReady) return true;
        if (!SubjectSegmenter.isPlayServicesAvailable(ctx)) return false;
        long now = SystemClock.elapsedRealtime();
        if (now - lastMlKitCheck < 30000L) return false;
        lastMlKitCheck = now;
        boolean ready;
        try {
            // Waits up to 10 s; a timeout or any error counts as not ready until the next allowed
            // check.
            ready = Tasks.await(ModuleInstall.getClient(
                    ctx
            ).areModulesAvailable(detector()), 10L, TimeUnit.SECONDS).areModulesAvailable();
        } catch (Throwable e) {
            ready = false;
        }
        mlKitReady = ready;
        return mlKitReady;
    }

    /** Asks Google Play services to install ML Kit's model; after a failed
     *  request, retries no sooner than ten minutes later. */
    public void startMlKitFetch(android.content.Context ctx) {
        // Unlocked fast exits first; the synchronized re-check below makes sure only one caller
        // sets mlKitFetching and goes on to send a request.
        if (mlKitReady || mlKitFetching || !isPlayServicesAvailable(ctx)) return;
        if (lastFetchAttempt != 0L && SystemClock.elapsedRealtime() - lastFetchAttempt < 600000L) return;
        synchronized (this) {
            if (mlKitReady || mlKitFetching) return;
            mlKitFetching = true;
        }
        // Logs each install state with the time elapsed since this request.
        Stamp stamp = new Stamp(SystemClock.elapsedRealtime());
        Throwable error = null;
        try {
            ArrayList<Segmenter> segmenters = new ArrayList<>();
            segmenters.add(detector());
            ModuleInstallRequest.Builder request = ModuleInstallRequest.newBuilder().setListener(stamp);
            for (Segmenter segmenter : segmenters) request.addApi(segmenter);
            Task task = ModuleInstall.getClient(
                    ctx
            ).installModules(request.build());
            BlenderExportTask onInstalled = new BlenderExportTask(new ModelRequestCallback(10));
            // Success and failure both run on the main thread; success passes the result through
            // BlenderExportTask.onSuccess to its ModelRequestCallback.
            task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, onInstalled);
            task.addOnFailureListener(TaskExecutors.MAIN_THREAD, new ModelRequestCallback(11)::invoke);
        } catch (Throwable e) {
            error = e;
        }
        // Only errors thrown while sending the request land here. Clearing the flag and recording
        // the time allow a retry ten minutes later, and describe reports the message.
        if (error != null) {
            mlKitFetching = false;
            String msg = error.getMessage();
            fetchError = msg != null ? msg : "no answer";
            lastFetchAttempt = SystemClock.elapsedRealtime();
        }
    }

    // --- the per-frame cutout ---------------------------------------------

    /** Cuts the subject out of one frame: with ML Kit's model when it is
     *  ready, else (or when it fails) with u2netp. */
    public PixelFrame cutOut(android.content.Context ctx, Bitmap bmp)
            throws OrtException, IOException {
        if (isMlKitReady(ctx)) {
            try {
                return segmentWithMlKit(bmp);
            } catch (Exception e) {
                Throwable cause = e.getCause();
                Log.w("TFFCutout",
                        "ML Kit's subject model failed (" + (cause != null ? cause : e).getMessage()
                                + "); using u2netp");
            }
        } else {
            // fetch ML Kit's model in the background; u2netp cuts this frame out
            startMlKitFetch(ctx);
        }
        // SaliencyModel path. Its own counter is held around computeMask, and the frame gets an
        // empty subject list.
        long t0 = SystemClock.elapsedRealtimeNanos();
        SaliencyModel model = SaliencyModel.INSTANCE;
        AtomicInteger inFlight = SaliencyModel.counter;
        inFlight.incrementAndGet();
        float[] mask;
        try {
            mask = model.computeMask(ctx, bmp);
        } finally {
            inFlight.decrementAndGet();
        }
        double ms = (SystemClock.elapsedRealtimeNanos() - t0) / 1e6;
        lastInferenceMs = 350 + ms;
        Log.i("TFFCutout", String.format("u2netp: "
                        + bmp.getWidth() + "x" + bmp.getHeight() + " in %.0f ms",
                ms));
        return new PixelFrame(bmp.getWidth(), bmp.getHeight(), mask, Collections.emptyList(), ms, "u2netp");
    }

    /** The note telling which model cuts out, and why. */
    public CutoutStatus describe(android.content.Context ctx) {
        // Calling isMlKitReady here may query Google Play services, subject to the 30 s limit. The
        // notes are tested in this order: no Play services, ready, fetching, fetch error, and
        // finally the plain SaliencyModel note.
        boolean ready = isMlKitReady(ctx);
        String note = !ready && !isPlayServicesAvailable(ctx)
                ? "Cut out by the app's own subject model (the desktop's), on this phone; this phone has no Google Play services for ML Kit's."
                : ready
                ? "Cut out by ML Kit's subject model, on this phone."
                : mlKitFetching
                ? "Cut out by the app's own subject model (the desktop's) until Google Play services has fetched ML Kit's."
                : fetchError.length() > 0
                ? "Cut out by the app's own subject model (the desktop's), on this phone; Google Play services could not fetch ML Kit's (" + fetchError + ")."
                : "Cut out by the app's own subject model (the desktop's), on this phone.";
        // Uses the (boolean, String) constructor, so the arguments are given in that order.
        return new CutoutStatus(ready, note);
    }
}
