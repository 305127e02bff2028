/*
 * Tests the routes GoServerHolder serves: Docs, Code with its preview, the proxy, and Upload
 * accounts and drafts. It uses PageStandIn.bridge, the WebView loading path through
 * PageStandIn.intercept, and direct handle calls, and also checks ProxyRoutes' path matching.
 * awaitScripts pumps the main looper and scans the scripts recorded by StandInWebView, which is
 * how the scheduler's results reaching the page are observed. A server that fails to start shows
 * up as each tab's 501 answer. A null from handle leaves a path to the app's own services.
 */
package app.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import app.compat.ProxyRoutes;

import com.lorronia.app.MainActivity;
import com.lorronia.app.PageStandIn;
import com.lorronia.app.StandInWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/** The Go server's routes (Docs, Code, its preview, Upload, edit proxies) and the upload scheduler. */
@RunWith(RobolectricTestRunner.class)
public class GoServerHolderTest {
    static JSONObject json(String answer, int status) throws Exception {
        assertEquals(answer, String.valueOf(status), answer.substring(0, 3));
        return new JSONObject(answer.substring(4));
    }

    @Test
    public void docsCodeUploadAndProxyThroughTheBridgeAndLoader() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // "c%2B%2B%20notes.txt" decodes to "c++ notes.txt", and the size is the 10 bytes of "hello
        // docs".
        assertEquals(10, json(PageStandIn.bridge(a, 1, "PUT", "/docs/c%2B%2B%20notes.txt", "hello docs"), 200).getInt("size"));
        assertEquals("c++ notes.txt", json(PageStandIn.bridge(a, 2, "GET", "/docs", null), 200).getJSONArray("items").getJSONObject(0).getString("name"));
        // a document comes back as bytes with the server's headers, its length left to the page
        String doc = PageStandIn.bridge(a, 3, "GET", "/docs/c%2B%2B%20notes.txt", null);
        // A byte answer reads "200 " then the header JSON then " 10 bytes". substring(4, length -
        // 9) cuts both ends, since " 10 bytes" is 9 characters.
        assertTrue(doc, doc.startsWith("200 {") && doc.endsWith(" 10 bytes"));
        JSONObject headers = new JSONObject(doc.substring(4, doc.length() - 9));
        assertEquals("text/plain; charset=utf-8", headers.getString("Content-Type"));
        // The server's ETag is passed on, but Content-Length is not.
        assertTrue(headers.has("ETag") && !headers.has("Content-Length"));
        assertEquals(404, Integer.parseInt(PageStandIn.bridge(a, 4, "GET", "/docs/gone.txt", null).substring(0, 3)));

        json(PageStandIn.bridge(a, 5, "PUT", "/code/files/site/index.html", "<h1>hi</h1>"), 200);
        // The Origin: null request header is answered with Access-Control-Allow-Origin set to
        // "null".
        WebResourceResponse page = PageStandIn.intercept(a, "GET", "/code/preview/site/index.html", "Origin: null");
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertEquals("utf-8", page.getEncoding());
        assertEquals("null", page.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertEquals("<h1>hi</h1>", new String(PageStandIn.read(page.getData()), StandardCharsets.UTF_8));

        File clip = new File(a.getFilesDir(), "clip.mp4");
        Files.write(clip.toPath(), new byte[] {1, 2, 3, 4});
        // The proxy answers with the path of a file holding the clip's 4 bytes.
        JSONObject proxy = json(PageStandIn.bridge(a, 6, "GET", "/proxy?path=" + clip.getPath(), null), 200);
        assertTrue(Files.readAllBytes(new File(proxy.getString("path")).toPath()).length == 4);

        // a sign-in's token is sealed in the key store; the scheduler posts the signed-in service's due draft only
        assertTrue(json(PageStandIn.bridge(a, 7, "POST", "/upload/account", "{\"service\":\"tube\",\"token\":\"s3cret\"}"), 200).getBoolean("signedIn"));
        // The sealed value is stored under "upload:tube". It must be non-empty and must not
        // contain the token's text.
        String sealed = a.getSharedPreferences("com.lorronia.app.upload-secrets", 0).getString("upload:tube", "");
        assertFalse(sealed.isEmpty() || sealed.contains("s3cret"));
        JSONObject accounts = json(PageStandIn.bridge(a, 8, "GET", "/upload/accounts", null), 200);
        assertEquals("Android Keystore", accounts.getString("store"));
        assertTrue(accounts.getJSONArray("accounts").getJSONObject(0).getBoolean("signedIn"));
        // Both drafts are due at time 1, already past. "a" is for the signed-in service and "b"
        // for one with no account.
        json(PageStandIn.bridge(a, 9, "PUT", "/upload/drafts/a.json", "{\"state\":\"scheduled\",\"at\":1,\"service\":\"tube\"}"), 200);
        json(PageStandIn.bridge(a, 10, "PUT", "/upload/drafts/b.json", "{\"state\":\"scheduled\",\"at\":1,\"service\":\"vid\"}"), 200);
        // The ids appear inside the scripts as JSON with escaped quotes, hence the backslashes.
        List<String> events = awaitScripts(a, "\\\"id\\\":\\\"a\\\"", "\\\"id\\\":\\\"b\\\"");
        // The list follows the order of the texts, so "a" posted and "b" failed.
        assertTrue(events.toString(), events.get(0).contains("posted") && events.get(1).contains("failed"));
        // The failed draft keeps its reason in its error field.
        assertEquals("not signed in to vid", json(PageStandIn.bridge(a, 11, "GET", "/upload/drafts/b.json", null), 200).getString("error"));
    }

