package app.compat;

import android.graphics.Rect;
import android.media.Image;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Converts decoded YUV 4:2:0 video frames to ARGB at a fixed output size. The visible picture is
 * turned clockwise by the quarter rotation and scaled (nearest sample) to outW x outH.
 */
public final class FrameConverter {
    public final int outW;
    public final int outH;
    public final int quarterRotation;

    public FrameConverter(int outW, int outH, int quarterRotation) {
        this.outW = outW;
        this.outH = outH;
        this.quarterRotation = quarterRotation;
    }

    /** From a decoder output Image: its three planes, inside its crop rectangle. */
    public void fillFromImage(Image image, MediaFormat format, int[] argbOut) {
        Image.Plane[] planes = image.getPlanes();
        Rect crop = image.getCropRect();
        convert(planes[0].getBuffer(), 0, planes[0].getRowStride(), planes[0].getPixelStride(),
                planes[1].getBuffer(), 0, planes[1].getRowStride(), planes[1].getPixelStride(),
                planes[2].getBuffer(), 0, planes[2].getRowStride(), planes[2].getPixelStride(),
                crop.left, crop.top, crop.width(), crop.height(), argbOut);
    }

    /**
     * From a raw decoder output buffer starting at offset. The layout comes from the format's
     * stride, slice height, color format (19 and 20 planar, otherwise semi-planar with U first)
     * and crop keys, falling back to srcW x srcH.
     */
    public void fillFromBuffer(ByteBuffer buffer, int offset, MediaFormat format, int srcW, int srcH, int[] argbOut) {
        int stride = format.containsKey("stride") ? Math.max(srcW, format.getInteger("stride")) : srcW;
        int slice = format.containsKey("slice-height") ? Math.max(srcH, format.getInteger("slice-height")) : srcH;
        int colorFormat = format.containsKey("color-format") ? format.getInteger("color-format") : 21;
        int left = 0;
        int top = 0;
        int w = srcW;
        int h = srcH;
        if (format.containsKey("crop-left") && format.containsKey("crop-right")
                && format.containsKey("crop-top") && format.containsKey("crop-bottom")) {
            left = format.getInteger("crop-left");
            top = format.getInteger("crop-top");
            w = format.getInteger("crop-right") - left + 1;
            h = format.getInteger("crop-bottom") - top + 1;
        }
        int chroma = offset + stride * slice;
        if (colorFormat == 19 || colorFormat == 20) {
            int half = stride / 2;
            convert(buffer, offset, stride, 1, buffer, chroma, half, 1, buffer, chroma + half * (slice / 2), half, 1,
                    left, top, w, h, argbOut);
        } else {
            convert(buffer, offset, stride, 1, buffer, chroma, stride, 2, buffer, chroma + 1, stride, 2,
                    left, top, w, h, argbOut);
        }
    }

    private void convert(ByteBuffer yBuf, int yBase, int yRow, int yPix,
                         ByteBuffer uBuf, int uBase, int uRow, int uPix,
                         ByteBuffer vBuf, int vBase, int vRow, int vPix,
                         int left, int top, int w, int h, int[] out) {
        boolean swap = quarterRotation == 90 || quarterRotation == 270;
        int dispW = swap ? h : w;
        int dispH = swap ? w : h;
        for (int oy = 0; oy < outH; oy++) {
            int dy = Math.min(dispH - 1, (int) ((oy + 0.5d) * dispH / outH));
            for (int ox = 0; ox < outW; ox++) {
                int dx = Math.min(dispW - 1, (int) ((ox + 0.5d) * dispW / outW));
                // Display point back to the source point it was turned from.
                int sx;
                int sy;
                if (quarterRotation == 90) {
                    sx = dy;
                    sy = h - 1 - dx;
                } else if (quarterRotation == 180) {
                    sx = w - 1 - dx;
                    sy = h - 1 - dy;
                } else if (quarterRotation == 270) {
                    sx = w - 1 - dy;
                    sy = dx;
                } else {
                    sx = dx;
                    sy = dy;
                }
                int x = left + sx;
                int y = top + sy;
                int c = (yBuf.get(yBase + y * yRow + x * yPix) & 255) - 16;
                int d = (uBuf.get(uBase + (y / 2) * uRow + (x / 2) * uPix) & 255) - 128;
                int e = (vBuf.get(vBase + (y / 2) * vRow + (x / 2) * vPix) & 255) - 128;
                // BT.601 video range to full-range RGB.
                int r = MathUtils.clamp((298 * c + 409 * e + 128) >> 8, 0, 255);
                int g = MathUtils.clamp((298 * c - 100 * d - 208 * e + 128) >> 8, 0, 255);
                int b = MathUtils.clamp((298 * c + 516 * d + 128) >> 8, 0, 255);
                out[oy * outW + ox] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
    }
}
