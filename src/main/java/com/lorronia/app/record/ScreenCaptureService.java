/*
 * Records the screen to an MP4 file from a foreground service. A MediaProjection mirrors the
 * display into a VirtualDisplay, and that display draws into the input surface of a MediaRecorder.
 * Callers use the static start and stop. start passes the consent result, output path and mic
 * choice as intent extras, then blocks on a latch. onStartCommand releases that latch after
 * startRecording either succeeds or fails. The static instance, startLatch and errorMessage fields
 * carry state between caller and service, and only a successful onStartCommand sets instance.
 * stopRecording tears the capture down; it runs after a failed start and from onDestroy, which
 * stopService triggers.
 */
package com.lorronia.app.record;

import app.compat.MathUtils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.analysis.JobRunner;
import app.camera.RecorderErrorLogger;
import app.camera.ProjectionStopHandler;

public final class ScreenCaptureService extends Service {

    /**
     * Assigned before any configuration, so stopRecording can still release a recorder whose setup
     * threw halfway through.
     */
    public volatile MediaRecorder recorder;
    public MediaProjection projection;
    public VirtualDisplay virtualDisplay;

    // Set while a capture is running.
    public static volatile ScreenCaptureService instance;

    // Counted down by onStartCommand once the capture has either started or failed.
    public static volatile CountDownLatch startLatch;

    // Why the last start failed.
    public static volatile String errorMessage;

    public static volatile String statusText;

    /**
     * Starts a capture into file with the consent the person gave (its result code and data) and
     * waits until it runs; a failed start throws with the service's message.
     */
    public static void start(Context context, int code, Intent data, File file, boolean mic) throws InterruptedException {
        // Cleared before launch so a message left by an earlier failed start is not reported for
        // this one.
        errorMessage = null;
        statusText = null;
        // A fresh latch for each start, published through the static field so that onStartCommand
        // counts down this one.
        CountDownLatch latch = new CountDownLatch(1);
        startLatch = latch;
        context.startForegroundService(new Intent(context, ScreenCaptureService.class).putExtra("code", code)
            .putExtra("data", data).putExtra("out", file.getAbsolutePath()).putExtra("mic", mic));
        // Throws on a 15-second timeout, and also when the service did count down but caught an
        // exception, because instance is then left null.
        if (!latch.await(15, TimeUnit.SECONDS) || instance == null) {
            throw new IllegalStateException(errorMessage != null ? errorMessage : "The screen recording could not start.");
        }
    }

    /** Stops the running capture on the main thread, waits for the file to be finished and ends the service. */
    public static void stop(Context context) throws InterruptedException {
        // Read once so that a concurrent stopRecording clearing the field cannot null it between
        // the check and its use.
        ScreenCaptureService service = instance;
        if (service != null) {
            CountDownLatch done = new CountDownLatch(1);
            JobRunner stopper = new JobRunner(service, done, 2);
            // Runs inline on the main thread; posting there instead would leave the job queued
            // behind the await below, which would block the looper until the timeout.
            if (Looper.myLooper() == Looper.getMainLooper()) stopper.run();
            else new android.os.Handler(Looper.getMainLooper()).post(stopper);
            // The await result is ignored; after 15 seconds the service is stopped anyway.
            done.await(15, TimeUnit.SECONDS);
        }
        // stopService leads to onDestroy, which calls stopRecording again only if recorder is
        // still set.
        context.stopService(new Intent(context, ScreenCaptureService.class));
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Binding is refused; the service is driven only by start intents.
        return null;
    }

