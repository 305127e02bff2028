/*
 * Drives the workspace endpoints through the page bridge and loader, on a fresh activity in each
 * test. The endpoints covered are parts stored under the hash the store returns, autosave with the
 * project's parts copied next to it, rename, and find. The helpers share the activity field and a
 * request counter. The order of calls matters: a part is stored before the autosave that refers to
 * it, and the autosaved file is renamed before find looks for the new name.
 */
package app.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.webkit.WebResourceResponse;

import com.lorronia.app.MainActivity;
import com.lorronia.app.PageStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The workspace: the parts store, autosave, rename and find, as the page reaches them. */
@RunWith(RobolectricTestRunner.class)
public class WorkspaceApiTest {
    MainActivity a;
    /**
     * The request id is bumped before every bridge call, so no two calls in a test share one.
     */
    int id;

    String call(String method, String url, String body) throws Exception {
        return PageStandIn.bridge(a, ++id, method, url, body);
    }

    /**
     * Fails unless the reply starts with 200, then parses the JSON after the four-character status
     * prefix.
     */
    JSONObject ok(String method, String url, String body) throws Exception {
        String answer = call(method, url, body);
        assertTrue(answer, answer.startsWith("200 "));
        return new JSONObject(answer.substring(4));
    }

    /**
     * Writes the bytes to a temp file in the cache, posts "@" followed by that file's path as the
     * body, and returns the hash in the answer.
     */
    String store(byte[] bytes) throws Exception {
        File f = File.createTempFile("part", ".bin", a.getCacheDir());
        Files.write(f.toPath(), bytes);
        return ok("POST", "/workspace/part", "@" + f).getString("hash");
    }

    /**
     * Turns any value, such as a File, into a quoted JSON string for hand-built bodies.
     */
    static String quote(Object o) {
        return JSONObject.quote(String.valueOf(o));
    }

    @Test
    public void partsAutosaveRenameAndFind() throws Exception {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        String hash = store(png.toByteArray());
        // A well-formed hash that was never stored, so have should list only the stored one.
        String absent = "0".repeat(64);
        JSONObject have = ok("POST", "/workspace/parts/have", "{\"hashes\":[" + quote(hash) + "," + quote(absent) + "]}");
        assertEquals("[\"" + hash + "\"]", have.getJSONArray("have").toString());
        // the page's <img> reads a part through the loader
        WebResourceResponse part = PageStandIn.intercept(a, "GET", "/workspace/part?h=" + hash, null);
        assertEquals("image/png", part.getMimeType());
        // 31536000 s is 365 days, and immutable marks the part as never changing under its hash.
        assertEquals("private, max-age=31536000, immutable", part.getResponseHeaders().get("Cache-Control"));
        assertArrayEquals(png.toByteArray(), PageStandIn.read(part.getData()));

        // An empty path means the project has no file yet. The project refers to the part as
        // "part:" plus its hash, and the autosave is expected to copy the part into a .parts
        // folder beside the new file.
        JSONObject saved = ok("POST", "/project/autosave", "{\"path\":\"\",\"project\":{\"workspace\":{\"img\":\"part:" + hash + "\"}}}");
        assertEquals("Untitled \u2013 autosaved", saved.getString("name"));
        File file = new File(saved.getString("path"));
        assertEquals(new File(a.getFilesDir(), "projects"), file.getParentFile());
        assertTrue(new File(file.getPath() + ".parts", hash).isFile());
        JSONObject state = ok("GET", "/project/autosave", null);
        assertTrue(state.getBoolean("pending") && state.getBoolean("exists"));
        assertEquals(file.getPath(), state.getString("path"));
        // Clearing drops the pending flag, and the next GET reads it back as false.
        ok("POST", "/project/autosave/clear", null);
        assertFalse(ok("GET", "/project/autosave", null).getBoolean("pending"));
        // a plain GET that skips the shim is answered by the loader, as JSON
        assertTrue(PageStandIn.load(a, "GET", "/project/autosave", null).startsWith("200 application/json {\"path\":"));

        // The rename adds .future and moves the .parts folder along with the file, so the part is
        // found under the new path and the old file is gone.
        JSONObject renamed = ok("POST", "/project/rename", "{\"path\":" + quote(file) + ",\"name\":\"Beach day\"}");
        assertEquals("Beach day.future", renamed.getString("name"));
        assertFalse(file.exists());
        assertTrue(new File(renamed.getString("path") + ".parts", hash).isFile());
        // The query words "the" and "project" are not matched on their own, which leaves "beach"
        // to find the renamed file.
        JSONArray found = ok("GET", "/project/find?q=the+beach+project", null).getJSONArray("projects");
        assertEquals(renamed.getString("path"), found.getJSONObject(0).getString("path"));
    }

