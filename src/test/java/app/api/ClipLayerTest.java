package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import app.archive.ProjectExporter;
import app.effects.LayerSettings;
import app.timeline.PictureTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The overlays of an export: which frame of a clip laid over the picture shows when, and how it is placed. */
@RunWith(RobolectricTestRunner.class)
public class ClipLayerTest {
    @Test
    public void overlaysFollowTheTimelineAndTheirKeyframes() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "smoke 100%");
        dir.mkdirs();
        // frame n is n + 1 pixels wide, so the frame drawn can be told by its width
        for (int n = 1; n <= 10; n++) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("f_%04d.png", n)))) {
                Bitmap.createBitmap(n + 1, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        JSONObject media = new JSONObject().put("path", dir + "/f_%04d.png").put("kind", "video").put("width", 100).put("height", 50)
                .put("fps", 10).put("sequence", new JSONObject().put("dir", dir.getPath()).put("pattern", "f_%04d.png").put("start", 1).put("count", 10));
        JSONObject clip = new JSONObject("{\"start\":5.5,\"duration\":2,\"in\":0.5,\"speed\":2,"
                + "\"effects\":{\"x\":480,\"y\":270,\"opacity\":0.8,\"fadeIn\":0.5,\"fadeOut\":0.5},"
                + "\"keyframes\":{\"opacity\":[{\"t\":1,\"v\":0.4},{\"t\":0,\"v\":0.8}]}}");
        ClipSpec spec = ProjectExporter.buildClip(clip, media, 1920, 1080);
        assertEquals("smoke 100%", spec.name);
        // the picture track: 2 s from timeline 0, then 4 s from timeline 5 (the gap between them is not exported)
        ArrayList<TimelineClip> base = new ArrayList<>(Arrays.asList(
                new TimelineClip("/a.mp4", "video", true, 0, 2_000_000, 2, 0, 1, 0),
                new TimelineClip("/b.mp4", "video", true, 0, 4_000_000, 4, 0, 1, 5)));
        ClipLayer layer = new ClipLayer(spec, new PictureTrack(base), 1920, 1080);
        // output 2.6 s is timeline 5.6 s, 0.1 s into the overlay: source (0.1 * 2 + 0.5) s at 10 fps is its 8th frame
        assertEquals(0.1, layer.clipTime(2_600_000), 1e-9);
        assertEquals(9, layer.frameAt(2_600_000).getWidth());
        LayerSettings at = layer.transformAt(2_600_000);
        assertEquals(0.76 * 0.2, at.alphaScale, 1e-6);
        assertEquals(0.5f, at.backgroundFrameAnchor.first, 1e-6);
        assertEquals(-0.5f, at.backgroundFrameAnchor.second, 1e-6);
        assertEquals(1920 / 9f, at.scale.first, 1e-3);
        // fading out at its end, on the last opacity key; outside its time nothing is drawn
        assertEquals(0.4 * 0.4, layer.transformAt(4_300_000).alphaScale, 1e-6);
        assertEquals(11, layer.frameAt(4_300_000).getWidth());
        assertEquals(2, layer.frameAt(1_000_000).getWidth());
        assertEquals(0f, layer.transformAt(1_000_000).alphaScale, 0);
        // panned a quarter of the output past its right edge: anchored on the edge, half of the clip off-screen
        JSONObject right = new JSONObject(clip.toString());
        right.getJSONObject("effects").put("x", 1440);
        LayerSettings off = new ClipLayer(ProjectExporter.buildClip(right, media, 1920, 1080), new PictureTrack(base), 1920, 1080).transformAt(2_600_000);
        assertEquals(1f, off.backgroundFrameAnchor.first, 1e-6);
        assertEquals(-0.5f, off.overlayFrameAnchor.first, 1e-6);
        // clips tied to a 3D track, or without length, are not laid over
        assertNull(ProjectExporter.buildClip(new JSONObject(clip.toString()).put("sceneLock", new JSONObject()), media, 1920, 1080));
        assertNull(ProjectExporter.buildClip(new JSONObject(clip.toString()).put("duration", 0), media, 1920, 1080));
    }
}
