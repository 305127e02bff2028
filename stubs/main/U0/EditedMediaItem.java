package U0;

import androidx.media3.common.MediaItem;

/**
 * media3-transformer's EditedMediaItem (not served): a media item with the edits applied to it on
 * export.
 */
public final class EditedMediaItem {
    public final MediaItem mediaItem;
    public final boolean removeAudio;
    public final boolean removeVideo;
    public final long durationUs;
    public final int frameRate;
    public final Object effects;

    public EditedMediaItem(MediaItem mediaItem, boolean removeAudio, boolean removeVideo, long durationUs, int frameRate, Object effects) {
        this.mediaItem = mediaItem;
        this.removeAudio = removeAudio;
        this.removeVideo = removeVideo;
        this.durationUs = durationUs;
        this.frameRate = frameRate;
        this.effects = effects;
    }
}
