package app.compat;

/** A field tag of the ErrorHandler encoders. */
public final class LatchedStream {
    public final int tag;

    public LatchedStream(int tag) {
        this.tag = tag;
    }
}
