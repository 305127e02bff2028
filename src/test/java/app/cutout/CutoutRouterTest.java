/*
 * Checks CutoutRouter's still-picture endpoints: /assistant/cutout-still, /assistant/locate and
 * the raw-RGBA /aimask/still. It also checks the capability answer and the refusals, both through
 * PageStandIn.bridge and by calling route directly. picture draws a red rectangle on black and png
 * writes it to the cache. json asserts a response's status and parses its body, while route and
 * path build the calls. Red subjects on black give sharp edges, so sizes, boxes, coverage and
 * alpha can be asserted exactly. The indexes into one-byte-a-pixel masks are y * width + x.
 */
package app.cutout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import app.export.HttpResponse;

import com.lorronia.app.MainActivity;
import com.lorronia.app.PageStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Cut-outs, through the u2netp stand-in that the build puts among the assets (stubs/models/u2netp.py): a
 * pixel's saliency is how far its colour stands from the border's, so a red subject on black is cut out.
 */
@RunWith(RobolectricTestRunner.class)
public class CutoutRouterTest {
    /** A black w x h picture with a red rectangle [left, right) x [top, bottom). */
    static Bitmap picture(int w, int h, int left, int top, int right, int bottom) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLACK);
        // The bounds are half-open, so equal left and right (as in 0, 0, 0, 0) draw nothing and
        // leave an all-black picture.
        for (int y = top; y < bottom; y++) for (int x = left; x < right; x++) b.setPixel(x, y, Color.RED);
        return b;
    }

    static File png(MainActivity a, String name, Bitmap b) throws Exception {
        File f = new File(a.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the quality of 100 has no effect and the pixels read back
            // exactly.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    static JSONObject json(HttpResponse r, int status) throws Exception {
        // The body is the assertion message, so a wrong status shows the router's error text.
        assertEquals(r.body, status, r.status);
        return new JSONObject(r.body);
    }

    static HttpResponse route(MainActivity a, String method, String path, String query, String body, byte[] bytes) throws Exception {
        // A null body stays null rather than becoming an empty JSON object, which is how the GET
        // calls send nothing.
        return ((CutoutRouter) a.endpoints.effectService).route(method, path, query, body == null ? null : new JSONObject(body), bytes);
    }

    static JSONObject path(File f) throws Exception {
        return new JSONObject().put("path", f.getPath());
    }

    @Test
    public void cutsTheSubjectOutOfAPictureThroughTheBridge() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The subject spans x 24..43 and y 16..31, a 20 x 16 block in a 64 x 48 picture.
        File still = png(a, "beach.png", picture(64, 48, 24, 16, 44, 32));
        JSONObject capability = new JSONObject(PageStandIn.bridge(a, 2, "GET", "/aimask/capability", null).substring(4)).getJSONObject("capability");
        assertEquals("u2netp (the desktop's cut-out model)", capability.getString("provider"));
        assertTrue(capability.getJSONArray("notes").getString(1).contains("no Google Play services"));
        JSONObject cut = new JSONObject(PageStandIn.bridge(a, 3, "POST", "/assistant/cutout-still", path(still).toString()).substring(4));
        // the subject's 20 x 16 box with a margin of 4 on every side
        assertEquals(28, cut.getInt("width"));
        assertEquals(24, cut.getInt("height"));
        // Coverage is the subject's share of the source picture: 20 * 16 = 320 pixels out of 64 *
        // 48 = 3072.
        assertEquals(320.0 / (64 * 48), cut.getDouble("coverage"), 1e-9);
        assertEquals("u2netp", cut.getString("backend"));
        // The subject lies away from every edge, so no edge is named in touch.
        assertEquals(0, cut.getJSONArray("touch").length());
        assertEquals(64, cut.getInt("sourceW"));
        Bitmap out = BitmapFactory.decodeFile(cut.getString("path"));
        assertEquals(new File(a.getFilesDir(), "downloads/cutouts"), new File(cut.getString("path")).getParentFile());
        // (1, 1) lies in the margin, so it is transparent. The crop starts at (20, 12) in the
        // source, so (14, 12) maps to source (34, 24), which is inside the red block.
        assertEquals(0, Color.alpha(out.getPixel(1, 1)));
        assertEquals(Color.RED, out.getPixel(14, 12));

        JSONArray box = new JSONObject(PageStandIn.bridge(a, 4, "POST", "/assistant/locate", path(still).toString()).substring(4)).getJSONArray("box");
        // The box is normalised to the picture: 24/64, 16/48, 44/64 and 32/48 give left, top,
        // right and bottom.
        assertEquals("[0.375,0.3333333333333333,0.6875,0.6666666666666666]", box.toString());

        // the page's own frame as RGBA with a box around the subject: its alpha, one byte a pixel
        Bitmap frame = picture(64, 48, 24, 16, 44, 32);
        // copyPixelsToBuffer writes an ARGB_8888 bitmap as 4 bytes a pixel, which is the RGBA
        // layout /aimask/still expects.
        ByteBuffer rgba = ByteBuffer.allocate(64 * 48 * 4);
        frame.copyPixelsToBuffer(rgba);
        File body = new File(a.getCacheDir(), "frame.rgba");
        Files.write(body.toPath(), rgba.array());
        // The answer ends with the mask's size, 3072 bytes, one per pixel of 64 x 48. The prompt
        // header echoes the box as decimals.
        String mask = PageStandIn.bridge(a, 5, "POST", "/aimask/still?w=64&h=48&box=20,10,50,40", "@" + body.getPath());
        assertTrue(mask, mask.startsWith("200 ") && mask.endsWith(" 3072 bytes") && mask.contains("\"X-Aimask-Prompt\":\"box 20.0,10.0,50.0,40.0\""));
    }

    @Test
    public void aStillCutOutNamesTheEdgesItTouchesAndRefusesWhatItCannotCut() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This subject spans x 0..31, so it touches the left edge. The crop keeps the 4-pixel
        // margin only on the right, giving 32 + 4 = 36.
        JSONObject left = json(route(a, "POST", "/assistant/cutout-still", "", path(png(a, "left.png", picture(64, 48, 0, 8, 32, 40))).toString(), null), 200);
        assertEquals("[\"left\"]", left.getJSONArray("touch").toString());
        assertEquals(36, left.getInt("width"));
        // maxSide 32 scales the 64 x 48 source down to 32 x 24 before cutting; sourceW and sourceH
        // report the scaled size.
        JSONObject half = json(route(a, "POST", "/assistant/cutout-still", "", path(png(a, "half.png", picture(64, 48, 24, 16, 44, 32))).put("maxSide", 32).toString(), null), 200);
        assertEquals(32, half.getInt("sourceW"));
        assertEquals(24, half.getInt("sourceH"));
        // An all-black picture has nothing standing out from its border, so the router answers
        // 422.
        assertEquals("no subject could be found in that picture", json(route(a, "POST", "/assistant/cutout-still", "", path(png(a, "dark.png", picture(64, 48, 0, 0, 0, 0))).toString(), null), 422).getString("error"));
        assertEquals("no such file", json(route(a, "POST", "/assistant/cutout-still", "", "{\"path\":\"/nowhere.png\"}", null), 404).getString("error"));
        // This endpoint only takes POST, so a GET gets 405.
        json(route(a, "GET", "/assistant/cutout-still", "", null, null), 405);
        assertEquals("no such endpoint", json(route(a, "GET", "/aimask/other", "", null, null), 404).getString("error"));
        // The HQ path reports itself as neither supported nor ready, yet still answers 200.
        assertEquals("{\"supported\":false,\"ready\":false}", json(route(a, "POST", "/cutout/hq/prepare", "", null, null), 200).getJSONObject("hq").toString());
    }

    @Test
    public void locateBoxesTheSubjectOfAStillOrAVideoFrameAndIgnoresStrays() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The subject spans x 50..149 and y 20..79 of a 200 x 100 picture. The lone red pixel at
        // (5, 5) is far from it.
        Bitmap withStray = picture(200, 100, 50, 20, 150, 80);
        withStray.setPixel(5, 5, Color.RED);
        JSONObject found = json(route(a, "POST", "/assistant/locate", "", path(png(a, "stray.png", withStray)).toString(), null), 200);
        // The box is 50/200, 20/100, 150/200, 80/100: the subject alone, with the stray pixel left
        // out.
        assertEquals("[0.25,0.2,0.75,0.8]", found.getJSONArray("box").toString());
        assertEquals(200, found.getInt("w"));
        assertEquals("no clear subject in that frame", json(route(a, "POST", "/assistant/locate", "", path(png(a, "dark.png", picture(200, 100, 0, 0, 0, 0))).toString(), null), 422).getString("error"));
        // a clip: the frame at t (four frames at 2 a second, the subject in the top left quarter from 1.5 s)
        File clip = com.lorronia.app.MediaFiles.y4m(new File(a.getCacheDir(), "clip.y4m"), 200, 100, 2, 4,
                (f, x, y) -> f == 3 && x < 100 && y < 50 ? 0xff0000 : f < 3 && x >= 100 ? 0xff0000 : 0);
        // At 2 frames a second, t = 1.5 is frame 3, the only one with the subject in the top-left
        // quarter. Frames 0 to 2 have the right half red instead, so [0, 0, 0.5, 0.5] shows the
        // frame at t was picked.
        JSONObject inClip = json(route(a, "POST", "/assistant/locate", "", path(clip).put("t", 1.5).toString(), null), 200);
        assertEquals("[0,0,0.5,0.5]", inClip.getJSONArray("box").toString());
    }

    @Test
    public void theAimaskSelectsWhatThePromptNamesAtTheSentSize() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ByteBuffer rgba = ByteBuffer.allocate(64 * 48 * 4);
        picture(64, 48, 24, 16, 44, 32).copyPixelsToBuffer(rgba);
        // 64 * 48 * 4 = 12288 bytes of RGBA.
        byte[] pixels = rgba.array();
        // The size is checked before the prompt: a missing h is refused first.
        assertEquals("w and h are required", json(route(a, "POST", "/aimask/still", "w=64", null, pixels), 400).getString("error"));
        assertEquals("say which subject to select: pass a box, a point, or a text prompt", json(route(a, "POST", "/aimask/still", "w=64&h=48", null, pixels), 400).getString("error"));
        // With a prompt present, the byte count is checked against w * h * 4.
        assertEquals("expected 12288 bytes of RGBA for 64x48, got 10", json(route(a, "POST", "/aimask/still", "w=64&h=48&text=cat", null, new byte[10]), 400).getString("error"));
        // a box around the subject keeps it, one beside it keeps nothing, a text alone keeps every subject
        byte[] kept = route(a, "POST", "/aimask/still", "w=64&h=48&box=50,40,20,10", null, pixels).bytes;
        // The mask is one byte a pixel. Corners given high before low (50,40 then 20,10) still
        // select the region between them.
        assertEquals(64 * 48, kept.length);
        // (30, 20) lies inside the subject and (5, 5) outside it.
        assertEquals(255, kept[20 * 64 + 30] & 0xff);
        assertEquals(0, kept[5 * 64 + 5] & 0xff);
        // A box over (0,0)-(10,10) holds no subject, so even the subject's own pixel stays 0.
        byte[] beside = route(a, "POST", "/aimask/still", "w=64&h=48&box=0,0,10,10", null, pixels).bytes;
        assertEquals(0, beside[20 * 64 + 30] & 0xff);
        // The '+' signs decode to spaces in the text. The malformed point "bad" is dropped while
        // "1,2" is counted. The HQ header reports unsupported, matching /cutout/hq/prepare.
        HttpResponse all = route(a, "POST", "/aimask/still", "w=64&h=48&text=the+red+one&points=1,2;bad", null, pixels);
        assertEquals(255, all.bytes[20 * 64 + 30] & 0xff);
        assertEquals("1 point; text \"the red one\"", all.headers.get("X-Aimask-Prompt"));
        assertEquals("unsupported", all.headers.get("X-Aimask-HQ"));
    }
}