    /** Runs the main looper until a page script holding each text has run; the scripts, in that order. */
    static List<String> awaitScripts(MainActivity a, String... texts) throws Exception {
        // Shadow.extract gives the StandInWebView shadow that records each script run on the page.
        StandInWebView web = (StandInWebView) Shadow.extract(a.webView);
        String[] found = new String[texts.length];
        // The loop pumps and scans until every text has a script or 10 s have passed.
        for (long deadline = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < deadline && Arrays.asList(found).contains(null); Thread.sleep(5)) {
            PageStandIn.pump(a);
            // The scan works on a copy of scripts, and a later match replaces an earlier one, so
            // the last matching script is kept.
            for (String js : new ArrayList<>(web.scripts)) for (int i = 0; i < texts.length; i++) if (js.contains(texts[i])) found[i] = js;
        }
        List<String> list = new ArrayList<>(Arrays.asList(found));
        // A null left in the list means that text never appeared in any script.
        assertFalse("no page script with " + list, list.contains(null));
        return list;
    }

    @Test
    public void aServerThatFailsToStartIsNotTriedAgainAndItsTabsSaySo() throws Exception {
        // the stand-in keeps its files in files/server: a plain file there stops its start
        File blocker = new File(RuntimeEnvironment.getApplication().getFilesDir(), "server");
        // The empty file is created before the activity is built, so the server's start fails at
        // setup.
        Files.write(blocker.toPath(), new byte[0]);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        String drafts = PageStandIn.bridge(a, 1, "GET", "/upload/drafts", null);
        assertTrue(drafts, drafts.startsWith("501 ") && drafts.contains("The Upload tab could not start on this phone (cannot keep its files in"));
        // Removing the blocker does not bring the server up: the Code tab still answers 501, as it
        // is not retried.
        blocker.delete();
        assertTrue(PageStandIn.bridge(a, 2, "GET", "/code/files", null).startsWith("501 {\"error\":\"The Code tab could not start"));
        // /stock/ paths are left to the app's own stock service when the server is down
        assertNull(((GoServerHolder) a.endpoints.stockService).handle("GET", "/stock/x", "", null));
        assertTrue(PageStandIn.bridge(a, 3, "GET", "/stock/x", null).startsWith("404 "));
    }

    @Test
    public void answersKeepTheirTypeAndTheServersHeadersAndOnlyTheServersRoutesGoThere() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        GoServerHolder go = (GoServerHolder) a.endpoints.stockService;
        go.handle("PUT", "/docs/d.json", "", "{\"k\":1}".getBytes(StandardCharsets.UTF_8));
        // JSON comes back as text with no headers of the server's; other types as bytes with them, but no length
        HttpResponse text = go.handle("GET", "/docs/d.json", "", null);
        // A JSON document comes back as text, with no bytes and none of the server's headers.
        assertEquals("{\"k\":1}", text.body);
        assertNull(text.bytes);
        assertTrue(text.headers.isEmpty());
        go.handle("PUT", "/docs/p.png", "", new byte[] {7, 8});
        HttpResponse bytes = go.handle("GET", "/docs/p.png", "", null);
        // The type moves into mimeType. The answer carries the bytes with ETag, but Content-Type
        // and Content-Length are removed from the headers.
        assertEquals("image/png", bytes.mimeType);
        assertEquals(2, bytes.bytes.length);
        assertTrue(bytes.headers.containsKey("ETag") && !bytes.headers.containsKey("Content-Length") && !bytes.headers.containsKey("Content-Type"));
        // a path the server does not take gives null, so the app answers it
        assertNull(go.handle("GET", "/stock/pd", "", null));
        // A route matches its root alone or the root followed by "/". /proxy matches only exactly,
        // while /code and /upload need a path after them.
        assertTrue(ProxyRoutes.matches("/proxy") && ProxyRoutes.matches("/docs") && ProxyRoutes.matches("/docs/x")
                && ProxyRoutes.matches("/code/x") && ProxyRoutes.matches("/upload/x") && ProxyRoutes.matches("/stock/x"));
        assertFalse(ProxyRoutes.matches("/proxy/x") || ProxyRoutes.matches("/docsx") || ProxyRoutes.matches("/code")
                || ProxyRoutes.matches("/upload") || ProxyRoutes.matches("/export"));
    }
}
