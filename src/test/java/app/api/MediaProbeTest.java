/*
 * Checks the media probe on files written during the test: a Y4M clip, a WAV, PNG and JPEG
 * pictures, text files, a missing path and folders of numbered frames. One test posts a batch to
 * /probe through the activity's page bridge and reads the "items" array in the order of the posted
 * "paths". The others call MediaProbe.probeFile directly through probe. A bridge reply is a
 * three-digit status, a space, then the JSON body, so substring(4) leaves only the body.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import androidx.exifinterface.media.ExifInterface;

import com.lorronia.app.MainActivity;
import com.lorronia.app.MediaFiles;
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

/** /probe describes videos, sounds, pictures and numbered frame sequences, from files made as by hand. */
@RunWith(RobolectricTestRunner.class)
public class MediaProbeTest {
    /**
     * Writes a blank ARGB_8888 bitmap of w by h as a PNG at quality 100 and returns the same file,
     * so a call can sit inside a path expression.
     */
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
        // A 32x24 clip at 10 fps with 20 frames, so the probe should report 20 / 10 = 2.0 s; the
        // lambda gives every pixel of every frame the same grey.
        File clip = MediaFiles.y4m(new File(dir, "clip.y4m"), 32, 24, 10, 20, (f, x, y) -> 0x808080);
        // 24000 sample frames at 16000 Hz in 2 channels is 24000 / 16000 = 1.5 s, the duration
        // checked below; every sample is zero.
        File sound = MediaFiles.wav(new File(dir, "take.wav"), 16000, 2, 24000, i -> 0);
        File still = png(new File(dir, "still.png"), 40, 30);
        File notes = new File(dir, "notes.txt");
        Files.write(notes.toPath(), "hello".getBytes());
        // The same text bytes under a .png name: the extension points at an image but decoding
        // fails, which gives a different error from the plain .txt file.
        File fake = new File(dir, "notes.png");
        Files.copy(notes.toPath(), fake.toPath());
        // Six paths go in one request and the last was never created; each path gets its own item,
        // so one bad path does not fail the batch.
        String reply = PageStandIn.bridge(a, 1, "POST", "/probe", new JSONObject().put("paths", new JSONArray().put(clip.getPath())
                .put(sound.getPath()).put(still.getPath()).put(notes.getPath()).put(fake.getPath()).put("/gone/take.mp4")).toString());
        assertTrue(reply, reply.startsWith("200 "));
        JSONArray items = new JSONObject(reply.substring(4)).getJSONArray("items");
        JSONObject v = items.getJSONObject(0);
        assertEquals("video", v.getString("kind"));
        assertEquals(2.0, v.getDouble("duration"), 1e-9);
        assertEquals(32, v.getInt("width"));
        assertEquals(24, v.getInt("height"));
        assertEquals(10, v.getDouble("fps"), 1e-9);
        assertFalse(v.getBoolean("hasAudio"));
        JSONObject s = items.getJSONObject(1);
        assertEquals("audio", s.getString("kind"));
        assertEquals(1.5, s.getDouble("duration"), 1e-9);
        assertFalse(s.getBoolean("hasVideo"));
        JSONObject stream = s.getJSONArray("streams").getJSONObject(0);
        assertEquals("pcm_s16le", stream.getString("codec"));
        assertEquals(16000, stream.getInt("sampleRate"));
        assertEquals(2, stream.getInt("channels"));
        JSONObject p = items.getJSONObject(2);
        assertEquals("image", p.getString("kind"));
        assertEquals(40, p.getInt("width"));
        assertEquals(30, p.getInt("height"));
        assertEquals("png", p.getJSONArray("streams").getJSONObject(0).getString("codec"));
        assertEquals("notes.txt is not a media file this editor can read", items.getJSONObject(3).getString("error"));
        assertEquals("notes.png is not an image this device can decode", items.getJSONObject(4).getString("error"));
        assertEquals("take.mp4 is no longer at /gone/take.mp4", items.getJSONObject(5).getString("error"));
        // An empty paths array is refused with 400 rather than answered with an empty list.
        assertTrue(PageStandIn.bridge(a, 2, "POST", "/probe", "{\"paths\":[]}").startsWith("400 "));
    }

    @Test
    public void stillsAndTurnedPhotos() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // a silent video without length is a still
        JSONObject silent = probe(MediaFiles.y4m(new File(dir, "c.y4m"), 32, 24, 30, 0, (f, x, y) -> 0).getPath());
        assertEquals("image", silent.getString("kind"));
        assertEquals(0.0, silent.getDouble("fps"), 1e-9);
        // a photo turned by its EXIF orientation is reported upright
        File photo = new File(dir, "turned.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(photo);
        // Orientation 6 is written over 40x30 pixels, and the probe is expected to swap them to
        // 30x40 and report rotation 90.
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
        // Frame 2 is written once and copied under the other names, so every file has the same
        // length; the size check below relies on this.
        File frame = png(new File(dir, "f_0002.png"), 40, 30);
        // the run from the lowest number up to the first gap; other widths and names are not frames
        for (String name : new String[]{"f_0003.png", "f_0004.png", "f_0006.png", "f_03.png", "f_0005.jpg", "g_0001.png"}) {
            Files.copy(frame.toPath(), new File(dir, name).toPath());
        }
        JSONObject seq = probe(dir.getPath() + "/f_%04d.png");
        // The name shows the first and last numbers of the run, padded to the four digits of %04d.
        assertEquals("f_[0002-0004].png", seq.getString("name"));
        assertEquals("image2", seq.getString("format"));
        assertEquals(40, seq.getInt("width"));
        assertEquals(0.0, seq.getDouble("duration"), 1e-9);
        // The size adds up only the three files in the run (2, 3 and 4), not the skipped files.
        assertEquals(frame.length() * 3, seq.getLong("size"));
        JSONObject s = seq.getJSONObject("sequence");
        assertEquals(2, s.getInt("start"));
        assertEquals(3, s.getInt("count"));
        // The blank ARGB frames are expected to give alpha true and pixel format rgba.
        assertTrue(s.getBoolean("alpha"));
        assertEquals("rgba", s.getString("pixFmt"));
        // a cut-out's matte.json gives its rate, size and alpha, and its folder names it
        File cut = new File(RuntimeEnvironment.getApplication().getCacheDir(), "runner-1712345678-rgba");
        cut.mkdirs();
        for (int i = 1; i <= 48; i++) Files.copy(frame.toPath(), new File(cut, i + ".png").toPath());
        // matte.json gives 24 fps, 640x360 and no alpha. 48 frames at 24 fps gives the 2.0 s
        // checked below, and its width and rgb24 override the 40x30 RGBA pixels of the frames.
        Files.write(new File(cut, "matte.json").toPath(), "{\"fps\":24,\"width\":640,\"height\":360,\"alpha\":false}".getBytes());
        JSONObject matte = probe(cut.getPath() + "/%d.png");
        // The expected name is only the leading part of the folder name.
        assertEquals("runner", matte.getString("name"));
        assertEquals(2.0, matte.getDouble("duration"), 1e-9);
        assertEquals(640, matte.getInt("width"));
        assertEquals("rgb24", matte.getJSONObject("sequence").getString("pixFmt"));
        try {
            // No file matches the pattern, so probeFile throws IOException rather than returning
            // an empty sequence; the AssertionError fires only if it returns.
            probe(dir.getPath() + "/none_%d.png");
            throw new AssertionError("no frames, no sequence");
        } catch (java.io.IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("no frames match none_%d.png"));
        }
    }
}
