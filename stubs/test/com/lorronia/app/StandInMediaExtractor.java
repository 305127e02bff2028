// Stand-in for a device's MediaExtractor (a Robolectric shadow, listed in robolectric.properties): it reads the one
// track of a WAV or YUV4MPEG2 file (StandInMedia), sample by sample with their times, and has the device's decoder of
// that track ready. A file it cannot read is refused as on a device: setDataSource throws.
package com.lorronia.app;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaExtractor.class)
public class StandInMediaExtractor {
    StandInMedia media;
    boolean selected;
    int sample;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        try {
            media = StandInMedia.open(path);
        } catch (IOException e) {
            throw new IOException("Failed to instantiate extractor.", e);
        }
        StandInMedia.installDecoder(media);
    }

    @Implementation
    protected int getTrackCount() {
        return media == null ? 0 : 1;
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        if (media == null || index != 0) throw new IllegalArgumentException("no track " + index);
        return media.format();
    }

    @Implementation
    protected void selectTrack(int index) {
        getTrackFormat(index);
        selected = true;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        byte[] data;
        try {
            if (!selected || sample >= media.count()) return -1;
            data = media.sample(sample);
        } catch (IOException e) {
            return -1;
        }
        buffer.clear();
        buffer.position(offset);
        buffer.put(data);
        buffer.limit(offset + data.length);
        buffer.position(offset);
        return data.length;
    }

    @Implementation
    protected long getSampleTime() {
        return !selected || sample >= media.count() ? -1 : media.timesUs[sample];
    }

    @Implementation
    protected boolean advance() {
        if (!selected || sample >= media.count()) return false;
        return ++sample < media.count();
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        if (selected) sample = media.index(timeUs, mode);
    }
}
