/*
 * Bridges MediaCodec's frame-rendered callback to render.FrameRenderedListener, so the listener
 * receives the stored EditorBridge rather than the platform codec.
 */
package app.editor;

import android.media.MediaCodec;

import render.FrameRenderedListener;

/**
 * Forwards the codec's frame-rendered callback to the listener, naming the adapter as the codec.
 */
public final class FrameRenderedAdapter implements MediaCodec.OnFrameRenderedListener {

    public final EditorBridge adapter;
    public final FrameRenderedListener listener;
    public final int kind;

    public FrameRenderedAdapter(EditorBridge adapter, FrameRenderedListener listener, int kind) {
        this.adapter = adapter;
        this.listener = listener;
        this.kind = kind;
    }

    @Override
    public void onFrameRendered(MediaCodec codec, long presentationTimeUs, long nanoTime) {
        // The codec argument is dropped; presentation time in microseconds and render time in
        // nanoseconds pass through as MediaCodec gives them.
        this.listener.onFrameRendered(this.adapter, presentationTimeUs, nanoTime);
    }
}
