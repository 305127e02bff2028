package app.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.player.TranscriptEntry;
import app.player.TranscriptStore;

import com.lorronia.app.MainActivity;
import com.lorronia.app.PageStandIn;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 24's library: the episodes, their hosts, the transcript search and a transcript, as the page asks for them. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveRepositoryTest {
    /** A transcript as the file holds it before deflating: an 8-byte record per line (start in seconds, offset of its
     *  text), then the text. */
    static byte[] transcript(int[] seconds, String... lines) {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        ByteBuffer index = ByteBuffer.allocate(lines.length * 8).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < lines.length; i++) {
            index.putInt(seconds[i]).putInt(text.size());
            text.writeBytes((lines[i] + "\n").getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(index.array());
        out.writeBytes(text.toByteArray());
        return out.toByteArray();
    }

    static byte[] deflate(byte[] in) {
        Deflater d = new Deflater(9, true);
        d.setInput(in);
        d.finish();
        byte[] buf = new byte[in.length + 64];
        int n = d.deflate(buf);
        d.end();
        return java.util.Arrays.copyOf(buf, n);
    }

    @Test
    public void listsEpisodesHostsAndFindsTranscriptLines() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ArchiveRepository library = (ArchiveRepository) a.endpoints.episodeService;
        // the shipped library: no episodes, and a transcripts file that reads as empty
        assertEquals("200 {\"episodes\":[]}", PageStandIn.bridge(a, 1, "GET", "/episodes", null));
        TranscriptStore store = (TranscriptStore) library.transcripts.getValue();
        assertTrue(store.loaded);
        assertEquals(0, ((java.util.List) store.entries).size());

        library.episodeList = new JSONArray("[{\"id\":1,\"hosts\":[\"Ann\",\"Bo\"]},{\"id\":2,\"hosts\":[\"Ann\"]},{\"id\":3}]");
        byte[] first = transcript(new int[]{0, 12}, "Hello and welcome.", "Today we talk about Rivers and lakes.");
        String filler = "So much to say about the weather, the hills, the long roads and the sea before we get to";
        byte[] second = transcript(new int[]{5, 9}, filler + " rivers at last.", "Nothing else.");
        byte[] c1 = deflate(first), c2 = deflate(second), c3 = deflate(first);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.writeBytes(c1);
        data.writeBytes(c2);
        data.writeBytes(c3);
        store.data = data.toByteArray();
        ArrayList<TranscriptEntry> entries = new ArrayList<>();
        entries.add(new TranscriptEntry(0, c1.length, first.length, 2));
        entries.add(new TranscriptEntry(c1.length, c2.length, second.length, 2));
        // a damaged entry (its size does not match) is passed over
        entries.add(new TranscriptEntry(c1.length + c2.length, c3.length, first.length + 1, 2));
        store.entries = entries;

        JSONObject episodes = new JSONObject(PageStandIn.bridge(a, 2, "GET", "/episodes?host=Bo", null).substring(4));
        assertEquals(1, episodes.getJSONArray("episodes").length());
        assertEquals(1, episodes.getJSONArray("episodes").getJSONObject(0).getInt("id"));
        assertEquals("200 {\"hosts\":[{\"name\":\"Ann\",\"episodes\":2},{\"name\":\"Bo\",\"episodes\":1}]}",
                PageStandIn.bridge(a, 3, "GET", "/episodes/hosts", null));

        JSONArray hits = new JSONObject(PageStandIn.bridge(a, 4, "GET", "/episodes/search?q=RIVERS", null).substring(4)).getJSONArray("hits");
        assertEquals(2, hits.length());
        JSONObject hit = hits.getJSONObject(0);
        assertEquals(0, hit.getInt("uid"));
        // near the start the snippet begins with the text; further in, at the word after a space within 60 bytes
        assertEquals("hello and welcome.\ntoday we talk about rivers and lakes.\n", hit.getString("snippet"));
        assertEquals("[{\"t\":12,\"text\":\"Today we talk about Rivers and lakes.\"}]", hit.getJSONArray("lines").toString());
        String snippet = hits.getJSONObject(1).getString("snippet");
        assertTrue(snippet, snippet.startsWith("the hills, the long roads") && snippet.endsWith("rivers at last.\nnothing else.\n"));
        assertEquals(400, Integer.parseInt(PageStandIn.bridge(a, 5, "GET", "/episodes/search?q=%20", null).substring(0, 3)));

        assertEquals("200 application/json {\"uid\":1,\"lines\":[{\"t\":5,\"text\":\"" + filler + " rivers at last.\"},{\"t\":9,\"text\":\"Nothing else.\"}]}",
                PageStandIn.load(a, "GET", "/podcast/transcript?uid=1", null));
        assertEquals("404 application/json {\"error\":\"no such transcript\"}", PageStandIn.load(a, "GET", "/podcast/transcript?uid=3", null));
        assertEquals("200 application/json {\"state\":\"unavailable\"}", PageStandIn.load(a, "GET", "/podcast/voices", null));
    }
}
