package com.lorronia.app;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.IntUnaryOperator;

/** Media files as made by hand, which the device's stand-in reads: a 16-bit PCM WAV and a 4:2:0 YUV4MPEG2 clip. */
public final class MediaFiles {
    public interface Paint {
        /** the colour, 0xRRGGBB, of a pixel of a frame */
        int rgb(int frame, int x, int y);
    }

    /** A WAV of `frames` sample frames; each channel's sample i is sample(i). */
    public static File wav(File file, int rate, int channels, int frames, IntUnaryOperator sample) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(44 + frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(b.capacity() - 8).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) channels).putInt(rate).putInt(rate * channels * 2).putShort((short) (channels * 2))
                .putShort((short) 16).put("data".getBytes()).putInt(frames * channels * 2);
        for (int i = 0; i < frames; i++) for (int c = 0; c < channels; c++) b.putShort((short) sample.applyAsInt(i));
        return write(file, b.array());
    }

    /** A clip of `frames` frames of w x h (even) at `fps`, in BT.601 video range; each 2 x 2 block takes its top left's colour. */
    public static File y4m(File file, int w, int h, int fps, int frames, Paint paint) throws IOException {
        String head = "YUV4MPEG2 W" + w + " H" + h + " F" + fps + ":1 Ip A1:1 C420jpeg\n";
        int size = w * h * 3 / 2;
        ByteBuffer b = ByteBuffer.allocate(head.length() + frames * (6 + size)).put(head.getBytes());
        for (int f = 0; f < frames; f++) {
            b.put("FRAME\n".getBytes());
            byte[] yuv = new byte[size];
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
                int c = paint.rgb(f, x, y), r = c >> 16 & 255, g = c >> 8 & 255, bl = c & 255;
                yuv[y * w + x] = (byte) (16 + ((66 * r + 129 * g + 25 * bl + 128) >> 8));
                if (x % 2 == 0 && y % 2 == 0) {
                    yuv[w * h + y / 2 * (w / 2) + x / 2] = (byte) (128 + ((-38 * r - 74 * g + 112 * bl + 128) >> 8));
                    yuv[w * h * 5 / 4 + y / 2 * (w / 2) + x / 2] = (byte) (128 + ((112 * r - 94 * g - 18 * bl + 128) >> 8));
                }
            }
            b.put(yuv);
        }
        return write(file, b.array());
    }

    static File write(File file, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }
}
