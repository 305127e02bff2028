/*
 * Checks /media/silences through the bridge on WAV files written by MediaFiles.wav, where a
 * function gives each sample from its index, so every silence sits at a known place. Answers are
 * compared as whole "status body" strings, so key order and number form, such as 3 rather than
 * 3.0, are part of what is tested. The second test also covers decoding to 16 kHz mono and the
 * errors for bad parameters, missing files and files without sound.
 */
package app.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorronia.app.MainActivity;
import com.lorronia.app.MediaFiles;
import com.lorronia.app.PageStandIn;

import java.io.File;
import java.util.function.IntUnaryOperator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** /media/silences on a WAV, decoded by AudioDecoder to 16 kHz mono. */
@RunWith(RobolectricTestRunner.class)
public class AudioDecoderTest {
    /** A tone of the given amplitude, silent in [from, to) seconds. */
    static IntUnaryOperator toneWithGap(int rate, double from, double to, int amplitude) {
        // Sample i is zero when i/rate lies in [from, to) and otherwise follows a sine stepping
        // 0.3 radians per sample; at 16000 Hz with 1.0 and 2.0, samples 16000 to 31999 are zero.
        return i -> i >= from * rate && i < to * rate ? 0 : (int) (amplitude * Math.sin(i * 0.3));
    }

    @Test
    public void findsTheSilencesOfAWav() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Three seconds at 16 kHz mono: tone, one silent second, tone.
        File take = MediaFiles.wav(new File(a.getCacheDir(), "take one.wav"), 16000, 1, 3 * 16000, toneWithGap(16000, 1.0, 2.0, 8000));
        // The space in "take one.wav" is sent as %20.
        String reply = PageStandIn.bridge(a, 1, "GET", "/media/silences?path=" + take.getPath().replace(" ", "%20"), null);
        assertEquals("200 {\"duration\":3,\"silences\":[{\"start\":1,\"end\":2}]}", reply);
    }

    @Test
    public void limitsAndErrors() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 44.1 kHz stereo: a 0.4 s pause is shorter than the default 0.6 s, a quiet stretch is silence at -20 dB
        File take = MediaFiles.wav(new File(a.getCacheDir(), "stereo.wav"), 44100, 2, 2 * 44100, i ->
                i >= 0.3 * 44100 && i < 0.7 * 44100 ? 0 : (int) ((i >= 1.2 * 44100 && i < 1.6 * 44100 ? 1000 : 9000) * Math.sin(i * 0.3)));
        String path = "/media/silences?path=" + take.getPath();
        // The defaults find nothing here: 0.4 s is too short, and amplitude 1000 does not count as
        // silent.
        assertEquals("200 {\"duration\":2,\"silences\":[]}", PageStandIn.bridge(a, 1, "GET", path, null));
        // With db=-20 and min=0.3, both the 0.4 s gap and the quiet stretch from 1.2 to 1.6 s
        // count.
        assertEquals("200 {\"duration\":2,\"silences\":[{\"start\":0.3,\"end\":0.7},{\"start\":1.2,\"end\":1.6}]}",
                PageStandIn.bridge(a, 2, "GET", path + "&db=-20&min=0.3", null));
        // Two seconds decoded at 16 kHz mono are 32000 samples, whatever the source's rate and
        // channels.
        assertEquals(2 * 16000, AudioDecoder.decodeAudioFile(take.getPath()).length);
        // Out-of-range db and min are answered 400; only the start of each message is checked.
        assertTrue(PageStandIn.bridge(a, 3, "GET", path + "&db=3", null).startsWith("400 {\"error\":\"db must be"));
        assertTrue(PageStandIn.bridge(a, 4, "GET", path + "&min=0", null).startsWith("400 {\"error\":\"min must be"));
        assertEquals("400 {\"error\":\"no path\"}", PageStandIn.bridge(a, 5, "GET", "/media/silences", null));
        assertTrue(PageStandIn.bridge(a, 6, "GET", "/media/silences?path=/gone.wav", null).startsWith("404 "));
        // A one-frame 4x4 y4m has no sound, and the error names the file.
        File video = MediaFiles.y4m(new File(a.getCacheDir(), "mute.y4m"), 4, 4, 1, 1, (f, x, y) -> 0);
        assertEquals("400 {\"error\":\"mute.y4m has no audio\"}", PageStandIn.bridge(a, 7, "GET", "/media/silences?path=" + video.getPath(), null));
    }
}
