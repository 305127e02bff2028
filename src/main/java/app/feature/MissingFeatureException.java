package app.feature;

import s1.JobState;

/** Thrown when a required feature is missing. */
public final class MissingFeatureException extends UnsupportedOperationException {

    public final JobState feature;

    public MissingFeatureException(JobState feature) {
        this.feature = feature;
    }

    @Override
    public final String getMessage() {
        // String.valueOf keeps a null feature from throwing; the message then reads "Missing
        // null".
        return "Missing ".concat(String.valueOf(feature));
    }
}
