/*
 * Exercises CutoutRouter's clip cut-out in a Robolectric-built MainActivity in two ways: as a
 * background job started with POST /aimask/video and read back by its job id, and in a single call
 * to /assistant/cutout-video. clip writes a two-frame YUV4MPEG2 file, with or without a red block.
 * start posts straight to the router, so the status code and body can be checked apart. status
 * polls CutoutJobs.getStatus until the job reports done. To test cancelling, the second test
 * blocks CutoutJobs.executor with a latch-held task, so the job started next is still reported as
 * queued when it is cancelled.
 */
package app.cutout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.lorronia.app.MainActivity;
import com.lorronia.app.MediaFiles;
import com.lorronia.app.PageStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A clip's cut-out, as a job (/aimask/video) and at once (/assistant/cutout-video). The clip is a YUV4MPEG2
 * file of a red subject on black, read by the device's stand-in; the mask comes from the u2netp stand-in among the
 * assets.
 */
@RunWith(RobolectricTestRunner.class)
public class CutoutJobsTest {
    /** A clip of two 32 x 24 frames a second apart, a red 16 x 12 subject in the middle when `subject`, else black. */
    static File clip(MainActivity a, String name, boolean subject) throws Exception {
        // The numbers are width 32, height 24, one frame a second and two frames. The lambda
        // returns each pixel's RGB from its frame and position. x in [8, 24) and y in [6, 18) is
        // the 16 x 12 block, and with subject false every pixel is 0.
        return MediaFiles.y4m(new File(a.getCacheDir(), name), 32, 24, 1, 2,
                (f, x, y) -> subject && x >= 8 && x < 24 && y >= 6 && y < 18 ? 0xff0000 : 0);
    }

    static JSONObject status(MainActivity a, String job) throws Exception {
        // The loop polls every 20 ms for up to 30 s. A job that ended with an error or was
        // cancelled also counts as done, because the other tests read its error or stage from what
        // this returns.
        for (long deadline = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < deadline; Thread.sleep(20)) {
            JSONObject status = CutoutJobs.getStatus(job);
            if (status.getBoolean("done")) return status;
        }
        // Reaching the deadline fails the test, so a hung job cannot block the run.
        throw new AssertionError("the job did not finish");
    }

    static app.export.HttpResponse start(MainActivity a, JSONObject body) {
        // The query is empty and there are no raw bytes; only the JSON body reaches the router.
        return ((CutoutRouter) a.endpoints.effectService).route("POST", "/aimask/video", "", body, null);
    }

