package Z;

/** media3's MediaCodecUtil.ScoreProvider. */
public interface w {
    int f(Object value);
}
