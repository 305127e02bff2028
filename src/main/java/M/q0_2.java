package M;

/** media3's TrackGroup: a is its length. */
public final class q0_2 {
    public int a;
}
