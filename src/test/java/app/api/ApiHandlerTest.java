/*
 * Exercises the project and media routes through the page bridge of a Robolectric activity, and
 * calls ApiHandler.serveFile directly. The project tests save, list and open .future files. They
 * also check that parts referenced by a workspace are copied beside a saved file and restored into
 * the store on open. The media test drives serveFile with generators that block on latches, to
 * show that one generation serves all concurrent requests, that a half-written file is not served,
 * and that a failure is kept and answered 500. ok and poll unwrap bridge answers and repeat
 * asynchronous requests until they leave 202.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import app.http.HttpBody;

import com.lorronia.app.MainActivity;
import com.lorronia.app.PageStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Projects saved, opened and listed, and how the media routes make, cache and report their files. */
@RunWith(RobolectricTestRunner.class)
public class ApiHandlerTest {
    /**
     * A 64-character hex string (2 + 3 × 16 + 14 characters) shaped like a part hash but never
     * stored, so both the save and the open report it missing.
     */
    static final String PART = "ab" + "0123456789abcdef".repeat(3) + "0123456789abcd";

    /**
     * Any status other than 200 fails, with the full answer as the message. The JSON body starts
     * at index 4, after the status and a space.
     */
    static JSONObject ok(String answer) throws Exception {
        assertTrue(answer, answer.startsWith("200 "));
        return new JSONObject(answer.substring(4));
    }

    @Test
    public void projectsAreSavedOpenedAndListed() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The clips are stored out of time order (start 5 before start 1), and the only media path
        // does not exist, so opening shows the sorting and the missing list.
        String project = "{\"tracks\":[{\"clips\":[{\"start\":5,\"duration\":2},{\"start\":1,\"duration\":1}]}],"
                + "\"media\":[{\"id\":\"m1\",\"name\":\"gone.mp4\",\"path\":\"/nowhere/gone.mp4\"}]}";
        // The name is given without extension; the answer shows .future added and the file placed
        // in Documents.
        JSONObject first = ok(PageStandIn.bridge(a, 1, "POST", "/project/save", "{\"name\":\"Trip\",\"project\":" + project + "}"));
        assertEquals("Trip.future", first.getString("name"));
        assertTrue(first.getString("path").endsWith("/Documents/Trip.future"));
        // the same name again takes the next free one
        JSONObject second = ok(PageStandIn.bridge(a, 2, "POST", "/project/save", "{\"name\":\"Trip\",\"project\":" + project + "}"));
        assertEquals("Trip 2.future", second.getString("name"));

        // Both saves are listed, the later one first.
        JSONArray recent = ok(PageStandIn.bridge(a, 3, "GET", "/project/recent", null)).getJSONArray("recent");
        assertEquals(2, recent.length());
        assertEquals(second.getString("path"), recent.getJSONObject(0).getString("path"));

