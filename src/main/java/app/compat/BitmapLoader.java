package app.compat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import androidx.exifinterface.media.ExifInterface;
import androidx.media3.common.ParserException;

/**
 * Decodes bitmaps in 4 steps
 * <p>
 *     1. deciding how much we should shrink a bitmap when scaling it
 *     2. actually scaling the image
 *     3. determining how many degrees we should rotate it to account for EXIF info
 *     4. actually rotating the bitmap
 *     </p>
 */
public abstract class BitmapLoader {

    /**
     * Decodes the first [maxImageSize] bytes of [data]. Unless [actualImageSize] is -1,
     * [inSampleSize] doubles until the larger side fits within it. The result is rotated
     * according to the EXIF orientation.
     */
    public static Bitmap decodeSampled(byte[] data, int maxImageSize, BitmapFactory.Options opts, int actualImageSize) throws IOException {
        int maxZoom;

        // -1 skips the bounds pass; decoding then uses opts as given, or defaults when null.
        if (actualImageSize != -1) {
            if (opts == null) opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            // Bounds only: fills outWidth and outHeight without allocating pixels.
            BitmapFactory.decodeByteArray(data, 0, maxImageSize, opts);
            int max = Math.max(opts.outWidth, opts.outHeight);
            opts.inJustDecodeBounds = false;
            // Reset so reused options do not carry an earlier sample size into the loop.
            opts.inSampleSize = 1;

            // Halves until the larger side fits. Example: 4000 px with a limit of 1000 gives
            // inSampleSize 4, from 4000 to 2000 to 1000.
            while (max > actualImageSize) {
                opts.inSampleSize *= 2;
                max /= 2;
            }
        }

        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, maxImageSize, opts);

        if (opts != null) {
            // Restored so the caller's options hold no sample size afterwards.
            opts.inSampleSize = 1;
        }
        if (bitmap == null) {
            throw ParserException.createForMalformedContainer("Could not decode image data", new IllegalStateException());
        }

        ExifInterface exifReader;
        // EXIF is read from the whole array, not only the first maxImageSize bytes.
        ByteArrayInputStream dataStream = new ByteArrayInputStream(data);
        try {
            exifReader = new ExifInterface(dataStream);
        } finally {
            dataStream.close();
        }

        String orientationTag = exifReader.getAttribute("Orientation");

        int orientation = 1;
        if (orientationTag != null) {
            try {
                // An unparsable orientation stays 1, meaning no rotation.
                orientation = Integer.parseInt(orientationTag);
            } catch (NumberFormatException e) {
                // Ignore.
            }
        }
        // Maps the EXIF orientation to clockwise degrees; mirrored values share the angle of their
        // pair.
        switch (orientation) {
            case 3:
            case 4:
                maxZoom = 180;
                break;
            case 5:
            case 8:
                maxZoom = 270;
                break;
            case 6:
            case 7:
                maxZoom = 90;
                break;
            default:
                maxZoom = 0;
                break;
        }

        if (maxZoom != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(maxZoom);
            // Rotation creates a new bitmap; angle 0 returns the decoded one unchanged.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        }

        return bitmap;
    }
}
