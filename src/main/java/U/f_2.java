package U;

/** media3's DecoderCounters: g dropped and e rendered buffers. */
public final class f_2 {
    public int g, e;
}
