package app.options;

/** ML Kit's SubjectSegmenterOptions.Builder. */
public final class SegmenterOptionsBuilder {
    /**
     * Set directly, not through ML Kit's enable methods.
     */
    public boolean enableForegroundMask, enableMultipleSubjects, enableSubjectMasks;
}
