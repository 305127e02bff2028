package app.frames;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

/** Frame extraction scaled while decoding (API 27+). */
public abstract class FrameGrabber {
    /** The sync frame nearest timeUs, fitted into width x height with its aspect ratio kept; null when none. */
    public static final Bitmap scaledFrameAt(MediaMetadataRetriever retriever, long timeUs, int width, int height) {
        return retriever.getScaledFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, width, height);
    }
}
