/*
 * Runs a whole export through PageStandIn.bridge. A one-clip project is posted to /export with
 * toPhotos, its status is polled until it is done and no longer publishing, and the written file
 * is compared byte for byte with the source clip. call checks the three-digit status prefix and
 * parses the JSON after it. The last calls check how unknown jobs, projects without clips and
 * /tools are answered.
 */
package app.export;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorronia.app.MainActivity;
import com.lorronia.app.PageStandIn;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The export through the built-in (Go) exporter: its job, its status as ExportService rewrites it, Movies. */
@RunWith(RobolectricTestRunner.class)
public class GoExportTest {
    static JSONObject call(MainActivity a, int id, String method, String url, String body, int status) throws Exception {
        String answer = PageStandIn.bridge(a, id, method, url, body);
        assertEquals(answer, String.valueOf(status), answer.substring(0, 3));
        return new JSONObject(answer.substring(4));
    }

    @Test
    public void aProjectIsExportedByTheBuiltInExporterAndSentToMovies() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        File clip = new File(a.getFilesDir(), "clip.mp4");
        byte[] bytes = new byte[200_000];
        // A varying byte pattern makes the byte-for-byte comparison catch reordered or truncated
        // output.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 7);
        Files.write(clip.toPath(), bytes);
        // A minimal project: one media item, referenced by its mediaId from a single clip on one
        // video track.
        JSONObject project = new JSONObject().put("name", "Trip")
                .put("media", new JSONArray().put(new JSONObject().put("id", "m1").put("path", clip.getPath()).put("kind", "video")))
                .put("tracks", new JSONArray().put(new JSONObject().put("kind", "video")
                        .put("clips", new JSONArray().put(new JSONObject().put("type", "media").put("mediaId", "m1")))));
        String body = new JSONObject().put("project", project).put("options", new JSONObject().put("toPhotos", true)).toString();
        JSONObject started = call(a, 1, "POST", "/export", body, 200);
        JSONObject status;
        long deadline = System.currentTimeMillis() + 20_000;
        int id = 1000;
        // "done" can be reported while the file is still being published to Movies, so the loop
        // also waits for the message to stop starting with "Publishing". Ids count up from 1000 so
        // they stay apart from the other calls.
        do {
            status = call(a, id++, "GET", "/export/status?job=" + started.getString("jobId"), null, 200);
        } while ((!status.getString("stage").equals("done") || status.getString("message").startsWith("Publishing"))
                && System.currentTimeMillis() < deadline);
        assertEquals(status.toString(), "done", status.getString("stage"));
        assertTrue(status.toString(), status.getString("message").startsWith("written to Trip-") && status.getString("message").contains(" — "));
        // The export path holds exactly the source clip's bytes.
        assertArrayEquals(bytes, Files.readAllBytes(new File(started.getString("path")).toPath()));
        // a job the built-in exporter does not know is the app's own exporter's
        assertEquals("no such export job", call(a, 100, "GET", "/export/status?job=job1", null, 404).getString("error"));
        // A project whose tracks hold no media clip is refused with 400.
        assertTrue(call(a, 101, "POST", "/export", "{\"project\":{\"tracks\":[]}}", 400).getString("error").contains("no media clip"));
        // the tools named to the page are this exporter's
        assertEquals("builtin", call(a, 102, "GET", "/tools", null, 200).getJSONObject("tools").getString("source"));
    }
}
