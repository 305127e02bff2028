// Stand-in for a device's pixel order in Bitmap's buffer copies. On a device an ARGB_8888 bitmap keeps each pixel as
// the bytes R, G, B, A (premultiplied); Robolectric's native graphics keep the desktop's B, G, R, A, so RGBA bytes
// copied in or out would have red and blue swapped. Everything else is Robolectric's native Bitmap.
package com.lorronia.app;

import android.graphics.Bitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNativeBitmap;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(value = Bitmap.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class StandInBitmap extends ShadowNativeBitmap {
    @RealObject Bitmap bitmap;

    /** The pixel count when the copy is one of RGBA bytes, else -1 (the copy is Robolectric's). */
    int rgbaPixels(Buffer buffer) {
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888 || !(buffer instanceof ByteBuffer)) return -1;
        int pixels = bitmap.getWidth() * bitmap.getHeight();
        if (buffer.remaining() < pixels * 4) throw new RuntimeException("Buffer not large enough for pixels");
        return pixels;
    }

    @Implementation
    protected void copyPixelsFromBuffer(Buffer src) {
        int pixels = rgbaPixels(src);
        if (pixels < 0) {
            Shadow.directlyOn(bitmap, Bitmap.class, "copyPixelsFromBuffer", ClassParameter.from(Buffer.class, src));
            return;
        }
        int[] argb = new int[pixels];
        ByteBuffer bytes = (ByteBuffer) src;
        for (int i = 0; i < argb.length; i++) {
            int r = bytes.get() & 255, g = bytes.get() & 255, b = bytes.get() & 255, a = bytes.get() & 255;
            // setPixels takes colours as they are, not premultiplied
            if (bitmap.isPremultiplied() && a != 0 && a != 255) {
                r = Math.min(255, (r * 255 + a / 2) / a);
                g = Math.min(255, (g * 255 + a / 2) / a);
                b = Math.min(255, (b * 255 + a / 2) / a);
            }
            argb[i] = a << 24 | r << 16 | g << 8 | b;
        }
        bitmap.setPixels(argb, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    @Implementation
    protected void copyPixelsToBuffer(Buffer dst) {
        int pixels = rgbaPixels(dst);
        if (pixels < 0) {
            Shadow.directlyOn(bitmap, Bitmap.class, "copyPixelsToBuffer", ClassParameter.from(Buffer.class, dst));
            return;
        }
        int[] argb = new int[pixels];
        bitmap.getPixels(argb, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int keep = bitmap.isPremultiplied() ? 0 : 255;
        for (int c : argb) {
            int a = c >>> 24, m = Math.max(a, keep);
            ((ByteBuffer) dst).put((byte) ((c >> 16 & 255) * m / 255)).put((byte) ((c >> 8 & 255) * m / 255))
                    .put((byte) ((c & 255) * m / 255)).put((byte) a);
        }
    }
}
