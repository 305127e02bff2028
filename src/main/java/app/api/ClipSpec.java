/*
 * Holds the fixed settings of one overlay clip and answers two questions about a time inside it:
 * the value of a keyframed property, and which frame of an image sequence to show. keyframeValue
 * falls back to a fixed field when a property has no keyframes. frameIndex gives 0 when there is
 * no sequence, so a single image file is used.
 */
package app.api;

import app.collections.CollectionUtils;

import app.compat.MathUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public final class ClipSpec {
    public final double clipDuration;
    public final double fadeIn;
    public final double fadeOut;
    public final double frameRate;
    public final int height;
    public final File imageFile;
    /**
     * Maps a property name to a list of double[] {time, value} pairs; the search below relies on
     * the pairs being in ascending time order.
     */
    public final HashMap keyframes;
    public final String name;
    /**
     * Seconds subtracted from the mapped timeline time to give time within this clip.
     */
    public final double offset;
    public final double opacity;
    public final double panX;
    public final double panY;
    public final double rotation;
    public final double scale;
    public final SequenceSource sequence;
    public final double startOffset;
    public final int width;

    public ClipSpec(String name, double offset, double clipDuration, double startOffset, double frameRate, SequenceSource sequence, File imageFile, int width, int height, double panX, double panY, double scale, double rotation, double opacity, double fadeIn, double fadeOut, HashMap keyframes) {
        this.name = name;
        this.offset = offset;
        this.clipDuration = clipDuration;
        this.startOffset = startOffset;
        this.frameRate = frameRate;
        this.sequence = sequence;
        this.imageFile = imageFile;
        this.width = width;
        this.height = height;
        this.panX = panX;
        this.panY = panY;
        this.scale = scale;
        this.rotation = rotation;
        this.opacity = opacity;
        this.fadeIn = fadeIn;
        this.fadeOut = fadeOut;
        this.keyframes = keyframes;
    }

    // Linear interpolation between the [time, value] keyframes of a property
    public final double keyframeValue(String property, double fallback, double time) {
        double value;
        List list = (List) this.keyframes.get(property);
        if (list == null) {
            return fallback;
        }
        // Before the first or after the last keyframe, the value holds at that keyframe's value
        // rather than extrapolating.
        if (time <= ((double[]) CollectionUtils.first(list))[0]) {
            return ((double[]) CollectionUtils.first(list))[1];
        }
        if (time >= ((double[]) CollectionUtils.last(list))[0]) {
            return ((double[]) CollectionUtils.last(list))[1];
        }
        int size = list.size();
        for (int i = 1; i < size; i++) {
            double[] previous = (double[]) list.get(i - 1);
            double[] next = (double[]) list.get(i);
            // Picks the first pair whose later time reaches the given time: with [0, 1] and [2,
            // 3], time 0.5 gives 1 + 0.5 × 2 / 2 = 1.5.
            if (time <= next[0]) {
                double span = next[0] - previous[0];
                // Two keyframes at the same time would divide by zero, so the later one's value is
                // taken.
                if (span < 1.0E-9d) {
                    value = next[1];
                } else {
                    value = ((time - previous[0]) * (next[1] - previous[1])) / span + previous[1];
                }
                return value;
            }
        }
        return fallback;
    }

    public final int frameIndex(double time) {
        SequenceSource sequence = this.sequence;
        if (sequence == null) {
            return 0;
        }
        // The 1e-6 moves a product such as 23.9999999 that should be 24 onto the right frame
        // before floor. For example, time 1, frameRate 1, startOffset 0 and fps 24 give 24, which
        // is then clamped to the sequence's frames.
        return MathUtils.clampInt((int) Math.floor(((time * this.frameRate) + this.startOffset) * sequence.fps + 1.0E-6d), 0, sequence.frameCount - 1);
    }
}
