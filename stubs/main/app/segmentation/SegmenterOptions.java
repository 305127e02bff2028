package app.segmentation;

import app.options.SegmenterOptionsBuilder;

/** ML Kit's SubjectSegmenterOptions: which masks the segmenter makes. */
public final class SegmenterOptions {
    public final boolean foregroundMask, multipleSubjects, subjectMasks;

    /**
     * Made by this constructor, where ML Kit uses Builder.build().
     */
    public SegmenterOptions(SegmenterOptionsBuilder builder) {
        this.foregroundMask = builder.enableForegroundMask;
        this.multipleSubjects = builder.enableMultipleSubjects;
        this.subjectMasks = builder.enableSubjectMasks;
    }
}
