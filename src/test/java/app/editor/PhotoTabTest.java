/*
 * Tests the Photo tab's two endpoints through PageStandIn.bridge. /photo/save turns raw RGBA into
 * a PNG or JPEG in the app's external Pictures folder and, with library=1, also publishes it.
 * /photo/library adds a picture given as a base64 data URL to the shared picture collection.
 * library finds a finished MediaStore row by folder and display name and returns its bytes, so the
 * published copy can be compared with the saved file. rgba writes the raw input. The last test
 * makes the resolver's output stream fail, then checks that only the earlier row remains while the
 * app-folder copy stays.
 */
package app.editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.lorronia.app.MainActivity;
import com.lorronia.app.PageStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Photo tab saves raw RGBA (/photo/save) and adds pictures to the photo library (/photo/library). */
@RunWith(RobolectricTestRunner.class)
public class PhotoTabTest {
    /**
     * The primary external volume's picture collection, where the published pictures are looked
     * up.
     */
    static final Uri PICTURES = MediaStore.Images.Media.getContentUri("external_primary");

    /** The bytes of a shared collection's (MediaStore's) finished entry at that folder and name, or null. */
    public static byte[] library(MainActivity a, Uri collection, String path) throws Exception {
        // The query has no projection or filter, so every row of the collection is scanned.
        try (Cursor rows = a.getContentResolver().query(collection, null, null, null, null)) {
            while (rows.moveToNext()) {
                // relative_path is concatenated directly with the display name, so a path argument
                // is the folder with its trailing slash followed by the file name. is_pending 0
                // skips rows whose write has not finished.
                if ((rows.getString(rows.getColumnIndexOrThrow("relative_path")) + rows.getString(rows.getColumnIndexOrThrow("_display_name"))).equals(path)
                        && rows.getInt(rows.getColumnIndexOrThrow("is_pending")) == 0) {
                    // Column 0 is read as the row id and appended to the collection Uri to open
                    // the entry's bytes.
                    try (InputStream in = a.getContentResolver().openInputStream(ContentUris.withAppendedId(collection, rows.getLong(0)))) {
                        return in.readAllBytes();
                    }
                }
            }
        }
        return null;
    }

    static File rgba(MainActivity a, int w, int h) throws Exception {
        byte[] pixels = new byte[w * h * 4];
        for (int i = 0; i < pixels.length; i += 4) {
            // Each pixel has red 200, green and blue 0. Alpha alternates by pixel: i % 8 == 0
            // marks even pixels, which are opaque, and odd pixels get 128.
            pixels[i] = (byte) 200;
            pixels[i + 3] = (byte) (i % 8 == 0 ? 255 : 128);
        }
        // The file is named by its size, such as "6x4.rgba", so sizes used in one test do not
        // overwrite each other.
        File raw = new File(a.getCacheDir(), w + "x" + h + ".rgba");
        Files.write(raw.toPath(), pixels);
        return raw;
    }

    static JSONObject ok(String reply) throws Exception {
        assertTrue(reply, reply.startsWith("200 "));
        return new JSONObject(reply.substring(4));
    }

    @Test
    public void savesRawPixelsIntoTheLibrary() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The name "Sky%20line" decodes to "Sky line", whose space becomes a hyphen in
        // "Sky-line.png".
        JSONObject saved = ok(PageStandIn.bridge(a, 1, "POST", "/photo/save?w=6&h=4&name=Sky%20line&library=1", "@" + rgba(a, 6, 4)));
        File png = new File(saved.getString("path"));
        assertEquals(new File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Sky-line.png"), png);
        assertTrue(saved.getBoolean("library"));
        Bitmap picture = BitmapFactory.decodeFile(png.getPath());
        assertEquals(6, picture.getWidth());
        assertEquals(4, picture.getHeight());
        // Pixel 0 is fully opaque, so it reads back exactly as rgb(200, 0, 0) with no alpha
        // blending.
        assertEquals(Color.rgb(200, 0, 0), picture.getPixel(0, 0));
        // The library entry holds the same bytes as the file saved in the app's folder.
        assertArrayEquals(Files.readAllBytes(png.toPath()), library(a, PICTURES, "Pictures/Example Studio/Sky-line.png"));
    }

