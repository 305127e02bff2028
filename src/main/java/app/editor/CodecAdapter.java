/*
 * Declares the codec operations a player drives, on the model of MediaCodec: buffer indices from
 * the dequeue calls go to the get, queue, release and render calls, alongside surface, parameter
 * and lifecycle control.
 */
package app.editor;

import androidx.media3.decoder.CryptoInfo;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.Surface;

import render.FrameRenderedListener;

import java.nio.ByteBuffer;

/**
 * The codec operations a player drives: buffers in and out, output surface, parameters, release.
 */
public interface CodecAdapter {
    int dequeueInputBufferIndex();

    /**
     * MediaCodec.BufferInfo carries the output buffer's offset, size, presentation time and flags.
     */
    int dequeueOutputBufferIndex(MediaCodec.BufferInfo bufferInfo);

    MediaFormat getOutputFormat();

    ByteBuffer getInputBuffer(int index);

    ByteBuffer getOutputBuffer(int index);

    void queueInputBuffer(int index, int size, long presentationTimeUs, int flags);

    void queueSecureInputBuffer(int index, CryptoInfo info, long presentationTimeUs, int flags);

    void releaseOutputBuffer(int index);

    /**
     * The timestamp comes first and the index second, the reverse of
     * MediaCodec.releaseOutputBuffer(index, renderTimestampNs).
     */
    void renderOutputBuffer(long renderTimestampNs, int index);

    void flush();

    void release();

    /**
     * Takes render.FrameRenderedListener rather than the platform listener; FrameRenderedAdapter
     * bridges the two.
     */
    void setOnFrameRenderedListener(FrameRenderedListener listener, Handler handler);

    void setOutputSurface(Surface surface);

    void detachOutputSurface();

    void setParameters(Bundle params);

    void setVideoScalingMode(int videoScalingMode);
}
