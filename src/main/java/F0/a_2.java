package F0;

import com.google.common.collect.ImmutableList;

/** media3's CuesWithTiming: a the cues, b the start and c the duration in microseconds. */
public final class a_2 {
    public ImmutableList a;
    public long b, c;
}
