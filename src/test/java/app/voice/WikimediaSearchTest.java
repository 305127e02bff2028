package app.voice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.session.Tap;

import com.lorronia.app.MainActivity;
import com.lorronia.app.MediaFiles;
import com.lorronia.app.PageStandIn;
import com.lorronia.app.StandInCommons;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Public-domain media from the stand-in of Wikimedia Commons, over a folder of media files. */
@RunWith(RobolectricTestRunner.class)
public class WikimediaSearchTest {
    StandInCommons commons;
    File folder;

    @Before
    public void commons() throws Exception {
        // Each test gets a new folder, so files fetched or changed in one test do not carry over.
        folder = Files.createTempDirectory("commons").toFile();
        // The 800 x 600 size is asserted later as the result's width and height.
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", new File(folder, "Red_sunset.png"));
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(folder, "Birds_at_dawn.png"));
        // The video files hold only their names as bytes, because the checks here look at names
        // and ids, not playback.
        for (String name : new String[]{"Sunset_at_sea.webm", "Sunset_at_sea.mp4"}) Files.write(new File(folder, name).toPath(), name.getBytes());
        // 3 * 8000 frames at 8000 Hz is 3 s, which the search reports as the duration.
        MediaFiles.wav(new File(folder, "Sunset_birds.wav"), 8000, 1, 3 * 8000, i -> 0);
        commons = new StandInCommons(folder);
        // Both bases are static fields. The second test repoints uploadBase, so setting them again
        // here before each test undoes that.
        WikimediaSearch.apiBase = WikimediaSearch.uploadBase = commons.base();
    }

    @After
    public void stop() {
        commons.close();
    }

    /**
     * The status is the first three characters, and the JSON starts at index 4; the full answer is
     * the failure message.
     */
    static JSONObject json(String answer, int status) throws Exception {
        assertEquals(answer, status, Integer.parseInt(answer.substring(0, 3)));
        return new JSONObject(answer.substring(4));
    }

    /**
     * Collects each item's id in the answer's order, since the tests assert that order.
     */
    static List<String> ids(JSONObject found) throws Exception {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < found.getJSONArray("items").length(); i++) ids.add(found.getJSONArray("items").getJSONObject(i).getString("id"));
        return ids;
    }

    @Test
    public void findsAndFetchesPublicDomainMedia() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        JSONObject found = json(PageStandIn.bridge(a, 1, "GET", "/stock/pd?q=sunset", null), 200);
        // a video, a picture and a sound taken in turn; a video that is not WebM (nor has a WebM transcode) is left out
        assertEquals(List.of("wm:File:Sunset_at_sea.webm", "wm:File:Red_sunset.png", "wm:File:Sunset_birds.wav"), ids(found));
        // When Commons answers normally, errors is an empty array.
        assertEquals("[]", found.getJSONArray("errors").toString());
        JSONObject sunset = found.getJSONArray("items").getJSONObject(1);
        assertEquals("Red_sunset", sunset.getString("title"));
        assertEquals("Public domain", sunset.getString("licence"));
        assertEquals(800, sunset.getInt("width"));
        assertEquals(600, sunset.getInt("height"));
        // a sound has its duration as the device reads it, and its description page
        JSONObject birds = found.getJSONArray("items").getJSONObject(2);
        assertEquals(3, birds.getDouble("duration"), 0);
        assertEquals(commons.base() + "/wiki/File:Sunset_birds.wav", birds.getString("page"));

        // The fetch saves the file under files/public-domain with its Commons name and answers
        // with its absolute path; the bytes must match the source.
        JSONObject fetched = json(PageStandIn.bridge(a, 2, "POST", "/stock/pd/fetch", "{\"id\":\"wm:File:Red_sunset.png\"}"), 200);
        File saved = new File(a.getFilesDir(), "public-domain/Red_sunset.png");
        assertEquals(saved.getAbsolutePath(), fetched.getString("path"));
        assertArrayEquals(Files.readAllBytes(new File(folder, "Red_sunset.png").toPath()), Files.readAllBytes(saved.toPath()));
        // Nothing has covers to report here, and the answer says it is done.
        assertEquals("200 {\"covers\":{},\"done\":true}", PageStandIn.bridge(a, 3, "GET", "/stock/pd/covers", null));
    }

    @Test
    public void categoriesKindsAndWhatIsRefused() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        JSONArray cats = json(PageStandIn.bridge(a, 1, "GET", "/stock/pd/cats", null), 200).getJSONArray("cats");
        // the shipped presets, less the 3D one
        assertEquals(4, cats.length());
        assertEquals("nature", cats.getJSONObject(0).getString("id"));
        assertEquals("sounds", cats.getJSONObject(3).getString("id"));

        // The nature/birds category carries its own note, and finds only the small bird picture.
        JSONObject birds = json(PageStandIn.bridge(a, 2, "GET", "/stock/pd?cat=nature/birds", null), 200);
        assertEquals("Birds of the world", birds.getString("note"));
        assertEquals(List.of("wm:File:Birds_at_dawn.png"), ids(birds));
        // sounds are searched as music and as effects: the file found by both comes once
        assertEquals(List.of("wm:File:Sunset_birds.wav"), ids(json(PageStandIn.bridge(a, 3, "GET", "/stock/pd?q=sunset&kind=audio", null), 200)));

        // An unknown category is refused with its name in the error. A query of only a space is
        // refused as empty, and kind 3d is refused.
        assertEquals("no category \"nature/fish\"", json(PageStandIn.bridge(a, 4, "GET", "/stock/pd?cat=nature/fish", null), 400).getString("error"));
        assertEquals("type something to search for", json(PageStandIn.bridge(a, 5, "GET", "/stock/pd?q=%20", null), 400).getString("error"));
        json(PageStandIn.bridge(a, 6, "GET", "/stock/pd?q=x&kind=3d", null), 400);
        WikimediaSearch.uploadBase = "http://localhost";
        assertTrue(json(PageStandIn.bridge(a, 7, "POST", "/stock/pd/fetch", "{\"id\":\"wm:File:Birds_at_dawn.png\"}"), 400)
                .getString("error").startsWith("refusing to download from 127.0.0.1"));
        // An id that no recent search returned is refused as expired, not fetched.
        assertTrue(json(PageStandIn.bridge(a, 8, "POST", "/stock/pd/fetch", "{\"id\":\"wm:File:Gone.jpg\"}"), 400)
                .getString("error").startsWith("that result has expired"));
        // Commons fails: the search answers with the error
        Tap.on(commons).status = 500;
        JSONObject failed = json(PageStandIn.bridge(a, 9, "GET", "/stock/pd?q=sunset&kind=video", null), 200);
        assertEquals("[\"Wikimedia Commons: HTTP 500\"]", failed.getJSONArray("errors").toString());
        assertEquals(0, failed.getJSONArray("items").length());
    }
}
