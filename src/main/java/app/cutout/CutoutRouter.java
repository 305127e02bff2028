/*
 * Serves the subject cut-out HTTP endpoints. route checks the method for each path in ENDPOINTS,
 * sends file-based work to cutoutStill, cutoutVideo and locate, sends raw-pixel work to
 * cutoutRgba, and turns thrown errors into JSON error responses. cutoutStill and cutoutRgba shrink
 * the picture to at most 1536 pixels on the long side, run SubjectSegmenter.cutOut, and enlarge
 * the float mask back with resampleMask. cutoutVideo stores its measured per-frame mask time in
 * SubjectSegmenter.msPerFrame, and cutoutCapability reads it back as an estimate. Both capability
 * answers start the ML Kit fetch whenever describe reports it is not in use.
 */
package app.cutout;

import app.api.MediaProbe;
import maps.HeaderMaps;
import app.collections.SetFactory;
import app.compat.FrameCutter;
import app.compat.MathUtils;
import app.compat.QueryParams;
import app.compat.Registrar;
import app.dispatch.BottomEdgeLookup;
import app.export.HttpResponse;
import kotlin.jvm.functions.Function2;
import app.io.FileUtils;
import app.regex.DoubleParser;
import app.regex.IntParser;
import app.regex.StringUtils;
import app.selection.SubjectSelection;
import app.session.ModelUnloader;
import kotlin.math.MathKt;
import kotlin.Pair;

import ai.onnxruntime.OrtException;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.util.Log;

import com.lorronia.app.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cut-out and aimask endpoints.
 *
 * The /aimask/* endpoints select a subject in RGBA frames the caller sends. The /assistant/cutout-*
 * endpoints cut a subject out of a file on the device, as a still or as an image sequence.
 */
public final class CutoutRouter {
    /**
     * Every path in this set has a case in route's switch. The two /cutout/hq paths share one
     * fixed not-supported body.
     */
    public static final Set ENDPOINTS = SetFactory.of(new String[]{"/aimask/capability", "/aimask/still",
            "/aimask/video", "/aimask/status", "/aimask/cancel", "/cutout/hq", "/cutout/hq/prepare",
            "/assistant/cutout/capability", "/assistant/cutout-still", "/assistant/cutout-video",
            "/assistant/locate"});

    /**
     * Application context, handed to the segmenter, CutoutJobs and FrameCutter, and used for the
     * files directory where cut-outs are written.
     */
    public final Context ctx;

    /**
     * @param app The activity whose application context is handed to the [SubjectSegmenter]
     *        and the [CutoutJobs] engine.
     */
    public CutoutRouter(MainActivity app) {
        ctx = app.getApplicationContext();
    }