    @Test
    public void partsAreCheckedTypedAndAdoptedOnlyFromProjects() throws Exception {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each head holds only the first bytes of a file. The served type must come from those
        // bytes, paired by index with types, and the last head is served as
        // application/octet-stream.
        byte[][] heads = {{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 0}, "GIF89a..".getBytes(StandardCharsets.ISO_8859_1),
                "RIFF\0\0\0\0WEBPVP8 ".getBytes(StandardCharsets.ISO_8859_1), "RIFF\0\0\0\0WAVEfmt ".getBytes(StandardCharsets.ISO_8859_1)};
        String[] types = {"image/jpeg", "image/gif", "image/webp", "application/octet-stream"};
        for (int i = 0; i < heads.length; i++) {
            String h = store(heads[i]);
            // The hash is sent in upper case and the part is still found.
            assertEquals(types[i], PageStandIn.intercept(a, "GET", "/workspace/part?h=" + h.toUpperCase(), null).getMimeType());
        }
        // A value of h that is not a hash is refused with 400 rather than looked up as a file.
        assertEquals("400 text/plain not a part", PageStandIn.load(a, "GET", "/workspace/part?h=../../shared_prefs/prefs.xml", null));
        // A well-formed hash with no stored part gives 404 with a plain-text message.
        assertEquals("404 text/plain that part is not here", PageStandIn.load(a, "GET", "/workspace/part?h=" + "1".repeat(64), null));
        assertEquals("400 {\"error\":\"nothing to store\"}", call("POST", "/workspace/part", null));
        assertTrue(call("DELETE", "/workspace/part", null).startsWith("405 "));
        assertTrue(call("POST", "/workspace/parts/have", null).startsWith("400 "));
        // Neither the path-like value nor the stored-nowhere upper-case hash is listed; have
        // answers only with hashes in the store.
        assertEquals("[]", ok("POST", "/workspace/parts/have", "{\"hashes\":[\"../x\",\"" + "A".repeat(64) + "\"]}").getJSONArray("have").toString());

        // a part missing from the store is taken from a project's own .parts folder, and only a project's
        String h = "2".repeat(64);
        File dir = a.getCacheDir();
        // The same part goes under a .future project's .parts folder and under a non-project
        // file's .parts folder; only the first is taken.
        for (String name : new String[]{"Trip.future.parts", "notes.txt.parts"}) {
            new File(dir, name).mkdirs();
            Files.write(new File(dir, name + "/" + h).toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(404, PageStandIn.intercept(a, "GET", "/workspace/part?h=" + h + "&project=" + new File(dir, "notes.txt"), null).getStatusCode());
        assertEquals("200 application/octet-stream 4 bytes", PageStandIn.load(a, "GET", "/workspace/part?h=" + h + "&project=" + new File(dir, "Trip.future"), null));
        // After being served from the project's folder, the part counts as held, so have now lists
        // it.
        assertEquals("[\"" + h + "\"]", ok("POST", "/workspace/parts/have", "{\"hashes\":[\"" + h + "\"]}").getJSONArray("have").toString());
    }

    @Test
    public void autosaveRenameAndFindRules() throws Exception {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        File projects = new File(a.getFilesDir(), "projects");
        String inside = new File(projects, "Edit.future").getPath();
        // A path already inside the projects folder is kept as it is.
        assertEquals(inside, ok("POST", "/project/autosave", "{\"path\":" + quote(inside) + ",\"project\":{}}").getString("path"));
        // outside the projects folder, or climbing out of it, a new autosaved file is written there
        File outside = new File(a.getCacheDir(), "My: trip.future");
        // The colon becomes a hyphen and " – autosaved" goes before .future, in the projects
        // folder.
        assertEquals(new File(projects, "My- trip \u2013 autosaved.future").getPath(),
                ok("POST", "/project/autosave", "{\"path\":" + quote(outside) + ",\"project\":{}}").getString("path"));
        // The ".." climbs out of projects, so only the base name x is kept, in a new autosaved
        // file.
        assertEquals(new File(projects, "x \u2013 autosaved.future").getPath(),
                ok("POST", "/project/autosave", "{\"path\":" + quote(projects + "/../x.future") + ",\"project\":{}}").getString("path"));
        // A body without a project is refused.
        assertTrue(call("POST", "/project/autosave", "{\"path\":\"\"}").startsWith("400 "));

        String rename = "/project/rename";
        // Refusals in order: relative path 400, a non-.future file 400, a missing file 404, a name
        // of only a space and dots 400, and a name already taken by the autosaved file above 409.
        assertTrue(call("POST", rename, "{\"path\":\"Edit.future\",\"name\":\"b\"}").startsWith("400 "));
        assertTrue(call("POST", rename, "{\"path\":" + quote(projects + "/Edit.json") + ",\"name\":\"b\"}").startsWith("400 "));
        assertTrue(call("POST", rename, "{\"path\":" + quote(projects + "/Gone.future") + ",\"name\":\"b\"}").startsWith("404 "));
        assertTrue(call("POST", rename, "{\"path\":" + quote(inside) + ",\"name\":\" ..\"}").startsWith("400 "));
        assertTrue(call("POST", rename, "{\"path\":" + quote(inside) + ",\"name\":\"My- trip \u2013 autosaved\"}").startsWith("409 "));
        // The slash in the name becomes a hyphen, and the .future ending is not doubled.
        assertEquals(new File(projects, "a-b.future").getPath(), ok("POST", rename, "{\"path\":" + quote(inside) + ",\"name\":\"a/b.future\"}").getString("path"));

        // whole name, then its start, then inside it, then every word somewhere; recent ones score 10 more
        for (String name : new String[]{"summer", "summer holiday", "late summer", "holiday in the sun"}) {
            Files.write(new File(projects, name + ".future").toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        }
        // "Summer.future" matches regardless of case and of the .future ending. holiday in the sun
        // has no "summer" and is left out, giving scores of 100, 80 and 60.
        JSONArray found = ok("GET", "/project/find?q=Summer.future", null).getJSONArray("projects");
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < found.length(); i++) {
            order.append(found.getJSONObject(i).getString("name")).append('=').append(found.getJSONObject(i).getInt("score")).append(';');
        }
        assertEquals("summer.future=100;summer holiday.future=80;late summer.future=60;", order.toString());
        // Only "holiday in the sun" holds both words, neither as its start or as a whole name,
        // which scores 50.
        assertEquals(50, ok("GET", "/project/find?q=sun+holiday", null).getJSONArray("projects").getJSONObject(0).getInt("score"));
        // no words: the recent projects only
        JSONArray recent = ok("GET", "/project/find?q=the+project", null).getJSONArray("projects");
        // Three are returned, fewer than the seven .future files now in the folder.
        assertEquals(3, recent.length());
        assertEquals(11, recent.getJSONObject(0).getInt("score"));
    }
}
