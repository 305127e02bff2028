package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.session.Tap;
import app.tasks.TaskDispatcher;

import com.lorronia.app.MainActivity;
import com.lorronia.app.StandInPodcasts;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 24's player: an episode played, paused and sought from the page's bridge, its state pushed to window.__tffAudio. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    StandInPodcasts podcasts;

    @After
    public void stop() {
        if (podcasts != null) podcasts.close();
    }

    /** A minute of a 440 Hz tone, 16-bit mono WAV at 8 kHz (Robolectric's audio track takes it far faster than
     *  that; long enough not to end while the test runs). */
    static byte[] wav() {
        int n = 480000;
        ByteBuffer b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(n * 2);
        for (int i = 0; i < n; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000.0)));
        return b.array();
    }

    /** The last state the app pushed to the page, once it passes the check; the looper and clock run meanwhile. */
    static JSONObject awaitState(MainActivity a, Predicate<JSONObject> check) throws Exception {
        long deadline = System.currentTimeMillis() + 60_000;
        JSONObject state = null;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            String js = shadowOf(a.webView).getLastEvaluatedJavascript();
            if (js != null && js.contains("__tffAudio(")) {
                state = new JSONObject(new JSONArray("[" + js.substring(js.indexOf("__tffAudio(") + 11, js.lastIndexOf(')')) + "]").getString(0));
                if (check.test(state)) return state;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("state never passed: " + state + " err=" + a.player.errorMessage + " c=" + a.player.mediaController + " " + (a.player.mediaController != null ? a.player.mediaController.getPlaybackState() + " " + a.player.mediaController.getPlayerError() : ""));
    }

    /** The podcast service's stand-in over a folder where episode 7's audio is {@code audio7}; the episodes' own URLs
     *  are files: 7's a minute's tone, 8's a file that is not there; 9 has none. */
    MainActivity start(byte[] audio7) throws Exception {
        File folder = Files.createTempDirectory("podcasts").toFile();
        Files.write(new File(folder, "7.wav").toPath(), audio7);
        File own = new File(folder, "own.wav");
        Files.write(own.toPath(), wav());
        podcasts = new StandInPodcasts(folder);
        TaskDispatcher.podcastApi = podcasts.base();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.player.library.episodeList = new JSONArray().put(episode(7, own.toURI().toString()))
                .put(episode(8, new File(folder, "8.wav").toURI().toString())).put(episode(9, ""));
        return a;
    }

    static JSONObject episode(int id, String audio) throws Exception {
        return new JSONObject().put("id", id).put("title", "Ep " + id).put("date", "20240131").put("audio", audio).put("duration", 60);
    }

    static MainActivity.TffNative bridge(MainActivity a) {
        return (MainActivity.TffNative) shadowOf(a.webView).getJavascriptInterface("TFFNative");
    }

    @Test
    public void playsPausesSeeksAndResumesAnEpisodeFromThePage() throws Exception {
        MainActivity a = start(wav());
        bridge(a).audioPlay(7);
        JSONObject s = awaitState(a, st -> st.optBoolean("playing"));
        assertEquals(60.0, s.getDouble("duration"), 0.01);
        assertEquals("", s.getString("error"));
        bridge(a).audioPause();
        awaitState(a, st -> !st.optBoolean("playing"));
        assertFalse(a.player.mediaController.getPlayWhenReady());
        bridge(a).audioSeek(1.5);
        awaitState(a, st -> st.optDouble("time") == 1.5);
        assertEquals(1500, a.player.mediaController.getCurrentPosition());
        bridge(a).audioResume();
        awaitState(a, st -> st.optBoolean("playing"));
    }

    @Test
    public void aFailingResolvedAddressIsRetriedOnceWithTheEpisodesOwnUrl() throws Exception {
        MainActivity a = start("not audio".getBytes());
        Tap tap = Tap.on(podcasts);
        bridge(a).audioPlay(7);
        // the address resolves (its probe answers) but what it plays is not audio: the episode's own file plays
        awaitState(a, st -> st.optBoolean("playing"));
        assertEquals(List.of("GET /v1/episodes/audio/7", "GET /v1/episodes/audio/7"), tap.calls().subList(0, 2));
        // without a resolved address there is no retry: the episode's own URL failing is the error shown
        bridge(a).audioPlay(8);
        JSONObject s = awaitState(a, st -> st.optString("error").length() > 0);
        assertFalse(s.getBoolean("playing"));
        bridge(a).audioPlay(9);
        assertEquals("that episode has no audio URL", awaitState(a, st -> st.optString("error").startsWith("that")).getString("error"));
        bridge(a).audioPlay(99);
        assertEquals("no episode 99", awaitState(a, st -> st.optString("error").startsWith("no ep")).getString("error"));
    }
}
