/*
 * Runs one of several unrelated tasks chosen by kind, each taking owner as its input. The tasks
 * read a job's cancelled flag, create a transcript store, cancel a job, meter the microphone
 * level, filter a category list, or read a bundled JSON asset as text. a runs the task and returns
 * its result, or Unit for the tasks that have no value. Any Throwable from a task, checked or not,
 * is rethrown unchanged through sneakyThrow.
 */
package app.cutout;

import kotlin.ranges.RangesKt;

import app.archive.ArchiveRepository;
import app.camera.MicMeter;
import app.voice.WikimediaSearch;
import app.player.TranscriptStore;

import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;

import com.lorronia.app.MainActivity;
import com.lorronia.go.trackmobile.Job;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONObject;
import kotlin.text.Charsets;
import kotlin.io.CloseableKt;

public final class TaskRunner implements H2.a_2 {
    /**
     * Selects the task that a runs; any value above 4 reads the asset.
     */
    public final int kind;
    /**
     * The task's input; its type must match kind, or a fails at the cast.
     */
    public final Object owner;

    public TaskRunner(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object a() {
        try {
            Object result;
            Object err;
            switch (kind) {
                case 0:
                    result = ((CutoutJob) owner).cancelled;
                    break;
                case 1:
                    result = new TranscriptStore((MainActivity) ((ArchiveRepository) owner).context);
                    break;
                case 2:
                    ((Job) owner).cancel();
                    result = kotlin.Unit.INSTANCE;
                    break;
                case 3:
                    MicMeter rec = (MicMeter) owner;
                    AudioRecord ar = null;
                    try {
                        int sr = 16000;
                        // The buffer is at least 6400 bytes, 0.2 s of 16 kHz mono audio.
                        int minBuf = AudioRecord.getMinBufferSize(sr, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                        int bufSize = Math.max(minBuf, 6400);
                        ar = new AudioRecord(MediaRecorder.AudioSource.MIC, sr, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);
                        // A recorder that failed to initialise is released without recording.
                        if (ar.getState() == AudioRecord.STATE_INITIALIZED) {
                            ar.startRecording();
                            // Each read asks for 1600 samples, 0.1 s of audio at 16 kHz.
                            short[] buf = new short[1600];
                            // The loop stops when stopped is set, when lastRequested is 2 s or
                            // more old, or when a read returns no samples or an error code.
                            while (!rec.stopped && SystemClock.elapsedRealtime() - rec.lastRequested < 2000L) {
                                int n = ar.read(buf, 0, buf.length);
                                if (n <= 0) break;
                                int peak = 0;
                                for (int i = 0; i < n; i++) {
                                    // Math.abs works on the short promoted to int, so -32768
                                    // becomes 32768 without overflowing.
                                    int a = Math.abs(buf[i]);
                                    if (a > peak) peak = a;
                                }
                                double db;
                                // A silent block with peak 0 maps straight to -120 dB, avoiding
                                // log10 of 0.
                                if (peak <= 0) {
                                    db = -120.0;
                                } else {
                                    // Peak relative to full scale: 16384 gives 20 × log10(0.5) ≈
                                    // -6.0 dB, and 32768 gives 0 dB.
                                    db = 20.0 * Math.log10((double) peak / 32768.0);
                                }
                                // clamp(db, -120..0)
                                db = RangesKt.coerceIn(db, -120.0, 0.0);
                                rec.levelDb = db;
                            }
                        }
                    } catch (Exception ignored) {
                    } finally {
                        try {
                            // stop and release are tried separately, so a failed stop still
                            // releases the recorder.
                            if (ar != null) ar.stop();
                        } catch (Throwable ignored2) {
                        }
                        try {
                            if (ar != null) ar.release();
                        } catch (Throwable ignored3) {
                        }
                        // Always resets to the -120 floor and clears running, even after an
                        // exception.
                        rec.levelDb = -120.0;
                        rec.running = false;
                    }
                    result = kotlin.Unit.INSTANCE;
                    break;
                case 4:
                    WikimediaSearch ws = (WikimediaSearch) owner;
                    JSONArray out = new JSONArray();
                    Object raw;
                    try {
                        // A null categorySource or a failed call leaves body null, and an empty array is
                        // returned.
                        raw = ws.categorySource != null ? ws.categorySource.a() : null;
                    } catch (Throwable t) {
                        raw = new kotlin.Result.Failure(t);
                    }
                    // A failed call is wrapped as a Result failure and then turned into null.
                    final Object body = (raw instanceof kotlin.Result.Failure) ? null : raw;
                    JSONArray cats = null;
                    if (body != null) {
                        try {
                            // A missing cats key gives null from optJSONArray. A body that is not
                            // a String or not valid JSON fails here and is also treated as null.
                            cats = new JSONObject((String) body).optJSONArray("cats");
                            err = cats;
                        } catch (Throwable t) {
                            err = new kotlin.Result.Failure(t);
                        }
                        if (err instanceof kotlin.Result.Failure) err = null;
                        cats = (JSONArray) err;
                    }
                    if (cats != null) {
                        int n = cats.length();
                        for (int i = 0; i < n; i++) {
                            JSONObject c = cats.optJSONObject(i);
                            // Entries that are not JSON objects are skipped.
                            if (c == null) continue;
                            // skips 3D categories
                            if (Intrinsics.areEqual(c.optString("kind"), "3d")
                                    || Intrinsics.areEqual(c.optString("id"), "3d")) continue;
                            // Kept objects stay in their original order; an entry is dropped when
                            // either its kind or its id equals 3d exactly.
                            out.put(c);
                        }
                    }
                    result = out;
                    break;
                default:
                    // Reads the whole asset as UTF-8 text; the reader is closed whether reading
                    // succeeds or throws.
                    InputStream is = ((AssetManager) owner).open("assets/pdcats.json");
                    Reader reader = new InputStreamReader(is, Charsets.UTF_8);
                    BufferedReader br = new BufferedReader(reader, 8192);
                    try {
                        result = TextStreamsKt.readText(br);
                    } catch (Throwable t2) {
                        try {
                            throw t2;
                        } finally {
                            CloseableKt.closeFinally(br, t2);
                        }
                    }
                    CloseableKt.closeFinally(br, null);
                    break;
            }
            return result;
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
