package S0;

/** media3's SessionPositionInfo: c is its event time; period names the period or ad it is in. */
public final class B1 {
    public long c;
    public Object period;
}
