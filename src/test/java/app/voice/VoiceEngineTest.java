/*
 * Exercises VoiceEngine below the routes. It covers resumable, checksum-checked model installs
 * served by a local HttpServer, listening sessions fed by Robolectric's ShadowAudioRecord, and the
 * memory plan for loading the language model. engine() builds a fresh activity, takes its
 * ApiRouter's engine and wraps eventSink, so each event is noted in events as "name json" and
 * still passed on to the page. last and await read that list. stop() shuts any server and clears
 * the shadow audio source, so a broken microphone set by one test does not carry into the next.
 */
package app.voice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.os.Looper;

import app.analysis.JobRunner;

import com.lorronia.app.MainActivity;
import com.lorronia.app.audio.RecorderCallback;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import kotlin.Pair;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/** The voice engine's rules under the routes: model downloads, the listening session, the language model's memory plan. */
@RunWith(RobolectricTestRunner.class)
public class VoiceEngineTest {
    /**
     * This stays null unless a test starts a server, which is why stop checks it.
     */
    HttpServer server;
    /**
     * The list is synchronized because events can be added while await iterates it under its lock.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @After
    public void stop() {
        if (server != null) server.stop(0);
        ShadowAudioRecord.clearSource();
    }

    /**
     * The activity is kept so a test can read the WebView's last script.
     */
    MainActivity activity;

