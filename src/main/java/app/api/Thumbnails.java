/*
 * Produces thumbnail frames from video and image files and writes them as JPEGs. extractFrame
 * picks its path by file extension: images are decoded with a power-of-two sample size and their
 * EXIF rotation. Other files go through MediaMetadataRetriever, falling back to extractThumbnail
 * when no frame comes back. Methods that scale or stitch may recycle the bitmaps they are given,
 * so callers must not use an input after passing it in.
 */
package app.api;

import app.collections.CollectionUtils;
import app.collections.SetFactory;

import app.compat.MathUtils;
import app.compat.MediaFormatUtils;
import app.compat.CloseUtils;

import app.export.ExportService;

import app.frames.FrameGrabber;

import app.io.FileUtils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import com.lorronia.go.servermobile.Servermobile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;

public abstract class Thumbnails {
    /**
     * Lower-case extensions decoded as still images; any other extension is read as video.
     */
    public static final Set imageExtensions = SetFactory.of(new String[]{"png", "jpg", "jpeg", "gif", "bmp", "webp", "tif", "tiff", "heic", "heif", "avif"});

    /**
     * Returns the same bitmap when its height already matches. Otherwise the width keeps the
     * aspect ratio, is at least 2 and is rounded down to even: 1920×1080 scaled to height 90 gives
     * 160. The input is recycled when a new bitmap is made.
     */
    public static Bitmap scaleToHeight(int height, Bitmap bitmap) {
        if (bitmap.getHeight() == height) {
            return bitmap;
        }
        int width = (int) Math.round((double) height * bitmap.getWidth() / bitmap.getHeight());
        if (width < 2) {
            width = 2;
        }
        // For example, height 101 from a square frame rounds to 101 and becomes 100 here.
        int evenWidth = (width / 2) * 2;
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, evenWidth, height, true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /**
     * Throws IOException naming the file and the time to two decimals when no frame can be read;
     * the frame is recycled after saving.
     */
    public static final void saveFrame(String path, File dst, double seconds, int height) throws IOException {
        Bitmap frame = extractFrame(path, seconds, height);
        if (frame == null) {
            throw new IOException("could not read a frame of " + new File(path).getName() + " at " + String.format("%.2f", Arrays.copyOf(new Object[]{Double.valueOf(seconds)}, 1)) + "s");
        }
        saveJpeg(frame, dst);
        frame.recycle();
    }

    // Draws the frames side by side, each centred in a cell as wide as the widest frame
    public static void stitchFrames(ArrayList frames, File file, int height) {
        try {
            Iterator it = frames.iterator();
            // An empty list throws NoSuchElementException, and the finally block still runs over
            // the empty list.
            if (!it.hasNext()) {
                throw new NoSuchElementException();
            }
            Bitmap bitmap = (Bitmap) it.next();
            int width = bitmap.getWidth();
            while (it.hasNext()) {
                Bitmap other = (Bitmap) it.next();
                int otherWidth = other.getWidth();
                if (width < otherWidth) {
                    width = otherWidth;
                }
            }
            // The strip is height pixels tall, and frames are drawn from y 0 with no vertical
            // scaling.
            Bitmap strip = Bitmap.createBitmap(frames.size() * width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(strip);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            Iterator it2 = frames.iterator();
            int index = 0;
            while (it2.hasNext()) {
                Bitmap frame = (Bitmap) it2.next();
                // With widths 160 and 120 the cell is 160 and the strip 320 wide, and the second
                // frame is drawn at 160 + (160 − 120) / 2 = 180.
                canvas.drawBitmap(frame, (index * width) + ((width - frame.getWidth()) / 2), 0.0f, paint);
                index++;
            }
            saveJpeg(strip, file);
            strip.recycle();
        } finally {
            // All input frames are recycled, on failure too, so the caller must not reuse them.
            Iterator it3 = CollectionUtils.toList(frames).iterator();
            while (it3.hasNext()) {
                ((Bitmap) it3.next()).recycle();
            }
        }
    }

    public static Bitmap extractFrame(String path, double seconds, int height) {
        // The height is kept between 8 and 2160 pixels.
        int targetHeight = MathUtils.clampInt(height, 8, 2160);
        String lowerCase = FileUtils.extension(new File(path)).toLowerCase(Locale.ROOT);
        if (!imageExtensions.contains(lowerCase)) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            Bitmap frame = null;
            try {
                retriever.setDataSource(path);
                // Negative times are read as 0, and the change also carries into the
                // extractThumbnail fallback.
                if (seconds < 0.0d) {
                    seconds = 0.0d;
                }
                long timeUs = (long) (seconds * 1000000);
                if (Build.VERSION.SDK_INT >= 27) {
                    // From API 27 the retriever scales while extracting, to the even width
                    // frameWidth computes for the height; that frame is returned without further
                    // scaling.
                    frame = FrameGrabber.scaledFrameAt(retriever, timeUs, frameWidth(retriever, targetHeight), targetHeight);
                } else {
                    // Older APIs take the nearest sync frame, which may not be at the exact time,
                    // and scale it afterwards.
                    Bitmap frameAtTime = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    if (frameAtTime != null) {
                        frame = scaleToHeight(targetHeight, frameAtTime);
                    }
                }
            } catch (Exception e) {
            } finally {
                try {
                    retriever.release();
                } catch (Throwable e) {
                }
            }
            // Any failure inside the try leaves frame null, and a null frame falls back to
            // extractThumbnail.
            if (frame != null) {
                return frame;
            }
            return extractThumbnail(path, seconds, targetHeight);
        }
        // Read only the bounds first to pick a power-of-two sample size
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options sampled = new BitmapFactory.Options();
        int sampleSize = 1;
        // Picks the largest power of two that still leaves the decoded height at or above the
        // target. A 3000-pixel-tall image for a 360 target stops at 8 (375 pixels), since 16 would
        // give 187.
        while (options.outHeight / (sampleSize * 2) >= targetHeight) {
            sampleSize *= 2;
        }
        sampled.inSampleSize = sampleSize;
        Bitmap decoded = BitmapFactory.decodeFile(path, sampled);
        if (decoded == null) {
            return null;
        }
        // Turns the picture as its EXIF data says; the sample size was chosen from the unrotated
        // height.
        int rotation = MediaProbe.exifRotation(new File(path));
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            Bitmap rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
            if (rotated != decoded) {
                decoded.recycle();
            }
            decoded = rotated;
        }
        return scaleToHeight(targetHeight, decoded);
    }

