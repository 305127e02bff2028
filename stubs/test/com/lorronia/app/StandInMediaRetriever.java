// Stand-in for a device's MediaMetadataRetriever (a Robolectric shadow, listed in robolectric.properties): for a WAV or
// YUV4MPEG2 file (StandInMedia) it reports the duration, the clip's size, rotation (none) and frame count, and gives the
// clip's frame at a time as a picture, at its size or fitted into the one asked. A file it cannot read is refused as
// on a device: setDataSource throws.
package com.lorronia.app;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMetadataRetriever.class)
public class StandInMediaRetriever {
    StandInMedia media;

    @Implementation
    protected void setDataSource(String path) {
        if (!new File(path).isFile()) throw new IllegalArgumentException("no file at " + path);
        try {
            media = StandInMedia.open(path);
        } catch (IOException e) {
            throw new RuntimeException("setDataSource failed: status = 0x80000000", e);
        }
    }

    @Implementation
    protected String extractMetadata(int key) {
        if (media == null) return null;
        switch (key) {
            case MediaMetadataRetriever.METADATA_KEY_DURATION:
                return String.valueOf(media.durationUs / 1000);
            case MediaMetadataRetriever.METADATA_KEY_MIMETYPE:
                return media.video ? "video/x-yuv4mpeg" : "audio/x-wav";
            case MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS:
                return "1";
            case MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO:
                return media.video ? null : "yes";
            case MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO:
                return media.video ? "yes" : null;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                return media.video ? String.valueOf(media.width) : null;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                return media.video ? String.valueOf(media.height) : null;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
                return media.video ? "0" : null;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT:
                return media.video ? String.valueOf(media.count()) : null;
            default:
                return null;
        }
    }

    /** option 0 is the frame at or before timeUs, 1 the one at or after, 2 and 3 the closest: every frame is a sync frame */
    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        try {
            return media == null || !media.video || media.count() == 0 ? null : media.picture(media.index(timeUs, option));
        } catch (IOException e) {
            return null;
        }
    }

    /** the frame fitted into dstWidth x dstHeight, its aspect kept */
    @Implementation
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight) {
        Bitmap frame = getFrameAtTime(timeUs, option);
        if (frame == null) return null;
        double scale = Math.min((double) dstWidth / frame.getWidth(), (double) dstHeight / frame.getHeight());
        int w = Math.max(1, (int) Math.round(frame.getWidth() * scale)), h = Math.max(1, (int) Math.round(frame.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(frame, w, h, true);
        if (scaled != frame) frame.recycle();
        return scaled;
    }
}
