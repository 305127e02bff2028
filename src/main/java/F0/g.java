package F0;

/** A media3 SubtitleExtractor sample: its time and encoded cues. */
public final class g {
    public final long timeUs;
    public final byte[] data;

    public g(long timeUs, byte[] data) {
        this.timeUs = timeUs;
        this.data = data;
    }
}
