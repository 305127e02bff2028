package F0;

import java.util.List;

/** media3's SubtitleExtractor as its cue callback uses it: c the samples, j the seek time. */
public abstract class h_2 {
    public List c;
    public long j;

    public abstract void b(Sample sample);
}
