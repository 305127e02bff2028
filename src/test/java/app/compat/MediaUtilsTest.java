package app.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Cache keys of the generated thumbnails, frames and waveforms, and the names and types of media files. */
public class MediaUtilsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void cacheKeysFollowTheSourceAndTheOptions() throws Exception {
        File src = tmp.newFile("clip.mp4");
        String key = MediaUtils.cacheKey(src.getPath(), "thumb", "120");
        assertTrue(key, key.matches("[0-9a-f]{24}"));
        assertEquals(key, MediaUtils.cacheKey(src.getPath(), "thumb", "120"));
        // the options are kept apart: ("ab","c") is not ("a","bc")
        assertNotEquals(MediaUtils.cacheKey(src.getPath(), "ab", "c"), MediaUtils.cacheKey(src.getPath(), "a", "bc"));
        // a changed source file gets a new key
        Files.write(src.toPath(), new byte[] {1, 2, 3});
        assertNotEquals(key, MediaUtils.cacheKey(src.getPath(), "thumb", "120"));
    }

    @Test
    public void mimeTypesComeFromTheFileNamesExtension() {
        assertEquals("video/mp4", MediaUtils.mimeTypeForExtension("/x/Clip.MP4"));
        assertEquals("image/jpeg", MediaUtils.mimeTypeForExtension("a.b.jpeg"));
        assertEquals("application/json", MediaUtils.mimeTypeForExtension("p.tffproj"));
        assertEquals("application/octet-stream", MediaUtils.mimeTypeForExtension("notes.txt"));
        assertEquals("application/octet-stream", MediaUtils.mimeTypeForExtension("README"));
    }

    @Test
    public void fileNamesAreSanitized() {
        assertEquals("My-Film-a-b", MediaUtils.sanitizeFileName("  My Film/a:b\u0000 "));
        assertEquals("untitled", MediaUtils.sanitizeFileName("   "));
    }
}