    // Releases the capture if it is still running.
    @Override
    public final void onDestroy() {
        if (recorder != null) {
            stopRecording();
        }
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // The notification goes up before anything can fail, because a service launched with
            // startForegroundService must call startForeground promptly, even when the request
            // turns out to be missing.
            startForegroundNotification(intent != null && intent.getBooleanExtra("mic", false));
            if (intent == null) {
                throw new IllegalStateException("no recording request");
            }
            startRecording(intent);
            // Published only after startRecording returned, so start sees a non-null instance only
            // on success.
            instance = this;
        } catch (Exception e) {
            Log.w("TFFRecord", "screen capture did not start", e);
            errorMessage = "The screen recording could not start.";
            // Releases whatever startRecording had already built and drops the foreground
            // notification.
            stopRecording();
            stopSelf();
        } finally {
            // Whatever happened above, the waiting side is released.
            CountDownLatch latch = startLatch;
            if (latch != null) latch.countDown();
        }
        // The system will not recreate the service after its process dies.
        return START_NOT_STICKY;
    }

    // Always uses the real screen size and density.
    public final void startRecording(Intent intent) throws IOException {
        int resultCode = intent.getIntExtra("code", Activity.RESULT_CANCELED);
        // From API 33 the consent intent is read with its class. Older versions use
        // getParcelableExtra.
        Intent data = android.os.Build.VERSION.SDK_INT >= 33
            ? intent.getParcelableExtra("data", Intent.class)
            : (Intent) intent.getParcelableExtra("data");
        if (data == null) throw new IllegalStateException("no consent");
        String out = intent.getStringExtra("out");
        if (out == null) throw new IllegalStateException("no output file");
        boolean wantAudio = intent.getBooleanExtra("mic", false);

        // Example: a 3840x1600 panel gives scale 0.5 and records at 1920x800, while a 721x1280
        // panel keeps scale 1.0 and its width rounds down to 720.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Match the real panel, with the long side capped at 1920 pixels.
        double scale = Math.min(1.0, 1920.0 / Math.max(metrics.widthPixels, metrics.heightPixels));
        // H.264 wants even dimensions.
        int width = ((int) (metrics.widthPixels * scale)) / 2 * 2;
        int height = ((int) (metrics.heightPixels * scale)) / 2 * 2;

        // The Context constructor exists from API 31; older versions only have the no-argument
        // one.
        MediaRecorder rec = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? new MediaRecorder(this) : new MediaRecorder();
        recorder = rec;

        // MediaRecorder needs its sources set before setOutputFormat and its encoders after it,
        // which is why the audio calls are split.
        if (wantAudio) rec.setAudioSource(MediaRecorder.AudioSource.MIC);
        rec.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        rec.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        if (wantAudio) {
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            rec.setAudioSamplingRate(48000);
            rec.setAudioEncodingBitRate(160000);
        }
        rec.setVideoSize(width, height);
        rec.setVideoFrameRate(30);
        // About 0.12 bits per pixel per frame at 30 fps, held between 2 and 16 Mbps. For 1920x800
        // that is 1,536,000 × 30 × 0.12 = 5,529,600; for 480x640 the 1,105,920 result is raised to
        // 2,000,000. The long cast keeps the pixel product from overflowing int.
        rec.setVideoEncodingBitRate(
            MathUtils.clamp((int) (width * (long) height * 30 * 0.12), 2_000_000, 16_000_000));
        rec.setOutputFile(out);
        rec.setOnErrorListener(new RecorderErrorLogger());
        // prepare must come before getSurface, because the input surface only exists once the
        // recorder is prepared.
        rec.prepare();

        // Turns the person's consent result into a projection; the call can return null.
        MediaProjection proj = getSystemService(MediaProjectionManager.class)
            .getMediaProjection(resultCode, data);
        if (proj == null) throw new IllegalStateException("no projection");
        // Android 14 and later require a registered callback before createVirtualDisplay is
        // called.
        proj.registerCallback(new ProjectionStopHandler(), new android.os.Handler(Looper.getMainLooper()));
        projection = proj;

        // The virtual display uses the recording size with the real density and renders straight
        // into the recorder's surface.
        virtualDisplay = proj.createVirtualDisplay(
            "tff-record", width, height, metrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            rec.getSurface(), null, null);

        // Started last, once the surface has a producer attached.
        rec.start();
    }

    /**
     * Recreating an existing channel is harmless, so the channel is created on every start.
     */
    public final void startForegroundNotification(boolean wantAudio) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(
            "recording", "Recording", NotificationManager.IMPORTANCE_LOW));
        Notification note = new Notification.Builder(this, "recording")
            .setContentTitle("Sample Studio is recording the screen")
            .setSmallIcon(android.R.drawable.presence_video_online)
            .setOngoing(true)
            .build();
        // The microphone type is only declared while the mic is recorded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Example: with the mic on API 29, only the media projection type is declared, since
            // the microphone type needs API 30.
            int type = (wantAudio && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
                    | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                : ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
            // Both branches use the same notification id.
            startForeground(4101, note, type);
        } else {
            startForeground(4101, note);
        }
    }

    // Releases everything it can; a second call simply finds everything already null.
    public final void stopRecording() {
        // Cleared first, so callers stop treating the capture as running even if a release below
        // fails.
        instance = null;
        try {
            // MediaRecorder.stop throws when no valid data was recorded; the exception is logged
            // and teardown continues.
            if (recorder != null) recorder.stop();
        } catch (Throwable failure) {
            Log.w("TFFRecord", "recorder stop", failure);
        }
        try { if (recorder != null) recorder.release(); } catch (Throwable ignore) {}
        recorder = null;
        try { if (virtualDisplay != null) virtualDisplay.release(); } catch (Throwable ignore) {}
        virtualDisplay = null;
        // The projection is stopped only after the display that depends on it has been released.
        try { if (projection != null) projection.stop(); } catch (Throwable ignore) {}
        projection = null;
        // Removes the ongoing notification together with the foreground state.
        stopForeground(STOP_FOREGROUND_REMOVE);
    }
}
