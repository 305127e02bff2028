package app.callbacks;

import android.os.SystemClock;

import app.cutout.SubjectSegmenter;

/**
 * Ends a request for ML Kit's model. Kind 10 (Google Play services took the request): the next
 * readiness check asks again at once. Any other kind (the request failed, arg is the exception):
 * the message is kept for the status, and the next request waits out the retry delay.
 */
public final class ModelRequestCallback {
    public final int kind;

    public ModelRequestCallback(int kind) {
        this.kind = kind;
    }

    public final void invoke(Object arg) {
        if (kind == 10) {
            SubjectSegmenter.lastMlKitCheck = 0L;
        } else {
            String message = arg instanceof Throwable ? ((Throwable) arg).getMessage() : null;
            SubjectSegmenter.fetchError = message != null ? message : "no answer";
            SubjectSegmenter.lastFetchAttempt = SystemClock.elapsedRealtime();
        }
        SubjectSegmenter.mlKitFetching = false;
    }
}
