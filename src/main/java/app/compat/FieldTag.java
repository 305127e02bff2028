package app.compat;

/** A field tag of the ThrowingHandler encoders. */
public final class FieldTag {
    public final int tag;

    public FieldTag(int tag) {
        this.tag = tag;
    }
}
