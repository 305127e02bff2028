package app.api;

/** One clip of the exported picture track, in timeline order. */
public final class TimelineClip {
    public final String path;
    public final String kind;
    /** its audio goes into the export */
    public final boolean hasAudio;
    /** the source range read, in microseconds */
    public final long startUs;
    public final long endUs;
    /** seconds it lasts on the timeline */
    public final double duration;
    public final float rotation;
    public final float volume;
    /** where the clip starts on the timeline, in seconds */
    public final double inPoint;

    public TimelineClip(String path, String kind, boolean hasAudio, long startUs, long endUs, double duration, float rotation, float volume, double inPoint) {
        this.path = path;
        this.kind = kind;
        this.hasAudio = hasAudio;
        this.startUs = startUs;
        this.endUs = endUs;
        this.duration = duration;
        this.rotation = rotation;
        this.volume = volume;
        this.inPoint = inPoint;
    }
}