        JSONObject open = ok(PageStandIn.bridge(a, 4, "POST", "/project/open", "{\"path\":" + JSONObject.quote(first.getString("path")) + "}"));
        JSONObject opened = open.getJSONObject("project");
        // The opened project reports format tffproj and its name without the .future extension.
        assertEquals("tffproj", opened.getString("format"));
        assertEquals("Trip", opened.getString("name"));
        // clips come back in time order, with the defaults filled in
        assertEquals(1, opened.getJSONArray("tracks").getJSONObject(0).getJSONArray("clips").getJSONObject(0).getInt("start"));
        // The saved project has no width, so 1920 is the default filled in on open.
        assertEquals(1920, opened.getJSONObject("settings").getInt("width"));
        // Missing media are listed as the name followed by the path in brackets.
        assertEquals("gone.mp4 (/nowhere/gone.mp4)", open.getJSONArray("missing").getString(0));
        // Nothing is queued for opening, so pending answers an empty path list.
        assertEquals("200 {\"paths\":[]}", PageStandIn.bridge(a, 5, "GET", "/project/pending", null));
    }

    @Test
    public void projectFilesAreCheckedAndTheirPartsTravelWithThem() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        File dir = a.getCacheDir();
        // Three files that cannot be opened, each for its own reason: not JSON, another format,
        // and a tffproj of version 2.
        File notJson = new File(dir, "a.future"), other = new File(dir, "b.future"), newer = new File(dir, "c.future");
        Files.write(notJson.toPath(), "{oops".getBytes(StandardCharsets.UTF_8));
        Files.write(other.toPath(), "{\"format\":\"mlt\"}".getBytes(StandardCharsets.UTF_8));
        Files.write(newer.toPath(), "{\"format\":\"tffproj\",\"version\":2}".getBytes(StandardCharsets.UTF_8));
        int id = 0;
        // The fourth path does not exist. Every case is answered 400 with an error that begins
        // with the file's name.
        for (File f : new File[]{notJson, other, newer, new File(dir, "none.future")}) {
            String answer = PageStandIn.bridge(a, ++id, "POST", "/project/open", "{\"path\":" + JSONObject.quote(f.getPath()) + "}");
            assertTrue(answer, answer.startsWith("400 {\"error\":\"" + f.getName()));
        }
        // A save without a project is refused 400.
        assertTrue(PageStandIn.bridge(a, ++id, "POST", "/project/save", "{\"name\":\"x\"}").startsWith("400 "));

        // a part in the store is copied beside the saved file; one found nowhere is reported
        String stored = ok(PageStandIn.bridge(a, ++id, "POST", "/workspace/part", "@" + write(dir, "p.bin", "part bytes"))).getString("hash");
        // The workspace references one stored part and PART, which exists nowhere.
        String workspace = "{\"layers\":[\"part:" + stored + "\",\"part:" + PART + "\"]}";
        String target = new File(dir, "Trip.tffproj").getPath();
        // The save is asked for a .tffproj path, but the file is written with the .future
        // extension in the same folder.
        JSONObject saved = ok(PageStandIn.bridge(a, ++id, "POST", "/project/save",
                "{\"path\":" + JSONObject.quote(target) + ",\"project\":{\"workspace\":" + workspace + "}}"));
        String path = saved.getString("path");
        assertEquals(new File(dir, "Trip.future").getPath(), path);
        assertEquals("[\"" + PART + "\"]", saved.getJSONArray("missingParts").toString());
        // The stored part is copied, byte for byte, to the saved path plus .parts/ plus its hash.
        assertEquals("part bytes", new String(Files.readAllBytes(new File(path + ".parts/" + stored).toPath()), StandardCharsets.UTF_8));

        // opened where the store lacks a part, the file's own .parts folder gives it back
        File inStore = new File(a.getFilesDir(), "parts/" + stored.substring(0, 2) + "/" + stored);
        assertTrue(inStore.delete());
        // Opening restores the deleted part into the store from the .parts folder, while PART is
        // still reported missing.
        JSONObject open = ok(PageStandIn.bridge(a, ++id, "POST", "/project/open", "{\"path\":" + JSONObject.quote(path) + "}"));
        assertEquals("[\"" + PART + "\"]", open.getJSONArray("missingParts").toString());
        assertTrue(inStore.isFile());
    }

    static String write(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    static String read(HttpBody body) throws Exception {
        return new String(PageStandIn.read(body.stream), StandardCharsets.UTF_8);
    }

    @Test
    public void mediaFilesAreMadeOnceCachedAndTheirErrorsKept() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The cast exposes serveFile and pendingPaths for direct use.
        ApiHandler media = (ApiHandler) a.endpoints.mediaService;
        File dir = a.getCacheDir();
        // async=1: 202 while the one generation runs, then the file itself
        CountDownLatch release = new CountDownLatch(1), begun = new CountDownLatch(1);
        AtomicInteger runs = new AtomicInteger();
        File made = new File(dir, "made.jpg");
        // The generator writes a partial two bytes, signals begun, blocks on release for up to 10
        // s, then writes the full four bytes. runs counts how many times it is invoked.
        app.functions.ActivityCallback slow = f -> {
            runs.incrementAndGet();
            Files.write(((File) f).toPath(), "jp".getBytes(StandardCharsets.UTF_8));
            begun.countDown();
            release.await(10, TimeUnit.SECONDS);
            return Files.write(((File) f).toPath(), "jpeg".getBytes(StandardCharsets.UTF_8));
        };
        // With async true, the first call starts the generation and answers 202 without waiting
        // for it.
        assertEquals(202, media.serveFile(made, "image/jpeg", true, slow).status);
        // Waiting on begun makes sure the partial file exists before the following calls.
        begun.await(10, TimeUnit.SECONDS);
        // a file half written is not served: a streamed answer waits for the generation's end
        assertEquals(202, media.serveFile(made, "image/jpeg", true, slow).status);
        // Without async the call returns a body at once, but its stream is gated by a latch that
        // stays closed for 300 ms while the generator is blocked.
        HttpBody streamed = media.serveFile(made, "image/jpeg", false, slow);
        assertFalse(((LatchedFileInputStream) streamed.stream).latch.await(300, TimeUnit.MILLISECONDS));
        release.countDown();
        // After release, the streamed body yields the complete jpeg, not the partial bytes.
        assertEquals("jpeg", read(streamed));
        HttpBody done = poll(media, made, slow);
        // Content-Length is the four bytes of jpeg, and Cache-Control allows one day, 86400
        // seconds.
        assertEquals("200 jpeg 4 max-age=86400", done.status + " " + read(done) + " " + done.headers.get("Content-Length") + " " + done.headers.get("Cache-Control"));
        // All the calls above shared one generation: the generator ran once.
        assertEquals(1, runs.get());

        // a generation that fails (or writes nothing) is answered 500 with its message from then on
        File empty = new File(dir, "empty.jpg");
        // This generator writes nothing and returns null, which counts as a failed generation.
        app.functions.ActivityCallback nothing = f -> {
            runs.incrementAndGet();
            return null;
        };
        HttpBody failed = poll(media, empty, nothing);
        assertEquals("500 could not generate empty.jpg", failed.status + " " + read(failed));
        // The failure is remembered. A later call answers 500 without running the generator again,
        // so runs is 2, one per generator.
        assertEquals(500, media.serveFile(empty, "image/jpeg", true, nothing).status);
        assertEquals(2, runs.get());
        // without async the answer streams once the generation ends: the bytes, or nothing
        assertEquals("png", read(media.serveFile(new File(dir, "now.png"), "image/png", false,
                f -> Files.write(((File) f).toPath(), "png".getBytes(StandardCharsets.UTF_8)))));
        // Without async, a failed generation is still answered 200, with an empty body.
        HttpBody none = media.serveFile(new File(dir, "none.png"), "image/png", false, nothing);
        assertEquals("200 ", none.status + " " + read(none));

        // the loader's routes: a path is needed; a frame that cannot be read is reported
        assertEquals("400 text/plain no path given", PageStandIn.load(a, "GET", "/thumb?t=1", null));
        // The clip does not exist, so reading its frame at 2 s fails. async=1 makes the first
        // answers 202, polled here every 20 ms for up to 20 s.
        String url = "/thumb?t=2&async=1&path=" + Uri.encode(new File(dir, "clip.mp4").getPath());
        WebResourceResponse r = PageStandIn.intercept(a, "GET", url, null);
        long deadline = System.currentTimeMillis() + 20_000;
        while (r.getStatusCode() == 202 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            r = PageStandIn.intercept(a, "GET", url, null);
        }
        // The time in the message is printed with two decimals.
        assertEquals("500 could not read a frame of clip.mp4 at 2.00s", r.getStatusCode() + " " + new String(PageStandIn.read(r.getData()), StandardCharsets.UTF_8));
        // reading a missing file does not make it
        assertFalse(new File(dir, "clip.mp4").exists());
        // Once its generation has ended, made's path is no longer in pendingPaths.
        assertFalse(media.pendingPaths.contains(made.getPath()));
    }

    /**
     * Calls serveFile with async true every 10 ms until the status is not 202 or 20 s pass, and
     * returns the last body either way.
     */
    static HttpBody poll(ApiHandler media, File file, app.functions.ActivityCallback generator) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        HttpBody body = media.serveFile(file, "image/jpeg", true, generator);
        while (body.status == 202 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            body = media.serveFile(file, "image/jpeg", true, generator);
        }
        return body;
    }
}
