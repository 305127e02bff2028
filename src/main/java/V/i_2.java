package V;

/** media3's MediaMetricsListener frame counts: x dropped, y played. */
public final class i_2 {
    public int x, y;
}