    // Decodes with the largest power-of-two sample that keeps the long side at or above maxSide,
    // applies the EXIF rotation, then scales down to maxSide.
    public static Bitmap decodeSampled(File file, int maxSide) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // sample starts at 1 and only doubles, matching the power-of-two values inSampleSize works
        // with.
        int sample = 1;
        // The first pass reads only the header, filling outWidth and outHeight without allocating
        // pixels. A file BitmapFactory cannot read leaves them non-positive and falls through to
        // the null return.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        if (bounds.outWidth > 0 && bounds.outHeight > 0) {
            // Example: a 4000x3000 file with maxSide 1000 tries 2 (4000/2 = 2000, kept), then 4
            // (1000, kept because it is not below 1000), then 8 (500, stops). So sample is 4 and
            // the decode is about 1000x750.
            while (true) {
                int longSide = Math.max(bounds.outWidth, bounds.outHeight);
                int next = sample * 2;
                if (longSide / next < maxSide) {
                    break;
                }
                sample = next;
            }
            String path = file.getPath();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // inSampleSize is applied while decoding, so only the subsampled pixels are allocated.
            Bitmap decoded = BitmapFactory.decodeFile(path, options);
            if (decoded == null) {
                return null;
            }
            // decodeFile does not apply the EXIF orientation, so it is read separately. It is
            // applied before scaleDown so that maxSide limits the long side as displayed.
            int degrees = MediaProbe.exifRotation(file);
            if (degrees != 0) {
                int width = decoded.getWidth();
                int height = decoded.getHeight();
                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);
                Bitmap rotated = Bitmap.createBitmap(decoded, 0, 0, width, height, matrix, true);
                // createBitmap can hand back the same instance when the matrix changes nothing, so
                // the source is recycled only when a new bitmap came back.
                if (rotated != decoded) {
                    decoded.recycle();
                }
                decoded = rotated;
            }
            // In the 4000x3000 example scaleDown sees 1000 as the long side, so it only ensures
            // ARGB_8888 and does not scale.
            return scaleDown(maxSide, decoded);
        }
        return null;
    }

    // True when more than 3% of the positions along an edge have a strong alpha within the three lines
    // nearest that edge.
    public static final boolean foregroundFills(int extent, Function2 alphaAt) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // lit counts positions, not pixels. A position is lit when the strongest of its three
        // depth samples is above 128, so a thin soft rim still counts.
        int lit = 0;
        for (int i = 0; i < extent; i++) {
            int peak = 0;
            for (int depth = 0; depth < 3; depth++) {
                peak = Math.max(peak, ((Number) alphaAt.invoke(Integer.valueOf(i), Integer.valueOf(depth))).intValue());
            }
            if (peak > 128) {
                lit++;
            }
        }
        // Example: with extent 1000 the threshold is 30.0, so at least 31 lit positions are
        // needed. With extent 0 the loop never runs and 0 > 0 gives false.
        return lit > extent * 0.03;
    }

    // Scales the long side down to maxSide; a bitmap already small enough is only converted to ARGB_8888.
    public static Bitmap scaleDown(int maxSide, Bitmap bitmap) {
        // scale is the factor the long side must shrink by; 1.0 or more means the bitmap already
        // fits.
        double scale = (double) maxSide / Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (scale >= 1.0) {
            Bitmap.Config config = bitmap.getConfig();
            Bitmap.Config argb = Bitmap.Config.ARGB_8888;
            // A source in another config is copied to ARGB_8888 and the original recycled, so the
            // caller holds only one bitmap.
            if (config != argb) {
                Bitmap copy = bitmap.copy(argb, false);
                bitmap.recycle();
                bitmap = copy;
            }
            return bitmap;
        }
        // Example: 4000x3000 with maxSide 1000 gives scale 0.25 and a 1000x750 result. Each side
        // is kept at 2 pixels or more, so a very thin image never rounds to zero.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(2, MathKt.roundToInt(bitmap.getWidth() * scale)),
                Math.max(2, MathKt.roundToInt(bitmap.getHeight() * scale)), true);
        // The input is recycled on this path too, so callers must not touch the bitmap they passed
        // in after this returns.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    // Bilinear resample of a float mask (0..1) of srcW x srcH into an 8-bit alpha of dstW x dstH.
    public static byte[] resampleMask(int srcW, int srcH, int dstW, int dstH, float[] mask) {
        // Row-major output, one unsigned byte per destination pixel.
        byte[] out = new byte[dstW * dstH];
        // Source pixels per destination pixel; below 1 when the mask is being enlarged.
        float stepX = (float) srcW / dstW;
        float stepY = (float) srcH / dstH;
        for (int y = 0; y < dstH; y++) {
            int lastY = srcH - 1;
            // Maps pixel centres: destination row y lands at (y + 0.5) * stepY - 0.5 in source
            // rows. The value is clamped so the first and last rows never index outside the mask.
            float fy = MathUtils.coerceIn((y + 0.5F) * stepY - 0.5F, 0.0F, lastY);
            int y0 = (int) fy;
            // y1 is clamped so the last source row blends with itself instead of reading past the
            // mask.
            int y1 = Math.min(lastY, y0 + 1);
            float wy = fy - y0;
            for (int x = 0; x < dstW; x++) {
                int lastX = srcW - 1;
                // Example: enlarging 768 wide to 3072 gives stepX 0.25. x = 5 maps to 5.5 * 0.25 -
                // 0.5 = 0.875, so x0 = 0, x1 = 1 and the right neighbour gets weight 0.875.
                float fx = MathUtils.coerceIn((x + 0.5F) * stepX - 0.5F, 0.0F, lastX);
                int x0 = (int) fx;
                int x1 = Math.min(lastX, x0 + 1);
                float wx = fx - x0;
                int row0 = y0 * srcW;
                float topLeft = mask[row0 + x0];
                float wxInv = 1.0F - wx;
                float top = mask[row0 + x1] * wx + topLeft * wxInv;
                int row1 = y1 * srcW;
                float bottomLeft = mask[row1 + x0] * wxInv;
                // Blends the top and bottom pairs by wy, scales 0..1 to 0..255 with +0.5 for
                // rounding, and clamps so mask values outside 0..1 still fit a byte.
                out[y * dstW + x] = (byte) MathUtils.coerceIn((int) (((mask[row1 + x1] * wx + bottomLeft) * wy
                        + (1.0F - wy) * top) * 255.0F + 0.5F), 0, 255);
            }
        }
        return out;
    }

    // /aimask/capability: what this mode can do, so the desktop shows the matching controls and notes.
    public final HttpResponse capabilityResponse() throws JSONException {
        SubjectSegmenter segmenter = SubjectSegmenter.INSTANCE;
        Context app = this.ctx;
        // describe supplies whether ML Kit is in use and a note that is passed through into the
        // notes list.
        CutoutStatus st = segmenter.describe(app);
        // These flags are constant for this mode; only the provider name and one note depend on
        // describe.
        JSONObject base = new JSONObject().put("available", true).put("where", "device").put("still", true)
                .put("video", true).put("text", false).put("box", true).put("point", true).put("maxFrames", 0);
        boolean mlKitActive = st.usesMlKit;
        JSONObject capability = base.put("provider",
                mlKitActive ? "ML Kit subject segmentation" : "u2netp (the desktop's cut-out model)")
                .put("models", new JSONArray().put("mlkit-subject-segmentation").put("u2netp"));
        capability.put("notes",
                new JSONArray().put("The subject is found on this phone; nothing is uploaded.").put(st.note)
                .put("A clip's cut-out is a sequence of pictures with the subject's transparency (PNG), played and exported as one clip."));
        // Without ML Kit, start fetching it while answering.
        if (!mlKitActive) {
            segmenter.startMlKitFetch(app);
        }
        // The capability sits under a capability key beside pro, which is always false here.
        JSONObject body = new JSONObject().put("capability", capability).put("pro", false);
        String json = body.toString();
        Map noHeaders = Collections.emptyMap();
        return new HttpResponse(200, json, null, "application/json; charset=utf-8", noHeaders);
    }

    public final HttpResponse route(String method, String path, String query, JSONObject body, byte[] rawBody) {
        // JSON replies from route use this content type with no extra headers. cutoutRgba builds
        // its own headers for its binary reply.
        Map noHeaders = Collections.emptyMap();
        String json = "application/json; charset=utf-8";
        HttpResponse response;
        try {
            // The labeled block lets the two /cutout/hq cases break to the shared not-supported
            // body below the switch. Any unknown path breaks out of the whole block to the 404.
            known: {
                switch (path) {
                    case "/assistant/cutout-still":
                        // Only the paths that do work on a body check for POST. Both capability
                        // paths, cancel and status answer any method.
                        if (!method.equals("POST")) {
                            String text = new JSONObject().put("error", "POST only").toString();
                            return new HttpResponse(405, text, null, json, noHeaders);
                        }
                        return cutoutStill(body);
                    case "/assistant/cutout-video":
                        if (!method.equals("POST")) {
                            String text = new JSONObject().put("error", "POST only").toString();
                            return new HttpResponse(405, text, null, json, noHeaders);
                        }
                        return cutoutVideo(body);
                    case "/aimask/capability":
                        return capabilityResponse();
                    case "/assistant/locate":
                        if (!method.equals("POST")) {
                            String text = new JSONObject().put("error", "POST only").toString();
                            return new HttpResponse(405, text, null, json, noHeaders);
                        }
                        return locate(body);
                    case "/assistant/cutout/capability":
                        {
                            String text = cutoutCapability().toString();
                            return new HttpResponse(200, text, null, json, noHeaders);
                        }
                    case "/aimask/still":
                        if (!method.equals("POST")) {
                            String text = new JSONObject().put("error", "POST only").toString();
                            return new HttpResponse(405, text, null, json, noHeaders);
                        }
                        return cutoutRgba(query, rawBody);
                    case "/aimask/video":
                        if (!method.equals("POST")) {
                            String text = new JSONObject().put("error", "POST only").toString();
                            return new HttpResponse(405, text, null, json, noHeaders);
                        }
                        // Clip selection runs as a CutoutJobs job. /aimask/status and
                        // /aimask/cancel below look that job up by the job query parameter.
                        return CutoutJobs.startCutout(this.ctx, body);
                    case "/aimask/cancel":
                        {
                            // Cancel answers cancelled true whether or not the id matched a job;
                            // only status reports an unknown id as 404.
                            CutoutJobs.cancel(QueryParams.getQueryParam(query, "job"));
                            String text = new JSONObject().put("cancelled", true).toString();
                            return new HttpResponse(200, text, null, json, noHeaders);
                        }
                    case "/aimask/status":
                        {
                            JSONObject status = CutoutJobs.getStatus(QueryParams.getQueryParam(query, "job"));
                            if (status != null) {
                                return new HttpResponse(200, status.toString(), null, json, noHeaders);
                            }
                            String text = new JSONObject().put("error", "no such job").toString();
                            return new HttpResponse(404, text, null, json, noHeaders);
                        }
                    case "/cutout/hq/prepare":
                    case "/cutout/hq":
                        break;
                    default:
                        break known;
                }
                // No high-quality cut-out model on this build.
                JSONObject hq = new JSONObject()
                        .put("hq", new JSONObject().put("supported", false).put("ready", false)).put("preparing", false)
                        .put("progressKey", "cutout/hq");
                return new HttpResponse(200, hq.toString(), null, json, noHeaders);
            }
            String text = new JSONObject().put("error", "no such endpoint").toString();
            response = new HttpResponse(404, text, null, json, noHeaders);
        } catch (EncodeException e) {
            String message = e.getMessage();
            String text = Registrar.jsonOf("error", message == null ? "the cut-out failed" : message, "toString(...)");
            response = new HttpResponse(e.errorCode, text, null, json, noHeaders);
        } catch (OutOfMemoryError e) {
            String text = Registrar.jsonOf("error", "that picture is too large to cut out on this phone right now",
                    "toString(...)");
            response = new HttpResponse(413, text, null, json, noHeaders);
        } catch (Exception e) {
            Log.w("TFFCutout", "cut-out failed", e);
            String message = e.getMessage();
            String text = Registrar.jsonOf("error", message == null ? e.getClass().getSimpleName() : message,
                    "toString(...)");
            response = new HttpResponse(422, text, null, json, noHeaders);
        }
        return response;
    }

    // /assistant/cutout/capability: the backend and time estimates; `measured` says whether the
    // estimate comes from a real run on this phone.
    public final JSONObject cutoutCapability() throws JSONException {
        SubjectSegmenter segmenter = SubjectSegmenter.INSTANCE;
        CutoutStatus st = segmenter.describe(this.ctx);
        if (!st.usesMlKit) {
            segmenter.startMlKitFetch(this.ctx);
        }
        JSONObject base = new JSONObject().put("available", true).put("backend", st.usesMlKit ? "mlkit" : "u2netp");
        // estMs is the last single inference time when one has been recorded, otherwise the 900 ms
        // default.
        Double lastInference = SubjectSegmenter.lastInferenceMs;
        double estFrameMs = 900.0;
        JSONObject withEstimate = base.put("estMs", lastInference != null ? lastInference.doubleValue() : 900.0);
        Double perFrame = SubjectSegmenter.msPerFrame;
        // estFrameMs prefers the per-frame time cutoutVideo measured, then the last single
        // inference, then 900 ms. Example: with no clip run yet and a last inference of 420 ms,
        // both estimates are 420 and measured is true.
        if (perFrame != null || (perFrame = SubjectSegmenter.lastInferenceMs) != null) {
            estFrameMs = perFrame;
        }
        return withEstimate.put("estFrameMs", estFrameMs).put("measured", SubjectSegmenter.lastInferenceMs != null)
                .put("video", true);
    }

    // POST /assistant/cutout-still: { path, maxSide? }. Writes the subject, cropped to its box with the mask
    // as alpha, as a PNG and answers its path, size, coverage and the edges the subject touches.
    public final HttpResponse cutoutStill(JSONObject body) throws OrtException, IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, EncodeException, JSONException {
        String path;
        if (body != null) {
            path = body.optString("path");
        } else {
            path = null;
        }
        // A missing path and a null body both reduce to an empty string, which the file check
        // answers with 404.
        if (path == null) {
            path = "";
        }
        Map noHeaders = Collections.emptyMap();
        if (path.length() == 0 || !new File(path).isFile()) {
            String text = Registrar.jsonOf("error", "no such file", "toString(...)");
            return new HttpResponse(404, text, null, "application/json; charset=utf-8", noHeaders);
        }
        int requested;
        if (body != null) {
            requested = body.optInt("maxSide", 0);
        } else {
            requested = 0;
        }
        // A maxSide that is absent, non-positive or above 8192 becomes 3072. For example 0 gives
        // 3072, while 4096 is kept.
        int maxSide = requested <= 0 || requested > 8192 ? 3072 : requested;
        // t0 covers decoding, segmentation, cropping and PNG writing; the total is reported as ms.
        long t0 = SystemClock.elapsedRealtimeNanos();
        Bitmap src = decodeSampled(new File(path), maxSide);
        if (src == null) {
            throw new EncodeException(422, "that picture could not be read");
        }
        int sw = src.getWidth();
        int sh = src.getHeight();
        // The model runs at most ~1536px; the mask is resampled back up to the decoded size.
        double scale = Math.min(1.0, 1536.0 / Math.max(sw, sh));
        // Example: a 3072x2048 decode gives scale 0.5 and a 1536x1024 model input. A 1200x800
        // decode keeps scale 1.0 and is passed on unscaled.
        int dw = Math.max(2, MathKt.roundToInt(sw * scale));
        int dh = Math.max(2, MathKt.roundToInt(sh * scale));
        Bitmap small;
        if (scale < 1.0) {
            small = Bitmap.createScaledBitmap(src, dw, dh, true);
        } else {
            small = src;
        }
        SubjectSegmenter segmenter = SubjectSegmenter.INSTANCE;
        // Snapshots the segmenter's running inferenceMs, so prepareMs below is only the time this
        // cutOut call added.
        double prepareStart = SubjectSegmenter.inferenceMs;
        PixelFrame frame = segmenter.cutOut(this.ctx, small);
        // The scaled copy is freed right after segmentation, while src stays alive for the crop.
        if (small != src) {
            small.recycle();
        }
        // The mask returns at dw x dh and is enlarged to the decoded size, so alpha indexes the
        // same pixels as src.
        byte[] alpha = resampleMask(dw, dh, sw, sh, frame.mask);
        File source = new File(path);
        int fullW = src.getWidth();
        int fullH = src.getHeight();
        // Box and count of the pixels the mask keeps.
        int minX = fullW;
        int minY = fullH;
        int count = 0;
        int maxX = -1;
        int maxY = -1;
        for (int y = 0; y < fullH; y++) {
            int row = y * fullW;
            for (int x = 0; x < fullW; x++) {
                // Alpha above 24 of 255 counts as subject, so the faint tail of a soft mask does
                // not stretch the box or the count.
                if ((alpha[row + x] & 0xff) > 24) {
                    count++;
                    if (x < minX) {
                        minX = x;
                    }
                    if (x > maxX) {
                        maxX = x;
                    }
                    if (y < minY) {
                        minY = y;
                    }
                    if (y > maxY) {
                        maxY = y;
                    }
                }
            }
        }
        CutoutResult outcome;
        // Fewer than 64 kept pixels, or none at all (maxX still -1), counts as no subject.
        if (maxX >= 0 && count >= 64) {
            // The margin grows with the box: spans of 799 and 1199 give (799 + 1199) / 40 = 49
            // pixels, and it is never below 4. Each side is then clamped to the image.
            int margin = Math.max(4, (maxX - minX + maxY - minY) / 40);
            int left = Math.max(0, minX - margin);
            int top = Math.max(0, minY - margin);
            int right = Math.min(fullW - 1, maxX + margin);
            int bottom = Math.min(fullH - 1, maxY + margin);
            int spanX = right - left;
            // right and bottom are inclusive, so each crop side is its span plus one.
            int cw = spanX + 1;
            int spanY = bottom - top;
            int ch = spanY + 1;
            int[] pixels = new int[cw * ch];
            // Reads the crop into a buffer whose stride is the crop width, so pixels is indexed y
            // * cw + x.
            src.getPixels(pixels, 0, cw, left, top, cw, ch);
            for (int y = 0; y < ch; y++) {
                for (int x = 0; x < cw; x++) {
                    // alpha is in full-image coordinates, hence the top and left offsets.
                    int a = alpha[(y + top) * fullW + x + left] & 0xff;
                    int idx = y * cw + x;
                    // Keeps the decoded RGB and replaces the alpha byte with the mask value.
                    pixels[idx] = pixels[idx] & 0xffffff | a << 24;
                }
            }
            Bitmap cut = Bitmap.createBitmap(cw, ch, Bitmap.Config.ARGB_8888);
            // pixels holds straight colour beside the mask alpha, and the bitmap is set
            // non-premultiplied to match before setPixels.
            cut.setPremultiplied(false);
            cut.setPixels(pixels, 0, cw, 0, 0, cw, ch);
            File dir = new File(this.ctx.getFilesDir(), "downloads/cutouts");
            dir.mkdirs();
            // The nanoTime suffix keeps repeated cut-outs of one source from overwriting each
            // other.
            String name = FileUtils.nameWithoutExtension(source) + "-cutout-" + System.nanoTime() + ".png";
            File out = new File(dir, name);
            // try-with-resources closes the stream even if compress throws.
            try (FileOutputStream stream = new FileOutputStream(out)) {
                cut.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            cut.recycle();
            // The soft edge of the mask: the 95th percentile of alpha in the two-pixel ring of the crop.
            ArrayList<Integer> ring = new ArrayList<>();
            for (int y = 0; y < ch; y++) {
                for (int x = 0; x < cw; x++) {
                    // x >= spanX - 1 is the same as x >= cw - 2, so the ring is the first and last
                    // two columns and rows. A 10x10 crop gives 64 of its 100 pixels.
                    if (x < 2 || x >= spanX - 1 || y < 2 || y >= spanY - 1) {
                        // The unsigned shift reads the alpha back as 0..255.
                        ring.add(Integer.valueOf(pixels[y * cw + x] >>> 24));
                    }
                }
            }
            if (ring.size() > 1) {
                Collections.sort(ring);
            }
            // Takes index round((size - 1) * 0.95): with 64 ring values that is round(59.85) = 60,
            // the 61st smallest.
            double edgeAlpha = ring.isEmpty() ? 0.0 : ring.get(MathKt.roundToInt((ring.size() - 1) * 0.95)).intValue();
            // Coverage is kept pixels over the whole decoded image, not over the crop.
            outcome = new CutoutResult(out.getPath(), cw, ch, count / ((double) fullW * fullH), edgeAlpha);
        } else {
            outcome = null;
        }
        if (outcome == null) {
            // src is recycled on both paths before leaving the method.
            src.recycle();
            throw new EncodeException(422, "no subject could be found in that picture");
        }
        src.recycle();
        double ms = (SystemClock.elapsedRealtimeNanos() - t0) / 1E06;
        JSONObject resp = new JSONObject().put("path", outcome.path).put("width", outcome.w).put("height", outcome.h)
                .put("coverage", outcome.coverage).put("ms", ms).put("maskMs", frame.inferenceMs);
        // subjectH repeats the crop height.
        JSONObject withBackend = resp.put("prepareMs", SubjectSegmenter.inferenceMs - prepareStart)
                .put("backend", frame.provider).put("subjectH", outcome.h);
        // The frame edges the subject's silhouette fills.
        Collection<String> touch;
        // Images of 6 pixels or less on a side report no edges, since foregroundFills reads three
        // lines deep from an edge.
        if (sw > 6 && sh > 6) {
            ArrayList<String> edges = new ArrayList<>();
            touch = edges;
            // Top and bottom run over sw positions, left and right over sh. Each reader gives
            // foregroundFills the full-size alpha at a position and depth.
            if (foregroundFills(sw, new PixelReader(alpha, sw, 0))) {
                edges.add("top");
            }
            if (foregroundFills(sw, new BottomEdgeLookup(alpha, sh, sw))) {
                edges.add("bottom");
            }
            if (foregroundFills(sh, new PixelReader(alpha, sw, 1))) {
                edges.add("left");
            }
            if (foregroundFills(sh, new PixelReader(sw, alpha))) {
                edges.add("right");
            }
        } else {
            touch = Collections.emptyList();
        }
        JSONObject result = withBackend.put("touch", new JSONArray(touch)).put("edgeAlpha", outcome.edgeAlpha)
                .put("sourceW", sw).put("sourceH", sh);
        return new HttpResponse(200, result.toString(), null, "application/json; charset=utf-8", noHeaders);
    }

    // POST /assistant/cutout-video: { path, start?, dur?, fps?, height? }. Cuts the clip out as a PNG sequence
    // with the subject's transparency.
    public final HttpResponse cutoutVideo(JSONObject body) throws OrtException, IOException, CancelledException,
            EncodeException, JSONException {
        // body is only null-checked through the path: a null body yields an empty path and returns
        // 404 before the optDouble calls below use body directly.
        String raw;
        if (body != null) {
            raw = body.optString("path");
        } else {
            raw = null;
        }
        String path = raw == null ? "" : raw;
        Map noHeaders = Collections.emptyMap();
        if (path.length() == 0 || !new File(path).isFile()) {
            String text = Registrar.jsonOf("error", "no such file", "toString(...)");
            return new HttpResponse(404, text, null, "application/json; charset=utf-8", noHeaders);
        }
        String baseName = FileUtils.nameWithoutExtension(new File(path));
        // Runs of characters other than letters, digits, dot, underscore and hyphen each become
        // one hyphen, so My Clip (1) becomes My-Clip-1-.
        Pattern unsafe = Pattern.compile("[^A-Za-z0-9._-]+");
        String cleaned = unsafe.matcher(baseName).replaceAll("-");
        String stem = StringUtils.take(60, cleaned);
        if (stem.length() == 0) {
            stem = "clip";
        }
        // Non-finite start, dur and fps become 0.0. Other values, negative ones included, reach
        // the job unchanged.
        double startRaw = body.optDouble("start", 0.0);
        double start = Double.isInfinite(startRaw) || Double.isNaN(startRaw) ? 0.0 : startRaw;
        double durRaw = body.optDouble("dur", 0.0);
        double duration = Double.isInfinite(durRaw) || Double.isNaN(durRaw) ? 0.0 : durRaw;
        double fpsRaw = body.optDouble("fps", 0.0);
        double fps = Double.isInfinite(fpsRaw) || Double.isNaN(fpsRaw) ? 0.0 : fpsRaw;
        int height = body.optInt("height", 0);
        Context app = this.ctx;
        File outDir = new File(app.getFilesDir(), "downloads/cutouts");
        outDir.mkdirs();
        // Unique, so two cut-outs of one source never overwrite each other.
        String pin = stem + "-cutout-" + System.nanoTime();
        // The request waits for cutOutFrames to return its frame count, timings, backend, size,
        // fps, directory and byte count.
        CutoutSequence r = FrameCutter.cutOutFrames(app,
                new RenderJob(path, start, duration, fps, height, null, 0.3, outDir, pin), null, new ModelUnloader(1));
        int samples = r.frameCount;
        double frames = samples;
        // With zero frames this division gives NaN or infinity, which the check below keeps out of
        // msPerFrame. org.json rejects non-finite doubles, so the reply below then throws
        // JSONException, which route answers with 422.
        double perFrame = r.inferenceMs / frames;
        // The measured per-frame time becomes the next estimate.
        if (!Double.isInfinite(perFrame) && !Double.isNaN(perFrame) && perFrame > 0.0) {
            SubjectSegmenter.msPerFrame = perFrame;
        }
        // A printf-style numbering pattern inside the sequence directory; names such as 00012.png
        // match it.
        String sequencePath = new File(r.directory, "%05d.png").getPath();
        double elapsed = r.elapsedMs;
        // ms and msPerFrame use the whole elapsed time, while maskMsPerFrame covers mask inference
        // only.
        JSONObject resp = new JSONObject().put("path", sequencePath).put("frames", samples)
                .put("ms", elapsed).put("msPerFrame", elapsed / frames).put("maskMsPerFrame", perFrame)
                .put("backend", r.backend).put("width", r.width).put("height", r.height).put("fps", r.fps)
                .put("sequenceDir", r.directory.getPath()).put("bytes", r.bytesWritten);
        return new HttpResponse(200, resp.toString(), null, "application/json; charset=utf-8", noHeaders);
    }

    // POST /assistant/locate: { path, maxSide?, t? }. Where the subject is, as a normalized box from the mask.
    public final HttpResponse locate(JSONObject body) throws OrtException, IOException, EncodeException, JSONException {
        Bitmap picture = null;
        String path;
        if (body != null) {
            path = body.optString("path");
        } else {
            path = null;
        }
        if (path == null) {
            path = "";
        }
        Map noHeaders = Collections.emptyMap();
        if (path.length() == 0 || !new File(path).isFile()) {
            String text = Registrar.jsonOf("error", "no such file", "toString(...)");
            return new HttpResponse(404, text, null, "application/json; charset=utf-8", noHeaders);
        }
        int maxSide;
        if (body != null) {
            maxSide = body.optInt("maxSide", 0);
        } else {
            maxSide = 0;
        }
        // A maxSide that is absent or outside 160..2048 becomes 640.
        if (maxSide < 160 || maxSide > 2048) {
            maxSide = 640;
        }
        double seek = 0.0;
        if (body != null) {
            double t = body.optDouble("t", 0.0);
            // t is used only for videos; a negative or non-finite value seeks to 0.
            if (!Double.isInfinite(t) && !Double.isNaN(t) && t >= 0.0) {
                seek = t;
            }
        }
        long t0 = SystemClock.elapsedRealtimeNanos();
        File file = new File(path);
        // The extension alone decides still or video. Anything not in this set, including no
        // extension, goes to MediaMetadataRetriever.
        Set stills = SetFactory.of(new String[]{"png", "jpg", "jpeg", "webp", "gif", "bmp", "heic", "avif"});
        String extension = FileUtils.extension(file).toLowerCase(Locale.ROOT);
        if (stills.contains(extension)) {
            picture = decodeSampled(file, maxSide);
        } else {
            MediaMetadataRetriever mm = new MediaMetadataRetriever();
            try {
                mm.setDataSource(path);
                // getFrameAtTime takes microseconds, so t = 1.5 seeks to 1500000. OPTION_CLOSEST
                // asks for the frame nearest that time rather than the nearest sync frame.
                Bitmap grabbed = mm.getFrameAtTime((long) (seek * 1E06), MediaMetadataRetriever.OPTION_CLOSEST);
                if (grabbed != null) {
                    // scaleDown recycles the grabbed frame whenever it returns a copy.
                    picture = scaleDown(maxSide, grabbed);
                }
            } finally {
                // release runs in finally with its own throwables swallowed, so the retriever is
                // freed either way and a failing release cannot hide the real error.
                try {
                    mm.release();
                } catch (Throwable ignored) {}
            }
        }
        if (picture == null) {
            throw new EncodeException(422, "that file could not be read");
        }
        int w = picture.getWidth();
        int h = picture.getHeight();
        // Unlike cutoutStill, the picture goes to the model at up to maxSide with no 1536 cap, and
        // the mask is read as exactly w x h values.
        PixelFrame frame = SubjectSegmenter.INSTANCE.cutOut(this.ctx, picture);
        picture.recycle();
        int n = w * h;
        byte[] alpha = new byte[n];
        for (int i = 0; i < n; i++) {
            // Rounds and clamps each mask value to a byte. A NaN stops the request with an
            // IllegalArgumentException, which route answers with 422.
            float v = frame.mask[i] * 255.0F;
            if (Float.isNaN(v)) {
                throw new IllegalArgumentException("Cannot round NaN value.");
            }
            alpha[i] = (byte) MathUtils.coerceIn(Math.round(v), 0, 255);
        }
        // Row and column masses of the foreground, so the box ignores thin strays.
        int[] rowMass = new int[h];
        int[] colMass = new int[w];
        int totalMass = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Only alpha above 127, about half opaque, adds to the masses.
                if ((alpha[y * w + x] & 0xff) > 127) {
                    rowMass[y]++;
                    colMass[x]++;
                    totalMass++;
                }
            }
        }
        // A row needs at least w/100 foreground pixels (at least 2) to bound the box, and a column
        // at least h/100. Example: 640x480 needs 6 per row and 4 per column.
        int rowCut = Math.max(2, w / 100);
        int colCut = Math.max(2, h / 100);
        // Each bound is the first qualifying row or column scanning inward from its edge; -1 means
        // none qualified.
        int top = -1;
        for (int y = 0; y < h; y++) {
            if (rowMass[y] >= rowCut) {
                top = y;
                break;
            }
        }
        int bottom = -1;
        for (int y = h - 1; y >= 0; y--) {
            if (rowMass[y] >= rowCut) {
                bottom = y;
                break;
            }
        }
        int left = -1;
        for (int x = 0; x < w; x++) {
            if (colMass[x] >= colCut) {
                left = x;
                break;
            }
        }
        int right = -1;
        for (int x = w - 1; x >= 0; x--) {
            if (colMass[x] >= colCut) {
                right = x;
                break;
            }
        }
        double width = w;
        double height = h;
        double coverage = totalMass / (width * height);
        // Example: at 640x480 the 0.004 floor is 1228.8, so 1229 foreground pixels are needed. A
        // mask where no row or column meets its cut also fails here.
        if (totalMass == 0 || top < 0 || left < 0 || bottom < top || right < left || coverage < 0.004) {
            throw new EncodeException(422, "no clear subject in that frame");
        }
        // The box is left, top, right, bottom normalized to 0..1, with right and bottom exclusive:
        // columns 64..575 of 640 give 0.1 and 0.9.
        JSONObject resp = new JSONObject()
                .put("box", new JSONArray().put(left / width).put(top / height).put((right + 1) / width)
                        .put((bottom + 1) / height))
                .put("coverage", coverage).put("backend", frame.provider)
                .put("ms", (SystemClock.elapsedRealtimeNanos() - t0) / 1E06).put("w", w).put("h", h);
        return new HttpResponse(200, resp.toString(), null, "application/json; charset=utf-8", noHeaders);
    }

    // POST /aimask/still: body = RGBA8888 pixels, query w, h, box, points, text. Answers the selected
    // subject's 8-bit alpha at the sent size.
    public final HttpResponse cutoutRgba(String query, byte[] rgba) throws OrtException, IOException {
        // A missing or non-numeric w or h becomes 0 and ends in the 400 at the bottom.
        Integer parsedW = IntParser.toIntOrNull(QueryParams.getQueryParam(query, "w"));
        int qw;
        if (parsedW != null) {
            qw = parsedW;
        } else {
            qw = 0;
        }
        Integer parsedH = IntParser.toIntOrNull(QueryParams.getQueryParam(query, "h"));
        int qh;
        if (parsedH != null) {
            qh = parsedH;
        } else {
            qh = 0;
        }
        Map noHeaders = Collections.emptyMap();
        if (qw > 0 && qh > 0) {
            String boxParam = QueryParams.getQueryParam(query, "box");
            // A blank box parameter counts as absent.
            if (StringUtils.isBlank(boxParam)) {
                boxParam = null;
            }
            double[] box;
            if (boxParam != null) {
                Iterable<String> parts = StringUtils.split(boxParam, new char[]{','}, 0, 6);
                ArrayList<Double> values = new ArrayList<>();
                for (String part : parts) {
                    // Parts that do not parse are dropped, so the size check below counts only the
                    // numbers that parsed.
                    Double value = DoubleParser.toDoubleOrNull(StringUtils.trim(part).toString());
                    if (value != null) {
                        values.add(value);
                    }
                }
                if (values.size() == 4) {
                    // normalized, ascending
                    box = new double[4];
                    // Corners may come in either order: 0.8,0.2,0.1,0.6 becomes 0.1,0.2,0.8,0.6.
                    box[0] = Math.min(values.get(0).doubleValue(), values.get(2).doubleValue());
                    box[1] = Math.min(values.get(1).doubleValue(), values.get(3).doubleValue());
                    box[2] = Math.max(values.get(0).doubleValue(), values.get(2).doubleValue());
                    box[3] = Math.max(values.get(1).doubleValue(), values.get(3).doubleValue());
                } else {
                    box = null;
                }
            } else {
                box = null;
            }
            // Each point is x,y and an optional weight that defaults to 1.
            Iterable<String> pointParts = StringUtils.split(QueryParams.getQueryParam(query, "points"), new char[]{';'}, 0, 6);
            ArrayList<double[]> points = new ArrayList<>();
            for (String point : pointParts) {
                Iterable<String> coordParts = StringUtils.split(point, new char[]{','}, 0, 6);
                ArrayList<Double> coords = new ArrayList<>();
                for (String part : coordParts) {
                    Double value = DoubleParser.toDoubleOrNull(StringUtils.trim(part).toString());
                    if (value != null) {
                        coords.add(value);
                    }
                }
                // A point with fewer than two numbers is dropped, and numbers past the third are
                // ignored. Example: 0.5,0.5;0.2,0.3,-1 gives two points with weights 1 and -1.
                if (coords.size() >= 2) {
                    double weight = coords.size() >= 3 ? coords.get(2).doubleValue() : 1.0;
                    points.add(new double[]{coords.get(0).doubleValue(), coords.get(1).doubleValue(), weight});
                }
            }
            // box may be null and points empty; the text parameter is passed on as given.
            SubjectSelection selection = new SubjectSelection(box, points, QueryParams.getQueryParam(query, "text"));
            // An empty selection is refused rather than segmented.
            if (selection.prompt().length() == 0) {
                return new HttpResponse(400,
                        Registrar.jsonOf("error", "say which subject to select: pass a box, a point, or a text prompt",
                        "toString(...)"), null, "application/json; charset=utf-8", noHeaders);
            }
            // The body must match w x h RGBA before any model work.
            long expected = (long) qw * qh * 4;
            // expected is a long, so w x h x 4 cannot overflow int: 40000 x 40000 x 4 is 6.4
            // billion. A null body is reported as 0 bytes in the error.
            if (rgba != null && rgba.length == expected) {
                long t0 = SystemClock.elapsedRealtimeNanos();
                Bitmap bmp = Bitmap.createBitmap(qw, qh, Bitmap.Config.ARGB_8888);
                // The body bytes are copied into the bitmap as they are, with no conversion.
                bmp.copyPixelsFromBuffer(ByteBuffer.wrap(rgba));
                // The model runs at most ~1536px; the mask is resampled back up to the sent size.
                double scale = Math.min(1.0, 1536.0 / Math.max(qw, qh));
                double fullW = qw;
                // Example: 3072x2048 gives scale 0.5, a 1536x1024 model input, and a ratio of 2.0
                // on both axes for maskFor.
                int dw = Math.max(2, MathKt.roundToInt(fullW * scale));
                double fullH = qh;
                int dh = Math.max(2, MathKt.roundToInt(fullH * scale));
                Bitmap small;
                if (scale < 1.0) {
                    small = Bitmap.createScaledBitmap(bmp, dw, dh, true);
                } else {
                    small = bmp;
                }
                // The full-size bitmap is freed before the model runs, leaving only the small one
                // in memory.
                if (small != bmp) {
                    bmp.recycle();
                }
                PixelFrame frame = SubjectSegmenter.INSTANCE.cutOut(this.ctx, small);
                small.recycle();
                // maskFor gets the ratios from model size to sent size, and its mask is then
                // enlarged back to qw x qh.
                byte[] alpha = resampleMask(dw, dh, qw, qh, selection.maskFor(frame, fullW / dw, fullH / dh));
                Pair[] headers = new Pair[4];
                String elapsedMs = String.format("%.1f", (SystemClock.elapsedRealtimeNanos() - t0) / 1E06);
                headers[0] = new Pair("X-Aimask-Ms", elapsedMs);
                headers[1] = new Pair("X-Aimask-Prompt", selection.prompt());
                headers[2] = new Pair("X-Aimask-HQ", "unsupported");
                headers[3] = new Pair("Cache-Control", "no-store");
                Map headerMap = HeaderMaps.of(headers);
                // The alpha goes out as raw bytes, qw x qh of them, with the timing and the
                // resolved prompt in headers and an empty text body.
                return new HttpResponse(200, "", alpha, "application/octet-stream", headerMap);
            }
            String message = "expected " + expected + " bytes of RGBA for " + qw + "x" + qh + ", got "
                    + (rgba != null ? rgba.length : 0);
            return new HttpResponse(400, Registrar.jsonOf("error", message, "toString(...)"), null,
                    "application/json; charset=utf-8", noHeaders);
        }
        return new HttpResponse(400, Registrar.jsonOf("error", "w and h are required", "toString(...)"), null,
                "application/json; charset=utf-8", noHeaders);
    }
}
