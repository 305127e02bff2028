/*
 * Calls FileResponses.serve on a ten-byte temporary file holding "0123456789" with different Range
 * values and reads each HttpBody's stream. Each byte is its own index digit, so a body shows
 * exactly which bytes were served. The test covers the whole file (200), single ranges (206),
 * open-ended and suffix forms, clipping at the end, unsatisfiable ranges (416), and 404 for a
 * missing file or a directory.
 */
package app.compat;

import static org.junit.Assert.assertEquals;

import app.http.HttpBody;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** /file's answers: the whole file, a byte range (206) or a range past the end (416), typed by the name. */
@RunWith(RobolectricTestRunner.class)
public class FileResponsesTest {
    /**
     * Reads in 3-byte chunks, so a longer body needs several reads; the loop stops when read
     * returns 0 or -1.
     */
    static String answer(HttpBody body) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[3];
        for (int n; (n = body.stream.read(buf)) > 0; ) out.write(buf, 0, n);
        return body.status + " " + out.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void rangesAreAnsweredByTheirForm() throws Exception {
        File file = File.createTempFile("clip", ".mp4");
        Files.write(file.toPath(), "0123456789".getBytes(StandardCharsets.UTF_8));
        String path = file.getPath();
        // Without a Range the whole file is served with its length and Accept-Ranges, typed
        // video/mp4 from the .mp4 name.
        HttpBody whole = FileResponses.serve(path, null);
        assertEquals("video/mp4", whole.mimeType);
        assertEquals("10", whole.headers.get("Content-Length"));
        assertEquals("bytes", whole.headers.get("Accept-Ranges"));
        assertEquals("200 0123456789", answer(whole));
        // A list of two ranges is answered with the whole file and 200, not with 206.
        assertEquals("200 0123456789", answer(FileResponses.serve(path, "bytes=1-2,5-6")));

        HttpBody middle = FileResponses.serve(path, "bytes=2-4");
        assertEquals("bytes 2-4/10", middle.headers.get("Content-Range"));
        assertEquals("3", middle.headers.get("Content-Length"));
        assertEquals("206 234", answer(middle));
        assertEquals("206 6789", answer(FileResponses.serve(path, "bytes=6-")));
        // "-3" is the last three bytes; "-30", longer than the file, yields all ten bytes, still
        // as 206.
        assertEquals("206 789", answer(FileResponses.serve(path, "bytes=-3")));
        assertEquals("206 0123456789", answer(FileResponses.serve(path, "bytes=-30")));
        // An end past the file is clipped to the last byte, so 8-99 serves bytes 8-9.
        HttpBody clipped = FileResponses.serve(path, "bytes=8-99");
        assertEquals("bytes 8-9/10", clipped.headers.get("Content-Range"));
        assertEquals("206 89", answer(clipped));

        HttpBody past = FileResponses.serve(path, "bytes=10-");
        assertEquals(416, past.status);
        assertEquals("bytes */10", past.headers.get("Content-Range"));
        assertEquals(416, FileResponses.serve(path, "bytes=5-2").status);
        // A reversed range and an empty suffix are also 416.
        assertEquals(416, FileResponses.serve(path, "bytes=-0").status);

        assertEquals("404 no such file", answer(FileResponses.serve(path + ".gone", null)));
        // A directory is answered like a missing file.
        assertEquals(404, FileResponses.serve(file.getParent(), null).status);
        file.delete();
    }
}
