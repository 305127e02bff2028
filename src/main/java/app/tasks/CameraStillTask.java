package app.tasks;

import android.os.SystemClock;
import android.util.Log;

import app.camera.RecordApi;

import kotlin.Pair;

/**
 * Takes one JPEG still of a camera for the record preview and keeps it in the record service's
 * stills with the time it was taken (elapsedRealtime); the busy flag is cleared whatever happens.
 */
public final class CameraStillTask implements Runnable {
    public final RecordApi record;
    public final String cameraId;
    public final int width;
    public final int kind;

    public CameraStillTask(RecordApi record, String cameraId, int width, int kind) {
        this.record = record;
        this.cameraId = cameraId;
        this.width = width;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            byte[] jpeg = record.recorder.captureStillJpeg(width, cameraId);
            record.stills.put(cameraId, new Pair(SystemClock.elapsedRealtime(), jpeg));
        } catch (Throwable t) {
            Log.w("TFFRecord", "camera still " + cameraId, t);
        } finally {
            record.stillBusy.set(false);
        }
    }
}
