// Stand-in for what a device's media framework reads out of a file, for the two kinds made here by hand: a PCM WAV
// (16-bit, any rate, mono or stereo) is one audio track ("audio/raw", runs of 1024 sample frames), a YUV4MPEG2 clip
// (.y4m, 4:2:0, even sizes) one video track ("video/raw", one frame a sample, timed by the clip's frame rate). Any
// other file is refused, as a device refuses what it cannot read. StandInMediaExtractor and StandInMediaRetriever read
// through it, and the decoders it gives Robolectric's MediaCodec hand back the PCM and the planar YUV 4:2:0 frames.
package com.lorronia.app;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.shadows.ShadowMediaCodec;

public final class StandInMedia {
    public final File file;
    public final boolean video;
    public final int rate, channels, width, height;
    /** frames a second of a clip: its F parameter's numerator over its denominator */
    public final double fps;
    public final long durationUs;
    /** each sample's place in the file, size and time */
    final long[] offsets;
    final int[] sizes;
    final long[] timesUs;

    StandInMedia(File file, boolean video, int rate, int channels, int width, int height, double fps, long durationUs,
                 long[] offsets, int[] sizes, long[] timesUs) {
        this.file = file;
        this.video = video;
        this.rate = rate;
        this.channels = channels;
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.durationUs = durationUs;
        this.offsets = offsets;
        this.sizes = sizes;
        this.timesUs = timesUs;
    }

