package video;

import androidx.media3.exoplayer.video.VideoSink.VideoSinkException;

/** Media3's VideoSink.Listener as MediaCodecVideoRenderer implements it. */
public interface VideoSinkListener {
    void releaseSurface();

    void clearSurface();

    void onSinkError(VideoSinkException exception);
}
