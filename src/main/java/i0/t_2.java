package i0;

/** media3's FlacStreamMetadata: e is the sample rate, j the total samples. */
public final class t_2 {
    public int e;
    public long j;
}
