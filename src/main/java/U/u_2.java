package U;

/** media3's ExoPlayerImpl.ComponentListener: a is its player. */
public final class u_2 {
    public x_2 a;
}
