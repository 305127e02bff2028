/*
 * An abstract base that keeps a renderer's output surface, its event dispatcher, a first-frame
 * flag and a pending playback error. Subclasses supply the dropped-buffer accounting and the
 * construction of renderer exceptions.
 */
package video;

import android.view.Surface;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.ExoPlaybackException;

import events.VideoEvents;

/** Media3's MediaCodecVideoRenderer: its output surface, event dispatcher and pending error. */
public abstract class VideoRenderer {
    public Surface outputSurface;
    public VideoEvents eventDispatcher;
    public boolean renderedFirstFrame;
    public ExoPlaybackException pendingError;

    public abstract void updateDroppedBufferCounts(int droppedInputBufferCount, int droppedDecoderBufferCount);

    public abstract ExoPlaybackException createRendererException(Throwable cause, Format format,
            boolean isRecoverable, int errorCode);
}
