package render;

import app.editor.MemBudget;

/** Told when a codec has rendered an output frame. */
public interface FrameRenderedListener {
    void onFrameRendered(MemBudget codec, long presentationTimeUs, long nanoTime);
}
