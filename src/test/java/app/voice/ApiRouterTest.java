/*
 * Drives the app's voice and assistant routes through the page bridge in a Robolectric activity,
 * and checks each answer's status, its JSON and the engine state behind it. Each test builds a
 * fresh MainActivity and sends numbered requests with PageStandIn.bridge. json then splits each
 * "STATUS JSON" answer and fails on a wrong status. The speech and language runtimes are absent,
 * so paths that get past validation end in errors containing NOT_BUILT. The tests therefore check
 * how far the app's own checks, settings storage and permission handling go before that point.
 */
package app.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.lorronia.app.MainActivity;
import com.lorronia.app.MediaFiles;
import com.lorronia.app.PageStandIn;
import com.lorronia.app.StandInSystem;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Voice set-up, dictation and the assistant, as the page reaches them. The voice runtimes' native
 * libraries are not here: the routes work as far as the app's own code goes and report that.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiRouterTest {
    /**
     * The shared tail of every missing-runtime error. Tests match it with contains, so the prefix
     * naming the runtime can differ.
     */
    static final String NOT_BUILT = "is not built for this device";

    /**
     * An answer looks like "400 {...}": the first three characters are the status and the JSON
     * starts at index 4, after the space. The whole answer is the assertion message, so a wrong
     * status shows the body.
     */
    static JSONObject json(String answer, int status) throws Exception {
        assertEquals(answer, status, Integer.parseInt(answer.substring(0, 3)));
        return new JSONObject(answer.substring(4));
    }

    @Test
    public void setsUpTheVoice() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Before any settings are saved, the speech model is parakeet-en-q4 and is not ready.
        JSONObject stt = json(PageStandIn.bridge(a, 1, "GET", "/voice/status", null), 200).getJSONObject("stt");
        assertEquals("parakeet-en-q4", stt.getString("model"));
        assertFalse(stt.getBoolean("ready"));
        assertTrue(stt.getString("error"), stt.getString("error").contains("speech runtime " + NOT_BUILT));

        JSONObject status = json(PageStandIn.bridge(a, 2, "POST", "/voice/settings",
                "{\"sttModel\":\"parakeet-en-q8\",\"llmModel\":\"gemma-3-1b\",\"idleUnloadMin\":500}"), 200);
        assertEquals("parakeet-en-q8", status.getJSONObject("stt").getString("model"));
        // An idle-unload time that is too large is brought down: 500 is sent and 240 comes back.
        assertEquals(240.0, status.getDouble("idleUnloadMin"), 0);
        status = json(PageStandIn.bridge(a, 3, "GET", "/voice/settings", null), 200);
        assertEquals("parakeet-en-q8", status.getJSONObject("stt").getString("model"));
        // The language model choice is read from the engine itself, because the settings answer is
        // only asserted for its speech part here.
        assertEquals("gemma-3-1b", ((ApiRouter) a.endpoints.workspaceService).voice.savedLlmId());
        // An unknown model id is refused with 400, and the error quotes the name it was given.
        assertEquals("no speech model \"nope\"", json(PageStandIn.bridge(a, 4, "POST", "/voice/settings", "{\"sttModel\":\"nope\"}"), 400).getString("error"));

        // Installing stt passes validation and then meets the missing runtime, which this route
        // reports as 400.
        assertTrue(json(PageStandIn.bridge(a, 5, "POST", "/voice/install", "{\"what\":\"stt\"}"), 400).getString("error").contains(NOT_BUILT));
        assertEquals("what must be \"stt\" or \"llm\"", json(PageStandIn.bridge(a, 6, "POST", "/voice/install", "{\"what\":\"tts\"}"), 400).getString("error"));
        // A GET on the install route is refused with 405 before any body is read.
        assertEquals("use POST", json(PageStandIn.bridge(a, 7, "GET", "/voice/install", null), 405).getString("error"));

        // The microphone: the person is asked; a refusal still answers the page, an allowance grants it.
        StandInSystem.allows = false;
        // The permission route answers 200 even after a refusal, and RECORD_AUDIO is the
        // permission that was requested.
        json(PageStandIn.bridge(a, 8, "POST", "/voice/permission", "{}"), 200);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // After the refusal the engine's own check reads false; after the allowance that follows,
        // it reads true.
        assertFalse(((ApiRouter) a.endpoints.workspaceService).voice.checkPermission());
        StandInSystem.allows = true;
        json(PageStandIn.bridge(a, 9, "POST", "/voice/permission", "{}"), 200);
        assertTrue(((ApiRouter) a.endpoints.workspaceService).voice.checkPermission());
    }

    /** A 16-bit mono WAV of {@code n} samples at 16 kHz, written where the page would name it. */
    static String wav(MainActivity a, String name, int n) throws Exception {
        // The samples are a sine of amplitude 8000 with a period of about 31.4 samples. At 16000
        // Hz, n = 16000 is one second and n = 800 is 0.05 s.
        return MediaFiles.wav(new File(a.getFilesDir(), name), 16000, 1, n, i -> (int) (8000 * Math.sin(i / 5.0))).getPath();
    }

    @Test
    public void dictates() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The source is validated before the runtime is touched, so a bad source gets a 400 and
        // not the runtime's 500.
        assertEquals("source must be \"app\" or \"hotkey\"", json(PageStandIn.bridge(a, 1, "POST", "/voice/start", "{\"source\":\"radio\"}"), 400).getString("error"));
        assertTrue(json(PageStandIn.bridge(a, 2, "POST", "/voice/start", "{}"), 500).getString("error").contains("speech runtime " + NOT_BUILT));
        assertFalse(json(PageStandIn.bridge(a, 3, "GET", "/voice/status", null), 200).getBoolean("listening"));
        // Stopping when nothing is listening is not an error: the answer has empty text and 0
        // seconds.
        assertEquals("200 {\"text\":\"\",\"seconds\":0}", PageStandIn.bridge(a, 4, "POST", "/voice/stop", "{}"));

        // A missing path is a 400, and a path to no file is a 404.
        json(PageStandIn.bridge(a, 5, "POST", "/voice/transcribe", "{}"), 400);
        json(PageStandIn.bridge(a, 6, "POST", "/voice/transcribe", "{\"path\":\"/no/such.wav\"}"), 404);
        // under 0.1 s there is nothing to transcribe; longer audio reaches the speech runtime
        String blip = wav(a, "blip.wav", 800);
        // 800 samples at 16 kHz is 0.05 s, which is below the threshold, so the answer is empty
        // text and no words.
        assertEquals("200 {\"text\":\"\",\"words\":[]}", PageStandIn.bridge(a, 7, "POST", "/voice/transcribe", "{\"path\":\"" + blip + "\"}"));
        String talk = wav(a, "talk.wav", 16000);
        // 16000 samples is 1 s, which is long enough to reach the runtime; here that gives a 500.
        assertTrue(json(PageStandIn.bridge(a, 8, "POST", "/voice/transcribe", "{\"path\":\"" + talk + "\"}"), 500).getString("error").contains(NOT_BUILT));
    }

    @Test
    public void answersTheAssistant() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An empty message list is refused with 400 before the language model is needed.
        assertEquals("messages is empty", json(PageStandIn.bridge(a, 1, "POST", "/assistant/chat", "{\"messages\":[]}"), 400).getString("error"));
        // A missing language runtime is reported as 503, whereas transcription reports its missing
        // runtime as 500.
        assertTrue(json(PageStandIn.bridge(a, 2, "POST", "/assistant/chat", "{\"messages\":[{\"role\":\"user\",\"content\":\"cut the silences\"}]}"), 503)
                .getString("error").contains("language model runtime " + NOT_BUILT));
        json(PageStandIn.bridge(a, 3, "GET", "/assistant/chat", null), 405);
        // GET on /assistant/look reports not ready, with "unsupported" as what is missing. POST
        // fails with 503, and its error is the engine's previewMessage.
        assertEquals("200 {\"ready\":false,\"missing\":\"unsupported\"}", PageStandIn.bridge(a, 4, "GET", "/assistant/look", null));
        JSONObject look = json(PageStandIn.bridge(a, 5, "POST", "/assistant/look", "{}"), 503);
        assertEquals(((ApiRouter) a.endpoints.workspaceService).voice.previewMessage, look.getString("error"));
    }
}
