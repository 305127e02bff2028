package app.cutout;

public final class Stamp {
    public final long timestamp;
    public Stamp(long t) { timestamp = t; }
}
