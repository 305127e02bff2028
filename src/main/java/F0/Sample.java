package F0;

/** A media3 SubtitleExtractor sample: its time and encoded cues. */
public final class Sample {
    public final long timeUs;
    public final byte[] data;

    public Sample(long timeUs, byte[] data) {
        this.timeUs = timeUs;
        this.data = data;
    }
}