    /** The file's one track, or IOException when it is neither a PCM WAV nor a 4:2:0 YUV4MPEG2 clip. */
    public static StandInMedia open(String path) throws IOException {
        File file = new File(path);
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] head = new byte[12];
            int n = in.read(head);
            String magic = new String(head, 0, Math.max(0, n), StandardCharsets.ISO_8859_1);
            if (magic.startsWith("RIFF") && magic.endsWith("WAVE")) return wav(file, in);
            if (magic.startsWith("YUV4MPEG2 ")) return y4m(file, in);
        } catch (RuntimeException e) {
            throw new IOException(file.getName() + ": " + e, e);
        }
        throw new IOException(file.getName() + " is neither a WAV nor a YUV4MPEG2 file");
    }

    static StandInMedia wav(File file, RandomAccessFile in) throws IOException {
        int format = 0, channels = 0, rate = 0, bits = 0;
        long data = -1, size = 0;
        byte[] chunk = new byte[24];
        while (data < 0 && in.getFilePointer() + 8 <= in.length()) {
            in.readFully(chunk, 0, 8);
            ByteBuffer b = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN);
            String id = new String(chunk, 0, 4, StandardCharsets.ISO_8859_1);
            long length = b.getInt(4) & 0xffffffffL, next = in.getFilePointer() + length + (length & 1);
            if (id.equals("fmt ") && length >= 16) {
                in.readFully(chunk, 8, 16);
                format = b.getShort(8) & 0xffff;
                channels = b.getShort(10);
                rate = b.getInt(12);
                bits = b.getShort(22);
            } else if (id.equals("data")) {
                data = in.getFilePointer();
                size = Math.min(length, in.length() - data);
            }
            in.seek(next);
        }
        // 1 is PCM, 0xfffe PCM described by an extensible format chunk
        if ((format != 1 && format != 0xfffe) || bits != 16 || channels < 1 || channels > 2 || rate <= 0 || data < 0) {
            throw new IOException(file.getName() + " is not a 16-bit PCM WAV of one or two channels");
        }
        int frame = 2 * channels, count = (int) ((size / frame + 1023) / 1024);
        long[] offsets = new long[count], times = new long[count];
        int[] sizes = new int[count];
        for (int i = 0; i < count; i++) {
            offsets[i] = data + i * 1024L * frame;
            sizes[i] = (int) Math.min(1024L * frame, size / frame * frame - i * 1024L * frame);
            times[i] = i * 1024L * 1_000_000L / rate;
        }
        return new StandInMedia(file, false, rate, channels, 0, 0, 0, size / frame * 1_000_000L / rate, offsets, sizes, times);
    }

    static StandInMedia y4m(File file, RandomAccessFile in) throws IOException {
        in.seek(0);
        int width = 0, height = 0;
        long num = 0, den = 1;
        for (String p : line(in).split(" ")) {
            if (p.isEmpty()) continue;
            char key = p.charAt(0);
            String value = p.substring(1);
            if (key == 'W') width = Integer.parseInt(value);
            if (key == 'H') height = Integer.parseInt(value);
            if (key == 'F') {
                num = Long.parseLong(value.split(":")[0]);
                den = Long.parseLong(value.split(":")[1]);
            }
            if (key == 'C' && !value.startsWith("420")) throw new IOException(file.getName() + " is not 4:2:0");
        }
        if (width <= 0 || height <= 0 || width % 2 != 0 || height % 2 != 0 || num <= 0 || den <= 0) {
            throw new IOException(file.getName() + " has no even size or no frame rate");
        }
        int frame = width * height * 3 / 2;
        long[] offsets = new long[16];
        int count = 0;
        while (in.getFilePointer() < in.length()) {
            if (!line(in).startsWith("FRAME")) throw new IOException(file.getName() + ": a frame without its FRAME header");
            if (in.getFilePointer() + frame > in.length()) break;
            if (count == offsets.length) offsets = Arrays.copyOf(offsets, count * 2);
            offsets[count++] = in.getFilePointer();
            in.seek(in.getFilePointer() + frame);
        }
        int[] sizes = new int[count];
        long[] times = new long[count];
        Arrays.fill(sizes, frame);
        for (int i = 0; i < count; i++) times[i] = i * 1_000_000L * den / num;
        return new StandInMedia(file, true, 0, 0, width, height, (double) num / den, count * 1_000_000L * den / num,
                Arrays.copyOf(offsets, count), sizes, times);
    }

    static String line(RandomAccessFile in) throws IOException {
        StringBuilder s = new StringBuilder();
        for (int c; (c = in.read()) >= 0 && c != '\n'; ) s.append((char) c);
        return s.toString();
    }

    /** The track as the device's extractor describes it. */
    public MediaFormat format() {
        MediaFormat f;
        if (video) {
            f = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_RAW, width, height);
            if (fps == Math.rint(fps)) f.setInteger(MediaFormat.KEY_FRAME_RATE, (int) fps);
            else f.setFloat(MediaFormat.KEY_FRAME_RATE, (float) fps);
        } else {
            f = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate, channels);
            f.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
        }
        f.setLong(MediaFormat.KEY_DURATION, durationUs);
        f.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, sizes.length == 0 ? 0 : sizes[0]);
        return f;
    }

    public int count() {
        return offsets.length;
    }

    public byte[] sample(int index) throws IOException {
        byte[] bytes = new byte[sizes[index]];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(offsets[index]);
            in.readFully(bytes);
        }
        return bytes;
    }

    /** The sample a seek lands on: mode 0 the one at or before timeUs, 1 the one at or after, else the closest. */
    public int index(long timeUs, int mode) {
        int at = Arrays.binarySearch(timesUs, timeUs);
        if (at >= 0 || count() == 0) return Math.max(0, at);
        int before = Math.max(0, -at - 2), after = Math.min(count() - 1, -at - 1);
        if (mode == 0 || mode == 1) return mode == 0 ? before : after;
        return timeUs - timesUs[before] <= timesUs[after] - timeUs ? before : after;
    }

    /** A clip's frame as a picture: its planar YUV (BT.601, video range) turned to RGB. */
    public Bitmap picture(int index) throws IOException {
        byte[] yuv = sample(index);
        int[] argb = new int[width * height];
        int u = width * height, v = u + u / 4;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = (yuv[y * width + x] & 255) - 16, chroma = y / 2 * (width / 2) + x / 2;
                int d = (yuv[u + chroma] & 255) - 128, e = (yuv[v + chroma] & 255) - 128;
                int r = clamp((298 * c + 409 * e + 128) >> 8), g = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
                argb[y * width + x] = 0xff000000 | r << 16 | g << 8 | clamp((298 * c + 516 * d + 128) >> 8);
            }
        }
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.setPixels(argb, 0, width, 0, 0, width, height);
        return picture;
    }

    static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    static final Map<String, Integer> decoderSizes = new HashMap<>();

    /**
     * The device's decoder of this track, given to Robolectric's MediaCodec before the app asks for it. Its buffers
     * hold the largest sample opened so far. It hands back what the track holds, 16-bit PCM or a frame in planar
     * YUV 4:2:0 (COLOR_FormatYUV420Planar, a row a width), and says so in its output format.
     */
    static synchronized void installDecoder(StandInMedia media) {
        String mime = media.video ? MediaFormat.MIMETYPE_VIDEO_RAW : MediaFormat.MIMETYPE_AUDIO_RAW;
        int size = Math.max(decoderSizes.getOrDefault(mime, 0), media.sizes.length == 0 ? 0 : media.sizes[0]);
        decoderSizes.put(mime, size);
        ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(size, size, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
            }

            @Override
            public void onConfigured(MediaFormat output, Surface surface, MediaCrypto crypto, int flags) {
                if (!output.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                    output.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
                    return;
                }
                output.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
                output.setInteger(MediaFormat.KEY_STRIDE, output.getInteger(MediaFormat.KEY_WIDTH));
                output.setInteger(MediaFormat.KEY_SLICE_HEIGHT, output.getInteger(MediaFormat.KEY_HEIGHT));
            }
        }));
    }
}
