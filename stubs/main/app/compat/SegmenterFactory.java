package app.compat;

import app.segmentation.SegmenterOptions;

import com.google.mlkit.vision.segmentation.subject.internal.zzd;

/** ML Kit's SubjectSegmentation.getClient(options). */
public final class SegmenterFactory {
    /**
     * Unlike ML Kit's client, this one fails every request.
     */
    public static zzd create(SegmenterOptions options) {
        return new zzd(options);
    }
}
