package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.session.Tap;
import app.tasks.TaskDispatcher;

import com.lorronia.app.MainActivity;
import com.lorronia.app.PageStandIn;
import com.lorronia.app.StandInPodcasts;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The episode player: an episode played, paused and sought from the page's bridge, its state pushed to window.__tffAudio. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    StandInPodcasts podcasts;

    @After
    public void stop() {
        if (podcasts != null) podcasts.close();
    }

    /** A minute of a 440 Hz tone, 16-bit mono WAV at 8 kHz, long enough not to end while the test runs. */
    static byte[] wav() {
        int n = 480000;
        ByteBuffer b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(n * 2);
        for (int i = 0; i < n; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000.0)));
        return b.array();
    }

    /** The podcast service's stand-in over a folder where episode {@code id}'s audio is {@code audio}. */
    MainActivity start(int id, byte[] audio) throws Exception {
        File folder = Files.createTempDirectory("podcasts").toFile();
        Files.write(new File(folder, id + ".wav").toPath(), audio);
        podcasts = new StandInPodcasts(folder);
        TaskDispatcher.podcastApi = podcasts.base();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static JSONObject episode(int id, String audio) throws Exception {
        return new JSONObject().put("id", id).put("title", "Ep " + id).put("date", "20240131").put("audio", audio).put("duration", 60);
    }

    @Test
    public void playsPausesSeeksAndResumesAnEpisodeFromThePage() throws Exception {
        // the shipped library's first episode, its audio at the podcast service
        MainActivity a = start(1, wav());
        JSONObject s = PageStandIn.audio(a, "play", "1");
        assertTrue(s.getBoolean("playing"));
        assertEquals(60.0, s.getDouble("duration"), 0.01);
        assertEquals("", s.getString("error"));
        // it plays at its own pace: a second and a half of listening is as far into the episode
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(5)) PageStandIn.pump(a);
        PageStandIn.audio(a, "pause", null);
        assertFalse(a.player.mediaController.getPlayWhenReady());
        long at = a.player.mediaController.getCurrentPosition();
        assertTrue(at + " ms", at > 1000 && at < 2500);
        PageStandIn.audio(a, "seek", "1.5");
        assertEquals(1500, a.player.mediaController.getCurrentPosition());
        PageStandIn.audio(a, "resume", null);
    }

    @Test
    public void aFailingResolvedAddressIsRetriedOnceWithTheEpisodesOwnUrl() throws Exception {
        // the episodes' own URLs are files: 7's a minute's tone, 8's a file that is not there; 9 has none
        MainActivity a = start(7, "not audio".getBytes());
        File own = Files.write(new File(a.getCacheDir(), "own.wav").toPath(), wav()).toFile();
        a.player.library.episodeList = new JSONArray().put(episode(7, own.toURI().toString()))
                .put(episode(8, new File(a.getCacheDir(), "8.wav").toURI().toString())).put(episode(9, ""));
        Tap tap = Tap.on(podcasts);
        // the address resolves (its probe answers) but what it plays is not audio: the episode's own file plays
        assertTrue(PageStandIn.audio(a, "play", "7").getBoolean("playing"));
        assertEquals(List.of("GET /v1/episodes/audio/7", "GET /v1/episodes/audio/7"), tap.calls().subList(0, 2));
        // without a resolved address there is no retry: the episode's own URL failing is the error shown
        PageStandIn.bridge(a).audioPlay(8);
        JSONObject s = PageStandIn.awaitAudio(a, st -> st.optString("error").length() > 0);
        assertFalse(s.getBoolean("playing"));
        PageStandIn.bridge(a).audioPlay(9);
        assertEquals("that episode has no audio URL", PageStandIn.awaitAudio(a, st -> st.optString("error").startsWith("that")).getString("error"));
        PageStandIn.bridge(a).audioPlay(99);
        assertEquals("no episode 99", PageStandIn.awaitAudio(a, st -> st.optString("error").startsWith("no ep")).getString("error"));
    }
}
