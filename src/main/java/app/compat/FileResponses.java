/*
 * Builds the HTTP response for a file on the device. A missing file gets 404. A missing,
 * unparseable or empty Range header gets the whole file with 200. Otherwise the header becomes an
 * inclusive byte span: an unsatisfiable span gets 416, and any other span gets 206 with
 * Content-Range. SegmentInputStream receives the file, a start offset and a byte count.
 */
package app.compat;

import androidx.webkit.internal.AssetHelper;

import app.api.SegmentInputStream;
import app.http.HttpBody;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Serves a file of the device to the page's players, whole or the byte range the Range header asks for. */
public final class FileResponses {
    /**
     * Only a single range matches. A list such as "bytes=0-1,5-6" fails the match, so the whole
     * file is served.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private FileResponses() {
    }

    public static HttpBody serve(String path, String range) throws IOException {
        File file = new File(path);
        if (!file.isFile()) {
            return new HttpBody(404, "Not Found", "text/plain",
                    new ByteArrayInputStream("no such file".getBytes(StandardCharsets.UTF_8)), Map.of());
        }
        String mime = AssetHelper.guessMimeType(path);
        long size = file.length();
        Matcher m = range != null ? RANGE.matcher(range.trim()) : null;
        // Covers "bytes=-", where both numbers are empty.
        if (m == null || !m.matches() || m.group(1).isEmpty() && m.group(2).isEmpty()) {
            return new HttpBody(200, "OK", mime, new SegmentInputStream(file, 0, size),
                    Map.of("Content-Length", String.valueOf(size), "Accept-Ranges", "bytes"));
        }
        // "bytes=-n" is the last n bytes; an open end runs to the end of the file
        long start = m.group(1).isEmpty() ? Math.max(0, size - Long.parseLong(m.group(2))) : Long.parseLong(m.group(1));
        // Both positions are inclusive. For a 1000-byte file, "bytes=500-" gives 500..999 and
        // "bytes=-100" gives 900..999. An end past the file is clamped to 999. Digits beyond the
        // range of long make Long.parseLong throw NumberFormatException to the caller.
        long end = m.group(1).isEmpty() || m.group(2).isEmpty() ? size - 1 : Math.min(size - 1, Long.parseLong(m.group(2)));
        // With size 1000, "bytes=1000-" starts past the end and gets 416. An empty file gets 416
        // for any range.
        if (start >= size || end < start) {
            return new HttpBody(416, "Range Not Satisfiable", "text/plain", new ByteArrayInputStream(new byte[0]),
                    Map.of("Content-Range", "bytes */" + size));
        }
        // The length adds one because end is inclusive; 900..999 is 100 bytes.
        return new HttpBody(206, "Partial Content", mime, new SegmentInputStream(file, start, end - start + 1),
                Map.of("Content-Length", String.valueOf(end - start + 1), "Accept-Ranges", "bytes",
                        "Content-Range", "bytes " + start + "-" + end + "/" + size));
    }
}