    /**
     * Returns null on every failure: no ExportService instance, ensureMounted false, no bytes or
     * empty bytes, undecodable bytes, or any throwable.
     */
    public static Bitmap extractThumbnail(String path, double seconds, int height) {
        try {
            ExportService exportService = ExportService.instance;
            if (exportService != null && exportService.ensureMounted()) {
                // Negative times are sent as 0.
                byte[] bytes = Servermobile.thumbnail(path, Math.max(0.0d, seconds), height);
                if (bytes != null) {
                    if (!(bytes.length == 0)) {
                        Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        if (decoded != null) {
                            return scaleToHeight(height, decoded);
                        }
                    }
                }
            }
        } catch (Throwable e) {
        }
        return null;
    }

    // Even frame width for the given height, from the video's size and rotation
    public static int frameWidth(MediaMetadataRetriever retriever, int height) {
        Integer widthValue = MediaFormatUtils.readInt(retriever, 18);
        int width = widthValue != null ? widthValue.intValue() : 0;
        Integer heightValue = MediaFormatUtils.readInt(retriever, 19);
        int videoHeight = heightValue != null ? heightValue.intValue() : 0;
        Integer rotationValue = MediaFormatUtils.readInt(retriever, 24);
        int rotation = rotationValue != null ? rotationValue.intValue() : 0;
        // A rotation of 90 or 270 swaps width and height so the width matches the frame as shown:
        // 1920×1080 rotated 90 becomes 1080×1920.
        if (rotation == 90 || rotation == 270) {
            int swap = videoHeight;
            videoHeight = width;
            width = swap;
        }
        int half;
        if (width > 0 && videoHeight > 0) {
            // With that rotated video and height 360: 360 × 1080 / 1920 = 202.5 rounds to 203,
            // halves to 101 and gives 202.
            int scaled = (int) Math.round((double) height * width / videoHeight);
            half = (scaled < 2 ? 2 : scaled) / 2;
        } else {
            // An unknown size is taken as 16:9: height 360 gives 640.
            half = height * 16 / 9 / 2;
        }
        return half * 2;
    }

    public static void saveJpeg(Bitmap bitmap, File file) {
        try {
            File parentFile = file.getParentFile();
            if (parentFile != null) {
                parentFile.mkdirs();
            }
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            try {
                // JPEG at quality 88.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 88, fileOutputStream);
            } catch (Throwable th) {
                try {
                    throw th;
                } finally {
                    // The stream is closed on failure as well as on success.
                    CloseUtils.closeFinally(fileOutputStream, th);
                }
            }
            CloseUtils.closeFinally(fileOutputStream, null);
        } catch (Throwable th2) {
            // Any failure, a checked IOException included, leaves as the original throwable
            // without a throws clause.
            throw rethrow(th2);
        }
    }

    /**
     * Uses a retriever the caller opened and does not release it.
     */
    public static Bitmap retrieveFrame(MediaMetadataRetriever retriever, double seconds, int height) {
        int targetHeight = MathUtils.clampInt(height, 8, 2160);
        long timeUs = (long) (seconds * 1000000);
        Bitmap frame = null;
        try {
            if (Build.VERSION.SDK_INT >= 27) {
                frame = FrameGrabber.scaledFrameAt(retriever, timeUs, targetHeight * 4, targetHeight);
            } else {
                frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            }
        } catch (Exception e) {
        }
        // A failed or empty retrieval gives null.
        if (frame == null) {
            return null;
        }
        if (frame.getHeight() == targetHeight) {
            return frame;
        }
        // Width comes from truncating division rather than rounding, computed in long so the
        // product cannot overflow. The low bit is cleared to make it even, with a minimum of 2: a
        // 1920×1080 frame scaled to 360 gives 640.
        int scaledWidth = Math.max(2, (int) ((long) frame.getWidth() * targetHeight / Math.max(1, frame.getHeight())) & ~1);
        Bitmap scaled = Bitmap.createScaledBitmap(frame, scaledWidth, targetHeight, true);
        if (scaled != frame) {
            frame.recycle();
        }
        return scaled;
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable propagates unchanged; the RuntimeException
        // return type lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
