/*
 * Drives /pick through the page bridge, with StandInSystem answering the system's activities:
 * picks sets the files a request returns, and lastRequest keeps the intent that was sent. The
 * tests check which picker and MIME types follow from the extensions, and how picked files are
 * copied into the cache under cleaned, unique names. They also check that the camera needs its
 * permission and writes into Pictures, and how save mode builds a path from the suggested name and
 * extension.
 */
package app.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;

import com.lorronia.app.MainActivity;
import com.lorronia.app.PageStandIn;
import com.lorronia.app.StandInSystem;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** /pick through the system's document and photo pickers, the camera, and the save name. */
@RunWith(RobolectricTestRunner.class)
public class MediaImporterTest {
    /**
     * Source files are kept under filesDir/device, apart from the cache folder the copies go to,
     * so each copy is a separate file.
     */
    static File file(MainActivity a, String name, byte[] bytes) throws Exception {
        File dir = new File(a.getFilesDir(), "device");
        dir.mkdirs();
        return Files.write(new File(dir, name).toPath(), bytes).toFile();
    }

    /**
     * Fails unless the reply is 200, then returns the reply's paths array.
     */
    static JSONArray paths(String reply) throws Exception {
        assertTrue(reply, reply.startsWith("200 "));
        return new JSONObject(reply.substring(4)).getJSONArray("paths");
    }

    @Test
    public void picksADocumentAndCopiesItIn() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInSystem.picks = List.of(file(a, "take 1.wav", "RIFF-take".getBytes()));
        JSONArray picked = paths(PageStandIn.bridge(a, 1, "POST", "/pick", "{\"extensions\":[\"wav\",\"mp3\"]}"));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, StandInSystem.lastRequest.getAction());
        assertArrayEquals(new String[]{"audio/*"}, StandInSystem.lastRequest.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        File copy = new File(picked.getString(0));
        // The space in take 1.wav becomes a hyphen in the cached copy's name.
        assertEquals(new File(a.getCacheDir(), "take-1.wav"), copy);
        assertEquals("RIFF-take", new String(Files.readAllBytes(copy.toPath())));
    }

    @Test
    public void thePickerFollowsTheExtensions() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // only pictures and videos go to the photo picker, narrowed to one kind when they allow it; nothing picked
        assertEquals(0, paths(PageStandIn.bridge(a, 1, "POST", "/pick", "{\"extensions\":[\"PNG\",\"jpg\"]}")).length());
        assertEquals(MediaStore.ACTION_PICK_IMAGES, StandInSystem.lastRequest.getAction());
        assertEquals("image/*", StandInSystem.lastRequest.getType());
        paths(PageStandIn.bridge(a, 2, "POST", "/pick", "{\"extensions\":[\"mov\",\"mp4\"]}"));
        assertEquals("video/*", StandInSystem.lastRequest.getType());
        // Mixed image and video extensions keep the photo picker but set no type, so both kinds
        // are offered.
        paths(PageStandIn.bridge(a, 3, "POST", "/pick", "{\"extensions\":[\"mp4\",\"png\"]}"));
        assertEquals(MediaStore.ACTION_PICK_IMAGES, StandInSystem.lastRequest.getAction());
        assertNull(StandInSystem.lastRequest.getType());
        // one unknown extension opens the documents to every type; several picked come back in order
        File one = file(a, "a.future", "{}".getBytes());
        // The second file has no extension but begins with a RIFF/WAVE header, the third is plain
        // text without extension, and the fourth is empty.
        StandInSystem.picks = List.of(one, file(a, "voice", "RIFF\0\0\0\0WAVEfmt ".getBytes()), file(a, "notes", "plain".getBytes()), file(a, "empty.png", new byte[0]));
        // future is not a picture or video extension, so the whole request goes to the document
        // picker with every type allowed.
        JSONArray picked = paths(PageStandIn.bridge(a, 4, "POST", "/pick", "{\"extensions\":[\"future\",\"mp4\"],\"multiple\":true}"));
        assertArrayEquals(new String[]{"*/*"}, StandInSystem.lastRequest.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(StandInSystem.lastRequest.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // a name without an extension takes its type's, or .bin; an empty file is dropped
        assertEquals(3, picked.length());
        assertEquals("a.future", new File(picked.getString(0)).getName());
        assertEquals("voice.wav", new File(picked.getString(1)).getName());
        assertEquals("notes.bin", new File(picked.getString(2)).getName());
        // The empty file is not copied at all.
        assertFalse(new File(a.getCacheDir(), "empty.png").exists());
        // the same name again gets a free one
        StandInSystem.picks = List.of(one);
        // a.future is already in the cache from the last pick, so this copy becomes a-2.future.
        assertEquals("a-2.future", new File(paths(PageStandIn.bridge(a, 5, "POST", "/pick", "{\"extensions\":[\"future\"]}")).getString(0)).getName());
    }

    @Test
    public void cameraPhotoAndSaveName() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the camera is asked for only once the person allowed it
        String off = PageStandIn.bridge(a, 1, "POST", "/pick", "{\"source\":\"camera\"}");
        // Without the camera permission the request is refused 400.
        assertTrue(off, off.startsWith("400 ") && off.contains("Camera is off"));
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        File pictures = a.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        StandInSystem.picks = List.of(file(a, "shot.jpg", new byte[]{(byte) 0xFF, (byte) 0xD8}));
        // The capture output is a content URI from the app's file provider. The resulting photo
        // has the two bytes of the picked file and is saved in the external Pictures folder.
        JSONArray photo = paths(PageStandIn.bridge(a, 2, "POST", "/pick", "{\"source\":\"camera\"}"));
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, StandInSystem.lastRequest.getAction());
        assertEquals("com.lorronia.app.files", StandInSystem.lastRequest.getParcelableExtra(MediaStore.EXTRA_OUTPUT, android.net.Uri.class).getAuthority());
        assertEquals(2, new File(photo.getString(0)).length());
        assertEquals(pictures, new File(photo.getString(0)).getParentFile());
        // a photo not taken leaves no file behind
        assertEquals(0, paths(PageStandIn.bridge(a, 3, "POST", "/pick", "{\"source\":\"camera\"}")).length());
        assertEquals(1, pictures.list().length);
        // save: the name is cleaned, the extension added once, and videos go to Movies
        JSONArray save = paths(PageStandIn.bridge(a, 4, "POST", "/pick", "{\"mode\":\"save\",\"suggested\":\"My trip: day/1\",\"ext\":\"mp4\"}"));
        assertEquals(new File(a.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "My-trip--day-1.mp4").getPath(), save.getString(0));
        // notes.JSON already ends in the extension, matched regardless of case, so nothing is
        // appended. json selects Documents.
        save = paths(PageStandIn.bridge(a, 5, "POST", "/pick", "{\"mode\":\"save\",\"suggested\":\"notes.JSON\",\"ext\":\"json\"}"));
        assertEquals(new File(a.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "notes.JSON").getPath(), save.getString(0));
        // With neither a suggestion nor an ext, the name is Untitled, without extension.
        save = paths(PageStandIn.bridge(a, 6, "POST", "/pick", "{\"mode\":\"save\"}"));
        assertEquals("Untitled", new File(save.getString(0)).getName());
    }
}
