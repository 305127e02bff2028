/*
 * Checks SegmentInputStream, which reads a window of a file given a start offset and a length, on
 * temporary files whose byte i holds i, so each byte read shows its own offset.
 */
package app.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The byte window behind /file's Range answers. */
public class SegmentInputStreamTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private File file(int size) throws IOException {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) data[i] = (byte) i;
        File f = tmp.newFile();
        Files.write(f.toPath(), data);
        return f;
    }

    /**
     * Reads in 7-byte steps so that a 20-byte window ends on a partial read, and stops at the
     * first read that returns 0 or less.
     */
    private static byte[] drain(SegmentInputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[7];
        for (int n; (n = in.read(buf, 0, buf.length)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    @Test
    public void readsOnlyTheSegment() throws IOException {
        try (SegmentInputStream in = new SegmentInputStream(file(100), 10, 20)) {
            assertEquals(20, in.available());
            byte[] got = drain(in);
            assertEquals(20, got.length);
            assertEquals(10, got[0]);
            assertEquals(29, got[19]);
            assertEquals(-1, in.read());
        }
    }

    @Test
    public void stopsAtTheEndOfTheFileAndSkipsWithinTheBudget() throws IOException {
        // A window of 100 from offset 25 in a 30-byte file yields only the 5 bytes left before the
        // end of the file.
        try (SegmentInputStream in = new SegmentInputStream(file(30), 25, 100)) {
            assertArrayEquals(new byte[] {25, 26, 27, 28, 29}, drain(in));
        }
        try (SegmentInputStream in = new SegmentInputStream(file(30), 0, 10)) {
            // A negative skip moves nothing. Skipping 8 of 10 leaves 2 bytes, read takes byte 8,
            // and skip(50) is then capped at the 1 byte left in the window.
            assertEquals(0, in.skip(-5));
            assertEquals(8, in.skip(8));
            assertEquals(8, in.read());
            assertEquals(1, in.skip(50));
            assertEquals(-1, in.read());
        }
    }
}
