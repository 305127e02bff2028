package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.tasks.TaskDispatcher;

import com.lorronia.app.MainActivity;
import com.lorronia.app.PageStandIn;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
    HttpServer server;
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    @After
    public void stop() {
        if (server != null) server.stop(0);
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

    /** A server for the episodes' audio: the podcast host's path answers its probe (Range bytes=0-0), and its
     *  audio only when {@code resolvedPlays}; /own/N.wav is an episode's own URL; anything else is 404. */
    MainActivity start(boolean resolvedPlays) throws Exception {
        byte[] audio = wav();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            requests.add(path);
            boolean probe = "bytes=0-0".equals(x.getRequestHeaders().getFirst("Range"));
            int status = path.startsWith("/own/7") || path.startsWith("/v1/episodes/audio/7") && (probe || resolvedPlays) ? 200 : 404;
            x.getResponseHeaders().add("Content-Type", "audio/wav");
            x.sendResponseHeaders(status, status == 200 ? audio.length : -1);
            try (OutputStream o = x.getResponseBody()) { if (status == 200) o.write(audio); } catch (Exception ignored) { }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        TaskDispatcher.podcastApi = base;
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.player.library.episodeList = new JSONArray().put(episode(7, base + "/own/7.wav")).put(episode(8, base + "/own/8.wav")).put(episode(9, ""));
        return a;
    }

    static JSONObject episode(int id, String audio) throws Exception {
        return new JSONObject().put("id", id).put("title", "Ep " + id).put("date", "20240131").put("audio", audio).put("duration", 60);
    }

    @Test
    public void playsPausesSeeksAndResumesAnEpisodeFromThePage() throws Exception {
        MainActivity a = start(true);
        JSONObject s = PageStandIn.audio(a, "play", "7");
        assertTrue(s.getBoolean("playing"));
        assertEquals(60.0, s.getDouble("duration"), 0.01);
        assertEquals("", s.getString("error"));
        PageStandIn.audio(a, "pause", null);
        assertFalse(a.player.mediaController.getPlayWhenReady());
        PageStandIn.audio(a, "seek", "1.5");
        assertEquals(1500, a.player.mediaController.getCurrentPosition());
        PageStandIn.audio(a, "resume", null);
    }

    @Test
    public void aFailingResolvedAddressIsRetriedOnceWithTheEpisodesOwnUrl() throws Exception {
        MainActivity a = start(false);
        assertTrue(PageStandIn.audio(a, "play", "7").getBoolean("playing"));
        assertTrue(requests.toString(), requests.contains("/own/7.wav"));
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
