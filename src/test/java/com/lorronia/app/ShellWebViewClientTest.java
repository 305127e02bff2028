package com.lorronia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The loader's own answers: bundled assets and links, and the media byte routes. */
@RunWith(RobolectricTestRunner.class)
public class ShellWebViewClientTest {
    static WebResourceResponse get(MainActivity activity, String url) {
        return PageStandIn.intercept(activity, "GET", url, null);
    }

    static Bitmap decode(WebResourceResponse r) throws Exception {
        byte[] data = PageStandIn.read(r.getData());
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    @Test
    public void assetsOnTheAppHostAndLinksElsewhereToTheBrowser() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebResourceResponse page = get(activity, "/index.html");
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(PageStandIn.read(page.getData()), StandardCharsets.UTF_8).contains("<title>Lorronia</title>"));
        assertNull(get(activity, "/missing.js").getData());
        assertEquals("204 image/x-icon 0 bytes", PageStandIn.load(activity, "GET", "/favicon.ico", null));
        // only https on the app's host is ours; the network answers the rest
        assertNull(get(activity, "http://appassets.androidplatform.net/index.html"));
        assertNull(get(activity, "https://example.org/index.html"));

        ShellWebViewClient client = (ShellWebViewClient) shadowOf(activity.webView).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, link("https://appassets.androidplatform.net/index.html#edit")));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, link("https://example.org/help?a=1")));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/help?a=1", browser.getDataString());
        // other schemes are dropped, nothing is started
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, link("intent://scan#Intent;end")));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    static WebResourceRequest link(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void mediaBytesFromFilesFramesAndAudio() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File dir = activity.getCacheDir();
        Bitmap red = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        File png = new File(dir, "still.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // /file: the whole file, or the asked range
        byte[] whole = java.nio.file.Files.readAllBytes(png.toPath());
        WebResourceResponse file = get(activity, "/file?path=" + Uri.encode(png.getPath()));
        assertEquals(200, file.getStatusCode());
        assertEquals("image/png", file.getMimeType());
        assertArrayEquals(whole, PageStandIn.read(file.getData()));
        WebResourceResponse part = PageStandIn.intercept(activity, "GET", "/file?path=" + Uri.encode(png.getPath()), "Range: bytes=8-15");
        assertEquals(206, part.getStatusCode());
        assertEquals("bytes 8-15/" + whole.length, part.getResponseHeaders().get("Content-Range"));
        assertArrayEquals(java.util.Arrays.copyOfRange(whole, 8, 16), PageStandIn.read(part.getData()));
        // a name with '+', '&' and '%' is the file's own, as on the bridge
        File odd = new File(dir, "C++ & 100%.png");
        java.nio.file.Files.copy(png.toPath(), odd.toPath());
        assertEquals(200, get(activity, "/file?path=" + Uri.encode(odd.getPath())).getStatusCode());

        // a picture's thumbnail is scaled to the asked height
        assertEquals(24, decode(get(activity, "/thumb?h=24&path=" + Uri.encode(png.getPath()))).getHeight());

        // a picture the retriever cannot open, whatever its name, is drawn by the Go exporter's thumbnailer
        File named = new File(dir, "still.bin");
        java.nio.file.Files.copy(png.toPath(), named.toPath());
        assertEquals(24, decode(get(activity, "/thumb?h=24&path=" + Uri.encode(named.getPath()))).getHeight());

        // a video's frames come from the retriever: 64x48 at height 120 is a 160-wide frame; four frames of 0.25 s,
        // each one colour further along the red
        String video = MediaFiles.y4m(new File(dir, "clip.y4m"), 64, 48, 4, 4, (f, x, y) -> f * 0x400000).getPath();
        WebResourceResponse thumb = get(activity, "/thumb?t=1&path=" + Uri.encode(video));
        assertEquals("image/jpeg", thumb.getMimeType());
        Bitmap last = decode(thumb);
        assertEquals(160, last.getWidth());
        assertEquals(120, last.getHeight());
        assertEquals(0xc0, Color.red(last.getPixel(80, 60)), 4);
        assertEquals(0x40, Color.red(decode(get(activity, "/frame?t=0.25&path=" + Uri.encode(video))).getPixel(8, 8)), 4);
        // legacy filmstrip: n frames over dur seconds (0 and 0.25 s), side by side
        Bitmap strip = decode(get(activity, "/filmstrip?dur=0.5&n=2&h=96&path=" + Uri.encode(video)));
        assertEquals(2 * 128, strip.getWidth());
        assertEquals(0x40, Color.red(strip.getPixel(192, 48)), 4);
        // v=3: tiles k0.. at (k + 0.5) * 2^(j/3) s; j=-6 is 0.25 s a tile, k0=1 asks 0.375, 0.625 and 0.875 s
        Bitmap tiles = decode(get(activity, "/filmstrip?v=3&h=48&j=-6&k0=1&n=3&path=" + Uri.encode(video)));
        assertEquals(48, tiles.getHeight());
        assertEquals(3 * 64, tiles.getWidth());
        assertEquals(0xc0, Color.red(tiles.getPixel(160, 24)), 4);

        // a second ask is answered from the cache, with its length, though the clip (same size and time) is unreadable now
        File clip = new File(video);
        long stamp = clip.lastModified();
        java.nio.file.Files.write(clip.toPath(), new byte[(int) clip.length()]);
        clip.setLastModified(stamp);
        WebResourceResponse cached = get(activity, "/thumb?t=1&path=" + Uri.encode(video));
        assertEquals(120, decode(cached).getHeight());
        assertTrue(cached.getResponseHeaders().containsKey("Content-Length"));

        // the waveform of a decoded audio track: one column per slice of the samples
        String tone = MediaFiles.wav(new File(dir, "tone.wav"), 8000, 1, 8000, i -> i < 4000 ? (int) (20000 * Math.sin(i / 3.0)) : 0).getPath();
        WebResourceResponse wave = get(activity, "/waveform?w=100&h=20&path=" + Uri.encode(tone));
        assertEquals("image/png", wave.getMimeType());
        Bitmap waveform = decode(wave);
        assertEquals(100, waveform.getWidth());
        assertEquals(20, waveform.getHeight());
    }
}
