/*
 * Draws an audio file's amplitude envelope as a PNG, and scores codecs by how far their supported
 * size is from the requested one. invoke runs in three stages: it picks the first audio track and
 * sizes the time windows from its format, then pumps the extractor through a MediaCodec decoder
 * while downmixing each frame into per-column minimum and maximum arrays, and finally draws one
 * vertical line per filled column and writes the bitmap to the given file. The path, width and
 * height fixed at construction drive both methods.
 */
package waveform;

import app.functions.ActivityCallback;
import app.compat.MathUtils;
import app.compat.MediaFormatUtils;
import app.compat.WaveformAccumulator;
import kotlin.Unit;
import app.regex.StringUtils2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Draws a simple waveform image for an audio file. Each column of the target
 * bitmap spans the lowest to the highest amplitude of one time window,
 * computed by decoding the whole file over {@link MediaExtractor}.
 */
public final class WaveformRenderer implements CodecRanker, ActivityCallback {
    /**
     * Source audio read by the extractor; the PNG destination arrives separately as invoke's
     * argument.
     */
    public final String path;
    public final int width;
    public final int height;

    public WaveformRenderer(String path, int width, int height) {
        this.path = path;
        this.width = width;
        this.height = height;
    }

    @Override
    public int areaDifference(MediaCodecInfo codec) {
        // A null size means the helper found no supported size for this codec.
        Size size = CodecSizes.supportedSize(codec, path, width, height);
        if (size == null) {
            return Integer.MAX_VALUE;
        }
        // Absolute gap in pixel count, e.g. requested 1920x1080 (2073600) against supported
        // 1280x720 (921600) gives 1152000; the null case above returns the largest possible int
        // instead.
        return Math.abs(width * height - size.getWidth() * size.getHeight());
    }

