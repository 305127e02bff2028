// Stand-in for the device's MediaRecorder (its encoders and muxer), a Robolectric shadow listed in
// robolectric.properties: a take records what it was set up for, for as long as it ran (from start to stop, by the
// device's clock), into the file it was given: the microphone alone (StandInDevices' samples at the set rate and
// channels) as a 16-bit PCM WAV; a picture source (the camera or the screen, through the recorder's surface) as a
// YUV4MPEG2 4:2:0 clip of the set size and frame rate, its picture a gradient that moves a little each frame (such a
// clip carries no sound). The formats and codecs it is told (MPEG-4, AAC, H.264) are not made. getMaxAmplitude is the
// microphone's peak since the last call. As on a device, prepare makes the file empty, and a stop with nothing taken
// yet fails and leaves it so.
package com.lorronia.app;

import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class StandInRecorder extends ShadowMediaRecorder {
    boolean audio, video;
    /** the device's clock at start, in ms, and the microphone's samples measured by getMaxAmplitude so far */
    long started, measured;

    @Implementation
    @Override protected void setAudioSource(int source) {
        super.setAudioSource(source);
        audio = true;
    }

    @Implementation
    @Override protected void setVideoSource(int source) {
        super.setVideoSource(source);
        video = true;
    }

    @Implementation
    @Override protected void prepare() {
        try {
            new FileOutputStream(getOutputPath()).close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        super.prepare();
    }

    @Implementation
    @Override protected void start() {
        super.start();
        started = SystemClock.elapsedRealtime();
        measured = 0;
    }

    int rate() {
        return getAudioSamplingRate() > 0 ? getAudioSamplingRate() : 8000;
    }

    /** The microphone's samples heard since start. */
    long heard() {
        return (SystemClock.elapsedRealtime() - started) * rate() / 1000;
    }

    @Implementation
    protected int getMaxAmplitude() {
        if (getState() != STATE_RECORDING) throw new IllegalStateException("not recording");
        int peak = 0;
        long end = audio ? heard() : measured;
        // a peak heard in the last second is the peak since the last call, the tone being steady
        for (measured = Math.max(measured, end - rate()); measured < end; measured++) peak = Math.max(peak, Math.abs(StandInDevices.sample(measured, rate())));
        return peak;
    }

    @Implementation
    @Override protected void stop() {
        if (getState() != STATE_RECORDING) throw new IllegalStateException("not recording");
        long ms = SystemClock.elapsedRealtime() - started;
        super.stop();
        int fps = getVideoFrameRate() > 0 ? getVideoFrameRate() : 30;
        long count = video ? ms * fps / 1000 : heard();
        if (count == 0) throw new RuntimeException("stop failed: nothing was taken yet");
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(getOutputPath()), 1 << 16)) {
            if (video) clip(out, getVideoWidth() > 0 ? getVideoWidth() : 176, getVideoHeight() > 0 ? getVideoHeight() : 144, fps, count);
            else wav(out, count);
        } catch (IOException e) {
            throw new RuntimeException("stop failed", e);
        }
    }

    void wav(OutputStream out, long samples) throws IOException {
        int channels = getAudioChannels() > 0 ? getAudioChannels() : 1, size = (int) (samples * channels * 2);
        ByteBuffer b = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + size).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) channels).putInt(rate()).putInt(rate() * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(size);
        for (long n = 0; n < samples; n++) {
            for (int c = 0; c < channels; c++) b.putShort(StandInDevices.sample(n, rate()));
        }
        out.write(b.array());
    }

    static void clip(OutputStream out, int width, int height, int fps, long frames) throws IOException {
        out.write(("YUV4MPEG2 W" + width + " H" + height + " F" + fps + ":1 Ip A1:1 C420jpeg\n").getBytes(StandardCharsets.US_ASCII));
        byte[] luma = new byte[width * height], chroma = new byte[width * height / 2];
        Arrays.fill(chroma, (byte) 128);
        for (long f = 0; f < frames; f++) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) luma[y * width + x] = (byte) (x + y + 4 * f);
            }
            out.write("FRAME\n".getBytes(StandardCharsets.US_ASCII));
            out.write(luma);
            out.write(chroma);
        }
    }
}
