/*
 * Starts MainActivity under Robolectric and checks what its WebView page meets: the start URL, the
 * TFFNative interface, Back handling and the request bridge. PageStandIn.bridge sends a numbered
 * request and returns "STATUS body". For a byte answer it returns the headers JSON followed by the
 * byte count. PageStandIn.load asks the page's asset loader directly.
 */
package com.lorronia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start, the bridge's text and byte answers and its settings round trip, as the page reaches them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsThePageWithTheBridgeAndHandsBackToThePage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The page is loaded from the appassets.androidplatform.net domain, and the bridge is
        // registered as TFFNative.
        assertEquals("https://appassets.androidplatform.net/index.html", shadowOf(activity.webView).getLastLoadedUrl());
        MainActivity.TffNative bridge = (MainActivity.TffNative) shadowOf(activity.webView).getJavascriptInterface("TFFNative");
        // Under Robolectric the top inset is 0, and the insets JSON also carries left.
        JSONObject insets = new JSONObject(bridge.insets());
        assertEquals(0, insets.getInt("top"));
        assertTrue(insets.has("left"));
        // Back asks the page first: an answer of true keeps the activity, anything else goes back or ends it.
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Back evaluates a script that calls __tffBack. BackNavigationCallback then acts on the
        // page's answer, which arrives as its JSON text.
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("__tffBack"));
        new BackNavigationCallback(activity).onReceiveValue("true");
        assertFalse(activity.isFinishing());
        new BackNavigationCallback(activity).onReceiveValue("null");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void prefsStoredThroughTheBridgeAreReadBack() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // POST /prefs merges into what is stored: the second call adds size and keeps theme, and
        // GET returns the merged object.
        assertEquals("200 {\"theme\":\"dark\"}", PageStandIn.bridge(activity, 1, "POST", "/prefs", "{\"theme\":\"dark\"}"));
        assertEquals("200 {\"theme\":\"dark\",\"size\":2}", PageStandIn.bridge(activity, 2, "POST", "/prefs", "{\"size\":2}"));
        assertEquals("200 {\"theme\":\"dark\",\"size\":2}", PageStandIn.bridge(activity, 3, "GET", "/prefs", null));
        // A body that is not JSON is refused with 400.
        assertEquals(400, Integer.parseInt(PageStandIn.bridge(activity, 4, "POST", "/prefs", "not json").split(" ")[0]));
        assertNotNull(PageStandIn.bridge(activity, 5, "GET", "/tools", null));
    }

    @Test
    public void bridgeCarriesTextBinaryBodiesAndByteAnswers() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // text both ways, quotes and non-ASCII intact in the __tffReply script
        assertEquals("200 {\"name\":\"Ünï \\\"q\\\" \\/\"}", PageStandIn.bridge(activity, 1, "POST", "/prefs", "{\"name\":\"Ünï \\\"q\\\" /\"}"));
        assertTrue(PageStandIn.bridge(activity, 2, "GET", "/no/such/route", null).startsWith("404 "));
        // a binary body of two pieces (bodyChunk, bodyChunk, requestBinary) arrives whole
        byte[] bytes = new byte[1_000_000];
        // A million bytes from a fixed formula, so the expected SHA-256 can be computed here.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 31 >> 3);
        File file = new File(activity.getCacheDir(), "body.bin");
        Files.write(file.toPath(), bytes);
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hash.append(String.format("%02x", b));
        // The "@" prefix makes PageStandIn send the file's contents as a binary body. The route
        // answers with their SHA-256 in hex and their size.
        String stored = PageStandIn.bridge(activity, 3, "POST", "/workspace/part", "@" + file);
        assertEquals("200 {\"hash\":\"" + hash + "\",\"size\":1000000}", stored);
        // a byte answer: __tffReplyBlob names a token, the loader hands the bytes out once at /__tff/blob
        String answer = PageStandIn.bridge(activity, 4, "GET", "/workspace/part?h=" + hash, null);
        // A byte answer is shown as "200", then the headers JSON, then the byte count. The headers
        // run to the last closing brace.
        assertTrue(answer, answer.startsWith("200 ") && answer.endsWith(" 1000000 bytes"));
        JSONObject headers = new JSONObject(answer.substring(4, answer.lastIndexOf('}') + 1));
        assertEquals("application/octet-stream", headers.getString("Content-Type"));
        assertEquals("private, max-age=31536000, immutable", headers.getString("Cache-Control"));
        Matcher reply = PageStandIn.REPLY.matcher(shadowOf(activity.webView).getLastEvaluatedJavascript());
        assertTrue(reply.find());
        // The reply script's arguments are parsed as a JSON array; the third one is the blob
        // token.
        String token = new JSONArray("[" + reply.group(2) + "]").getString(2);
        // The bytes behind this token were already handed out, as the byte count above shows, so
        // loading it again is answered 404 gone.
        assertEquals("404 application/json {\"error\":\"gone\"}", PageStandIn.load(activity, "GET", "/__tff/blob?token=" + Uri.encode(token), null));
    }
}
