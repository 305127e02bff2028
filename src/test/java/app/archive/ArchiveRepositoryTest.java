/*
 * Checks the episode endpoints against the episodes shipped with the app, through the page bridge
 * and the loader. Listing, the host filter and host counts come first. Then the transcript store,
 * reached through the repository's fields, gets an extra entry whose size is off by one, and
 * search must pass over it. Search hits carry a lower-case snippet and the matching lines with
 * their times.
 */
package app.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.player.TranscriptEntry;
import app.player.TranscriptStore;

import com.lorronia.app.MainActivity;
import com.lorronia.app.PageStandIn;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The episode library: the shipped episodes, their hosts, the transcript search and a transcript, as the page asks for them. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveRepositoryTest {
    @Test
    public void listsEpisodesHostsAndFindsTranscriptLines() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        JSONArray all = new JSONObject(PageStandIn.bridge(a, 1, "GET", "/episodes", null).substring(4)).getJSONArray("episodes");
        assertEquals(3, all.length());
        assertEquals("Recording at home", all.getJSONObject(0).getString("title"));
        // The host name is URL-encoded in the query.
        JSONArray hers = new JSONObject(PageStandIn.bridge(a, 2, "GET", "/episodes?host=Edda%20Voss", null).substring(4)).getJSONArray("episodes");
        assertEquals(1, hers.length());
        assertEquals(3, hers.getJSONObject(0).getInt("id"));
        assertEquals("200 {\"hosts\":[{\"name\":\"Mara Quinn\",\"episodes\":2},{\"name\":\"Jon Aldous\",\"episodes\":2},{\"name\":\"Edda Voss\",\"episodes\":1}]}",
                PageStandIn.bridge(a, 3, "GET", "/episodes/hosts", null));

        // a damaged entry (its size does not match) is passed over
        TranscriptStore store = (TranscriptStore) ((ArchiveRepository) a.endpoints.episodeService).transcripts.getValue();
        TranscriptEntry first = (TranscriptEntry) ((List) store.entries).get(0);
        ((List) store.entries).add(new TranscriptEntry(first.offset, first.compressedSize, first.size + 1, first.indexCount));
        JSONArray hits = new JSONObject(PageStandIn.bridge(a, 4, "GET", "/episodes/search?q=FIRST", null).substring(4)).getJSONArray("hits");
        assertEquals(2, hits.length());
        JSONObject hit = hits.getJSONObject(0);
        assertEquals(0, hit.getInt("uid"));
        // near the start the snippet begins with the text; further in, at the word after a space within 60 bytes
        assertEquals("welcome to the first episode. today we talk about recording at home.\na quiet roo", hit.getString("snippet"));
        assertEquals("[{\"t\":0,\"text\":\"Welcome to the first episode. Today we talk about recording at home.\"}]", hit.getJSONArray("lines").toString());
        assertEquals("edit a video on a phone, start to finish.\ncut the silences first, then the mistakes.\nexport at the size you recorded and the",
                hits.getJSONObject(1).getString("snippet"));
        // A query of a single space is refused with 400.
        assertEquals(400, Integer.parseInt(PageStandIn.bridge(a, 5, "GET", "/episodes/search?q=%20", null).substring(0, 3)));

        // The loader reply puts the status and type before the JSON, so the body is cut from the
        // first brace.
        String transcript = PageStandIn.load(a, "GET", "/podcast/transcript?uid=2", null);
        assertEquals(3, new JSONObject(transcript.substring(transcript.indexOf('{'))).getJSONArray("lines").length());
        assertTrue(transcript, transcript.contains("{\"t\":22,\"text\":\"Anything a federal agency films is free to use, with a few exceptions.\"}"));
        assertEquals("404 application/json {\"error\":\"no such transcript\"}", PageStandIn.load(a, "GET", "/podcast/transcript?uid=4", null));
        assertEquals("200 application/json {\"state\":\"unavailable\"}", PageStandIn.load(a, "GET", "/podcast/voices", null));
    }
}