    /** The app's voice engine; its events are noted here on their way to the page. */
    VoiceEngine engine() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        VoiceEngine engine = ((ApiRouter) activity.endpoints.workspaceService).voice;
        // The original sink is kept and still invoked, so events also reach the WebView; the
        // cancel test checks that script.
        kotlin.jvm.functions.Function2<? super String, ? super JSONObject, kotlin.Unit> page = engine.eventSink;
        engine.eventSink = (name, event) -> {
            events.add(name + " " + event);
            return page.invoke(name, event);
        };
        return engine;
    }

    String last() {
        // last returns "" when there are no events, so a contains check fails with a readable
        // message instead of an index error.
        return events.isEmpty() ? "" : events.get(events.size() - 1);
    }

    void await(String event) throws Exception {
        // await polls every 10 ms for up to 10 s for an event whose name starts with the prefix.
        // It holds the list's lock while scanning to avoid a concurrent modification.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            synchronized (events) {
                for (String e : events) if (e.startsWith(event)) return;
            }
        }
        fail("no " + event + " in " + events);
    }

    @Test
    public void downloadsAModelResumingAndCheckingIt() throws Exception {
        // Seeding Random with 7 makes the 200000 model bytes the same on every run.
        byte[] model = new byte[200_000];
        new Random(7).nextBytes(model);
        List<String> ranges = Collections.synchronizedList(new ArrayList<>());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/org/m/resolve/main/", x -> {
            String range = x.getRequestHeaders().getFirst("Range");
            // String.valueOf records a missing Range header as "null", which is matched later.
            ranges.add(String.valueOf(range));
            // the first answer breaks off halfway; a range is answered from where it asks
            int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.length() - 1));
            int to = range == null ? model.length / 2 : model.length;
            x.sendResponseHeaders(range == null ? 200 : 206, to - from);
            // A write error is ignored so that a client closing early does not fail the handler.
            try (OutputStream o = x.getResponseBody()) { o.write(model, from, to - from); } catch (Exception ignored) { }
        });
        server.start();
        VoiceEngine engine = engine();
        // The context path is the spec's repo "org/m" followed by "/resolve/main/", so the
        // engine's download requests land on this handler.
        engine.modelHost = "http://127.0.0.1:" + server.getAddress().getPort();
        StringBuilder sha = new StringBuilder();
        // The hex SHA-256 of the model is lower case via %02x, and the spec expects it as its
        // checksum.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(model)) sha.append(String.format("%02x", b));
        ModelSpec spec = new ModelSpec("test-model", "Test model", model.length, "org/m", "m.bin", sha.toString());

        // stt is marked as installing, as a route would do before starting the task. After the
        // failed run, the mark must be gone.
        engine.getInstalling().put("stt", spec.modelId);
        // The third argument is the free space in bytes; Long.MAX_VALUE means space never stops
        // the install.
        new InstallTask(engine, spec, Long.MAX_VALUE, "stt").run();
        assertTrue(last(), last().contains("\"error\":\"the download was incomplete (100000 of 200000 bytes); try again to resume\""));
        assertFalse(engine.getInstalling().containsKey("stt"));
        new InstallTask(engine, spec, Long.MAX_VALUE, "stt").run();
        // The second run resumes from the 100000 bytes kept by the first. Its request carries
        // "bytes=100000-", after the first run's "null".
        assertEquals(Arrays.asList("null", "bytes=100000-"), ranges);
        // The first 13 characters of the event are its name and a space; the JSON after them
        // reports 100 percent and done.
        assertEquals(100.0, new JSONObject(last().substring(13)).getDouble("percent"), 0);
        assertTrue(new JSONObject(last().substring(13)).getBoolean("done"));
        // The whole model is in place under its name, and the .part file it was downloaded into
        // has been removed.
        assertArrayEquals(model, Files.readAllBytes(new File(engine.getModelsDir(), "m.bin").toPath()));
        assertFalse(new File(engine.getModelsDir(), "m.bin.part").exists());

        // The bytes are the same but the expected checksum is altered, so a complete download
        // cannot match.
        ModelSpec damaged = new ModelSpec("bad", "Bad model", model.length, "org/m", "bad.bin", sha.toString().replace('a', 'b'));
        new InstallTask(engine, damaged, Long.MAX_VALUE, "llm").run();
        // The first run stops at half, and the second resumes and completes. The mismatch then
        // deletes both the .part file and the final file.
        new InstallTask(engine, damaged, Long.MAX_VALUE, "llm").run();
        assertTrue(last(), last().contains("the download did not match its published checksum and was deleted"));
        assertFalse(new File(engine.getModelsDir(), "bad.bin.part").exists() || new File(engine.getModelsDir(), "bad.bin").exists());
        // Only 1000 bytes are free against a 200000-byte model. Both values shown in GB (10^9
        // bytes) to two decimals come out as 0.00.
        new InstallTask(engine, damaged, 1000, "llm").run();
        assertTrue(last(), last().contains("Bad model needs 0.00 GB free; this phone has 0.00 GB"));
    }

    /** A microphone that fails with an error code. */
    static void brokenMicrophone() {
        // Every read returns -3, which is an error code rather than a count of samples.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInFloatArray(float[] buf, int off, int size, boolean blocking) {
                return -3;
            }
        });
    }

    /**
     * Wires a session as the start route would: a new recorder, the session set on the engine, and
     * recording with a RecorderCallback. The live transcription job runs on the engine's executor
     * only if partials is true.
     */
    AudioSession listen(VoiceEngine engine, boolean partials) {
        AudioRecorder recorder = new AudioRecorder();
        AudioSession session = new AudioSession("app", recorder);
        engine.session = session;
        recorder.startRecording(new RecorderCallback(engine, session, 18));
        if (partials) engine.executor.execute(new JobRunner(engine, session, 3));
        return session;
    }

    @Test
    public void aListeningSessionEndsWithTheErrorItMeets() throws Exception {
        VoiceEngine engine = engine();
        AudioSession session = listen(engine, true);
        // the live transcription begins once 4000 samples are in, and meets the missing speech runtime
        await("voiceState");
        // The first event is the runtime error. The engine then drops its session and stops the
        // recorder.
        assertTrue(events.get(0), events.get(0).contains("speech runtime is not built for this device"));
        assertNull(engine.session);
        assertFalse(session.recorder.recording);
        assertTrue(session.sampleCount >= 4000);

        events.clear();
        brokenMicrophone();
        session = listen(engine, true);
        await("voiceState");
        // The microphone's error code appears in the message. The closing voiceState has no
        // cancelled flag, and the session is marked finished.
        assertTrue(events.get(0), events.get(0).contains("\"message\":\"the microphone stopped delivering audio (-3)\""));
        assertEquals("voiceState {\"listening\":false,\"source\":\"app\"}", last());
        assertNull(engine.session);
        assertTrue(session.finished);
    }

    static void heard(AudioSession session, int samples) throws Exception {
        // Waits up to 10 s until at least the given number of samples is captured, and reports the
        // count reached if not.
        for (long end = System.currentTimeMillis() + 10_000; session.sampleCount < samples; Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) fail("only " + session.sampleCount + " samples");
        }
    }

    @Test
    public void stoppingASessionCancelsOrTranscribesWhatItHeard() throws Exception {
        VoiceEngine engine = engine();
        AudioSession session = listen(engine, false);
        heard(session, 8000);
        // Cancelling returns empty text and the heard seconds, which are samples / 16000; for
        // example, 8000 samples is 0.5 s.
        Pair<String, Double> done = engine.finishListening(true);
        assertEquals("", done.getFirst());
        assertEquals(session.sampleCount / 16000.0, done.getSecond(), 0);
        assertEquals("voiceState {\"listening\":false,\"source\":\"app\",\"cancelled\":true}", last());
        // The event goes to the page on the main looper, so the looper is idled first. The script
        // calls window.__tffVoice only if the page defines it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.__tffVoice && window.__tffVoice(\"voiceState\",{\"listening\":false,\"source\":\"app\",\"cancelled\":true})",
                shadowOf(activity.webView).getLastEvaluatedJavascript());
        assertFalse(session.recorder.recording);
        // A second finish with no session left returns 0 seconds.
        assertEquals(0.0, engine.finishListening(true).getSecond(), 0);

        session = listen(engine, false);
        heard(session, 2000);
        try {
            // Finishing without cancelling tries to transcribe the 2000 samples, and the missing
            // runtime throws. Before that, the page gets a voiceError and then a voiceState.
            engine.finishListening(false);
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().contains("speech runtime is not built for this device"));
        }
        assertTrue(events.get(events.size() - 2), events.get(events.size() - 2).startsWith("voiceError"));
        assertEquals("voiceState {\"listening\":false,\"source\":\"app\"}", last());

        // the buffer holds 30 s; what comes after is dropped
        session.sampleCount = AudioSession.CAPTURE_SAMPLES - 100;
        // Only 100 of the 800 samples fit before CAPTURE_SAMPLES, so the count stops exactly there
        // and the other 700 are dropped.
        new RecorderCallback(engine, session, 18).accept(new float[800], 800);
        assertEquals(AudioSession.CAPTURE_SAMPLES, session.sampleCount);
    }

    @Test
    public void plansTheLanguageModelForThePhonesMemory() throws Exception {
        VoiceEngine engine = engine();
        // Each case sets the phone's total memory through the ActivityManager shadow that planLoad
        // reads.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) engine.getContext().getSystemService(android.content.Context.ACTIVITY_SERVICE);
        ModelSpec gemma4 = ModelCatalog.gemmaModels.get(0);

        memory.totalMem = 6_000_000_000L;
        shadowOf(am).setMemoryInfo(memory);
        // planLoad takes a model and the bytes still available, and returns either a plan or a
        // reason. With 6 GB total and 1 GB available, it picks the lean profile: a 4096 context, a
        // micro-batch of 128, and quantized KV with no repacking and lazy rows.
        LlmPlan lean = engine.planLoad(gemma4, 1_000_000_000L).getFirst();
        assertEquals("lean", lean.profile);
        assertEquals(4096, lean.contextSize);
        assertEquals(128, lean.microBatch);
        assertTrue(lean.quantizedKv && lean.noRepack && lean.lazyRows);
        // 700000000 bytes shows as 0.70 GB, which is too little for any plan, so only the reason
        // comes back.
        Pair<LlmPlan, String> tight = engine.planLoad(gemma4, 700_000_000L);
        assertNull(tight.getFirst());
        assertTrue(tight.getSecond(), tight.getSecond().endsWith("is more than the 0.70 GB Android can still give"));

        memory.totalMem = 8_000_000_000L;
        shadowOf(am).setMemoryInfo(memory);
        // With 8 GB total and 2 GB available, it picks the standard profile: an 8192 context and
        // an unquantized KV cache.
        LlmPlan standard = engine.planLoad(gemma4, 2_000_000_000L).getFirst();
        assertEquals("standard", standard.profile);
        assertEquals(8192, standard.contextSize);
        assertFalse(standard.quantizedKv);
        assertTrue(engine.fitsRam(gemma4));

        memory.totalMem = 2_000_000_000L;
        shadowOf(am).setMemoryInfo(memory);
        // With 2 GB total, this model would take over 60% of the phone's memory and is refused,
        // although the lighter catalogue model still fits.
        assertTrue(engine.planLoad(gemma4, 2_000_000_000L).getSecond().contains("would be over 60% of this phone's 2.00 GB"));
        assertFalse(engine.fitsRam(gemma4));
        assertTrue(engine.fitsRam(ModelCatalog.lighterGemmaModel));
        // nothing installed: the turn is not started, and the page is told why
        try {
            // No model is installed, so generate throws NotInstalledException. Its message either
            // suggests the lighter model or mentions downloading on Wi-Fi.
            engine.generate("{\"messages\":[]}", false);
            fail();
        } catch (Exception e) {
            assertTrue(e.toString(), e instanceof NotInstalledException);
            assertTrue(e.getMessage(), e.getMessage().contains("lighter model") || e.getMessage().contains("downloads on Wi-Fi"));
        }
    }
}
