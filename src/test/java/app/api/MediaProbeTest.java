package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import androidx.exifinterface.media.ExifInterface;

import com.lorronia.app.MainActivity;
import com.lorronia.app.PageStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Job 6: /probe describes videos, sounds, pictures and numbered frame sequences. */
@RunWith(RobolectricTestRunner.class)
public class MediaProbeTest {
    /** A file whose tracks and container metadata the platform's extractor and retriever report (Robolectric's shadows). */
    static File media(File dir, String name, MediaFormat[] tracks, int[] keys, String... values) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), new byte[64]);
        DataSource source = DataSource.toDataSource(file.getPath());
        for (MediaFormat track : tracks) ShadowMediaExtractor.addTrack(source, track, new byte[8]);
        for (int i = 0; i < keys.length; i++) ShadowMediaMetadataRetriever.addMetadata(source, keys[i], values[i]);
        return file;
    }

    static MediaFormat video(int fps, long durationUs) {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 1920, 1080);
        if (fps > 0) format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        format.setLong(MediaFormat.KEY_DURATION, durationUs);
        return format;
    }

    static File png(File file, int w, int h) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static JSONObject probe(String path) throws Exception {
        return MediaProbe.probeFile(path);
    }

    @Test
    public void probesFilesThroughTheBridge() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        File dir = a.getCacheDir();
        File clip = media(dir, "clip.mp4", new MediaFormat[]{video(30, 4_000_000L), MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2)},
                new int[]{MediaMetadataRetriever.METADATA_KEY_DURATION, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, MediaMetadataRetriever.METADATA_KEY_MIMETYPE},
                "4500", "90", "video/mp4");
        File still = png(new File(dir, "still.png"), 40, 30);
        File notes = new File(dir, "notes.txt");
        Files.write(notes.toPath(), "hello".getBytes());
        String reply = PageStandIn.bridge(a, 1, "POST", "/probe", new JSONObject().put("paths", new JSONArray()
                .put(clip.getPath()).put(still.getPath()).put(notes.getPath()).put("/gone/take.mp4")).toString());
        assertTrue(reply, reply.startsWith("200 "));
        JSONArray items = new JSONObject(reply.substring(4)).getJSONArray("items");
        // the container's duration wins over the track's; a quarter turn swaps the sides
        JSONObject v = items.getJSONObject(0);
        assertEquals("video", v.getString("kind"));
        assertEquals(4.5, v.getDouble("duration"), 1e-9);
        assertEquals(1080, v.getInt("width"));
        assertEquals(1920, v.getInt("height"));
        assertEquals(30, v.getDouble("fps"), 1e-9);
        assertEquals("video/mp4", v.getString("format"));
        assertTrue(v.getBoolean("hasAudio"));
        JSONArray streams = v.getJSONArray("streams");
        assertEquals("h264", streams.getJSONObject(0).getString("codec"));
        assertEquals(90, streams.getJSONObject(0).getInt("rotation"));
        assertEquals("aac", streams.getJSONObject(1).getString("codec"));
        assertEquals(48000, streams.getJSONObject(1).getInt("sampleRate"));
        assertEquals(2, streams.getJSONObject(1).getInt("channels"));
        JSONObject p = items.getJSONObject(1);
        assertEquals("image", p.getString("kind"));
        assertEquals(40, p.getInt("width"));
        assertEquals(30, p.getInt("height"));
        assertEquals("png", p.getJSONArray("streams").getJSONObject(0).getString("codec"));
        assertEquals("notes.txt has no audio or video stream this device recognises", items.getJSONObject(2).getString("error"));
        assertEquals("take.mp4 is no longer at /gone/take.mp4", items.getJSONObject(3).getString("error"));
        assertTrue(PageStandIn.bridge(a, 2, "POST", "/probe", "{\"paths\":[]}").startsWith("400 "));
    }

    @Test
    public void rateKindAndRotationFallbacks() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // no track rate: frames over duration, then the capture rate
        JSONObject counted = probe(media(dir, "a.mp4", new MediaFormat[]{video(0, 2_000_000L)},
                new int[]{MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT}, "50").getPath());
        assertEquals(2.0, counted.getDouble("duration"), 1e-9);
        assertEquals(25.0, counted.getDouble("fps"), 1e-9);
        JSONObject captured = probe(media(dir, "b.mp4", new MediaFormat[]{video(0, 2_000_000L)},
                new int[]{MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE}, "120").getPath());
        assertEquals(120.0, captured.getDouble("fps"), 1e-9);
        assertEquals(1920, captured.getInt("width"));
        // a silent video without length is a still; sound alone is audio
        JSONObject silent = probe(media(dir, "c.mp4", new MediaFormat[]{video(30, 0)}, new int[0]).getPath());
        assertEquals("image", silent.getString("kind"));
        assertEquals(0.0, silent.getDouble("fps"), 1e-9);
        MediaFormat flac = MediaFormat.createAudioFormat("audio/flac", 44100, 1);
        flac.setLong(MediaFormat.KEY_DURATION, 3_000_000L);
        JSONObject sound = probe(media(dir, "d.flac", new MediaFormat[]{flac}, new int[0]).getPath());
        assertEquals("audio", sound.getString("kind"));
        assertEquals(3.0, sound.getDouble("duration"), 1e-9);
        assertFalse(sound.getBoolean("hasVideo"));
        // a photo turned by its EXIF orientation is reported upright
        File photo = new File(dir, "turned.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(photo);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        JSONObject turned = probe(photo.getPath());
        assertEquals(30, turned.getInt("width"));
        assertEquals(40, turned.getInt("height"));
        assertEquals(90, turned.getJSONArray("streams").getJSONObject(0).getInt("rotation"));
        assertEquals("mjpeg", turned.getJSONArray("streams").getJSONObject(0).getString("codec"));
    }

    @Test
    public void frameSequences() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shots");
        dir.mkdirs();
        File frame = png(new File(dir, "f_0002.png"), 40, 30);
        // the run from the lowest number up to the first gap; other widths and names are not frames
        for (String name : new String[]{"f_0003.png", "f_0004.png", "f_0006.png", "f_03.png", "f_0005.jpg", "g_0001.png"}) {
            Files.copy(frame.toPath(), new File(dir, name).toPath());
        }
        JSONObject seq = probe(dir.getPath() + "/f_%04d.png");
        assertEquals("f_[0002-0004].png", seq.getString("name"));
        assertEquals("image2", seq.getString("format"));
        assertEquals(40, seq.getInt("width"));
        assertEquals(0.0, seq.getDouble("duration"), 1e-9);
        assertEquals(frame.length() * 3, seq.getLong("size"));
        JSONObject s = seq.getJSONObject("sequence");
        assertEquals(2, s.getInt("start"));
        assertEquals(3, s.getInt("count"));
        assertTrue(s.getBoolean("alpha"));
        assertEquals("rgba", s.getString("pixFmt"));
        // a cut-out's matte.json gives its rate, size and alpha, and its folder names it
        File cut = new File(RuntimeEnvironment.getApplication().getCacheDir(), "runner-1712345678-rgba");
        cut.mkdirs();
        for (int i = 1; i <= 48; i++) Files.copy(frame.toPath(), new File(cut, i + ".png").toPath());
        Files.write(new File(cut, "matte.json").toPath(), "{\"fps\":24,\"width\":640,\"height\":360,\"alpha\":false}".getBytes());
        JSONObject matte = probe(cut.getPath() + "/%d.png");
        assertEquals("runner", matte.getString("name"));
        assertEquals(2.0, matte.getDouble("duration"), 1e-9);
        assertEquals(640, matte.getInt("width"));
        assertEquals("rgb24", matte.getJSONObject("sequence").getString("pixFmt"));
        try {
            probe(dir.getPath() + "/none_%d.png");
            throw new AssertionError("no frames, no sequence");
        } catch (java.io.IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("no frames match none_%d.png"));
        }
    }
}
