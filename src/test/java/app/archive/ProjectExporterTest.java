package app.archive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.provider.MediaStore;

import app.api.TimelineClip;
import app.editor.PhotoTabTest;
import app.export.ExportService;

import com.lorronia.app.MainActivity;
import com.lorronia.app.PageStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * /export runs the app's Media3 export (ProjectExporter, ExportTask, ClipLayer) to its end through the
 * Transformer stand-in, which writes the first clip's source; /export/status reports it, /export/cancel stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectExporterTest {
    /**
     * Bridge request ids start at 100 and grow by one with each call.
     */
    int id = 100;

    /** The app as started, with its Media3 exporter answering: the one used where the built-in FFmpeg did not mount. */
    static MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ExportService) a.endpoints.exportService).exporterReady = false;
        return a;
    }

    /**
     * Builds a project with one media item m1 at 320x180 with audio, output settings of the same
     * size, and tracks inserted as raw JSON.
     */
    static String project(String mediaPath, String kind, String tracks) {
        return "{\"name\":\"Trip.future\",\"media\":[{\"id\":\"m1\",\"name\":\"clip\",\"path\":\"" + mediaPath + "\",\"kind\":\"" + kind
                + "\",\"hasAudio\":true,\"width\":320,\"height\":180}],\"settings\":{\"width\":320,\"height\":180},\"tracks\":" + tracks + "}";
    }

    static String videoTrack(String clips) {
        return "{\"kind\":\"video\",\"clips\":[" + clips + "]}";
    }

    /**
     * A 2 s clip of m1 at timeline 0 that reads its source from 0.5 s.
     */
    static final String CLIP = "{\"type\":\"media\",\"mediaId\":\"m1\",\"start\":0,\"duration\":2,\"in\":0.5}";

    JSONObject call(MainActivity a, String method, String path, String body, int status) throws Exception {
        String reply = PageStandIn.bridge(a, ++id, method, path, body);
        assertEquals(reply, status, Integer.parseInt(reply.substring(0, 3)));
        return new JSONObject(reply.substring(4));
    }

    /** Polls /export/status while the job prepares or encodes, letting the main looper run. */
    JSONObject finish(MainActivity a, String job) throws Exception {
        // Stops polling after 30 s and returns whatever stage was reached, so a stuck job fails
        // the stage assertion rather than hanging the test.
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            JSONObject status = call(a, "GET", "/export/status?job=" + job, null, 200);
            String stage = status.getString("stage");
            if (!(stage.equals("preparing") || stage.equals("encoding")) || System.currentTimeMillis() > deadline) return status;
            // Idling runs the work posted to the main looper, so the job can move on between
            // polls.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * A source file of the given size whose byte i holds (byte) i, so the output can be compared
     * byte for byte.
     */
    static File source(MainActivity a, int bytes) throws Exception {
        File clip = new File(a.getCacheDir(), "clip.mp4");
        byte[] data = new byte[bytes];
        for (int i = 0; i < bytes; i++) data[i] = (byte) i;
        Files.write(clip.toPath(), data);
        return clip;
    }

    @Test
    public void exportsAProjectToTheEnd() throws Exception {
        MainActivity a = start();
        // 3 << 20 is 3145728 bytes, which the finished message reports as 3.0 MB.
        File clip = source(a, 3 << 20);
        File logo = new File(a.getCacheDir(), "logo.png");
        try (FileOutputStream out = new FileOutputStream(logo)) {
            Bitmap.createBitmap(32, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // the picture track, a text track above it and a logo laid over the picture
        String tracks = "[" + videoTrack(CLIP) + ",{\"kind\":\"text\",\"clips\":[{\"type\":\"text\",\"start\":0,\"duration\":1,\"text\":{\"content\":\"Hi\"}}]},"
                + "{\"kind\":\"video\",\"clips\":[{\"type\":\"media\",\"mediaId\":\"logo\",\"start\":0.5,\"duration\":1,\"effects\":{\"x\":40,\"opacity\":0.5,\"fadeIn\":0.2}}]}]";
        JSONObject project = new JSONObject(project(clip.getPath(), "video", tracks));
        // The logo is a second media item of kind image, referred to by id from the overlay track.
        project.getJSONArray("media").put(new JSONObject().put("id", "logo").put("name", "logo").put("path", logo.getPath()).put("kind", "image"));
        JSONObject started = call(a, "POST", "/export", new JSONObject().put("project", project).toString(), 200);
        File output = new File(started.getString("path"));
        assertEquals(a.getExternalFilesDir("Movies"), output.getParentFile());
        // The output is named after the project without .future, then a hyphen, then an 8-digit,
        // T, 6-digit, Z stamp.
        assertTrue(output.getName(), output.getName().matches("Trip-\\d{8}T\\d{6}Z\\.mp4"));
        JSONObject done = finish(a, started.getString("jobId"));
        assertEquals(done.toString(), "done", done.getString("stage"));
        assertEquals(100, done.getDouble("percent"), 0);
        // A total of 2 matches the end of the 2 s picture clip, the latest end on the timeline
        // (the text ends at 1 and the logo at 1.5).
        assertEquals(2, done.getDouble("total"), 0);
        assertEquals("wrote " + output.getName() + " (3.0 MB) to the app's own files", done.getString("message"));
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(output.toPath()));
    }

    @Test
    public void cancelsAndPublishesToMovies() throws Exception {
        MainActivity a = start();
        File clip = source(a, 3 << 20);
        String body = new JSONObject().put("project", new JSONObject(project(clip.getPath(), "video", "[" + videoTrack(CLIP) + "]"))).toString();
        // a cancel lands after the first step of the copy: the job stops and its part-written file goes
        JSONObject started = call(a, "POST", "/export", body, 200);
        // Cancel answers ok at once; finish then sees the job reach cancelled.
        assertEquals("{\"ok\":true}", call(a, "POST", "/export/cancel?job=" + started.getString("jobId"), null, 200).toString());
        JSONObject cancelled = finish(a, started.getString("jobId"));
        assertEquals("cancelled", cancelled.getString("stage"));
        assertFalse(new File(started.getString("path")).exists());
        // Status and cancel both answer 404 for an unknown job id.
        assertEquals("no such export job", call(a, "GET", "/export/status?job=nope", null, 404).getString("error"));
        call(a, "POST", "/export/cancel?job=nope", null, 404);
        // asked for Movies: a path without an extension gets .mp4, and the file is added to the shared collection
        File cut = new File(a.getFilesDir(), "out/cut");
        // toPhotos with an explicit path that has no extension.
        JSONObject options = new JSONObject().put("toPhotos", true).put("path", cut.getPath());
        started = call(a, "POST", "/export", new JSONObject(body).put("options", options).toString(), 200);
        assertEquals(cut.getPath() + ".mp4", started.getString("path"));
        JSONObject done = finish(a, started.getString("jobId"));
        assertEquals("wrote cut.mp4 (3.0 MB) to Movies/Clip Vault/cut.mp4", done.getString("message"));
        // The bytes are read back from the shared video collection under the relative path named
        // in the message.
        assertArrayEquals(Files.readAllBytes(clip.toPath()), PhotoTabTest.library(a, MediaStore.Video.Media.getContentUri("external_primary"), "Movies/Clip Vault/cut.mp4"));
    }

    @Test
    public void framesGoOverABlackStill() throws Exception {
        MainActivity a = start();
        File dir = new File(a.getCacheDir(), "runner-rgba");
        dir.mkdirs();
        for (int i = 1; i <= 3; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, "f" + i + ".png"))) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // a frame sequence on the picture track is laid over a black still of the output's size
        String body = new JSONObject().put("project", new JSONObject(project(dir.getPath() + "/f%d.png", "video",
                "[" + videoTrack("{\"type\":\"media\",\"mediaId\":\"m1\",\"start\":0,\"duration\":1}") + "]")))
                .put("options", new JSONObject().put("width", 64).put("height", 36)).toString();
        // The options ask for a 64x36 output, and the exported file decodes as a still of that
        // size.
        JSONObject done = finish(a, call(a, "POST", "/export", body, 200).getString("jobId"));
        assertEquals("done", done.getString("stage"));
        Bitmap still = BitmapFactory.decodeFile(done.getString("path"));
        assertEquals(64, still.getWidth());
        assertEquals(36, still.getHeight());
    }

    @Test
    public void refusesWhatCannotBeExported() throws Exception {
        MainActivity a = start();
        File clip = source(a, 16);
        // Refusals in order: no project, an empty timeline, a missing source file, a clip whose
        // mediaId is not in media, and a text clip with empty content.
        assertEquals("no project in the request", call(a, "POST", "/export", "{}", 400).getString("error"));
        assertTrue(call(a, "POST", "/export", "{\"project\":" + project(clip.getPath(), "video", "[]") + "}", 400)
                .getString("error").startsWith("the timeline is empty"));
        assertEquals("clip is no longer at /gone.mp4", call(a, "POST", "/export", "{\"project\":" + project("/gone.mp4", "video",
                "[" + videoTrack(CLIP) + "]") + "}", 400).getString("error"));
        assertEquals("clip \"x\" refers to a media item that is no longer in the project", call(a, "POST", "/export", "{\"project\":"
                + project(clip.getPath(), "video", "[" + videoTrack("{\"type\":\"media\",\"name\":\"x\",\"mediaId\":\"m9\",\"duration\":1}") + "]")
                + "}", 400).getString("error"));
        String text = "{\"type\":\"text\",\"start\":0,\"duration\":1,\"text\":{\"content\":\"%s\"}}";
        assertEquals("a text clip has no text in it", call(a, "POST", "/export", "{\"project\":" + project(clip.getPath(), "video",
                "[" + videoTrack(String.format(text, "")) + "]") + "}", 400).getString("error"));
        // A timeline holding only a text clip, with no media, is refused as nothing to export.
        assertTrue(call(a, "POST", "/export", "{\"project\":" + project(clip.getPath(), "video", "[" + videoTrack(String.format(text, "Hi"))
                + "]") + "}", 400).getString("error").startsWith("there is nothing this device can export"));
    }

    @Test
    public void editedItemsFollowTheClips() {
        // 2 s at speed 2 from 0.5 s reads 0.5 s to 4.5 s of the source; a quarter turn right is a 270 degree turn
        U0.EditedMediaItem cut = ProjectExporter.buildEditedItem(new TimelineClip("/m/a.mp4", "video", true, 500_000L, 4_500_000L, 2, 90f, 0.5f, 0), 30);
        assertEquals(500, cut.mediaItem.clippingConfiguration.startPositionMs);
        assertEquals(4500, cut.mediaItem.clippingConfiguration.endPositionMs);
        assertFalse(cut.removeAudio);
        waveform.RenderOptions effects = (waveform.RenderOptions) cut.effects;
        assertEquals(270f, ((T.d0_2) effects.videoEffects.get(0)).rotationDegrees, 0f);
        assertEquals(1, effects.audioProcessors.size());
        // a still lasts its clip's length at the export's rate; a clip without sound has its audio removed
        U0.EditedMediaItem still = ProjectExporter.buildEditedItem(new TimelineClip("/m/b.png", "image", false, 0, 0, 2.5, 0f, 1f, 2), 200);
        assertEquals(2_500_000L, still.durationUs);
        assertEquals(120, still.frameRate);
        assertTrue(still.removeAudio);
        assertTrue(((waveform.RenderOptions) still.effects).videoEffects.isEmpty());
    }
}
