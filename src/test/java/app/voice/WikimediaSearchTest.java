package app.voice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorronia.app.MainActivity;
import com.lorronia.app.PageStandIn;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 18: public-domain media from Wikimedia Commons, here a server of the test's own standing in for Commons. */
@RunWith(RobolectricTestRunner.class)
public class WikimediaSearchTest {
    static final byte[] PICTURE = "the sunset's bytes".getBytes(StandardCharsets.UTF_8);
    HttpServer server;
    String base;
    final List<String> searches = Collections.synchronizedList(new ArrayList<>());

    static JSONObject page(String title, int index, String url, String mime, int width, String licence) throws Exception {
        JSONObject meta = new JSONObject().put("License", new JSONObject().put("value", licence));
        return new JSONObject().put("title", title).put("index", index).put("videoinfo", new JSONArray().put(new JSONObject()
                .put("url", url).put("mime", mime).put("width", width).put("height", width * 3 / 4).put("extmetadata", meta)
                .put("thumburl", url.replace("/u/", "/u/thumb/") + "/400px-x.jpg")));
    }

    @Before
    public void commons() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        JSONObject sunset = page("File:Sunset.jpg", 2, base + "/u/Sunset.jpg", "image/jpeg", 800, "cc0");
        sunset.getJSONArray("videoinfo").getJSONObject(0).getJSONObject("extmetadata")
                .put("ObjectName", new JSONObject().put("value", "Red sunset")).put("Artist", new JSONObject().put("value", "<a href=\"x\">Jo</a>"));
        JSONObject images = new JSONObject().put("11", sunset)
                .put("12", page("File:Dawn.png", 1, base + "/u/Dawn.png", "image/png", 4000, "PD"))
                .put("13", page("File:Owned.jpg", 0, base + "/u/Owned.jpg", "image/jpeg", 800, "cc-by-sa-4.0"))
                .put("14", page("File:Far.jpg", 3, "https://elsewhere.example/Far.jpg", "image/jpeg", 800, "cc0"));
        JSONObject song = page("File:Song.ogg", 1, base + "/u/Song.ogg", "audio/ogg", 0, "pd");
        song.getJSONArray("videoinfo").getJSONObject(0).put("derivatives",
                new JSONArray().put(new JSONObject().put("transcodekey", "mp3").put("src", base + "/u/Song.ogg.mp3")));
        server.createContext("/w/api.php", x -> {
            String q = x.getRequestURI().getQuery();
            searches.add(q);
            // the video search fails; the picture and sound searches answer
            JSONObject pages = q.contains("filetype:bitmap") ? images : q.contains("filetype:audio") ? new JSONObject() : null;
            try {
                if (pages != null && q.contains("filetype:audio")) pages.put("21", song);
                byte[] body = pages == null ? new byte[0] : new JSONObject().put("query", new JSONObject().put("pages", pages)).toString().getBytes(StandardCharsets.UTF_8);
                x.sendResponseHeaders(pages == null ? 500 : 200, pages == null ? -1 : body.length);
                try (OutputStream o = x.getResponseBody()) { o.write(body); }
            } catch (Exception ignored) { }
        });
        server.createContext("/u/Sunset.jpg", x -> {
            x.sendResponseHeaders(200, PICTURE.length);
            try (OutputStream o = x.getResponseBody()) { o.write(PICTURE); }
        });
        server.start();
        WikimediaSearch.apiBase = base;
        WikimediaSearch.uploadBase = "http://127.0.0.1";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    static JSONObject json(String answer, int status) throws Exception {
        assertEquals(answer, status, Integer.parseInt(answer.substring(0, 3)));
        return new JSONObject(answer.substring(4));
    }

    @Test
    public void findsAndFetchesPublicDomainMedia() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        JSONObject found = json(PageStandIn.bridge(a, 1, "GET", "/stock/pd?q=sunset", null), 200);
        assertEquals("[\"Wikimedia Commons: HTTP 500\"]", found.getJSONArray("errors").toString());
        JSONArray items = found.getJSONArray("items");
        // pictures and sounds taken in turn, each in Commons' order; only CC0 and public-domain files
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) ids.add(items.getJSONObject(i).getString("id"));
        assertEquals(List.of("wm:File:Dawn.png", "wm:File:Song.ogg", "wm:File:Sunset.jpg", "wm:File:Far.jpg"), ids);
        assertTrue(!found.getBoolean("more"));
        JSONObject sunset = items.getJSONObject(2);
        assertEquals("Red sunset", sunset.getString("title"));
        assertEquals("Jo", sunset.getString("creator"));
        assertEquals("CC0", sunset.getString("licence"));

        JSONObject fetched = json(PageStandIn.bridge(a, 2, "POST", "/stock/pd/fetch", "{\"id\":\"wm:File:Sunset.jpg\"}"), 200);
        File saved = new File(a.getFilesDir(), "public-domain/Red sunset.jpg");
        assertEquals(saved.getAbsolutePath(), fetched.getString("path"));
        assertArrayEquals(PICTURE, Files.readAllBytes(saved.toPath()));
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

        JSONObject birds = json(PageStandIn.bridge(a, 2, "GET", "/stock/pd?cat=nature/birds", null), 200);
        assertEquals("Birds of the world", birds.getString("note"));
        assertEquals(1, searches.size());
        assertTrue(searches.get(0), searches.get(0).contains("gsrlimit=20") && searches.get(0).contains("gsrsearch=birds filetype:bitmap"));
        // a picture wider than 1920 comes as Commons' 1920-wide thumbnail
        JSONObject dawn = birds.getJSONArray("items").getJSONObject(0);
        assertEquals(base + "/u/thumb/Dawn.png/1920px-x.jpg", dawn.getString("url"));
        assertEquals(1440, dawn.getInt("height"));
        assertEquals("JPG", dawn.getString("format"));
        JSONObject song = json(PageStandIn.bridge(a, 3, "GET", "/stock/pd?q=rain&kind=audio", null), 200).getJSONArray("items").getJSONObject(0);
        assertEquals(base + "/u/Song.ogg.mp3", song.getString("url"));
        assertEquals("MP3", song.getString("format"));

        assertEquals("no category \"nature/fish\"", json(PageStandIn.bridge(a, 4, "GET", "/stock/pd?cat=nature/fish", null), 400).getString("error"));
        assertEquals("type something to search for", json(PageStandIn.bridge(a, 5, "GET", "/stock/pd?q=%20", null), 400).getString("error"));
        json(PageStandIn.bridge(a, 6, "GET", "/stock/pd?q=x&kind=3d", null), 400);
        assertTrue(json(PageStandIn.bridge(a, 7, "POST", "/stock/pd/fetch", "{\"id\":\"wm:File:Far.jpg\"}"), 400)
                .getString("error").startsWith("refusing to download from elsewhere.example"));
        assertTrue(json(PageStandIn.bridge(a, 8, "POST", "/stock/pd/fetch", "{\"id\":\"wm:File:Gone.jpg\"}"), 400)
                .getString("error").startsWith("that result has expired"));
    }
}
