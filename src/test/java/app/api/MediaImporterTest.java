package app.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.lorronia.app.MainActivity;
import com.lorronia.app.PageStandIn;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Job 5: /pick through the system's document and photo pickers, the camera, and the save name. */
@RunWith(RobolectricTestRunner.class)
public class MediaImporterTest {
    /** A document provider: the display name and type come from the Uri's query (?name=, ?type=). */
    public static class Docs extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            if (uri.getQueryParameter("name") != null) cursor.addRow(new Object[]{uri.getQueryParameter("name")});
            return cursor;
        }
        @Override public String getType(Uri uri) { return uri.getQueryParameter("type"); }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    interface Reply { Intent to(Intent request) throws Exception; }

    /** Answers the next launcher the app starts, from a second thread while the bridge call waits; gives the request seen. */
    static AtomicReference<Intent> answer(MainActivity a, int resultCode, Reply reply) {
        AtomicReference<Intent> seen = new AtomicReference<>();
        Thread t = new Thread(() -> {
            try {
                long deadline = System.currentTimeMillis() + 20_000;
                ShadowActivity.IntentForResult started;
                while ((started = shadowOf(a).getNextStartedActivityForResult()) == null && System.currentTimeMillis() < deadline) Thread.sleep(5);
                seen.set(started.intent);
                shadowOf(a).receiveResult(started.intent, resultCode, reply.to(started.intent));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.setDaemon(true);
        t.start();
        return seen;
    }

    static Uri doc(MainActivity a, String path, byte[] bytes) {
        Uri uri = Uri.parse("content://docs/" + path);
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        return uri;
    }

    static JSONArray paths(String reply) throws Exception {
        assertTrue(reply, reply.startsWith("200 "));
        return new JSONObject(reply.substring(4)).getJSONArray("paths");
    }

    @Test
    public void picksADocumentAndCopiesItIn() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robolectric.setupContentProvider(Docs.class, "docs");
        Uri uri = doc(a, "7?name=take%201.wav", "RIFF-take".getBytes());
        AtomicReference<Intent> seen = answer(a, Activity.RESULT_OK, r -> new Intent().setData(uri));
        JSONArray picked = paths(PageStandIn.bridge(a, 1, "POST", "/pick", "{\"extensions\":[\"wav\",\"mp3\"]}"));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, seen.get().getAction());
        assertArrayEquals(new String[]{"audio/*"}, seen.get().getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        File copy = new File(picked.getString(0));
        assertEquals(new File(a.getCacheDir(), "take-1.wav"), copy);
        assertEquals("RIFF-take", new String(Files.readAllBytes(copy.toPath())));
    }

    @Test
    public void thePickerFollowsTheExtensions() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robolectric.setupContentProvider(Docs.class, "docs");
        // only pictures and videos go to the photo picker, narrowed to one kind when they allow it
        AtomicReference<Intent> seen = answer(a, Activity.RESULT_CANCELED, r -> null);
        assertEquals(0, paths(PageStandIn.bridge(a, 1, "POST", "/pick", "{\"extensions\":[\"PNG\",\"jpg\"]}")).length());
        assertEquals(MediaStore.ACTION_PICK_IMAGES, seen.get().getAction());
        assertEquals("image/*", seen.get().getType());
        seen = answer(a, Activity.RESULT_CANCELED, r -> null);
        paths(PageStandIn.bridge(a, 2, "POST", "/pick", "{\"extensions\":[\"mov\",\"mp4\"]}"));
        assertEquals("video/*", seen.get().getType());
        seen = answer(a, Activity.RESULT_CANCELED, r -> null);
        paths(PageStandIn.bridge(a, 3, "POST", "/pick", "{\"extensions\":[\"mp4\",\"png\"]}"));
        assertEquals(MediaStore.ACTION_PICK_IMAGES, seen.get().getAction());
        assertNull(seen.get().getType());
        // one unknown extension opens the documents to every type; several picked come back in order
        Uri one = doc(a, "1?name=a.future", "{}".getBytes());
        Uri two = doc(a, "2?type=video/quicktime", "moov".getBytes());
        Uri empty = doc(a, "3?name=empty.png", new byte[0]);
        seen = answer(a, Activity.RESULT_OK, r -> {
            Intent data = new Intent();
            data.setClipData(new ClipData("docs", new String[]{"*/*"}, new ClipData.Item(one)));
            data.getClipData().addItem(new ClipData.Item(two));
            data.getClipData().addItem(new ClipData.Item(empty));
            return data;
        });
        JSONArray picked = paths(PageStandIn.bridge(a, 4, "POST", "/pick", "{\"extensions\":[\"future\",\"mp4\"],\"multiple\":true}"));
        assertArrayEquals(new String[]{"*/*"}, seen.get().getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(seen.get().getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // no display name: the last path segment, with the extension of its type; an empty file is dropped
        assertEquals(2, picked.length());
        assertEquals("a.future", new File(picked.getString(0)).getName());
        assertEquals("2.mov", new File(picked.getString(1)).getName());
        assertFalse(new File(a.getCacheDir(), "empty.png").exists());
        // the same name again gets a free one
        MediaImporter picker = ((ApiHandler) a.endpoints.mediaService).picker;
        assertEquals("a-2.future", new File(picker.copyToCache(one)).getName());
        assertEquals("4.midi", new File(picker.copyToCache(doc(a, "4?type=audio/midi", new byte[1]))).getName());
        assertEquals("5.bin", new File(picker.copyToCache(doc(a, "5?type=application/octet-stream", new byte[1]))).getName());
    }

    @Test
    public void cameraPhotoAndSaveName() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(a.getPackageManager()).setSystemFeature("android.hardware.camera.any", true);
        // the camera is asked for only once the person allowed it
        String off = PageStandIn.bridge(a, 1, "POST", "/pick", "{\"source\":\"camera\"}");
        assertTrue(off, off.startsWith("400 ") && off.contains("Camera is off"));
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        File pictures = a.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        AtomicReference<Intent> seen = answer(a, Activity.RESULT_OK, r -> {
            Uri out = r.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            assertEquals("com.lorronia.app.files", out.getAuthority());
            Files.write(new File(pictures, out.getLastPathSegment()).toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8});
            return null;
        });
        JSONArray photo = paths(PageStandIn.bridge(a, 2, "POST", "/pick", "{\"source\":\"camera\"}"));
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, seen.get().getAction());
        assertEquals(2, new File(photo.getString(0)).length());
        assertEquals(pictures, new File(photo.getString(0)).getParentFile());
        // a photo not taken leaves no file behind
        answer(a, Activity.RESULT_CANCELED, r -> null);
        assertEquals(0, paths(PageStandIn.bridge(a, 3, "POST", "/pick", "{\"source\":\"camera\"}")).length());
        assertEquals(1, pictures.list().length);
        // save: the name is cleaned, the extension added once, and videos go to Movies
        JSONArray save = paths(PageStandIn.bridge(a, 4, "POST", "/pick", "{\"mode\":\"save\",\"suggested\":\"My trip: day/1\",\"ext\":\"mp4\"}"));
        assertEquals(new File(a.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "My-trip--day-1.mp4").getPath(), save.getString(0));
        save = paths(PageStandIn.bridge(a, 5, "POST", "/pick", "{\"mode\":\"save\",\"suggested\":\"notes.JSON\",\"ext\":\"json\"}"));
        assertEquals(new File(a.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "notes.JSON").getPath(), save.getString(0));
        save = paths(PageStandIn.bridge(a, 6, "POST", "/pick", "{\"mode\":\"save\"}"));
        assertEquals("Untitled", new File(save.getString(0)).getName());
    }
}
