package render;

import app.editor.CodecAdapter;

/** Told when a codec has rendered an output frame. */
public interface FrameRenderedListener {
    void onFrameRendered(CodecAdapter codec, long presentationTimeUs, long nanoTime);
}