    @Override
    public Object invoke(Object value) throws IOException {
        File file = (File) value;
        // The adjusted values become the bitmap's width and height, so the output may differ from
        // the requested size.
        int columns = MathUtils.clamp(width, 16, 8192);
        int rows = MathUtils.clamp(height, 8, 1024);

        float[] minimums = new float[columns];
        float[] maximums = new float[columns];
        // Marks columns that received at least one sample, so the drawing pass can tell silence
        // from no data.
        boolean[] hasSample = new boolean[columns];

        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        try {
            extractor.setDataSource(path);

            int audioTrack = -1;
            MediaFormat format = null;
            int trackCount = extractor.getTrackCount();
            // Takes the first track whose MIME type starts with "audio/"; later audio tracks are
            // ignored.
            for (int i = 0; i < trackCount; i++) {
                MediaFormat candidate = extractor.getTrackFormat(i);
                String mime = MediaFormatUtils.mimeType(candidate);
                if (mime != null && StringUtils2.startsWith(mime, "audio/")) {
                    audioTrack = i;
                    format = candidate;
                    break;
                }
            }
            if (format == null) {
                throw new IOException(new File(path).getName() + " has no audio track to draw");
            }

            extractor.selectTrack(audioTrack);

            Integer reportedChannels = MediaFormatUtils.getInteger(format, MediaFormat.KEY_CHANNEL_COUNT);
            // Missing format keys fall back to mono, 48000 Hz and a zero duration.
            int channels = reportedChannels != null ? reportedChannels : 1;
            Integer reportedRate = MediaFormatUtils.getInteger(format, MediaFormat.KEY_SAMPLE_RATE);
            int sampleRate = reportedRate != null ? reportedRate : 48000;
            Long reportedDuration = MediaFormatUtils.durationUs(format);
            long durationUs = reportedDuration != null ? reportedDuration : 0L;

            // Spread the whole file across the columns; at least one sample
            // per column so short clips don't divide to zero.
            long totalSamples = (long) (durationUs / 1_000_000.0 * sampleRate);
            if (totalSamples < 1L) {
                totalSamples = 1L;
            }
            // Ceiling division so columns times samplesPerColumn covers every sample, e.g. 441000
            // samples over 1000 columns gives (441000 + 999) / 1000 = 441.
            long samplesPerColumn = (totalSamples + columns - 1) / columns;
            if (samplesPerColumn < 1L) {
                samplesPerColumn = 1L;
            }

            decoder = MediaCodec.createDecoderByType(MediaFormatUtils.mimeType(format));
            // Asks for 16-bit PCM, but the decoder may still deliver float, which the
            // format-change branch below detects.
            format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
            decoder.configure(format, null, null, 0);
            decoder.start();

            long sampleIndex = 0L;
            boolean inputDone = false;
            boolean sawOutputEos = false;
            // Counts loop passes with neither input accepted nor output produced; either kind of
            // progress resets it.
            int deadCycles = 0;
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // Until the decoder reports its output format, samples are read as 16-bit shorts.
            boolean floatOutput = false;

            while (!sawOutputEos) {
                if (!inputDone) {
                    // Waits up to 10 ms (the timeout is in microseconds) for a free input buffer.
                    int inputIndex = decoder.dequeueInputBuffer(10_000L);
                    if (inputIndex >= 0) {
                        ByteBuffer inputBuffer = decoder.getInputBuffer(inputIndex);
                        int size = extractor.readSampleData(inputBuffer, 0);
                        // A negative size means the extractor is out of data, so an empty buffer
                        // carrying the end-of-stream flag is queued once and input stops.
                        if (size < 0) {
                            decoder.queueInputBuffer(
                                    inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(
                                    inputIndex, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                        deadCycles = 0;
                    }
                }

                int outputIndex = decoder.dequeueOutputBuffer(bufferInfo, 10_000L);
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outputFormat = decoder.getOutputFormat();
                    // The decoder can report a different channel count than
                    // the container does; believe it, or the downmix below
                    // divides by the wrong number.
                    Integer reported = MediaFormatUtils.getInteger(outputFormat, MediaFormat.KEY_CHANNEL_COUNT);
                    if (reported != null) {
                        channels = reported;
                    }
                    Integer encoding = MediaFormatUtils.getInteger(outputFormat, MediaFormat.KEY_PCM_ENCODING);
                    // A missing encoding key counts as 16-bit.
                    floatOutput = (encoding != null ? encoding : AudioFormat.ENCODING_PCM_16BIT)
                            == AudioFormat.ENCODING_PCM_FLOAT;
                } else if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    deadCycles++;
                    // ~6 seconds of silence from a decoder means it died,
                    // not that the audio was slow.
                    if (deadCycles > 600) {
                        throw new IOException("the audio decoder stopped responding");
                    }
                } else if (outputIndex >= 0) {
                    deadCycles = 0;
                    if (bufferInfo.size > 0) {
                        ByteBuffer outputBuffer = decoder.getOutputBuffer(outputIndex);
                        // Narrows the buffer to the bytes the decoder filled, so the typed views
                        // below start and end on valid data.
                        outputBuffer.position(bufferInfo.offset);
                        outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                        ByteBuffer samples = outputBuffer.order(ByteOrder.nativeOrder());
                        // Guards the averaging against a reported channel count of zero.
                        int frameChannels = Math.max(channels, 1);

                        if (floatOutput) {
                            FloatBuffer floats = samples.asFloatBuffer();
                            // Reads whole frames only; a trailing partial frame is dropped.
                            while (floats.remaining() >= frameChannels) {
                                float mix = 0f;
                                for (int c = 0; c < frameChannels; c++) {
                                    mix += floats.get();
                                }
                                WaveformAccumulator.accumulate(
                                        mix / frameChannels, sampleIndex, samplesPerColumn,
                                        minimums, maximums, hasSample, columns);
                                // Counts frames rather than per-channel samples, matching the
                                // frame-based totalSamples used to size the columns.
                                sampleIndex++;
                            }
                        } else {
                            ShortBuffer shorts = samples.asShortBuffer();
                            while (shorts.remaining() >= frameChannels) {
                                float mix = 0f;
                                for (int c = 0; c < frameChannels; c++) {
                                    // Scales 16-bit values into [-1, 1); e.g. stereo 16384 and
                                    // -16384 gives 0.5 + -0.5, which averages to 0.
                                    mix += shorts.get() / 32768f;
                                }
                                WaveformAccumulator.accumulate(
                                        mix / frameChannels, sampleIndex, samplesPerColumn,
                                        minimums, maximums, hasSample, columns);
                                sampleIndex++;
                            }
                        }
                    }
                    // The buffer is handed back after reading and not rendered anywhere; the
                    // end-of-stream flag is checked afterwards, so a final buffer that carries
                    // both data and the flag still counts.
                    decoder.releaseOutputBuffer(outputIndex, false);
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        sawOutputEos = true;
                    }
                }
            }

            // An empty decode is reported as an error rather than producing a blank image.
            if (sampleIndex == 0L) {
                throw new IOException(new File(path).getName() + " decoded to no audio at all");
            }
        } finally {
            // Each release sits in its own try so that one failure can't skip the rest or hide the
            // exception already propagating; the decoder is still null if setup failed before it
            // was created.
            if (decoder != null) {
                try {
                    decoder.stop();
                } catch (Throwable ignored) {
                }
                try {
                    decoder.release();
                } catch (Throwable ignored) {
                }
            }
            try {
                extractor.release();
            } catch (Throwable ignored) {
            }
        }

        // Rasterise. Columns with no sample stay blank rather than drawing a
        // fake line through the whole image.
        Bitmap bitmap = Bitmap.createBitmap(columns, rows, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(0xFFFF7A00);
        paint.setStrokeWidth(1f);
        paint.setAntiAlias(false);
        // Vertical centre, e.g. 100 rows gives 49.5, so an amplitude of 1 maps to row 0 and -1
        // maps to row 99.
        float mid = (rows - 1) / 2f;

        for (int column = 0; column < columns; column++) {
            if (!hasSample[column]) {
                continue;
            }

            float top = mid - maximums[column] * mid;
            float bottom = mid - minimums[column] * mid;
            // Minimum bar height so quiet-but-present audio is still visible.
            if (bottom - top < 1f) {
                // A bar that would be under one pixel is drawn as a one-pixel bar at the centre
                // line, wherever the real amplitude sat.
                top = mid - 0.5f;
                bottom = mid + 0.5f;
            }
            // The half-pixel offset centres the line on the column's pixel, so with anti-aliasing
            // off it fills exactly one column.
            float x = column + 0.5f;
            canvas.drawLine(x, top, x, bottom, paint);
        }

        File parent = file.getParentFile();
        if (parent != null) {
            // The mkdirs result is ignored; if the directory still doesn't exist, the
            // FileOutputStream below throws.
            parent.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        bitmap.recycle();
        // The callback returns Kotlin's Unit, as a function with no meaningful result does.
        return Unit.INSTANCE;
    }
}
