package app.cutout;

import java.util.List;

/** One frame's segmentation: the foreground mask at width×height, the per-subject masks, the time it
 *  took and the model that made it ("mlkit" or "u2netp"). */
public final class PixelFrame {
    public final int width, height;
    public final float[] mask;
    public final List<SubjectMask> subjects;
    public final double inferenceMs;
    public final String provider;

    public PixelFrame(int width, int height, float[] mask, List<SubjectMask> subjects, double inferenceMs,
            String provider) {
        this.width = width;
        this.height = height;
        this.mask = mask;
        this.subjects = subjects;
        this.inferenceMs = inferenceMs;
        this.provider = provider;
    }

    public String label() {
        return provider;
    }
}