    @Test
    public void cutsAClipOutAsAJobThroughTheBridge() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        File clip = clip(a, "walk.y4m", true);
        // The bridge answers with one string: the status code, a space, then the body. A started
        // job therefore reads as 200 followed by JSON holding jobId.
        String started = PageStandIn.bridge(a, 1, "POST", "/aimask/video", new JSONObject().put("source", clip.getPath()).put("prompt", new JSONObject().put("box", new org.json.JSONArray("[30,20,0,0]"))).toString());
        assertTrue(started, started.startsWith("200 {\"jobId\":"));
        // substring(4) drops the "200 " prefix before parsing.
        String job = new JSONObject(started.substring(4)).getString("jobId");
        // Waiting here means the bridge GET below sees the finished job rather than one still
        // running.
        status(a, job);
        JSONObject done = new JSONObject(PageStandIn.bridge(a, 2, "GET", "/aimask/status?job=" + job, null).substring(4));
        assertEquals("done", done.getString("stage"));
        JSONObject alpha = done.getJSONObject("alpha");
        // "real alpha" with a minimum of 0 and a maximum of 255 means the matte holds both fully
        // transparent and fully opaque pixels.
        assertEquals("real alpha", alpha.getString("verdict"));
        assertEquals(0, alpha.getInt("alphaMin"));
        assertEquals(255, alpha.getInt("alphaMax"));
        // The sequence folder is named from the clip's stem "walk" plus "-matte-rgba". Its frames
        // are numbered PNGs.
        File dir = new File(done.getJSONObject("outputs").getString("sequenceDir"));
        assertEquals("walk-matte-rgba", dir.getName());
        Bitmap first = BitmapFactory.decodeFile(new File(dir, "00000.png").getPath());
        // (2, 2) lies in the black border, so it is transparent. (16, 12) lies inside the red
        // block at x 8..23, y 6..17, so it is opaque and keeps its red.
        assertEquals(0, Color.alpha(first.getPixel(2, 2)));
        assertEquals(255, Color.alpha(first.getPixel(16, 12)));
        assertTrue(Color.red(first.getPixel(16, 12)) > 200);
        // matte.json in the folder records one entry per frame of the two-frame clip.
        assertEquals(2, new JSONObject(new String(Files.readAllBytes(new File(dir, "matte.json").toPath()))).getInt("count"));
        // An unknown job id gives 404 through the bridge as well.
        assertEquals("404 {\"error\":\"no such job\"}", PageStandIn.bridge(a, 3, "GET", "/aimask/status?job=nope", null));
    }

    @Test
    public void jobsCheckTheClipKeepEarlierMattesAndCanBeCancelled() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A missing body is refused with 400 before any file is looked at.
        assertEquals(400, start(a, null).status);
        // A source of only whitespace counts as no clip at all.
        assertEquals("{\"error\":\"no clip given\"}", start(a, new JSONObject().put("source", " ")).body);
        // The missing-file error names the path it was given.
        assertEquals("no such file: /no/clip.mp4", new JSONObject(start(a, new JSONObject().put("source", "/no/clip.mp4")).body).getString("error"));
        File clip = clip(a, "walk.y4m", true);
        // The space and the slashes in outName become hyphens, while the dots are kept, giving
        // "my-matte-..-x".
        JSONObject body = new JSONObject().put("source", clip.getPath()).put("outName", "my matte/../x");
        String first = new JSONObject(start(a, body).body).getString("jobId");
        assertTrue(status(a, first).getJSONObject("outputs").getString("sequenceDir").endsWith("/downloads/cutouts/my-matte-..-x-rgba"));
        // Starting again with the same outName gets "-2" before "-rgba", so the first matte's
        // folder is left in place.
        String second = new JSONObject(start(a, body).body).getString("jobId");
        assertTrue(status(a, second).getJSONObject("outputs").getString("sequenceDir").endsWith("/downloads/cutouts/my-matte-..-x-2-rgba"));
        // a clip without a subject, and a file without a picture, end the job with the reason
        String dark = new JSONObject(start(a, new JSONObject().put("source", clip(a, "dark.y4m", false).getPath())).body).getString("jobId");
        // The job still finishes; its status carries the reason in error instead of outputs.
        assertEquals("no subject was found in that clip", status(a, dark).getString("error"));
        // The failed job's folder, named from the stem "dark", has no first frame written.
        assertFalse(new File(a.getFilesDir(), "downloads/cutouts/dark-matte-rgba/00000.png").exists());
        // A sound-only WAV file: the job opens it but finds no picture stream.
        File sound = MediaFiles.wav(new File(a.getCacheDir(), "sound.wav"), 8000, 1, 800, i -> 0);
        String audio = new JSONObject(start(a, new JSONObject().put("source", sound.getPath())).body).getString("jobId");
        assertEquals("that clip could not be read (it has no picture)", status(a, audio).getString("error"));
        // a job cancelled while it waits for the worker stops before its first frame
        CountDownLatch busy = new CountDownLatch(1);
        // This task holds the executor until busy is counted down, so the next job cannot begin.
        CutoutJobs.executor.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        String cancelled = new JSONObject(start(a, new JSONObject().put("source", clip.getPath())).body).getString("jobId");
        // While the worker is held, the new job is still reported as queued.
        assertEquals("queued", CutoutJobs.getStatus(cancelled).getString("stage"));
        assertEquals("{\"cancelled\":true}", ((CutoutRouter) a.endpoints.effectService).route("POST", "/aimask/cancel", "job=" + cancelled, null, null).body);
        // Releasing the worker lets the cancelled job be picked up. It must end as cancelled
        // rather than cut any frame.
        busy.countDown();
        assertEquals("cancelled", status(a, cancelled).getString("stage"));
    }

    @Test
    public void aClipCutsOutAtOnceIntoAPictureSequence() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The spaces in the file name become hyphens in the output folder's name.
        File clip = clip(a, "Walk in the park.y4m", true);
        // The call names the clip with "path", not "source", and asks for a height of 12. The
        // answer reports the frame count and the output size.
        JSONObject cut = new JSONObject(((CutoutRouter) a.endpoints.effectService).route("POST", "/assistant/cutout-video", "", new JSONObject().put("path", clip.getPath()).put("height", 12), null).body);
        assertEquals(2, cut.getInt("frames"));
        assertEquals(16, cut.getInt("width"));
        assertEquals(12, cut.getInt("height"));
        // The run of digits in the folder name varies, so it is matched by a pattern rather than
        // compared.
        assertTrue(cut.getString("sequenceDir"), cut.getString("sequenceDir").matches(".*/Walk-in-the-park-cutout-\\d+-rgba"));
        assertTrue(new File(cut.getString("sequenceDir"), "00000.png").isFile());
        assertEquals("u2netp", cut.getString("backend"));
    }
}
