package app.segmentation;

import java.nio.FloatBuffer;
import java.util.List;

/** ML Kit's SubjectSegmentationResult: the foreground confidence mask and the subjects. */
public final class SegmentationResult {
    public final FloatBuffer foregroundMask;
    public final List<Subject> subjects;

    public SegmentationResult(FloatBuffer foregroundMask, List<Subject> subjects) {
        this.foregroundMask = foregroundMask;
        this.subjects = subjects;
    }
}
