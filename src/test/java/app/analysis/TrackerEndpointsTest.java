/*
 * Drives the 3D tracking and scene routes through the page bridge of a Robolectric activity and
 * checks their answers. Each request goes through call, which splits the bridge's status-and-body
 * answer. A long job is started by a POST that returns a key, then polled by await on /fx/job
 * until it leaves the running state or reaches a named stage. video writes a small y4m clip with a
 * known motion for the solver to recover. One test holds the static TrackerEndpoints.solveLock to
 * keep a job queued while it is cancelled.
 */
package app.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.lorronia.app.MainActivity;
import com.lorronia.app.MediaFiles;
import com.lorronia.app.PageStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The camera solve, its polling, data and Blender export; the sprite and scene routes; their checks. */
@RunWith(RobolectricTestRunner.class)
public class TrackerEndpointsTest {
    /**
     * The clip's width, height and frame count. The expected camera x below is derived from W, and
     * the frame counts asserted after a solve and in the exported script equal FRAMES.
     */
    static final int W = 50, H = 8, FRAMES = 16;

    /**
     * The bridge answers with a three-digit status, a space and a JSON body. The status is checked
     * with the whole answer as the failure message, and the body is parsed from index 4, so a
     * non-JSON body throws.
     */
    static JSONObject call(MainActivity a, int id, String method, String url, String body, int status) throws Exception {
        String answer = PageStandIn.bridge(a, id, method, url, body);
        assertEquals(answer, String.valueOf(status), answer.substring(0, 3));
        return new JSONObject(answer.substring(4));
    }

    /** Polls /fx/job until the job is no longer running. */
    static JSONObject await(MainActivity a, String key, String stage) throws Exception {
        // The loop also ends at the deadline while the job is still running, and returns the last
        // status so the caller's state assertion fails on it instead of the test hanging.
        long deadline = System.currentTimeMillis() + 20_000;
        JSONObject status;
        do {
            // With stage null this waits for the state to leave running; with a stage it waits for
            // the job's stage text to equal it, which lets a test stop while the job still runs.
            // Each poll takes the next id from polls.
            status = call(a, polls++, "GET", "/fx/job?key=" + Uri.encode(key), null, 200);
        } while ((stage == null ? status.getString("state").equals("running") : !status.getString("stage").equals(stage))
                && System.currentTimeMillis() < deadline);
        return status;
    }

    /** the bridge ids of the polls, apart from the calls' own */
    static int polls = 1000;

    /** A clip of FRAMES frames at 30 a second, a bright square moving to the right on black. */
    static File video(MainActivity a) throws Exception {
        // The pixel function is white for rows 3 and 4 and columns 2 + 3f and 3 + 3f: a 2 by 2
        // square moving 3 pixels a frame. At frame 15 it covers columns 47 and 48, still inside
        // the 50-pixel width.
        return MediaFiles.y4m(new File(a.getFilesDir(), "shot.y4m"), W, H, 30, FRAMES,
                (f, x, y) -> y >= 3 && y < 5 && x >= 2 + 3 * f && x < 4 + 3 * f ? 0xffffff : 0);
    }

    @Test
    public void aVideosCameraIsSolvedPolledReadAndExportedForBlender() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        File video = video(a);
        // The answer carries the engine, the job key to poll and the solve path used later for
        // data and export.
        JSONObject started = call(a, 1, "POST", "/fx/track3d/solve", "{\"path\":\"" + video.getPath() + "\"}", 200);
        assertEquals("builtin", started.getString("engine"));
        JSONObject done = await(a, started.getString("key"), null);
        assertEquals(done.toString(), "done", done.getString("state"));
        assertEquals(FRAMES, done.getJSONObject("result").getInt("frames"));
        // a solve on disk is answered at once
        assertEquals("done", call(a, 100, "POST", "/fx/track3d/solve", "{\"path\":\"" + video.getPath() + "\"}", 200).getString("state"));

        String solve = started.getString("solve");
        // points=3 trims the camera list to three entries, while frames still reports the whole
        // solve.
        JSONObject data = call(a, 101, "GET", "/fx/track3d/data?points=3&solve=" + solve, null, 200);
        assertEquals(FRAMES, data.getInt("frames"));
        assertEquals(3, data.getJSONArray("camera").length());
        for (int f = 0; f < 3; f++) {
            // the camera follows the bright square's centre over the video's black (luma 16)
            assertEquals(data.toString(), (3 + 3 * f) / (double) W - 0.5, data.getJSONArray("camera").getJSONObject(f).getDouble("x"), 0.01);
            assertEquals(data.toString(), 0, data.getJSONArray("camera").getJSONObject(f).getDouble("y"), 0.01);
        }

