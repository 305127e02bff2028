package com.google.mlkit.vision.segmentation.subject.internal;

import app.image.InputFrame;
import app.segmentation.SegmentationResult;
import app.segmentation.Segmenter;
import app.segmentation.SegmenterOptions;

import com.google.android.gms.common.Feature;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Stand-in for ML Kit's subject segmenter, which is not served: it has no model, so every
 *  request fails and the caller falls back to u2netp. */
public final class zzd implements Segmenter {
    public final SegmenterOptions options;

    public zzd(SegmenterOptions options) {
        this.options = options;
    }

    /** process(image) */
    public Task<SegmentationResult> d(InputFrame image) {
        return Tasks.forException(new UnsupportedOperationException("ML Kit subject segmentation is not in this build"));
    }

    @Override
    public Feature[] getOptionalFeatures() {
        return new Feature[0];
    }

    @Override
    public void close() {
        // holds nothing to release
    }
}
