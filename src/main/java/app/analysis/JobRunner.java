/*
 * Runs one of four tasks on a background thread, chosen by mode; target and argument are cast to
 * the types that mode needs. Mode 0 runs a job callback and records done or error in its JobState.
 * Mode 1 passes a Typeface to a font callback. Mode 2 stops screen recording and then counts down
 * a latch. Any other mode polls a voice session and retranscribes it as samples grow, sending
 * changed partial text to the engine's event sink. Any Throwable escaping a mode is rethrown
 * unchanged through sneakyThrow.
 */
package app.analysis;

import app.functions.ActivityCallback;
import kotlin.jvm.functions.Function2;

import app.voice.AudioSession;
import app.voice.VoiceEngine;

import android.graphics.Typeface;
import android.util.Log;

import androidx.core.content.res.ResourcesCompat;

import com.lorronia.app.record.ScreenCaptureService;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

/** Runs one of several background tasks, chosen by {@code mode}. */
public final class JobRunner implements Runnable {

    /**
     * 0 means job callback, 1 means font delivery, 2 means stop recording; any other value means
     * voice polling.
     */
    public final int mode;
    public final Object target;
    public final Object argument;

    public JobRunner(Object target, Object argument, int mode) {
        this.mode = mode;
        this.target = target;
        this.argument = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            switch (this.mode) {
                case 0:
                    JobState jobState = (JobState) this.target;
                    ActivityCallback activityCallback = (ActivityCallback) this.argument;
                    try {
                        Object result = activityCallback.invoke(jobState);
                        // The result and state are written under the job's monitor, which
                        // JobTracker.getStatus also holds while it builds its snapshot, so a poll
                        // never sees "done" without the result.
                        synchronized (jobState) {
                            jobState.state = "done";
                            jobState.fraction = 1.0d;
                            jobState.result = result;
                        }
                    } catch (Throwable th) {
                        String reason;
                        // A cancelled job always reports "cancelled", whatever was thrown.
                        // Otherwise the message is used, or the class's simple name when the
                        // message is null, e.g. "NullPointerException".
                        if (!jobState.cancelled) {
                            String message = th.getMessage();
                            reason = message == null ? th.getClass().getSimpleName() : message;
                        } else {
                            reason = "cancelled";
                        }
                        synchronized (jobState) {
                            // Stage and fraction keep their last reported values, so a poll shows
                            // how far the job got before it failed.
                            jobState.state = "error";
                            jobState.error = reason;
                        }
                        Log.w("TFFTrack", "job " + jobState.kind + " ended: " + reason);
                    }
                    return;
                case 1:
                    ((ResourcesCompat.FontCallback) this.target).onFontRetrieved((Typeface) this.argument);
                    return;
                case 2:
                    ScreenCaptureService screenCaptureService = (ScreenCaptureService) this.target;
                    CountDownLatch countDownLatch = (CountDownLatch) this.argument;
                    screenCaptureService.stopRecording();
                    // The countdown happens only after stopRecording returns, so a thread waiting
                    // on the latch resumes after the stop has completed.
                    countDownLatch.countDown();
                    return;
                default:
                    // Poll the recording and transcribe it again each time enough new samples have arrived.
                    VoiceEngine voiceEngine = (VoiceEngine) this.target;
                    AudioSession audioSession = (AudioSession) this.argument;
                    voiceEngine.getClass();
                    // The number of samples covered by the last transcription attempt; it starts
                    // at 0, so the first pass waits for 4000 samples.
                    int transcribedCount = 0;
                    // The sleep in milliseconds between polls. It starts at 700 and only grows.
                    long pollDelay = 700;
                    while (!audioSession.finished) {
                        Thread.sleep(pollDelay);
                        // The session is checked again after sleeping so that a session that ended
                        // during the sleep returns at once.
                        if (audioSession.finished) {
                            return;
                        }
                        String recorderError = audioSession.recorder.lastError;
                        if (recorderError != null) {
                            int count;
                            synchronized (audioSession) {
                                count = audioSession.sampleCount;
                            }
                            // With more than 4000 samples recorded, a recorder error queues an
                            // engine task instead of failing the session; with 4000 or fewer, the
                            // session is failed with the recorder's message. Either way polling
                            // stops.
                            if (count > 4000) {
                                voiceEngine.executor.execute(new app.voice.ModelLoadTask(voiceEngine, 1));
                            } else {
                                voiceEngine.failSession(audioSession, recorderError);
                            }
                            return;
                        } else {
                            int count;
                            synchronized (audioSession) {
                                count = audioSession.sampleCount;
                            }
                            // A new transcription runs only when at least 4000 samples have
                            // arrived since the last one. For example, after 8000 transcribed, a
                            // count of 11000 waits and a count of 12000 transcribes all 12000.
                            if (count - transcribedCount >= 4000) {
                                float[] samples;
                                synchronized (audioSession) {
                                    // The copy is taken under the session lock, so the recorder
                                    // can keep appending while transcribe works on a fixed
                                    // snapshot.
                                    samples = Arrays.copyOf(audioSession.samples, audioSession.sampleCount);
                                    Intrinsics.checkNotNullExpressionValue(samples, "copyOf(...)");
                                }
                                // This advances before transcribing, so a failed attempt that is
                                // skipped still waits for 4000 more samples before retrying.
                                transcribedCount = samples.length;
                                long startedAt = System.currentTimeMillis();
                                String text;
                                try {
                                    text = voiceEngine.transcribe(samples);
                                } catch (Exception e) {
                                    // While sttHandle is nonzero, a transcription exception is
                                    // ignored and polling continues; otherwise the session fails
                                    // with the message or a fixed fallback.
                                    if (voiceEngine.sttHandle != 0) {
                                        continue;
                                    }
                                    voiceEngine.failSession(audioSession, e.getMessage() == null ? "speech model failed" : e.getMessage());
                                    return;
                                }
                                long elapsed = System.currentTimeMillis() - startedAt;
                                // Text produced after the session finished is discarded without
                                // logging or sending an event.
                                if (audioSession.finished) {
                                    return;
                                }
                                // The delay becomes twice the last transcription time when that is
                                // larger. For example, 500 ms raises it from 700 to 1000, while
                                // 300 ms leaves it at 700.
                                long doubled = elapsed * 2;
                                if (doubled > pollDelay) {
                                    pollDelay = doubled;
                                }
                                // Seconds are samples divided by 16000, so 32000 samples log as
                                // 2.0 s.
                                Log.i("TFFVoice", String.format("partial: %.1f s of audio in %d ms -> \"%s\"", Arrays.copyOf(new Object[]{Double.valueOf(samples.length / 16000.0d), Long.valueOf(elapsed), text}, 3)));
                                // An event is sent only when the text differs from the stored
                                // transcript, so repeated identical results produce no event.
                                if (!Intrinsics.areEqual(text, audioSession.transcript)) {
                                    Intrinsics.checkNotNullParameter(text, "<set-?>");
                                    audioSession.transcript = text;
                                    Function2 eventSink = voiceEngine.eventSink;
                                    JSONObject payload = new JSONObject().put("text", text);
                                    Intrinsics.checkNotNullExpressionValue(payload, "put(...)");
                                    eventSink.invoke("voicePartial", payload);
                                }
                            } else {
                                continue;
                            }
                        }
                    }
                    return;
            }
        } catch (Throwable thrown) {
            // Checked exceptions from sleeping or JSON building escape run() unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows checked exceptions (from sleeping or building JSON) unchanged. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets the compiler treat any Throwable as T; the method never returns
        // normally.
        throw (T) thrown;
    }
}