        // The export folder is named from name, under exports/3D Tracking.
        JSONObject export = call(a, 102, "POST", "/fx/track3d/export",
                "{\"solve\":\"" + solve + "\",\"name\":\"shot\",\"placed\":[{\"name\":\"cube\"}]}", 200);
        assertTrue(export.getString("dir").endsWith("exports/3D Tracking/shot"));
        JSONObject written = await(a, export.getString("key"), null);
        assertEquals(written.toString(), "done", written.getString("state"));
        String script = new String(Files.readAllBytes(new File(export.getString("dir"), "camera.py").toPath()));
        // Splitting on the token and subtracting one counts its occurrences: one keyframe insert
        // per solved frame.
        assertEquals(FRAMES, script.split("keyframe_insert").length - 1);
        // the folder's files go to a share sheet, every one in the read grant's clip
        call(a, 200, "POST", "/fx/track3d/reveal", "{\"path\":\"" + export.getString("dir") + "\"}", 200);
        // The started activity is a chooser, and the share intent itself is its EXTRA_INTENT.
        Intent share = shadowOf(a.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // The stream list and the clip data both hold the export folder's three files.
        assertEquals(3, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class).size());
        assertEquals(3, share.getClipData().getItemCount());
        assertEquals("camera.py", share.getClipData().getItemAt(0).getUri().getLastPathSegment());
        // force drops the solve on disk and solves again
        JSONObject again = call(a, 300, "POST", "/fx/track3d/solve", "{\"path\":\"" + video.getPath() + "\",\"force\":true}", 200);
        assertEquals("builtin", again.getString("engine"));
        assertEquals("done", await(a, again.getString("key"), null).getString("state"));
        // half a second at 30 frames a second is 15 frames: the frame at its end is not in it
        JSONObject half = call(a, 301, "POST", "/fx/track3d/solve", "{\"path\":\"" + video.getPath() + "\",\"duration\":0.5}", 200);
        assertEquals(15, await(a, half.getString("key"), null).getJSONObject("result").getInt("frames"));
    }

    @Test
    public void requestsThatCannotBeServedAreRefusedWithTheirReason() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Solve accepts only POST, so a GET is answered 405.
        call(a, 1, "GET", "/fx/track3d/solve", null, 405);
        assertEquals("no video given", call(a, 2, "POST", "/fx/track3d/solve", "{}", 400).getString("error"));
        // The colmap engine is refused with 409, a different status from the 400 for a missing
        // path.
        call(a, 3, "POST", "/fx/track3d/solve", "{\"path\":\"/v.mp4\",\"engine\":\"colmap\"}", 409);
        // a video the extractor cannot read ends its job in error
        JSONObject unread = call(a, 4, "POST", "/fx/track3d/solve", "{\"path\":\"/no/such.mp4\",\"start\":1}", 200);
        assertEquals("error", await(a, unread.getString("key"), null).getString("state"));
        // a solve is a .json in this phone's solve folder, or one of that name from another fx/track3d folder
        File local = new File(a.getFilesDir(), "fx/track3d/s.json");
        // A minimal solve with one camera entry, so data reports one frame. The copy written next
        // to it is used to test the folder rule.
        Files.write(local.toPath(), "{\"camera\":[{\"t\":0,\"x\":0,\"y\":0}]}".getBytes());
        Files.write(new File(a.getFilesDir(), "s.json").toPath(), Files.readAllBytes(local.toPath()));
        // The copy at the files folder's root has the same name and content but is refused 400,
        // because it lies outside fx/track3d.
        call(a, 10, "GET", "/fx/track3d/data?solve=" + a.getFilesDir() + "/s.json", null, 400);
        // A path in another device's fx/track3d folder is answered from the local solve of the
        // same name.
        assertEquals(1, call(a, 11, "GET", "/fx/track3d/data?solve=/phone/fx/track3d/s.json", null, 200).getInt("frames"));
        // Without the fx segment the path names no solve folder and is refused.
        call(a, 12, "GET", "/fx/track3d/data?solve=/phone/track3d/s.json", null, 400);
        // Only .json names count as solves, so the .txt form of the local path is refused.
        call(a, 13, "GET", "/fx/track3d/data?solve=" + local.getPath().replace(".json", ".txt"), null, 400);
        // Exporting in the colmap kind is refused 409, like the colmap engine when solving.
        call(a, 14, "POST", "/fx/track3d/export", "{\"solve\":\"" + local + "\",\"kind\":\"colmap\"}", 409);
        local.delete();
        // Once the file is deleted, the path that served data before is refused 400.
        call(a, 15, "GET", "/fx/track3d/data?solve=" + local, null, 400);
        // only a folder inside the export base is shared
        File base = new File(a.getFilesDir(), "exports/3D Tracking");
        // x is an empty subfolder inside the base. It passes the location checks but has nothing
        // to share.
        new File(base, "x").mkdirs();
        call(a, 20, "POST", "/fx/track3d/reveal", "{\"path\":\"\"}", 400);
        // The base folder itself is refused 403; only folders inside it are shared.
        call(a, 21, "POST", "/fx/track3d/reveal", "{\"path\":\"" + base + "\"}", 403);
        // The text begins with the base path, but .. leads to the sibling folder 3D Tracking2,
        // which is outside the base and refused 403.
        call(a, 22, "POST", "/fx/track3d/reveal", "{\"path\":\"" + base + "/x/../../3D Tracking2\"}", 403);
        // An existing folder with no files is answered 500 with its reason.
        assertEquals("nothing to share", call(a, 23, "POST", "/fx/track3d/reveal", "{\"path\":\"" + base + "/x\"}", 500).getString("error"));
        // An unknown job key is not an error: it reports state none with status 200.
        assertEquals("none", call(a, 30, "GET", "/fx/job?key=nothing", null, 200).getString("state"));
    }

    @Test
    public void aPhotoBecomesASpriteAndAFileIsAnalysedForTheScene() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        File png = new File(a.getFilesDir(), "cube.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A blank 6 by 4 PNG, so the sprite's width and the scene's height can be checked
            // against known sizes.
            Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        JSONObject sprite = call(a, 1, "GET", "/model3d/sprite?path=" + png, null, 200);
        assertEquals(6, sprite.getInt("width"));
        assertTrue(new File(sprite.getString("path")).isFile());
        // A missing photo is answered 404, with the path in the message.
        assertEquals("no photo at /no.png", call(a, 2, "GET", "/model3d/sprite?path=/no.png", null, 404).getString("error"));
        JSONObject scene = call(a, 3, "POST", "/fx/scene/analyze", "{\"path\":\"" + png + "\"}", 200).getJSONObject("scene");
        assertEquals(4, scene.getInt("height"));
        // Reading the scene back by path returns JSON equal, as text, to the scene the analysis
        // answered.
        assertEquals(scene.toString(), call(a, 4, "GET", "/fx/scene/data?path=" + png, null, 200).toString());
        call(a, 5, "GET", "/fx/scene/data?path=/no.png", null, 404);
    }

    @Test
    public void oneSolveRunsAtATimeAndAWaitingOneCanBeCancelled() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        String body = "{\"path\":\"" + video(a).getPath() + "\"}";
        JSONObject started;
        // While the test holds this static lock, the solve job below cannot start and stays at its
        // waiting stage.
        TrackerEndpoints.solveLock.acquire();
        try {
            started = call(a, 1, "POST", "/fx/track3d/solve", body, 200);
            // await with a stage returns as soon as the job reports that waiting stage, where its
            // state is still running.
            assertEquals("running", await(a, started.getString("key"), "waiting for other analysis to finish").getString("state"));
            // The cancel is sent while the job is still waiting, before the lock is freed.
            call(a, 2, "GET", "/fx/job?cancel=1&key=" + Uri.encode(started.getString("key")), null, 200);
        } finally {
            // Releasing in finally keeps the static lock free for later tests even if an assertion
            // above fails.
            TrackerEndpoints.solveLock.release();
        }
        // Once the lock is free, the cancelled job ends in error with the message cancelled, and
        // no solve file is written.
        JSONObject cancelled = await(a, started.getString("key"), null);
        assertEquals("error", cancelled.getString("state"));
        assertEquals("cancelled", cancelled.getString("error"));
        assertFalse(new File(started.getString("solve")).exists());
        // a job that ended in error is started afresh
        assertEquals("done", await(a, call(a, 3, "POST", "/fx/track3d/solve", body, 200).getString("key"), null).getString("state"));
    }
}