    @Test
    public void saveRules() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        File raw = rgba(a, 2, 2);
        assertEquals("405 {\"error\":\"POST raw RGBA to this endpoint\"}", PageStandIn.bridge(a, 1, "GET", "/photo/save?w=2&h=2", null));
        assertEquals("400 {\"error\":\"w and h are required\"}", PageStandIn.bridge(a, 2, "POST", "/photo/save?w=2", "@" + raw));
        // A 3x2 picture needs 3 * 2 * 4 = 24 bytes, but the 2x2 file holds 16.
        assertEquals("400 {\"error\":\"expected 24 bytes of RGBA for 3x2, got 16\"}", PageStandIn.bridge(a, 3, "POST", "/photo/save?w=3&h=2", "@" + raw));
        // The size limit is checked before the byte count: the 16-byte body would not match
        // either, yet the answer is about size.
        assertEquals("400 {\"error\":\"8193x8192 is too large to save\"}", PageStandIn.bridge(a, 4, "POST", "/photo/save?w=8193&h=8192", "@" + raw));
        // JPEG when asked, and a name already taken gets the next free one; without library=1 nothing is published
        JSONObject first = ok(PageStandIn.bridge(a, 5, "POST", "/photo/save?w=2&h=2&format=JPEG&quality=0", "@" + raw));
        JSONObject second = ok(PageStandIn.bridge(a, 6, "POST", "/photo/save?w=2&h=2&format=jpg", "@" + raw));
        assertEquals("photo.jpg", new File(first.getString("path")).getName());
        assertEquals("photo-2.jpg", new File(second.getString("path")).getName());
        assertFalse(second.getBoolean("library"));
        byte[] jpeg = Files.readAllBytes(new File(first.getString("path")).toPath());
        // FF D8 is the JPEG start-of-image marker, so the file really is a JPEG.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        // Without library=1 the content resolver saw no insert at all.
        assertTrue(shadowOf(a.getApplicationContext().getContentResolver()).getInsertStatements().isEmpty());
    }

    @Test
    public void addsADataUrlToTheLibrary() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        String data = "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        // The mime is accepted in upper case, and the file extension follows it rather than the
        // name.
        JSONObject added = ok(PageStandIn.bridge(a, 1, "POST", "/photo/library",
                new JSONObject().put("mime", "IMAGE/PNG").put("name", "untitled.jpg").put("data", data).toString()));
        // the stem is kept, an empty one is "photo", and the extension follows the type
        assertEquals("photo.png", new File(added.getString("path")).getName());
        // The library entry is byte for byte the decoded data URL.
        assertArrayEquals(out.toByteArray(), library(a, PICTURES, "Pictures/Example Studio/photo.png"));
        assertEquals("405 {\"error\":\"use POST\"}", PageStandIn.bridge(a, 2, "GET", "/photo/library", null));
        assertEquals("400 {\"error\":\"mime must be image\\/jpeg or image\\/png\"}", PageStandIn.bridge(a, 3, "POST", "/photo/library", "{\"mime\":\"image/gif\",\"data\":\"R0lG\"}"));
        // A data URL with nothing after its base64 comma is refused as empty.
        assertEquals("400 {\"error\":\"the picture was empty\"}", PageStandIn.bridge(a, 4, "POST", "/photo/library", "{\"mime\":\"image/jpeg\",\"data\":\"data:image/jpeg;base64,\"}"));
        // a library that takes no bytes: 500, its half-made entry removed, the picture kept in the app's folder
        shadowOf(a.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(PICTURES, 2), new OutputStream() {
            @Override public void write(int b) throws IOException {
                throw new IOException("full");
            }
        });
        String failed = PageStandIn.bridge(a, 5, "POST", "/photo/library", new JSONObject().put("mime", "image/png").put("name", "beach").put("data", data).toString());
        // The write failure becomes a 500 with a general message.
        assertEquals("500 {\"error\":\"The photo could not be added to the library.\"}", failed);
        try (Cursor rows = a.getContentResolver().query(PICTURES, null, null, null, null)) {
            // Only the earlier entry remains; the failed row was removed.
            assertEquals(1, rows.getCount());
        }
        // The picture is still kept in the app's own Pictures folder.
        assertTrue(new File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "beach.png").isFile());
    }
}
