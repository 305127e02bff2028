/*
 * Checks ExportCallbacks.finished against the sets ExportService keeps, seeded here under
 * service.lock. j1, in both pendingExports and publishedJobs, is published to the Movies video
 * collection, which happens off the calling thread, so the test waits for j1 to leave
 * publishedJobs. j2, only in publishedJobs, is dropped from it without publishing. j3's call
 * carries an error.
 */
package app.export;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.MediaStore;

import app.editor.PhotoTabTest;

import com.lorronia.app.MainActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The built-in exporter's side: a finished export the person sent to Movies is published there, others stay. */
@RunWith(RobolectricTestRunner.class)
public class ExportCallbacksTest {
    @Test
    public void finishedExportsArePublishedWhenAskedFor() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExportService service = (ExportService) a.endpoints.exportService;
        File video = new File(a.getFilesDir(), "exports/trip.mov");
        video.getParentFile().mkdirs();
        Files.write(video.toPath(), "moov".getBytes());
        // The shared sets are filled while holding service.lock.
        synchronized (service.lock) {
            service.pendingExports.add("j1");
            service.publishedJobs.add("j1");
            service.publishedJobs.add("j2");
        }
        ExportCallbacks callbacks = new ExportCallbacks(service);
        // not asked for, or failed: nothing is published and the job stops showing as publishing
        callbacks.finished("j2", video.getPath(), "");
        callbacks.finished("j3", video.getPath(), "encoder failed");
        assertFalse(service.publishedJobs.contains("j2"));
        callbacks.finished("j1", video.getPath(), "");
        long deadline = System.currentTimeMillis() + 10_000;
        while (service.publishedJobs.contains("j1") && System.currentTimeMillis() < deadline) Thread.sleep(5);
        assertEquals("published to Movies/The Future Files/trip.mov", service.jobStages.get("j1"));
        assertArrayEquals("moov".getBytes(), PhotoTabTest.library(a, MediaStore.Video.Media.getContentUri("external_primary"), "Movies/The Future Files/trip.mov"));
        // The first insert's mime type is derived from the ".mov" file name.
        assertEquals("video/quicktime", shadowOf(a.getApplicationContext().getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString("mime_type"));
        // Once finished, j1 is no longer pending.
        assertTrue(service.pendingExports.isEmpty());
    }
}
